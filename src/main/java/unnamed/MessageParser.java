package unnamed;

import java.util.Vector;

public final class MessageParser extends ProtocolMessage {



  private boolean partial;
  private int partCount;
  private int partIndex;

  private int pos;


  public MessageParser(String msg) {
    super(msg, (short) 0);
    keys = new Vector();
    values = new Vector();
    try {
      // Header token before the first space, body after. With no space, substring throws and the
      // exception is swallowed, leaving the body unparsed.
      int pos = msg.indexOf(' ');
      String firstToken = msg.substring(0, pos);
      body = msg.substring(pos + 1);

      this.pos = 0;
      parseHeader(firstToken);
      // With a two-letter header suffix, the body is not parsed here; parseValues() must run later,
      // for example through link().
      if(!partial) {
        this.parseValues();
      }
    } catch(Exception e) {
      // parse errors are ignored
    }
  }

  /**
   * True when the header carried a two-letter suffix.
   */
  public final boolean isPart() {
    return this.partial;
  }

  public final int getPartIndex() {
    return this.partIndex;
  }

  public final int getPartCount() {
    return this.partCount;
  }


  /**
   * Appends the passed in message body part to this message body part
   */
  public final void link(ProtocolMessage second, boolean parse) {
    body = body + second.body;
    // update field values
    if(parse)
      parseValues();
  }

  /**
   * Fills the value list for the current data block. The message body
   * should be initialized prior the call
   *
   */
  public final void parseValues() {
    char c;
    while(parseNext()) {
      if(hasMore()) {
        c = this.readChar(false);
        // Stops at the first character that is not a separator after a value. A comma is consumed,
        // while a space or '&' is left for readKey.
        if(c != ' ' && c != '&' && c != ',') {
          return;
        } else if(c == ',') {
          this.pos++;
        }
      }
    }
  }


  /**
   * Parses the message following the next '&', if there is one
   */
  public final ProtocolMessage next() {
    if(body == null) {
      return null;
    }
    boolean hasMore = false;
    char c;
    //look for a new packet header
    while(hasMore()) {
      c = this.readChar(true);
      if(c == '&') {
        hasMore = true;
        break;
      }
    }
    if(hasMore) {
      String rest = body.substring(pos).trim();
      if(rest.length() > 0) {
        return new MessageParser(rest);
      }
    }
    return null;
  }


  public final String getTransactionId() {
    return transactionId;
  }

  public final String getSessionId() {
    if(sessionId == null) {
      // Looked up once, then cached.
      sessionId = (String)getValue("SI");
    }
    return sessionId;
  }

  private boolean hasMore() {
    if(pos < body.length()) {
      return true;
    }
    return false;
  }

  private char readChar(boolean advance) {
    char c = body.charAt(pos);
    if(advance) {
      pos++;
    }
    return c;
  }

  private void parseHeader(String line) {
    // "WV12LR15ab" gives type "LR", transactionId "15", partIndex 0 and partCount 2 ('b' - 'a' + 1).
    // Digits and other characters may interleave; only their order within each group counts.
    type = line.substring(4, 6); // the command "LR" for Login

    transactionId = "";
    String partLetters = "";
    // Digits go to the transaction id, all other characters to partLetters
    char ch;
    for(int i = 6; i < line.length(); i++) {
      ch = line.charAt(i);
      if(Character.isDigit(ch)) {
        transactionId = transactionId + ch;
      } else {
        partLetters = partLetters + ch;
      }
    }
    if(partLetters.length() == 2) {
      partial = true;
      partLetters = partLetters.toLowerCase();
      this.partIndex = ((byte)partLetters.charAt(0)) - 97;
      this.partCount = ((byte)partLetters.charAt(1)) - 97;
      ++this.partCount;
    }
  }

  private boolean parseNext() {
    String key = readKey();
    if(key == null) {
      return false;
    }
    Object value = this.readValue();
    putValue(key, value);
    return true;
  }

  private String readKey() {
    String key = "";
    char c;
    while(hasMore()) {
      c = readChar(false);
      switch(c) {
        case ' ':
          pos++;
          break;
        case '=':
          pos++;
          return key;
        case '&':
          // a new message starts, no key here
          return null;
        default:
          //collect the key as you go.
          key = key + c;
          pos++;
      }
    }
    return null;
  }

  private Object readList() {
    Vector v = new Vector();
    char c;
    pos++;
    do {
      v.addElement(readValue());
      if(!hasMore()) {
        // Input ending before ')' yields null for the whole list.
        return null;
      }
      // Consumes the separator that readValue stopped at. For example, "(a,b)" gives [a, b].
      c = readChar(true);
    } while(c != ')');

    return v;
  }

  private Object readValue() {
    if(!hasMore()) {
      return "";
    }
    char c = readChar(false);
    if(c == '(') {
      return readList();
    }
    if(c == '"') {
      return readQuoted();
    }
    String value = "";
    while(hasMore()) {
      c = readChar(false);
      switch(c) {
        case '&':
        case ')':
        case ' ':
        case ',':
          return value;
        default:
          value = value + c;
          pos++;
      }
    }
    return value;
  }

  private String readQuoted() {
    boolean complete = false;
    pos++;
    char c;
    String value = "";
    while(hasMore()) {
      c = readChar(true);
      if(c == '\"') {
        // A doubled quote becomes one quote. An unterminated string returns null.
        if(hasMore() && readChar(false) == '"') {
          pos++;
        } else {
          return value;
        }
      }
      value = value + c;
    }
    return null;
  }
}
