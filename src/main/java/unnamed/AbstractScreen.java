/*
 * Base for screens shown through the shared `MainController.display`. The constructor stores the
 * controller, the static display and the parent host. `getDisplay` runs the subclass's
 * `buildContent`, which must assign `screen`, and then puts the saved selection back into a
 * `List`. `dismiss` and `reportError` both show screens through that same display.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public abstract class AbstractScreen implements ScreenHost, CommandListener {
    /**
     * Put back into a `List` screen only when it lies in 0..size-1. For example, with three items
     * an index of 5 is left unused and the list keeps its own selection.
     */
    public int selectedIndex = 0;
    public Display display;
    public ScreenHost parent;
    public Displayable screen;
    public MainController controller;
    public Command command;

    public AbstractScreen(MainController impl, ScreenHost parentController) {
        try {
            controller = impl;
            display = MainController.display;
            parent = parentController;
        } catch (Exception e) {
        }
    }

    public void onDialogResult(String callbackData, int callBackType, int callBackStatus, boolean hasError) {
    }

    public void navigate(boolean back, ProtocolMessage protocolMessage, int screenId) {

    }

    public abstract void commandAction(Command command, Displayable displayable);

    public void dismiss() {
        display.setCurrent(getDisplay());
    }

    public final Displayable getDisplay() {
        int imax;
        // Runs on every call, so `screen` is rebuilt from current data before it is shown.
        buildContent();
        List displayList;
        if (screen instanceof List && (imax = (displayList = ((List) screen)).size()) > 0 && selectedIndex > -1 && selectedIndex < imax) {
            displayList.setSelectedIndex(selectedIndex, true);
        }
        return screen;
    }

    public boolean isCommandEnabled(Command command) {
        return true;
    }

    public abstract void buildContent();

    /**
     * The alert returns to the parent's screen, so `parent` must be non-null. Sound 2 is played
     * after the alert.
     */
    public final void reportError() {
        MainController.showAlert(StringTable.getString(21),
                AlertType.ERROR, parent.getDisplay());
        Config.playAlert(2);
    }

}
