package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/*
 * This screen is used to manage the nicknames list
 */
public final class NickListScreen extends AbstractScreen {
  private ScrollableMenu list;
  private boolean empty = false;

  private Command okCommand;
  private Command newCommand;
  private Command detailsCommand;


  private String selectedNick;
  private ComposeScreen nickSession;

  public static RmsStringStore nickStore;

  public NickListScreen(MainController c, ScreenHost p) {
    super(c, p);
  }

  /**
   * Rebuilds the choice screen each time; the commands are created only once and reused on later
   * builds.
   */
  private void buildList() {
    super.screen = DialogScreen.createChoice(StringTable.getString(1091),
        null, CommandBar.backCommand, this);
    list = (ScrollableMenu)super.screen;
    
    // Get the menu manager and register the commands of this screen
    CommandBar cm = list.getMenuManager(this);
    if(okCommand == null)
      okCommand = cm.createItemCommand(95);
    if(newCommand == null)
      newCommand = cm.createItemCommand(108);
    if(detailsCommand == null)
      detailsCommand = cm.createItemCommand(1089);
    cm.addSecondaryCommand(okCommand);
    cm.addSecondaryCommand(newCommand);
    cm.addSecondaryCommand(detailsCommand);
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
    // With nothing selected or an empty list, selectedNick is null and the details text gets null.
    if(super.selectedIndex == -1 || this.empty)
      selectedNick = null;
    else
      selectedNick = list.getLabel(super.selectedIndex); // get the selected nicklist
    if (c == detailsCommand) {
      String[] params;
      params = new String[1];
      params[0] = selectedNick;
      DialogScreen nd = new DialogScreen(super.controller, this);
      nd.setupPrompt(null, StringTable.getFormattedString(1085, params), false, null, 1,
          false);
      nd.dismiss();
    } else if (c == okCommand || c == List.SELECT_COMMAND) {
      // OK on an empty list closes the parent screen instead of opening a compose screen with a
      // null nick.
      if (this.empty) {
        super.parent.dismiss();
        return;
      }
      nickSession = new ComposeScreen(super.controller, this,
          selectedNick, BuddyList.getDetail(selectedNick), true);
      // Every value stored under the nick becomes one recipient of the new compose session.
      String[] nicks = nickStore.getList(selectedNick);
      for (int i = 0; i < nicks.length; i++) {
        nickSession.appendMessage(selectedNick, nicks[i]);
      }
      super.display.setCurrent(nickSession.getDisplay());
    } else if (c == newCommand) { // open the new nickname dialog
      // Reads the selection without a -1 check; isCommandEnabled turns this command off when
      // nothing is selected.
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

  public final void onDialogResult(String title, int type, int resultCode, boolean result) {
    // Code 0: the entered text arrives in title and is stored under the selected nick unless that
    // text already exists as a key.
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
      // Code 1 removes the selected nick. Other codes, or a false result, dismiss this screen.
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
    // These three commands act on the selected entry, so they need a non-empty list and a
    // selection.
    if(cmd == detailsCommand || cmd == okCommand || cmd == newCommand) {
      if(list.count == 0 || list.getSelectedIndex() == -1)
        return false;
    }
    return true;
  }
}
