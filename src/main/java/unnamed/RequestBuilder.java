/*
 * Builds the text of each outgoing request as one line: "WV12", a two-letter type and a
 * transaction id, then space-separated KEY=value fields with lists in parentheses. Most builders
 * start from newHeaderFor, which adds the inherited transactionId and sessionId, while login, poll
 * and statusReply assemble their own header. Free text passes through quoteArg and user addresses
 * through toWvAddress, so MessageParser can split fields on spaces, commas and parentheses and
 * read quoted text back. isCompatMode reads the shared session to decide whether extra capability
 * fields go into presence requests.
 */
package unnamed;

/**
 * Creates the request messages
 */
public final class RequestBuilder extends TextRenderer {

  public RequestBuilder(String transactionId) {
    super(transactionId);
  }

  /**
   * Header layout: "WV12" + id + transactionId + " SI=" + sessionId. For example, id "OR",
   * transactionId "7" and sessionId "ab" give "WV12OR7 SI=ab". MessageParser reads chars 4-6 as the type and
   * the digits after them.
   */
  private final StringBuffer newHeader(String id, String transactionId) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("WV12");
    buffer.append(id);
    buffer.append(transactionId);
    buffer.append(" ");
    buffer.append("SI=");
    buffer.append(this.sessionId);
    return buffer;
  }

  /**
   * Every request built from this uses the current transactionId; invite reads the same value, so
   * its II field and pending entry match the header.
   */
  private final StringBuffer newHeaderFor(String id) {
    return newHeader(id, this.transactionId);
  }

  /**
   * The id takes the place of a transaction id and a fixed ST=200 follows; id "9" and session "ab"
   * give "WV12ST9 SI=ab ST=200".
   */
  public final String statusReply(String id) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("WV12");
    buffer.append("ST");
    buffer.append(id);
    buffer.append(" ");
    buffer.append("SI=");
    buffer.append(this.sessionId);
    buffer.append(" ");
    buffer.append("ST=");
    buffer.append("200");
    return buffer.toString();
  }

  /**
   * No session exists yet at login, so the header has no SI field. cookie, host and port must be
   * non-null: each is compared with "" to decide whether its field is written, and a null would
   * throw NullPointerException. For example, empty cookie and host with port "30" end the request
   * with the fixed SC field followed by " TL=30".
   */
  public final String login(String id, String password, String cookie, String host, String port) {
    StringBuffer buffer = new StringBuffer();
    buffer.append("WV12");
    buffer.append("LR");
    buffer.append(this.transactionId);
    buffer.append(" ");
    buffer.append("UI=");
    buffer.append(quoteArg(toWvAddress(id)));
    buffer.append(" ");
    buffer.append("CI=");
    buffer.append(Config.getStringSetting((short) 28));
    buffer.append(" ");
    buffer.append("PW=");
    buffer.append(quoteArg(password));
    if(!cookie.equals("")) {
      buffer.append(" ");
      buffer.append("SH=");
      buffer.append(cookie);
    }
    if(!host.equals("")) {
      buffer.append(" ");
      buffer.append("DB=");
      buffer.append(host);
    }
    buffer.append(" SC=123467");

    if(!port.equals("")) {
      buffer.append(" ");
      buffer.append("TL=");
      buffer.append(port);
    }
    return buffer.toString();
  }

  /**
   * The EB field is added only for a total logout; otherwise the request is the bare header.
   */
  public final String logout(boolean total) {
    StringBuffer buffer = newHeaderFor("OR");
    if(total) {
      buffer.append(" EB=(aol/1.2,NL=0)");
    }
    return buffer.toString();
  }

  public final String presenceReply(String target, boolean total) {
    StringBuffer buffer = newHeaderFor("RP");
    buffer.append(" ");
    buffer.append("UI");
    buffer.append("=");
    buffer.append(quoteArg(toWvAddress(target)));
    buffer.append(" ");
    buffer.append("AC");
    buffer.append("=");
    // The boolean is sent as the single letter T or F, the same form inviteReply uses for AC.
    buffer.append(total ? "T" : "F");
    return buffer.toString();
  }

  public final String getList() {
    StringBuffer buffer = newHeaderFor("GL");
    return buffer.toString();
  }

  public final String keepAlive(String duration) {
    StringBuffer buffer = newHeaderFor("KA");
    buffer.append(" ");
    buffer.append("TL");
    buffer.append("=");
    buffer.append(duration);
    return buffer.toString();
  }

  /**
   * Uses the passed session id instead of the session's own.
   */
  public final String poll(String sessionId) {
    // Assembled by hand instead of through newHeader, so the SI field carries the given id and not
    // this.sessionId.
    StringBuffer buffer = new StringBuffer();
    buffer.append("WV12");
    buffer.append("PO");
    buffer.append(this.transactionId);
    buffer.append(" ");
    buffer.append("SI=");
    buffer.append(sessionId);
    return buffer.toString();
  }

  /**
   * Builds the SQ request
   */
  public final String serviceQuery() {
    StringBuffer buffer = newHeaderFor("SQ");
    buffer.append(" ");
    buffer.append("CI");
    buffer.append("=");
    buffer.append(Config.getStringSetting((short) 28));
    buffer.append(" ");
    buffer.append("RF");
    // The RF list is written as one literal and ends in the space that separates it from AR.
    buffer.append("=(WV,(FF,IF,PF,GE)) ");
    buffer.append("AR");
    buffer.append("=F");
    return buffer.toString();
  }

  public final String clientCapabilities() {
    StringBuffer buffer = newHeaderFor("CP");
    String data = Config.getStringSetting((short) 28);
    // CI is sent only when setting 28 is non-empty. SMS CIR is checked before TCP CIR.
    if(data != null && data.length() > 0) {
      buffer.append(" ");
      buffer.append("CI");
      buffer.append("=");
      buffer.append(data);
    }
    if(Config.isSmsCir()) {
      buffer.append(" ");
      buffer.append("CA");
      buffer.append("=((CT,MP),(SC,SS))");
    } else if(Config.isTcpCir()) {
      buffer.append(" ");
      buffer.append("CA");
      buffer.append("=((CT,MP),(SC,(ST,SS)))");
    }
    return buffer.toString();
  }

  /**
   * Used for search requests
   */
  public final String search(String field, String filter, int limit, String countryCode, int moreFlag) {
    StringBuffer buffer = newHeaderFor("SR");
    // When Config.isEmpty reports field or filter empty, only SD with countryCode and SX with
    // moreFlag are sent; otherwise the search pair and SL are sent. For example field
    // "USER_EMAIL_ADDRESS", filter "a b" and limit 5 give " SP=((UE,"a b")) SL=5".
    if(Config.isEmpty(field) || Config.isEmpty(filter)) {
      buffer.append(" ");
      buffer.append("SD");
      buffer.append("=");
      buffer.append(countryCode);
      buffer.append(" ");
      buffer.append("SX");
      buffer.append("=");
      buffer.append(moreFlag);
    } else {
      buffer.append(" ");
      buffer.append("SP");
      buffer.append("=(");
      buffer.append("(");

      // Unknown field names fall back to UA, the same code as USER_ALIAS.
      if(field.equals("USER_ID"))
        buffer.append("UI");
      else if(field.equals("USER_ALIAS"))
        buffer.append("UA");
      else if(field.equals("USER_MOBILE_NUMBER"))
        buffer.append("UM");
      else if(field.equals("USER_EMAIL_ADDRESS"))
        buffer.append("UE");
      else
        buffer.append("UA");

      buffer.append(",");
      buffer.append(quoteArg(filter));
      buffer.append(")");
      buffer.append(")");
      buffer.append(" ");
      buffer.append("SL");
      buffer.append("=");
      buffer.append(limit);
    }
    return buffer.toString();
  }

  public final String stopSearch(String token) {
    StringBuffer buffer = newHeaderFor("SS");
    buffer.append(" ");
    buffer.append("SD");
    buffer.append("=");
    buffer.append(token);
    return buffer.toString();
  }

  public final String invite(String itemType, String uin, String ownerUin,
                             String[] recipients, String message) {
    // The current transaction id also serves as the invite id in II, and pendingComposes is keyed
    // by it with uin and the first recipient joined by a newline. That entry is written only when
    // the first recipient is non-null, even if later ones are set.
    String transaction = this.transactionId;
    if(recipients != null && recipients.length > 0) {
      if(recipients[0] != null) {
        MainController.instance.session.pendingComposes.put(transaction, uin + '\n' + recipients[0]);
      }
    }
    StringBuffer buffer = newHeaderFor("IR");
    buffer.append(" ");
    buffer.append("II");
    buffer.append("=");
    buffer.append(transaction);
    buffer.append(" IT=" + itemType);
    if(recipients != null) {
      buffer.append(" UI=(");
      boolean flag = false;
      // Null recipients are skipped and flag puts a comma only between written entries; recipients
      // {null, "Bob"} give " UI=(wv:bob)".
      for(int i = 0; i < recipients.length; i++) {
        if(recipients[i] != null) {
          if(flag)
            buffer.append(",");
          buffer.append(quoteArg(toWvAddress(recipients[i])));
          flag = true;
        }
      }
      buffer.append(")");
    }
    if(uin != null) {
      buffer.append(" GI=");
      // Prepare UIN: Add "wv:" prefix if UIN does not start with "wv:"
      buffer.append(quoteArg(toWvAddress(uin)));
    }
    buffer.append(" IR=");

    // ownerUin is quoted but, unlike uin and the recipients, neither prefixed nor lowercased.
    buffer.append(quoteArg(ownerUin));
    return buffer.toString();
  }


  public final String inviteReply(String itemType, String uiid, String ownerUin,
                             String recipient, boolean flag) {
    StringBuffer buffer = newHeaderFor("UI");
    buffer.append(" ");
    buffer.append("II");
    buffer.append("=");
    buffer.append(uiid);

    buffer.append(" ");
    buffer.append("AC");
    buffer.append("=");
    // AC and IX both follow flag: true gives AC=T IX="Accepted", false gives AC=F IX="Rejected".
    buffer.append(flag ? "T" : "F");

    if(flag)
      buffer.append(" IX=\"Accepted\"");
    else
      buffer.append(" IX=\"Rejected\"");
    return buffer.toString();
  }


  public final String manageList(String cmd, String itemtype, String uiid, String ownerUin) {

    StringBuffer buffer = newHeaderFor("LM");
    buffer.append(" ");
    buffer.append("CL");
    buffer.append("=");
    // Add the "wv:" prefix unless already present
    buffer.append(quoteArg(ensureWvPrefix(itemtype)));
    // An empty cmd sends only CL and RL=T; "AddNickList" adds the pair of uiid and ownerUin under
    // AN, and any other non-empty cmd removes ownerUin under RN.
    if (!cmd.equals("")){
      ownerUin = toWvAddress(ownerUin);
      buffer.append(" ");
      if (cmd.equals("AddNickList")){
        buffer.append("AN");
        buffer.append("=((");
        buffer.append(quoteArg(uiid));
        buffer.append(",");
        buffer.append(quoteArg(ownerUin));
        buffer.append("))");
      } else {
        buffer.append("RN");
        buffer.append("=(");
        buffer.append(quoteArg(ownerUin));
        buffer.append(")");
      }
    }
    buffer.append(" RL=T");
    return buffer.toString();
  }

  /**
   * Builds the user properties update; a non-empty status text
   * replaces the online state and presence values
   */
  public final String updatePresence(String onlineState, String presence, String reserved, String statusText,
                             boolean tx, boolean re, boolean compressABPrefs) {
    StringBuffer buffer = newHeaderFor("UP");
    buffer.append(" ");
    buffer.append("UV");
    buffer.append("=(");
    // A non-empty status text replaces the online state and presence fields; in compat mode the tx
    // and re blocks come first inside the same UV list.
    boolean flag2 = statusText != null && statusText.length() > 0;
    if(isCompatMode()) {
      if(tx) {
        buffer.append("(CF,((CT,MP),(DM,\"OZ Communicator\"),(CP,\"OZ Communicator\"),(CV,\"");
        String version = Config.getStringSetting((short) 27);
        if(!Config.isEmpty(version))
          buffer.append(version);
        else
          buffer.append("3.0");
        buffer.append("\")))");
        if(re)
          buffer.append(",");
      }
      if(re) {
        buffer.append("(CC,(CM,(((CA,IM),(SA,");

        if(compressABPrefs)
          buffer.append("OP");
        else
          buffer.append("CS");
        buffer.append(")))))");
        if(!presence.equals(""))
          buffer.append(",");
      }
    }
    // Both branches close the UV list with their last "))". With no status text, onlineState "T"
    // and presence "AVAILABLE" outside compat mode, the fields read " UV=((OS,T),(UA,AV))"; status
    // text "busy" gives " UV=((ST,busy))".
    if(flag2) {
      buffer.append("(ST,");
      buffer.append(quoteArg(statusText));
      buffer.append("))");
    } else {
      boolean v = false;
      if(!onlineState.equals("")) {
        // Only T or F are sent as online state; any other value is dropped, and presence then
        // follows without a leading comma.
        if(onlineState.equals("T") || onlineState.equals("F")) {
          v = true;
          buffer.append("(OS,");
          buffer.append(onlineState);
          buffer.append(")");
        }
      }
      if(!presence.equals("")) {
        if(v)
          buffer.append(",");
        buffer.append("(UA,");
        // The three known presence names are shortened to two letters; any other value is sent as
        // given.
        if(presence.equals("AVAILABLE"))
          presence = "AV";
        else if(presence.equals("DISCREET"))
          presence = "DI";
        else if(presence.equals("NOT_AVAILABLE"))
          presence = "NA";
        buffer.append(presence);
        buffer.append("))");
      }
    }
    return buffer.toString();
  }

  public final String subscribePresence(String uin, String uiid) {
    StringBuffer buffer = newHeaderFor("PS");
    if(!Config.isEmpty(uin)) {
      buffer.append(" ");
      buffer.append("UI");
      buffer.append("=");
      // Prepare UIN: Add "wv:" prefix if UIN does not start with "wv:"
      buffer.append(quoteArg(toWvAddress(uin)));
    } else {
      buffer.append(" ");
      buffer.append("CL");
      buffer.append("=");
      // Add the "wv:" prefix unless already present
      buffer.append(quoteArg(ensureWvPrefix(uiid)));
    }
    return buffer.toString();
  }

  public final String getPresence(String uin, String uiid) {
    StringBuffer buffer = newHeaderFor("GP");
    if(uin != null && uin.length() > 0) {
      buffer.append(" ");
      buffer.append("UI");
      buffer.append("=");
      // Prepare UIN: Add "wv:" prefix if UIN does not start with "wv:"
      buffer.append(quoteArg(toWvAddress(uin)));
    } else {
      buffer.append(" ");
      buffer.append("CL");
      buffer.append("=");
      // Add the "wv:" prefix unless already present
      buffer.append(quoteArg(ensureWvPrefix(uiid)));
    }
    // The CF and CC properties are requested only in compat mode with setting 34 non-zero;
    // otherwise only OS and UA are asked for.
    if(!isCompatMode() || Config.getIntSetting((short) 34) == 0)
      buffer.append(" PS=(OS,UA)");
    else
      buffer.append(" PS=(OS,UA,CF,CC)");

    return buffer.toString();
  }

  /**
   * Builds a send message request
   */
  public final String sendMessage(String ownerUin, String uin, String message,
                              String groupName, String role) {
    StringBuffer buffer = newHeaderFor("SM");
    // SE is left out when ownerUin is null or empty; DE=F is always sent, and the message text
    // always goes through quoteArg.
    if(ownerUin != null && !"".equals(ownerUin)) {
      buffer.append(" ");
      buffer.append("SE");
      buffer.append("=");
      buffer.append(quoteArg(toWvAddress(ownerUin)));
    }
    buffer.append(" ");
    buffer.append("DE");
    buffer.append("=F");
    buffer.append(" ");
    buffer.append("RE");
    buffer.append("=");
    buffer.append(quoteArg(toWvAddress(uin)));
    buffer.append(" ");
    buffer.append("MC");
    buffer.append("=");
    buffer.append(quoteArg(message));
    return buffer.toString();
  }

  public final String getBlockedList() {
    StringBuffer buffer = newHeaderFor("GB");
    return buffer.toString();
  }

  public final String block(boolean delete, boolean list, String uiidOrList) {
    StringBuffer buffer = newHeaderFor("BE");
    // Prepare UIN: Add "wv:" prefix if UIN does not start with "wv:"
    uiidOrList = toWvAddress(uiidOrList);
    // Both branches send the same prefixed, lowercased value; list only picks the BL key over UU,
    // and BU=T GU=F is always appended.
    if (list){
      buffer.append(" ");
      buffer.append("BL");
      buffer.append("=");
      buffer.append(quoteArg(uiidOrList));
    } else {
      buffer.append(" ");
      buffer.append("UU");
      buffer.append("=");
      buffer.append(quoteArg(uiidOrList));
    }
    buffer.append(" BU=T GU=F");
    return buffer.toString();
  }

  public final String messageDelivered(String ownerUin, String uiid) {
    // ownerUin fills the transaction id position of the header instead of this.transactionId, and
    // uiid is appended without quoting.
    StringBuffer buffer = newHeader("MD", ownerUin);
    buffer.append(" MI=");
    buffer.append(uiid);
    return buffer.toString();
  }

  /**
   * Reports true when no controller or session exists, so requests built before a session carry
   * the compat fields.
   */
  private final boolean isCompatMode() {
    if(MainController.instance != null && MainController.instance.session != null)
      return MainController.instance.session.compat;
    else
      return true;
  }

  /**
   * Quotes the argument if it contains separator characters;
   * embedded quotes are doubled
   */
  private static final String quoteArg(String textNew) {
    // Once quote is set, later separators are not checked again, but quotes are still doubled
    // because that test comes first. For example, say "hi" becomes "say ""hi""", which
    // MessageParser.readQuoted turns back into the original text.
    boolean quote = false;
    StringBuffer buffer = new StringBuffer(textNew.length() + 10);
    for(int i = 0; i < textNew.length(); i++) {
      char ch = textNew.charAt(i);
      if(ch == '"') {
        buffer.append('"');
        quote = true;
      } else if(!quote && (ch == ' ' || ch == ',' || ch == '(' || ch == ')' || ch == '=' || ch == '&')) {
        quote = true;
      }
      buffer.append(ch);
    }
    if(quote) {
      return "\"" + buffer.toString() + "\"";
    } else {
      return buffer.toString();
    }
  }

  /**
   * Add "wv:" prefix if UIN does not already start with "wv:" and
   * convert the result to lower case
   */
  private static final String toWvAddress(String uin){
    // Lowercasing follows prefixing, so "Bob" and "wv:Bob" both give "wv:bob".
    return ensureWvPrefix(uin).toLowerCase();
  }
  /**
   * The check is case-sensitive and the case of the value is kept; manageList, subscribePresence
   * and getPresence use this form for list ids.
   */
  private static final String ensureWvPrefix(String uin){
    if (uin.startsWith("wv:"))
      return uin;
    return "wv:" + uin;
  }
}
