/*
 * Shows contacts in a MenuGroupList of three groups: 0 holds stored chat names from ChatHistory, 1
 * online contacts and 2 offline or blocked ones. The constructor builds the groups and commands,
 * picks the status icons and fills groups 1 and 2 from BuddyList. Group 0 is rebuilt by
 * refreshList whenever buildContent finds needsRefresh, which invalidate sets. commandAction
 * routes menu commands to dialogs, forms and requests, with handleItemCommand covering commands on
 * the selected name. Results return through onDialogResult and navigate, and isCommandEnabled
 * decides which commands the menu offers for each selection.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class ContactListScreen extends AbstractScreen
{
    /**
     * Cap on group 0 rows, read from Config.limits at the index stored in setting 106.
     */
    private final int maxRows;
    /**
     * Starts true so the first buildContent fills group 0.
     */
    private boolean needsRefresh = true;
    private MenuGroupList list;
    private CommandBar menu;

    private Command cmdStatus;
    private Command cmdAdd;
    private Command cmdChatWith;
    private Command cmdSavedChats;
    private Command cmdGetPresence;
    private Command cmdChat;
    private Command cmdSaveChat;
    private Command cmdDelete;
    private Command cmdSendMessage;
    private Command cmdInfo;
    private Command cmdBlock;
    private Command cmdUnblock;
    private Command cmdRename;
    private Command cmdRemove;
    private Command cmdAbout;
    private Command cmdAccept;
    private Command cmdDecline;
    private Command cmdExpand;
    private Command cmdCollapse;

    /**
     * Passed to sendRequest. buildContent resets it to 0, the presence fetch sets 1 and a
     * confirmed sign-off sets 2.
     */
    private int requestCode = 0;
    /**
     * Holds the name between the delete prompt and its mode 667 confirmation in onDialogResult.
     */
    private String pendingName;

    /**
     * Header images for the user's own presence, picked by iconFor from setting 7.
     */
    private Image iconBusy;
    private Image iconOnline;
    private Image iconOffline;
    private Image iconAway;

    public ContactListScreen(MainController owner, ScreenHost parent)
    {
        super(owner, parent);
        // BuddyList icons must be loaded before loadIcons and addEntryRow read them.
        BuddyList.loadIcons();

        list = new MenuGroupList(null);
        // Groups are indexed in the order added, so 0, 1 and 2 below match these three calls.
        list.addGroup(StringTable.getString(1042), false);
        list.addGroup(StringTable.getString(1043), true);
        list.addGroup(StringTable.getString(1044), true);

        menu = list.getMenuManager(this);

        Command item = menu.createCommandFromKey((short) 1104);
        cmdStatus = menu.setOverrideCommand(item);
        cmdChat = menu.addSecondaryCommand(menu.createItemCommand(95));

        cmdExpand = menu.addSecondaryCommand(menu.createItemCommand(1100));
        cmdCollapse = menu.addSecondaryCommand(menu.createItemCommand(1101));
        cmdDelete = menu.addSecondaryCommand(menu.createItemCommand(1098));
        cmdSaveChat = menu.addSecondaryCommand(menu.createItemCommand(97));
        cmdSendMessage = menu.addSecondaryCommand(menu.createItemCommand(1026));

        cmdInfo = menu.addSecondaryCommand(menu.createItemCommand(1038));
        cmdBlock = menu.addSecondaryCommand(menu.createItemCommand(1037));
        cmdUnblock = menu.addSecondaryCommand(menu.createItemCommand(1064));

        // Without this command, cmdRename stays null and its branches never match a real command.
        // cmdGetPresence behaves the same way with flag 10.
        if(!Config.isEnabled((short) 119))
        {
            cmdRename = menu.addSecondaryCommand(menu.createItemCommand(63));
        }

        cmdRemove = menu.addSecondaryCommand(menu.createItemCommand(1025));

        cmdAdd = menu.addPrimaryCommand(menu.createScreenCommand(1000));
        cmdChatWith = menu.addPrimaryCommand(menu.createScreenCommand(1041));
        cmdSavedChats = menu.addPrimaryCommand(menu.createScreenCommand(1091));

        if(Config.isEnabled((short) 10))
        {
            cmdGetPresence = menu.addPrimaryCommand(menu.createScreenCommand(68));
        }

        cmdAbout = menu.addPrimaryCommand(menu.createScreenCommand(1105));
        menu.addPrimaryCommand(CommandBar.signOffCommand);
        menu.addPrimaryCommand(CommandBar.backgroundCommand);
        menu.refresh();

        // Fixed for the life of the screen; a later change to setting 106 does not resize group 0.
        int languageIndex = Config.getIntSetting((short) 106);
        maxRows = Config.limits[languageIndex];

        // loadIcons must run before loadContacts, because loadContacts calls refreshIcon, which reads
        // these icons.
        loadIcons();
        loadContacts();
    }

    /**
     * findGroup only searches groups 1 and 2, so a name in group 0 alone, or in no group, is left
     * alone.
     */
    public final void removeContact(String contactName)
    {
        int group = findGroup(contactName);

        if(group != -1)
        {
            list.removeItem(group, contactName, true);
        }
    }

    /**
     * A name no longer in BuddyList and not blocked is dropped from its group. A blocked name that
     * has left BuddyList keeps its row. A listed name is updated in place or moved by addEntry
     * with replace set.
     */
    public final void updateContact(String contactName)
    {
        int previousGroup = findGroup(contactName);
        boolean isBlocked = BuddyList.isBlocked(contactName);
        int buddyIndex = BuddyList.indexOf(contactName);

        if(previousGroup != -1 && buddyIndex == -1 && !isBlocked)
        {
            list.removeItem(previousGroup, contactName, false);
        }

        if(buddyIndex != -1)
        {
            addEntry(buddyIndex, previousGroup, true, contactName);
        }
    }

    /**
     * Synchronized with the block in buildContent, so the flag cannot be set between refreshList
     * finishing and the flag being cleared.
     */
    public final synchronized void invalidate()
    {
        needsRefresh = true;
    }

    public final void refreshList()
    {
        String[] names = ChatHistory.getStoredNames();
        long[] timestamps = new long[names.length];

        for(int i = 0; i < names.length; i++)
        {
            timestamps[i] = ChatHistory.store.getTimestamp(names[i]);
        }

        // bubble sort by timestamp descending
        for(int pass = names.length - 1; pass >= 0; --pass)
        {
            boolean sorted = true;

            for(int j = 0; j < pass; j++)
            {
                if(timestamps[j] < timestamps[j + 1])
                {
                    long tempTime = timestamps[j];
                    timestamps[j] = timestamps[j + 1];
                    timestamps[j + 1] = tempTime;
                    String tempName = names[j];
                    names[j] = names[j + 1];
                    names[j + 1] = tempName;
                    sorted = false;
                }
            }

            if(sorted)
            {
                break;
            }
        }

        // The second argument is true only when there are no stored names.
        list.clearGroup(0, names.length == 0);
        // With 12 stored names and maxRows 10, only the 10 newest are shown.
        int count = names.length < maxRows ? names.length : maxRows;

        for(int row = 0; row < count; row++)
        {
            String name = names[row];
            // Passes true only for the final row added.
            list.addItem(0, name, ChatHistory.resolveName(name), Config.getIcon(ChatHistory.typeOf(name)), row == count - 1);
        }

        // With no names no row was added, so the group is refreshed here instead.
        if(names.length == 0)
        {
            list.refreshGroup(0);
        }

        refreshIcon();
    }

    /**
     * Returns the list's own array, so callers see later changes to it.
     */
    public final int[] getGroupStarts()
    {
        return list.groupStarts;
    }

    public final boolean isShowing()
    {
        return list != null && list.isShown();
    }

    private void loadIcons()
    {
        // Network mode 3 uses the busy and away icons uncropped; otherwise all four are cropped to
        // squares.
        if(Config.isNetworkMode3())
        {
            iconBusy = BuddyList.iconDiscreet;
            iconAway = BuddyList.iconUnavailable;
        }
        else
        {
            iconBusy = TextLayout.cropToSquare(BuddyList.iconDiscreet);
            iconAway = TextLayout.cropToSquare(BuddyList.iconUnavailable);
        }

        iconOnline = TextLayout.cropToSquare(BuddyList.iconOnline);
        iconOffline = TextLayout.cropToSquare(BuddyList.iconOther);
    }

    /**
     * Checks group 1 before group 2 and returns the first match. It returns -1 when neither has
     * the name, and group 0 is never reported.
     */
    private int findGroup(String contactName)
    {
        int group = -1;

        for(int i = 1; i <= 2; ++i)
        {
            if(list.containsItem(i, contactName))
            {
                group = i;
                break;
            }
        }

        return group;
    }

    /**
     * Called each time the screen is shown. It resets requestCode, rebuilds group 0 if
     * invalidated, and records the poll time on the session.
     */
    public final void buildContent()
    {
        requestCode = 0;

        if(needsRefresh)
        {
            synchronized(this)
            {
                refreshList();
                needsRefresh = false;
            }
        }

        screen = list;
        controller.session.markPollTime();
    }

    private void loadContacts()
    {
        // Sets the header image, then appends every contact without replacing anything.
        // BuddyList.collectSorted fills up to setting 18 indices and returns how many it wrote.
        refreshIcon();
        int maxResults = Config.getIntSetting((short) 18);
        int[] indices = new int[maxResults];
        int count = BuddyList.collectSorted(indices);

        for(int i = 0; count > i; i++)
        {
            addEntry(indices[i], -1, false, null);
        }
    }

    private int addEntry(int buddyIndex, int oldGroup, boolean replace, String oldName)
    {
        String screenName = BuddyList.getName(buddyIndex);
        boolean online = BuddyList.isOnline(buddyIndex);
        boolean isBlocked = BuddyList.isBlocked(screenName);
        String stateMessage = BuddyList.getDetail(buddyIndex);
        return addEntryRow(online, isBlocked, screenName, stateMessage, oldGroup, replace, oldName);
    }

    /**
     * An unblocked contact, or any contact in network mode 3, goes to group 1 when online and 2
     * otherwise, with its own icon. Any other blocked contact goes to group 2 with a blocked icon
     * that depends on whether it is online. A replace into the same group updates the row in
     * place. Otherwise the old row, if any, is removed by oldName and a new one is appended.
     * Returns the group used.
     */
    private int addEntryRow(boolean online, boolean blocked, String screenName, String detail, int oldGroup, boolean replace, String oldName)
    {
        int group = 2;
        Image icon = online ? BuddyList.iconBlockedOnline : BuddyList.iconBlocked;

        // blocked contacts stay in group 2 with the blocked icon, except in network mode 3
        if(!blocked || Config.isNetworkMode3())
        {
            group = online ? 1 : 2;
            icon = BuddyList.getIcon(screenName);
        }

        if(replace && oldGroup == group)
        {
            list.updateItem(group, screenName, detail, icon);
        }
        else
        {
            if(oldGroup != -1)
            {
                list.removeItem(oldGroup, oldName, false);
            }

            list.addItem(group, screenName, detail, icon, true);
        }

        return group;
    }

    /**
     * Maps presence codes 0 to 3 to online, busy, offline and away. Any other code gives null.
     */
    private Image iconFor(int presenceIndex)
    {
        Image icon = null;

        if(presenceIndex == 0)
        {
            icon = iconOnline;
        }
        else if(presenceIndex == 1)
        {
            icon = iconBusy;
        }
        else if(presenceIndex == 2)
        {
            icon = iconOffline;
        }
        else if(presenceIndex == 3)
        {
            icon = iconAway;
        }

        return icon;
    }

    public final void refreshIcon()
    {
        int statusIndex = Config.getIntSetting((short) 7);
        Image icon = iconFor(statusIndex);
        list.setHeaderImage(icon);
    }

    public final void commandAction(Command cmd, Displayable source)
    {
        // Every command counts as activity and clears the pending connect flag before dispatch.
        controller.resetIdle();
        MainController.pendingConnect = false;

        try
        {
            // Commands from an alert mostly just return to this screen. Background pauses the
            // controller. Any other command goes on to the checks below.
            if(source instanceof AlertPopup)
            {
                if(cmd == CommandBar.exitCommand)
                {
                    dismiss();
                    return;
                }
                else if(cmd == CommandBar.saveCommand)
                {
                    dismiss();
                    return;
                }
                else if(cmd == CommandBar.backgroundCommand)
                {
                    controller.pause();
                    return;
                }
                else if(cmd == List.SELECT_COMMAND)
                {
                    dismiss();
                    return;
                }
                // falls through to main screen handling
            }

            ScreenHost next = null;

            if(cmd == CommandBar.backgroundCommand)
            {
                // Asks for confirmation with background and exit as the two choices, with this
                // screen as listener.
                Displayable alert = DialogScreen.createConfirmAlert(StringTable.getString(8), StringTable.getString(1107), null, CommandBar.backgroundCommand, CommandBar.exitCommand, this);
                display.setCurrent(alert);
                return;
            }
            else if(cmd == CommandBar.signOffCommand)
            {
                DialogScreen dialog = new DialogScreen(controller, this);
                // Prompt mode 668 makes onDialogResult sign off when confirmed.
                dialog.setupPrompt(null, StringTable.getString(1029), false, StringTable.getString(93), 668, false);
                dialog.dismiss();
                return;
            }
            else if(cmd == cmdStatus)
            {
                next = showStatusChooser();
            }
            else if(cmd == cmdSavedChats)
            {
                NickListScreen listScreen = new NickListScreen(controller, this);
                listScreen.dismiss();
                return;
            }
            else if(cmd == cmdAdd)
            {
                // In group 0, on a real row, the add form is prefilled with that name, or left
                // empty if the name is already a contact. Form mode 4 is the add mode.
                String name = "";
                int group = list.getCurrentGroup();

                if(group == 0 && !list.isPlaceholderSelected())
                {
                    String selected = list.getSelectedItemText();
                    int match = BuddyList.indexOf(selected);

                    if(match != -1)
                    {
                        selected = "";
                    }

                    name = selected;
                }

                next = new NickListForm(controller, this, (short) 4, name, "");
            }
            else if(cmd == cmdChatWith)
            {
                DialogScreen dialog = new DialogScreen(controller, this);
                // Number dialog mode 0, handled in onDialogResult by opening a chat with the
                // entered name.
                dialog.setupNumber(0, StringTable.getString(1041), "");
                dialog.dismiss();
                return;
            }
            else if(cmd == cmdGetPresence)
            {
                // requestCode 1 marks the presence fetch. navigate acts on verb 1 by handing the
                // reply to the session's buddy list handling.
                requestCode = 1;
                RenderRequest loadReq = RenderRequest.create("", controller.session.getLoginName());
                controller.session.sendRequest(loadReq, this, requestCode, true);
                Displayable alert = DialogScreen.createInfoAlert(null, StringTable.getString(1034), null, this);
                display.setCurrent(alert);
                return;
            }
            else
            {
                if(cmd == cmdAbout)
                {
                    Displayable about = new AboutCanvas(this);
                    display.setCurrent(about);
                    return;
                }

                int group = list.getCurrentGroup();

                // On a header, SELECT calls collapseGroup when isExpanded is true and expandGroup
                // otherwise, matching which of cmdCollapse and cmdExpand isCommandEnabled offers.
                if(cmd == List.SELECT_COMMAND && list.isOnGroupHeader())
                {
                    if(list.isExpanded(group))
                    {
                        list.collapseGroup(group);
                    }
                    else
                    {
                        list.expandGroup(group);
                    }
                }
                else if(cmd == List.SELECT_COMMAND && list.deselected)
                {
                    next = showStatusChooser();
                }
                else if(cmd == cmdExpand)
                {
                    list.expandGroup(group);
                    dismiss();
                }
                else if(cmd == cmdCollapse)
                {
                    list.collapseGroup(group);
                    dismiss();
                }
                else
                {
                    // Item commands need a selected group, a non-empty name and a row that is not
                    // a placeholder.
                    String selectedName = list.getSelectedItemText();
                    boolean inList = group != -1;

                    if(inList && selectedName.length() > 0 && !list.isPlaceholder(selectedName))
                    {
                        next = handleItemCommand(cmd, selectedName);
                    }

                    // A chat command that opened nothing redisplays this screen; a query entry keeps
                    // its accept or decline alert.
                    if(cmd == cmdChat && next == null && !ChatHistory.isQueryName(selectedName))
                    {
                        dismiss();
                        return;
                    }
                }
            }

            // A non-null next screen is displayed through its dismiss.
            if(next != null)
            {
                next.dismiss();
            }
        }
        catch(Exception ex)
        {
        }
    }

    /**
     * Setting 116 chooses the icons: four for 10, two for 2, three otherwise. Under mode 2, a
     * presence of 2 or more is first reset to 0.
     */
    private ScreenHost showStatusChooser()
    {
        DialogScreen dialog = new DialogScreen(controller, this);
        int currentPresence = Config.getIntSetting((short) 7);
        String[] labels = BuddyList.getMenuItems();
        Image[] icons;
        int networkMode = Config.getIntSetting((short) 116);

        if(networkMode == 10)
        {
            icons = new Image[] { BuddyList.iconOnline, BuddyList.iconDiscreet, BuddyList.iconUnavailable, BuddyList.iconOther };
        }
        else if(networkMode == 2)
        {
            if(currentPresence >= 2)
            {
                currentPresence = 0;
            }

            icons = new Image[] { BuddyList.iconOnline, BuddyList.iconDiscreet };
        }
        else if(networkMode == 2) // never reached: same condition as the branch above
        {
            if(currentPresence >= 2)
            {
                --currentPresence;
            }

            icons = new Image[] { BuddyList.iconOnline, BuddyList.iconOther };
        }
        else
        {
            icons = new Image[] { BuddyList.iconOnline, BuddyList.iconDiscreet, BuddyList.iconOther };
        }

        // The chooser starts on the position of the current presence in the presence order, or on
        // 0 if absent. For order 0, 2, 1 and current presence 1, row 2 is selected.
        int[] choices = Config.getPresenceOrder();
        int selected = 0;
        for(int i = 0; i < choices.length; i++)
        {
            if(choices[i] == currentPresence)
            {
                selected = i;
                break;
            }
        }

        // Dialog mode 666 is the presence chooser result in onDialogResult.
        dialog.setupChoice(StringTable.getString(1049), labels, icons, selected, true, 666, true, (short)-1);
        return dialog;
    }

    private AbstractScreen handleItemCommand(Command cmd, String name)
    {
        AbstractScreen next = null;
        // Looks up the stored detail for the name; forms and chat screens receive it along with
        // the name.
        String contactName = BuddyList.getDetail(name);

        if(cmd == cmdSendMessage || cmd == cmdChat || cmd == List.SELECT_COMMAND)
        {
            // A query entry gets an accept or decline alert instead of a chat. The two commands
            // are created once and reused.
            if(ChatHistory.isQueryName(name))
            {
                if(cmdAccept == null)
                {
                    cmdAccept = menu.createBackCommand(115);
                    cmdDecline = menu.createScreenCommand(114);
                }

                Displayable alert = DialogScreen.createConfirmAlert(StringTable.getString(55), StringTable.getFormattedString(1048, new String[] { ChatHistory.stripPrefix(name), ChatHistory.stripPrefix(name) }), null, cmdAccept, cmdDecline, this);
                display.setCurrent(alert);
                return null;
            }

            int group = list.getCurrentGroup();

            // Outside network mode 3 a chat always opens. In mode 3 it does not open for group 2,
            // for a name equal to setting 101, or for a blocked name.
            if(!Config.isNetworkMode3() || group != 2 && list.getSelectedItemText().compareTo(Config.getStringSetting((short) 101)) != 0 && !BuddyList.isBlocked(name))
            {
                next = DialogScreen.createScreen(controller, this, name, contactName);
            }
        }
        else if(cmd == cmdSaveChat)
        {
            // Saving an empty history shows an error alert and plays alert 2 instead of opening
            // the save dialog.
            if(ChatHistory.loadMessages(name).length < 1)
            {
                MainController.showAlert(null, StringTable.getString(22), null, AlertType.ERROR, Alert.FOREVER, getDisplay());
                Config.playAlert(2);
            }
            else
            {
                ComposeScreen compose = new ComposeScreen(controller, this, name, contactName, true);
                compose.showSaveDialog(getDisplay(), 200);
            }
        }
        else if(cmd == cmdDelete)
        {
            DialogScreen dialog = new DialogScreen(controller, this);
            // Prompt mode 667 returns to onDialogResult, which deletes pendingName.
            dialog.setupPrompt(null, StringTable.getString(1099), false, StringTable.getString(93), 667, !Config.isNetworkMode3());
            pendingName = name;
            return dialog;
        }
        else if(cmd == cmdInfo)
        {
            Displayable info = buildInfo(name);
            display.setCurrent(info);
        }
        else if(cmd == cmdBlock)
        {
            // Form modes: 1 block, 2 unblock, 3 remove, 5 rename; mode 4 is add.
            next = new NickListForm(controller, this, (short) 1, name, contactName);
        }
        else if(cmd == cmdUnblock)
        {
            next = new NickListForm(controller, this, (short) 2, name, contactName);
        }
        else if(cmd == cmdRemove)
        {
            next = new NickListForm(controller, this, (short) 3, name, contactName);
        }
        else if(cmd == cmdRename)
        {
            next = new NickListForm(controller, this, (short) 5, name, contactName);
        }
        else if(cmd == cmdAccept || cmd == cmdDecline)
        {
            // Sends the answer for the name without its prefix, then deletes the query entry and
            // invalidates so group 0 is rebuilt.
            String target = ChatHistory.stripPrefix(name);
            boolean accepted = cmd == cmdAccept;
            RenderRequest request = RenderRequest.create(target, accepted);
            controller.session.sendRequest(request, null, requestCode, false);
            ChatHistory.deleteEntry(name);
            invalidate();

            // In network mode 4, accepting a name not yet a contact opens the add form prefilled
            // with it.
            if(Config.isNetworkMode4() && cmd == cmdAccept && !BuddyList.contains(target))
            {
                next = new NickListForm(controller, this, (short) 4, target, target);
            }
            else
            {
                dismiss();
            }
        }

        return next;
    }

    private Displayable buildInfo(String contactName)
    {
        int buddyIndex = BuddyList.indexOf(contactName);
        Vector items = new Vector();
        // Every text item ends with lineBreak, and heading items start with style.
        String lineBreak = "\u001b";
        String style = "\u001bb";
        MessagePanel alert = DialogScreen.createImageAlert(StringTable.getString(1038), null, null, CommandBar.saveCommand, this, true);
        alert.setAlignment(false, true);
        String statusMessage;
        // Width limit for truncated values: screen width less 8, e.g. 212 at 220.
        int gap = IM.screenWidth - 8;

        // The status section appears in network mode 3 or when flag 119 is off.
        if(Config.isNetworkMode3() || !Config.isEnabled((short) 119))
        {
            String statusLabel = StringTable.getString(1033);
            statusLabel = style + statusLabel;
            statusLabel = statusLabel + lineBreak;
            items.addElement(statusLabel);
            statusMessage = DialogScreen.truncate(BuddyList.getDetail(contactName), gap, 0);
            statusLabel = statusMessage + lineBreak;
            items.addElement(statusLabel);
        }

        String contactLabel;

        if(Config.isNetworkMode3())
        {
            contactLabel = StringTable.getString(142);
        }
        else
        {
            contactLabel = StringTable.getString(1032);
        }

        contactLabel = style + contactLabel;
        statusMessage = DialogScreen.truncate(contactName, gap, 0);
        contactLabel = contactLabel + lineBreak;
        items.addElement(contactLabel);
        statusMessage = statusMessage + lineBreak;
        items.addElement(statusMessage);

        // The presence icon, presence text and note section appear only for names found in
        // BuddyList.
        if(buddyIndex != -1)
        {
            String presenceLabel = BuddyList.statusText(BuddyList.isOnline(contactName), BuddyList.getState(contactName));
            Image detailIcon = BuddyList.getIcon(contactName);

            contactLabel = style + StringTable.getString(71);
            contactLabel = contactLabel + lineBreak;
            items.addElement(contactLabel);
            items.addElement(detailIcon);

            presenceLabel = presenceLabel + lineBreak;
            items.addElement(presenceLabel);
            contactLabel = style + StringTable.getString(32);
            contactLabel = contactLabel + lineBreak;
            items.addElement(contactLabel);

            String note = BuddyList.getNote(buddyIndex);
            presenceLabel = BuddyList.getLabel(note, BuddyList.isOnline(contactName));
            presenceLabel = presenceLabel + lineBreak;
            items.addElement(presenceLabel);
        }

        alert.addItems(items);
        return alert;
    }

    public final void confirmDelete(String nick)
    {
        ChatHistory.deleteEntry(nick);
        String message = StringTable.getString(2);
        // Confirms the delete with an alert and invalidates the controller's contact list so group
        // 0 drops the name.
        Displayable view = DialogScreen.createImageAlert(message, message, null, CommandBar.saveCommand, this, false);
        display.setCurrent(view);
        MainController.instance.contactList.invalidate();
    }

    /**
     * Mode 666 is the presence chooser from showStatusChooser. Mode 0 opens a chat by name, 667
     * confirms the delete of pendingName, and 668 sets requestCode to 2. Any unconfirmed result
     * of the other modes redisplays this screen.
     */
    public final void onDialogResult(String name, int buddyIndex, int mode, boolean confirmed)
    {
        if(mode != 666)
        {
            if(mode == 0 && confirmed)
            {
                String nickname = Config.stripPrefixLower(name);
                int group = list.getCurrentGroup();

                // In network mode 3, a chat requested from group 2 for a name already a contact is
                // refused with an alert and alert sound 2.
                if(Config.isNetworkMode3() && group == 2 && BuddyList.contains(nickname))
                {
                    Displayable alert = DialogScreen.createImageAlert("Failed!", TextLayout.wrapTextToString(StringTable.getString(1078), TextLayout.getCaptionFont(), IM.screenWidth), null, CommandBar.saveCommand, this, true);
                    display.setCurrent(alert);
                    Config.playAlert(2);
                    return;
                }
                else
                {
                    AbstractScreen result = DialogScreen.createScreen(controller, this, BuddyList.resolveName(nickname), BuddyList.getDetail(nickname));
                    result.dismiss();
                    return;
                }
            }
            else if(mode == 667 && confirmed)
            {
                confirmDelete(pendingName);
            }
            else if(confirmed && mode == 668)
            {
                requestCode = 2;
                controller.session.signOff(false);
            }
            else
            {
                dismiss();
            }

            return;
        }

        // buildContent's row argument is the chosen row. The presence order maps it to a presence
        // code, e.g. row 1 under order 0, 1, 2 sends DISCREET.
        if(confirmed && name != null)
        {
            int networkMode = Config.getIntSetting((short) 116);
            String[] presences = { "AVAILABLE", "DISCREET", "NOT_AVAILABLE" };
            int[] order = Config.getPresenceOrder();
            int choice = order[buddyIndex];
            String customPresence = "";

            // Network mode 10 sends a named custom presence and no standard value.
            if(networkMode == 10)
            {
                customPresence = Config.getPresenceName(choice);
                choice = -1;
            }

            String presenceValue = choice != -1 ? presences[choice] : "";
            RenderRequest request;

            if(Config.isNetworkMode4())
            {
                // Network mode 4 sends F for row 2 and T for the others.
                if(buddyIndex == 2)
                {
                    request = RenderRequest.create("F", presenceValue, "", customPresence, false, false, false);
                }
                else
                {
                    request = RenderRequest.create("T", presenceValue, "", customPresence, false, false, false);
                }
            }
            else
            {
                request = RenderRequest.create("", presenceValue, "", customPresence, false, false, false);
            }

            controller.session.sendRequest(request, null, 0, false);
            // Stores the chosen code as the user's presence and updates the header icon to match.
            Config.setInt((short) 7, order[buddyIndex]);
            controller.session.clearSession();
            refreshIcon();
        }
    }

    /**
     * Success with a verb other than 1 is ignored. Verb 1 with a success code loads the buddy list
     * and shows an info alert. Any failure or other code reports an error.
     */
    public final void navigate(boolean success, ProtocolMessage message, int verb)
    {
        if(success)
        {
            if(verb != 1)
            {
                return;
            }

            if(Config.isSuccessCode(message.getStringValue()))
            {
                MainController.instance.session.handleBuddyList(message);
                MainController.showAlert(StringTable.getString(1008), AlertType.INFO, getDisplay());
                return;
            }
        }

        reportError();
    }

    /**
     * A deselected list enables only cmdStatus. In group 0, chat, save and delete are always
     * allowed, while block, unblock and info need a name without a slash. cmdBlock is for
     * non-blocked names, cmdUnblock for blocked ones, and both are off under language index 4 when
     * the name is already a contact.
     */
    public final boolean isCommandEnabled(Command cmd)
    {
        // With nothing selected, only cmdStatus is enabled.
        if(list.deselected)
        {
            if(cmd == cmdStatus)
            {
                return true;
            }

            return false;
        }

        int group = list.getCurrentGroup();
        String selected = list.getSelectedItemText();
        boolean enabled = false;

        if(selected.length() > 0 && !list.isPlaceholder(selected))
        {
            boolean checkContact;

            switch(group)
            {
                case 0:
                    // recent entries: chat, save and delete are always allowed,
                    // the other contact commands only for entries without a slash
                    if(cmd == cmdChat || cmd == cmdSaveChat || cmd == cmdDelete)
                    {
                        enabled = true;
                        checkContact = false;
                    }
                    else
                    {
                        checkContact = (cmd == cmdBlock || cmd == cmdUnblock || cmd == cmdInfo) && !ChatHistory.containsSlash(selected);
                    }
                    break;

                case 1:
                case 2:
                    // Groups 1 and 2 check each contact command below. cmdChat is enabled only in
                    // group 0, since no branch below enables it.
                    checkContact = true;
                    break;

                default:
                    checkContact = false;
                    break;
            }

            if(checkContact)
            {
                if(cmd == cmdBlock || cmd == cmdUnblock)
                {
                    int languageIndex = Config.getIntSetting((short) 106);

                    if(cmd == cmdBlock && !BuddyList.isBlocked(selected) || cmd == cmdUnblock && BuddyList.isBlocked(selected))
                    {
                        if(4 == languageIndex && BuddyList.contains(selected))
                        {
                            enabled = false;
                        }
                        else
                        {
                            enabled = true;
                        }
                    }
                }
                else if(cmd == cmdSendMessage || cmd == cmdInfo || cmd == cmdRename)
                {
                    // In network mode 3, sending a message is refused under the same conditions
                    // that stop handleItemCommand from opening a chat.
                    if(Config.isNetworkMode3() && cmd == cmdSendMessage && (group == 2 || list.getSelectedItemText().compareTo(Config.getStringSetting((short) 101)) == 0 || BuddyList.isBlocked(selected)))
                    {
                        return false;
                    }

                    enabled = true;
                }
                else if(cmd == cmdRemove)
                {
                    // Remove is enabled only for names present in BuddyList.
                    return BuddyList.contains(selected);
                }
            }
        }

        // On a header, collapse is offered for an expanded group and expand for a collapsed one,
        // matching the SELECT toggle.
        if(list.isOnGroupHeader())
        {
            if(list.isExpanded(group) && cmd == cmdCollapse)
            {
                enabled = true;
            }

            if(!list.isExpanded(group) && cmd == cmdExpand)
            {
                enabled = true;
            }
        }

        return enabled;
    }

    public final void dismiss()
    {
        // After the base class shows the screen, the menu is refreshed and scrolling restarts.
        super.dismiss();
        menu.refresh();
        list.startScroll();
    }

    public final int getSelectedIndex()
    {
        // Returns 0 before the list exists.
        if(list == null)
        {
            return 0;
        }

        return list.getSelectedIndex();
    }

    public final void selectItem(int index)
    {
        try
        {
            if(list != null)
            {
                // An out-of-range index is ignored and the selection stays unchanged.
                list.setSelectedIndex(index, true);
            }
        }
        catch(IndexOutOfBoundsException e)
        {
        }
    }
}
