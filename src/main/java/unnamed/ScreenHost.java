package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

/**
 * Simple interface which should be implemented by coordinating
 * classes to identify further actions for common screens like
 * selection lists and dialogs
 */
public interface ScreenHost {

  public Displayable getDisplay();

  void navigate(boolean forward, ProtocolMessage source, int uid);

  /**
   * Common way to get the result of a dialog screen
   *
   * @param result True, if the user pressed yes or ok, otherwise false
   */
  public void onDialogResult(String title, int type, int resultCode, boolean result);

  /**
   * Closes the host screen.
   */
  public void dismiss();

  /**
   * Returns false when the host cannot act on the command in its current state.
   */
  public boolean isCommandEnabled(Command cmd);
}
