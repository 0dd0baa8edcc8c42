/*
 * Lists the names held in the shared nickStore as a choice menu with open, rename and delete
 * commands. buildContent builds the menu and its commands. commandAction reads the selection into
 * selectedNick, then either shows the saved messages in a ComposeScreen or opens a dialog. The
 * dialog's answer comes back through onDialogResult, which renames or removes the entry in
 * nickStore. The empty flag set in buildList makes isCommandEnabled refuse every command, and
 * selectedNick carries the name from a command to the dialog result that follows it.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/*
 * This screen lists the saved chats
 */
public final class NickListScreen extends AbstractScreen {
  /**
   * The same object made by DialogScreen.createChoice is also held in super.screen; this field
   * keeps it typed as a ScrollableMenu for item access.
   */
  private ScrollableMenu list;
  private boolean empty = false;

  private Command openCommand;
  private Command renameCommand;
  private Command deleteCommand;


  private String selectedNick;
  private ComposeScreen chatView;

  /**
   * Static, so every instance reads and changes the same store; it must be set before buildList
   * runs, since getKeys is called on it with no null check.
   */
  public static RmsStringStore nickStore;

  public NickListScreen(MainController c, ScreenHost p) {
    super(c, p);
  }

  private void buildList() {
    super.screen = DialogScreen.createChoice(StringTable.getString(1091),
        null, CommandBar.backCommand, this);
    list = (ScrollableMenu)super.screen;
    
    // Get the menu manager and register the commands of this screen
    CommandBar cm = list.getMenuManager(this);
    // Commands are made only on the first build and reused after that, so the identities compared
    // in commandAction and isCommandEnabled stay the same across rebuilds.
    if(openCommand == null)
      openCommand = cm.createItemCommand(95);
    if(renameCommand == null)
      renameCommand = cm.createItemCommand(108);
    if(deleteCommand == null)
      deleteCommand = cm.createItemCommand(1089);
    cm.addSecondaryCommand(openCommand);
    cm.addSecondaryCommand(renameCommand);
    cm.addSecondaryCommand(deleteCommand);
    boolean itemsAdded = false;

    String[] sortedNicks = nickStore.getKeys();
    for (int i = 0; i < sortedNicks.length; i++) {
      list.addItem(sortedNicks[i], null);
      itemsAdded = true;
    }
    // Only an empty key list marks the screen empty, which disables every command in
    // isCommandEnabled; each build sets it again.
    this.empty = !itemsAdded;
    cm.refresh();
  }

  public final void commandAction(Command c, Displayable d) {
    
    super.controller.resetIdle();

    // Get the current selection entry
    super.selectedIndex = list.getSelectedIndex();
    // With nothing selected or an empty list, selectedNick is null and the delete prompt gets null.
    if(super.selectedIndex == -1 || this.empty)
      selectedNick = null;
    else
      selectedNick = list.getLabel(super.selectedIndex); // get the selected nicklist
    if (c == deleteCommand) {
      String[] params;
      params = new String[1];
      params[0] = selectedNick;
      // The prompt shows text 1085 filled with the selected name; onDialogResult removes
      // selectedNick only when it later gets result code 1 with a true result.
      DialogScreen nd = new DialogScreen(super.controller, this);
      nd.setupPrompt(null, StringTable.getFormattedString(1085, params), false, null, 1,
          false);
      nd.dismiss();
    } else if (c == openCommand || c == List.SELECT_COMMAND) {
      // Opening with nothing listed leaves this screen through the parent instead of building a
      // chat view.
      if (this.empty) {
        super.parent.dismiss();
        return;
      }
      chatView = new ComposeScreen(super.controller, this,
          selectedNick, BuddyList.getDetail(selectedNick), true);
      // Every message saved under the name is shown in the read-only chat view.
      String[] nicks = nickStore.getList(selectedNick);
      for (int i = 0; i < nicks.length; i++) {
        chatView.appendMessage(selectedNick, nicks[i]);
      }
      super.display.setCurrent(chatView.getDisplay());
    } else if (c == renameCommand) { // open the rename dialog
      // The name is read straight from the current selection, so selectedNick is the entry that a
      // later result code 0 renames.
      selectedNick = list.getLabel(list.getSelectedIndex()); // get the selected nicklist
      DialogScreen nd = new DialogScreen(super.controller, this);
      nd.setupTextWithExtra(StringTable.getString(1083), "", selectedNick, StringTable.getString(93),
              4, 30, false, null, 0, false, true);
      nd.dismiss();
    } else {
      super.parent.dismiss();
    }
  }

  public final void buildContent() {
    buildList();
  }

  /**
   * Result code 0 carries the new name in title: a name already in nickStore raises an error alert
   * and sound and keeps this screen, otherwise selectedNick is renamed to it. Result code 1 with a
   * true result deletes selectedNick. Any other code, a false answer or a null title falls through
   * to dismiss.
   */
  public final void onDialogResult(String title, int type, int resultCode, boolean result) {
    if (resultCode == 0) {
      if (result && title != null) {
        if(nickStore.contains(title)) {
                    MainController.showAlert(StringTable.getString(1090),
                                                     AlertType.ERROR, this.getDisplay());
          Config.playAlert(2);
          return;
        }
        nickStore.rename(selectedNick, title);
        MainController.showAlert(StringTable.getString(1084),
                                                     AlertType.CONFIRMATION, this.getDisplay());
        return;
      }
    } else if (resultCode == 1) {
      if (result) {
        String[] params = new String[1];
        params[0] = selectedNick;
        nickStore.remove(selectedNick);
        MainController.showAlert(StringTable.getFormattedString(1087, params),
                                                     AlertType.CONFIRMATION, this.getDisplay());        
        return;
      }
    }
    super.dismiss();
  }

  public final boolean isCommandEnabled(Command cmd) {
    if(empty)
      return false;
    if(cmd == deleteCommand || cmd == openCommand || cmd == renameCommand) {
      // Item commands also need at least one entry and a selection; any other command stays
      // enabled once the list is not empty.
      if(list.count == 0 || list.getSelectedIndex() == -1)
        return false;
    }
    return true;
  }
}
