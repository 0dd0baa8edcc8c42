/*
 * Static helpers over one `RmsStringStore` named "CHT" that holds message lists keyed by chat
 * name. A leading ":" marks a group chat and a leading "?" marks a query entry. Config string
 * setting 15 records which chats appear in the list, as a run of "+name+" tokens. `addMessage`
 * stores the text, adds the chat to that list and refreshes the contact list. It then appends the
 * text to the open chat, opens a dialog for a pending connect, or raises a notification.
 * `initStore` must run before any method that reads or writes `store`.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class ChatHistory {

    private ChatHistory() {
    }

    /**
     * Stays null until `initStore` runs. Only `closeStore` and `clearHistory` check for null
     * before using it.
     */
    public static RmsStringStore store;

    public static final void initStore() {
        store = new RmsStringStore("CHT",
                Config.getIntSetting((short) 20), Config.getIntSetting((short) 21), true);
    }

    public static final void closeStore() {
        if (store != null) {
            store.closeStore();
        }
    }

    public static final String[] getStoredNames() {
        return store.getKeys();
    }

    /**
     * Strips at most one ":" and then at most one "?", in that order. ":?bob" becomes "bob", but
     * "?:bob" becomes ":bob".
     */
    public static final String stripPrefix(String msgName) {
        if (msgName.startsWith(":")) { //clear the : if needed
            msgName = msgName.substring(1);
        }
        if (msgName.startsWith("?")) { //clear the ? if needed
            msgName = msgName.substring(1);
        }
        return msgName;
    }

    public static final String resolveName(String msgName) {
        return BuddyList.getDetail(stripPrefix(msgName));
    }

    /**
     * The checks run in order, so a ":" name gives 243 even if it is listed. A listed "?" name
     * gives 241, and only an unlisted "?" name gives 4608.
     */
    public static final short typeOf(String msgname) {
        short result;
        if (isGroupName(msgname)) {
            result = 243;
        } else if (isInList(msgname)) {
            result = 241;
        } else if (isQueryName(msgname)) {
            result = 4608;
        } else {
            result = 242;
        }
        return result;
    }

    public static final boolean containsSlash(String msgname) {
        return (msgname.indexOf('/') >= 0);
    }

    public static final boolean isGroupName(String msgname) {
        return (msgname.startsWith(":"));
    }

    public static final boolean isQueryName(String msgname) {
        return (msgname.startsWith("?"));
    }

    public static final String[] loadMessages(String name) {
        return store.getList(name);
    }

    public static final void storeMessage(String msgName, String mgsToStore) {
        store.putOne(msgName, mgsToStore);
    }

    public static final void deleteEntry(String msgName) {
        store.remove(msgName);
    }

    /**
     * Removing the entry first leaves it holding only the destination string, whatever was stored
     * under it before.
     */
    public static final void storeQuery(String destination, int state) {
        String msgName = "?" + destination;
        deleteEntry(msgName);
        storeMessage(msgName, destination);

        if (MainController.instance.contactList != null) {
            MainController.instance.contactList.refreshList();
        }

        Config.playAlert(1);
    }

    /**
     * With `group` null, the text is prefixed either with "> " or with ">>" plus the contact
     * detail, depending on setting 113. An empty group stores the text unchanged and leaves
     * `alertName` null. Any other group is prefixed as "group:". Returns the `putOne` result,
     * whichever display path runs.
     */
    public static final boolean addMessage(String msgname, String msg, String group) {
        String actual_msg = null;
        boolean histView;
        String alertName = null;
        if (group == null) {
            String sender;
            alertName = BuddyList.getDetail(msgname);
            if (Config.isEnabled((short) 113)) {
                sender = "> ";
            } else {
                sender = ">>" + BuddyList.getDetail(msgname) + ": ";
            }

            actual_msg = sender + msg;
        } else if (group.equals("")) {
            actual_msg = msg;
        } else {
            alertName = group;
            actual_msg = group + ":" + msg;
        }
        boolean stored = store.putOne(msgname, actual_msg);
        // The message goes to the open chat only when that chat's `groupId` equals `msgname`
        // exactly.
        histView = (MainController.openChat != null) && MainController.openChat.groupId.equals(msgname);
        // The open chat gets the text appended directly and is not added to the list.
        if (!histView && !isInList(msgname)) {
            setListed(msgname, true);
        }
        if (MainController.instance.contactList != null) {
            MainController.instance.contactList.refreshList();
        }

        Displayable current = Display.getDisplay(IM.midlet).getCurrent();
        if (histView) {
            MainController.openChat.appendMessage(msgname, actual_msg);
        } else if (MainController.pendingConnect && !MainController.muted) {
            MainController.pendingConnect = false;
            DialogScreen.createScreen(MainController.instance, MainController.instance.contactList, msgname, BuddyList.getDetail(msgname)).dismiss();
        } else {
            // Under busy status this returns before the vibration and sound.
            if (Config.isStatusBusy()) {
                return stored;
            }
            MainController.showNotification(msgname, alertName);
        }
        if (MainController.display != null) {
            MainController.display.vibrate(2000);
        }
        Config.playAlert(1);
        return stored;
    }

    /**
     * The list setting is cleared before the store is deleted. `store` is not re-created here.
     */
    public static final synchronized void clearHistory() { //delete the entire history
        Config.setString((short) 15, null);

        if (store != null) {
            store.deleteStore();
        }
    }

    /**
     * The "+" delimiters stop partial matches, so "bobby" does not match "+bob+". A null session
     * instead asks whether any chat is listed at all.
     */
    public static final boolean isInList(String session) {
        String chatList = Config.getStringSetting((short) 15);
        if (session != null) {
            if (chatList.indexOf('+' + session + '+') > -1) {
                return true;
            } else {
                return false;
            }
        } else {
            return (!Config.isEmpty(chatList));
        }
    }

    /**
     * Removal cuts the name plus its two "+" characters. With the list "+a++bob+", removing "bob"
     * finds it at index 3 and keeps substring(0,3) plus substring(8), which gives "+a+". Adding a
     * name that is already present, or removing one that is absent, changes nothing.
     */
    public static final void setListed(String userName, boolean add) {
        String chatList = Config.getStringSetting((short) 15);

        int idxUserStart;
        boolean exists = (idxUserStart = chatList.indexOf('+' + userName + '+')) >= 0;
        if (add && !exists) {
            Config.setString((short) 15, chatList + '+' + userName + '+');
        } else if (!add && exists) {
            if (idxUserStart == 0) {
                chatList = chatList.substring(idxUserStart + userName.length() + 2);
            } else {
                chatList = new StringBuffer().append(chatList.substring(0, idxUserStart)).append(chatList.substring(idxUserStart + userName.length() + 2)).toString();
            }
            Config.setString((short) 15, chatList);
        }
    }

    /**
     * Refuses with an error when `destKey` already exists in `target`. Otherwise it copies the
     * whole message list of `srcKey` under `destKey`. A failed write shows an alert that stays
     * until the user dismisses it.
     */
    public static final void saveChat(String srcKey, String destKey, Displayable alert, RmsStringStore target) {
        if (target.contains(destKey)) {
            MainController.showAlert(StringTable.getString(1090), AlertType.ERROR, alert);
            return;
        }

        if (!target.put(destKey, loadMessages(srcKey))) {
            MainController.showAlert(null, StringTable.getString(1103), null, AlertType.ERROR, Alert.FOREVER, alert);
            return;
        }
        MainController.showAlert(StringTable.getString(1093), AlertType.CONFIRMATION, alert);
    }

    /**
     * Returns null when both the call and the callback code succeed. It returns the server error
     * text when the call succeeded but the code is not a success code, and generic string 18 when
     * the call failed.
     */
    public static final String resolveError(boolean success, String callBackData,
                                            ProtocolMessage protocolMessage, short errorCode) {
        String alertMessage = null;
        // check the result, prepare alert message
        if (success && !Config.isSuccessCode(callBackData)) {
            alertMessage = MainController.instance.session.errorText(callBackData, protocolMessage.getSecondStringValue(), errorCode);
        } else if (!success) {
            alertMessage = StringTable.getString(18);
        }
        return alertMessage;
    }
}
