/*
 * Runs one change to the contact list for a single address: blocking (mode 1), unblocking (2),
 * removing (3), adding (4), editing the stored detail (5), or blocking and removing together (6).
 * The constructor picks the prompt text for the mode. dismiss() opens the first dialog, or skips
 * it for a known address in mode 4 with setting 119. onDialogResult() turns the answer into one or
 * two server requests that name this form as receiver. navigate() takes each answer, updates
 * BuddyList and the contact list, and shows a single confirmation alert. Fields nick, displayNick,
 * message and pendingOps carry state from the dialog step to the answers, so dismiss() runs first
 * and navigate() after the requests.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NickListForm extends AbstractScreen implements CommandListener {

    /**
     * Number of requests from the block-and-remove step that still await an answer. The
     * confirmation alert waits until this is back to zero or below.
     */
    public int pendingOps = 0;
    /**
     * Alert text built up over the mode 6 answers. While it is null, navigate() shows the answer's
     * own text instead.
     */
    private String message = null;
    /**
     * Selects the operation, 1 to 6. The constructor sets it and nothing changes it afterwards.
     */
    private short mode = 0;
    /**
     * The address being acted on. In mode 4 with setting 119, and in the detail branch of
     * onDialogResult(), it is replaced by the typed text passed through Config.stripPrefixLower.
     */
    private String nick;
    /**
     * Name sent with add and detail requests and stored as the contact's detail in BuddyList.
     */
    private String displayNick = "";
    /**
     * Size of messages and of the request array built for reason 100.
     */
    private static int slotCount = 2;
    /**
     * Prompt texts. Only index 0 is read here, and modes 4 and 5 leave both slots null.
     */
    private String[] messages = new String[slotCount];

    public NickListForm(MainController controller, ScreenHost parent, short mode, String email, String account) {
        super(controller, parent);
        this.mode = mode;
        this.nick = email;
        // The account name is the one argument formatted into each mode's prompt text.
        String[] params = new String[]{account};
        if (this.mode == 1) {
            this.messages[0] = StringTable.getFormattedString(1062, params);
        }
        if (this.mode == 2) {
            this.messages[0] = StringTable.getFormattedString(1063, params);
        }
        if (this.mode == 3) {
            this.messages[0] = StringTable.getFormattedString(1030, params);
        }
        // Mode 6 shares mode 3's prompt text and also fills the second slot.
        if (this.mode == 6) {
            this.messages[0] = StringTable.getFormattedString(1030, params);
            this.messages[1] = StringTable.getString(186);
        }
    }

    public final void commandAction(Command c, Displayable d) {
        // Only the save command of an AlertPopup closes the parent; any other command or source is
        // ignored.
        if (c == CommandBar.saveCommand && (d instanceof AlertPopup)) {
            super.parent.dismiss();
        }
    }

    public final void buildContent() {
    }

    public final void dismiss() {
        // Mode 4 refuses at once when the list is full, so no dialog opens and no request is sent.
        if (this.mode == 4) {
            if (BuddyList.isFull()) {
                MainController.showAlert(StringTable.getString(1014), AlertType.ERROR, super.parent.getDisplay());
                Config.playAlert(2);
                return;
            }
            // With setting 119 and a known address, the dialog is skipped and the address goes
            // straight to onDialogResult() as an accepted reason-0 answer. Otherwise the setting
            // only changes the number dialog's input mode from 2 to 0.
            int inputMode = 2;
            if (Config.isEnabled((short) 119)) {
                if (this.nick != null && this.nick.length() > 0) {
                    onDialogResult(this.nick, -1, 0, true);
                    return;
                }
                inputMode = 0;
            }
            DialogScreen scr = new DialogScreen(super.controller, this);
            scr.setupNumber(inputMode, StringTable.getString(1000), this.nick);
            scr.dismiss();
        } else if (this.mode == 5) {
            DialogScreen scr = new DialogScreen(super.controller, this);
            scr.setupTextWithExtra(StringTable.getString(63), StringTable.getString(80), BuddyList.getDetail(this.nick), StringTable.getString(93), 4, 20, false, null, 0, false, true);
            scr.dismiss();
        } else {
            DialogScreen scr = new DialogScreen(super.controller, this);
            scr.setupPrompt(null, this.messages[0], false, null, 0, false);
            scr.dismiss();
        }
    }

    public final void navigate(boolean success, ProtocolMessage response, int transaction) {
        if (success) {
            String value = response.getStringValue();
            // A value that is not a number gives 200, so errno only matches 531 or 403 when the
            // server sent that code.
            int errno = Config.parseIntOr(value, 200);
            // For removal, error 531 also counts as success, so the contact is still removed from
            // the local lists.
            if (Config.isSuccessCode(value) || (this.mode == 3 && errno == 531)) {
                String alertText = "";
                if (this.mode == 1) {
                    BuddyList.setBlocked(this.nick, true);
                    alertText = StringTable.getFormattedString(1059, new String[]{this.nick});
                }
                if (this.mode == 2) {
                    BuddyList.setBlocked(this.nick, false);
                    alertText = StringTable.getFormattedString(1060, new String[]{this.nick});
                }
                if (this.mode == 3) {
                    BuddyList.remove(this.nick);
                    alertText = StringTable.getFormattedString(1011, new String[]{this.nick});
                    super.controller.session.dirty = true;
                    if (super.controller.contactList != null) {
                        super.controller.contactList.removeContact(this.nick);
                    }
                }
                if (this.mode == 6) {
                    // Each mode 6 answer lowers the count. Transaction 0 is the block answer and 1
                    // the removal answer, as numbered in onDialogResult().
                    this.pendingOps--;
                    if (this.message == null) {
                        this.message = "";
                    }
                    if (transaction == 0) {
                        BuddyList.setBlocked(this.nick, true);
                        alertText = StringTable.getFormattedString(1059, new String[]{this.nick});
                        // The first answer finds message equal to the "" just stored and keeps its
                        // own alert text. A second answer sees that text and switches to the
                        // combined string 168, so with both requests sent the final alert shows
                        // string 168.
                        if (this.message != "") {
                            this.message = StringTable.getFormattedString(168, new String[]{this.nick});
                        } else {
                            this.message = alertText;
                        }
                    } else if (transaction == 1) {
                        BuddyList.remove(this.nick);
                        super.controller.session.dirty = true;
                        if (super.controller.contactList != null) {
                            super.controller.contactList.removeContact(this.nick);
                        }
                        alertText = StringTable.getFormattedString(1011, new String[]{this.nick});
                        if (this.message != "") {
                            this.message = StringTable.getFormattedString(168, new String[]{this.nick});
                        } else {
                            this.message = alertText;
                        }
                    }
                }
                // With setting 119 the display name comes from the server's UN list. Otherwise it
                // is the name set from the dialog in onDialogResult().
                if (this.mode == 4) {
                    BuddyList.add(this.nick);
                    if (Config.isNetworkMode4()) {
                        BuddyList.setBlocked(this.nick, false);
                    }
                    if (Config.isEnabled((short) 119)) {
                        this.displayNick = findNickName(response, this.nick);
                    }
                    BuddyList.setDetail(this.nick, this.displayNick);
                    super.controller.session.requestBuddyInfo(this.nick);
                    alertText = StringTable.getFormattedString(1004, new String[]{this.displayNick});
                    super.controller.session.dirty = true;
                }
                if (this.mode == 5) {
                    BuddyList.setDetail(this.nick, this.displayNick);
                    alertText = StringTable.getFormattedString(1008, new String[]{this.displayNick});
                    super.controller.session.dirty = true;
                }
                // Every successful mode refreshes the contact's row, but only when a contact list
                // exists.
                if (super.controller.contactList != null) {
                    super.controller.contactList.updateContact(this.nick);
                }
                // No alert is shown while SmsSyncClient is active. In mode 6 none is shown until
                // the last outstanding answer has arrived.
                if (!SmsSyncClient.active) {
                    if (this.pendingOps <= 0) {
                        MainController.showAlert(this.message == null ? alertText : this.message, AlertType.CONFIRMATION, super.parent.getDisplay());
                    }
                }
                return;
            }
            // Add failures 531 and 403 get the session's own error text. Other failures fall
            // through to reportError().
            if (this.mode == 4 && (errno == 531 || errno == 403)) {
                if (!SmsSyncClient.active) {
                    MainController.showAlert(super.controller.session.errorText(errno, (short) 2), AlertType.ERROR, super.parent.getDisplay());
                    Config.playAlert(2);
                }
                return;
            }
        }
        // Reached when the request itself failed or the server answered with an error not handled
        // above.
        if (!SmsSyncClient.active) {
            reportError();
        }
    }

    // Looks up the nick name the server returned for the given address, newest entry first.
    private String findNickName(ProtocolMessage response, String nick) {
        String nickName = nick;
        try {
            // A missing UN value or an element of another type throws, and the empty catch then
            // leaves the plain address as the name.
            Vector nickNames = (Vector) response.getValue("UN");
            int i = nickNames.size();
            while (i != 0) {
                String name;
                String email;
                Object obj = nickNames.elementAt(i - 1);
                // An element is either a bare address, used as its own name, or a vector holding
                // the name then the address.
                if (obj instanceof String) {
                    name = (String) obj;
                    email = name;
                } else {
                    name = (String) ((Vector) obj).elementAt(0);
                    email = (String) ((Vector) obj).elementAt(1);
                }
                if (Config.equalsNullSafe(email, nick)) {
                    nickName = name;
                    break;
                }
                i--;
            }
        } catch (Exception e) {
        }
        // The result, found or not, is normalised by Config.stripPrefixLower before it is stored
        // or shown.
        return Config.stripPrefixLower(nickName);
    }

    public final void onDialogResult(String text, int item, int reason, boolean ok) {
        // A cancelled dialog closes the parent without sending anything.
        if (ok) {
            RenderRequest req = null;
            // Reason 0 comes from the first dialog; dismiss() also passes it directly in mode 4.
            // Mode 6 builds no request on this path, so it only closes the parent.
            if (reason == 0) {
                if (this.mode == 1) {
                    req = RenderRequest.create(true, true, this.nick);
                }
                if (this.mode == 2) {
                    req = RenderRequest.create(true, false, this.nick);
                }
                if (this.mode == 3) {
                    req = RenderRequest.create("RemoveNickList", super.controller.session.getLoginName(), "", this.nick);
                }
                if (this.mode == 5) {
                    this.displayNick = text;
                    req = RenderRequest.create("AddNickList", super.controller.session.getLoginName(), this.displayNick, this.nick);
                }
                if (this.mode == 4) {
                    // In network mode 4 a blocked address cannot be added; with setting 119 it is
                    // looked up normalised. The alert's save command returns through commandAction().
                    if (Config.isNetworkMode4() && BuddyList.isBlocked(Config.isEnabled((short) 119) ? Config.stripPrefixLower(text) : text)) {
                        String alertText = StringTable.getString(131);
                        String alertTitle = StringTable.getString(164);
                        super.display.setCurrent(DialogScreen.createImageAlert(alertTitle, alertText, null, CommandBar.saveCommand, this, false));
                        Config.playAlert(2);
                        return;
                    }
                    // Without setting 119, the typed text becomes only the display name, and nick
                    // stays the address given to the constructor.
                    if (Config.isEnabled((short) 119)) {
                        this.nick = Config.stripPrefixLower(text);
                        this.displayNick = Config.isEnabled((short) 122) ? Config.getUserPart(this.nick) : this.nick;
                    } else {
                        this.displayNick = text;
                    }
                    // An address already in the list is refused before any request is made.
                    if (BuddyList.contains(this.nick)) {
                        MainController.showAlert(StringTable.getString(1019), AlertType.ERROR, super.parent.getDisplay());
                        Config.playAlert(2);
                        return;
                    }
                    req = RenderRequest.create("AddNickList", super.controller.session.getLoginName(), this.displayNick, this.nick);
                }
                // The single request goes out as transaction 0, and an info alert stays up until
                // navigate() answers.
                if (req != null) {
                    super.controller.session.sendRequest(req, this, 0, true);
                    super.display.setCurrent(DialogScreen.createInfoAlert(null, StringTable.getString(1046), null, this));
                    return;
                }
                super.parent.dismiss();
                return;
            } else if (reason == 100) {
                // Block-and-remove: one request per step, answers counted in pendingOps.
                RenderRequest[] requests = new RenderRequest[slotCount];
                // Item 1 sends the block request as transaction 0 and the removal as transaction
                // 1. Any other item sends only the removal, still numbered 1, so navigate()
                // handles it as a removal. pendingOps ends at 2 or 1.
                if (item == 1) {
                    requests[0] = RenderRequest.create(true, true, this.nick);
                    requests[1] = RenderRequest.create("RemoveNickList", super.controller.session.getLoginName(), "", this.nick);
                } else {
                    requests[0] = RenderRequest.create("RemoveNickList", super.controller.session.getLoginName(), "", this.nick);
                    requests[1] = null;
                }
                boolean sent = false;
                for (int i = 0; i < requests.length; i++) {
                    if (requests[i] != null) {
                        sent = true;
                        int transaction = item == 1 ? i : 1;
                        super.controller.session.sendRequest(requests[i], this, transaction, true);
                        this.pendingOps++;
                    }
                }
                if (!sent) {
                    super.parent.dismiss();
                    return;
                } else {
                    super.display.setCurrent(DialogScreen.createInfoAlert(null, StringTable.getString(1046), null, this));
                    return;
                }
            } else {
                // Any other reason takes the typed text as the address and opens the detail dialog
                // for it, pre-filled with its stored detail.
                this.nick = Config.stripPrefixLower(text);
                DialogScreen scr = new DialogScreen(super.controller, this);
                String detail = BuddyList.getDetail(this.nick);
                scr.setupTextWithExtra(StringTable.getString(1000), StringTable.getString(80), detail, StringTable.getString(93), 4, 20, false, null, 0, false, true);
                scr.dismiss();
                return;
            }
        }
        super.parent.dismiss();
    }
}
