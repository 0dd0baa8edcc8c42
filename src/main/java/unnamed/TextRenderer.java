/*
 * Declares one abstract method per request kind, each returning the request as a string.
 * RenderRequest.format builds a RequestBuilder and calls the method its kind selects, passing
 * arguments in the order the factory stored them. The base class only holds two values that
 * implementations can put into every request.
 */
package unnamed;

/**
 * Target of RenderRequest.format, where each request kind maps to one method. The constructor
 * reads MainController.instance.session, so both must exist before any request is formatted.
 */
public abstract class TextRenderer {
/**
 * The RenderRequest key: the caller's first string for kinds 0 and 21, otherwise a generated
 * counter value.
 */
public String transactionId;
public String sessionId;

public TextRenderer(String transactionId) {
this.transactionId = transactionId;
// Holds the session's screen name, read once here, so a later change on the session is not seen by
// this renderer.
this.sessionId = MainController.instance.session.getScreenName();
}

/**
 * statusReply and messageDelivered are the two kinds whose transaction id comes from the caller
 * rather than from generateId.
 */
public abstract String statusReply(String id);

public abstract String login(String id, String password, String cookie, String host, String port);

public abstract String logout(boolean total);

public abstract String presenceReply(String target, boolean total);

public abstract String getList();

public abstract String keepAlive(String duration);

public abstract String poll(String sessionId);

public abstract String serviceQuery();

public abstract String clientCapabilities();

public abstract String search(String field, String filter, int limit, String countryCode, int moreFlag);

public abstract String stopSearch(String token);

public abstract String invite(String itemType, String uin, String ownerUin, String[] recipients, String message);

public abstract String inviteReply(String itemType, String uiid, String ownerUin, String recipient, boolean flag);

public abstract String manageList(String cmd, String itemtype, String uiid, String ownerUin);

public abstract String updatePresence(String onlineState, String presence, String reserved, String statusText, boolean tx, boolean re, boolean compressABPrefs);

public abstract String subscribePresence(String uin, String uiid);

public abstract String getPresence(String uin, String uiid);

public abstract String sendMessage(String ownerUin, String uin, String message, String groupName, String role);

public abstract String getBlockedList();

public abstract String block(boolean delete, boolean list, String uiidOrList);

public abstract String messageDelivered(String ownerUin, String uiid);
}
