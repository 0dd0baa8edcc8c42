/*
 * Base for protocol messages, holding a body, a status and an ordered key/value store. It has
 * accessors for the "ST" entry and a check of the type code against a fixed set. Subclasses supply
 * the ids, value parsing and chaining.
 */
package unnamed;

import java.util.Vector;

public abstract class ProtocolMessage {

    public String body;
    public Vector keys;
    public Vector values;
    public short status = 0;
    public String type;
    public String transactionId;
    public String sessionId;

	private ProtocolMessage() {
	}

	public ProtocolMessage(String body, short status) {
		this.body = body;
		this.status = status;
		keys = new Vector(5);
		values = new Vector(5);
	}

	/**
	 * Needs at least three characters or substring throws; a MessageParser is returned whatever
	 * the prefix is.
	 */
	public final static ProtocolMessage parse(String start) {
		String tag = start.substring(0, 3).toUpperCase();

		return new MessageParser(start);
	}

	public abstract String getTransactionId();

	public abstract String getSessionId();

	public abstract void parseValues();

	public abstract ProtocolMessage next();

	public void link(ProtocolMessage part, boolean parse) {
	}

	public final boolean isOk() {
		return status == 0 ? true : false;
	}

	public int getPartCount() {
		return -1;
	}

	public int getPartIndex() {
		return -1;
	}

	public boolean isPart() {
		return false;
	}

	public final String getStringValue() {
		Object st = getValue("ST");
		if (st instanceof String) {
			return (String) st;
		}
		if (st instanceof Vector) {
			return (String) ((Vector) st).elementAt(0);
		}
		return null;
	}
	
	public final String getSecondStringValue() {
		Object st = getValue("ST");
		if (st instanceof Vector) {
			Vector vec = (Vector) st;
			if (vec.size() > 1) {
				return (String) vec.elementAt(1);
			}
		}
		return null;
	}

	/**
	 * Keys may repeat, since putValue appends without checking, and indexOf makes the first entry
	 * win: after putting "ST" as "a" then "b", this returns "a".
	 */
	public final Object getValue(String value) {
		int index = keys.indexOf(value);
		if (index != -1) {
			return values.elementAt(index);
		}
		return null;
	}

	public final void putValue(String key, Object value) {
		keys.addElement(key);
		values.addElement(value);
	}

	/**
	 * Nine codes are always known; "DI" is known only when dropNewGroups is true. A null type
	 * throws.
	 */
	public final boolean isKnownType(boolean dropNewGroups) {
		if (!type.equals("PN")
				&& !type.equals("NM")
				&& !(dropNewGroups && type.equals("DI"))
				&& !type.equals("IU")
				&& !type.equals("GG")
				&& !type.equals("RI")
				&& !type.equals("IR")
				&& !type.equals("PO")
				&& !type.equals("PR")
				&& !type.equals("UL")) {
			return false;
		} else {
			return true;
		}
	}

}
