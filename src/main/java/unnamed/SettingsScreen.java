/*
 * Sign-in form with a user id field, a password field, a command menu and, unless setting 117 is
 * on, remember-password and auto sign-in checkboxes. Every command and every checkbox change first
 * runs saveSettings, which copies the fields into Config and holds the password in
 * pendingPassword. Sign-in validates the saved id and the pending password, sets controller state
 * 4, dismisses the controller and hands the password to login. The toggle command flips setting
 * 35, reloads strings and rebuilds the whole form, carrying over what was typed.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends AbstractScreen implements ItemStateListener {
private Form form;
private CommandBar menu;
private Command signInCommand;
private Command savedChatsCommand;
private Command advancedCommand;
private Command aboutCommand;
private Command toggleCommand;
private Command exitCommand;
private TextField userIdField;
private TextField passwordField;
private ChoiceGroup rememberBox;
private ChoiceGroup autoSignInBox;
/**
 * The last typed password. It is cleared after login starts and on exit.
 */
private String pendingPassword;

public SettingsScreen(MainController controller, ScreenHost parent) {
super(controller, parent);
buildForm();
}

private void buildForm() {
this.form = new Form(null);
this.form.setItemStateListener(this);
Image headerImage = TextLayout.createTextImage(StringTable.getString(1039));
this.form.append(headerImage);
String password = "";
int numberStyle = TextField.URL;
String stored = Config.getStringSetting((short) 101);
if (Config.isNetworkMode2()) {
numberStyle = TextField.NUMERIC;
}
// Numeric-only networks: keep the stored id only if it parses as a number, truncated to 10 digits if needed
if (stored != null && Config.isNetworkMode2()) {
// Example: "12345678901" overflows int, is cut to "1234567890" and kept. "9999999999" still
// exceeds the int range after cutting, so it is dropped, as is "abc".
try {
Integer.parseInt(stored);
} catch (NumberFormatException e) {
stored = stored.substring(0, Math.min(10, stored.length()));
try {
Integer.parseInt(stored);
} catch (NumberFormatException e2) {
stored = null;
}
}
}
// The password field is prefilled only when the checkboxes are offered (117 off) and remembering (118)
// is on.
if (!Config.isEnabled((short) 117) && Config.isEnabled((short) 118)) {
password = Config.getStringSetting((short) 102);
}
// The input mode is NUMERIC on network mode 2 and URL otherwise.
userIdField = new TextField(StringTable.getString(1032), stored, 47, TextField.NON_PREDICTIVE | numberStyle);
if (!Config.isNetworkMode2()) {
userIdField.setInitialInputMode("MIDP_LOWERCASE_LATIN");
}
// PASSWORD masks the input.
passwordField = new TextField(StringTable.getString(1088), password, 50, TextField.PASSWORD | TextField.NON_PREDICTIVE | TextField.URL);
form.append(userIdField);
form.append(passwordField);
// The checkboxes exist only when 117 is off at build time, and saveSettings relies on the same
// test before touching them.
if (!Config.isEnabled((short) 117)) {
rememberBox = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {StringTable.getString(105)}, null);
autoSignInBox = new ChoiceGroup(null, Choice.MULTIPLE, new String[] {StringTable.getString(1002)}, null);
form.append(rememberBox);
form.append(autoSignInBox);
}
menu = new CommandBar(this);
menu.setDisplayable(form);
signInCommand = menu.addPrimaryCommand(menu.createScreenCommand(1039));
savedChatsCommand = menu.addPrimaryCommand(menu.createScreenCommand(1092));
// When setting 107 equals 2, advancedCommand stays null and no advanced entry is shown.
if (Config.getIntSetting((short) 107) != 2) {
this.advancedCommand = menu.addPrimaryCommand(menu.createScreenCommand(25));
}
aboutCommand = menu.addPrimaryCommand(menu.createScreenCommand(1105));
// The label is 193 while setting 35 is 0, else 192. It is recomputed on each rebuild after the
// toggle.
toggleCommand = menu.addPrimaryCommand(menu.createScreenCommand(Config.getIntSetting((short) 35) == 0 ? 193 : 192));
exitCommand = menu.setDefaultCommand(new Command(StringTable.getString(90), Command.EXIT, 1));
Display.getDisplay(IM.midlet).setCurrentItem(userIdField);
menu.refresh();
}

public final void buildContent() {
// Makes this form the screen's displayable and loads the checkbox states from settings 118 and
// 124.
super.screen = form;
if (rememberBox != null) {
rememberBox.setSelectedIndex(0, Config.isEnabled((short) 118));
}
if (this.autoSignInBox != null) {
autoSignInBox.setSelectedIndex(0, Config.isEnabled((short) 124));
}
}

public final void commandAction(Command command, Displayable screen) {
// Runs first so the sign-in checks below read the id just typed, as saved to setting 101 after
// stripPrefixLower.
saveSettings();
if (command == this.advancedCommand) {
SettingsForm form = new SettingsForm(MainController.instance, this);
form.dismiss();
} else if (command == savedChatsCommand) {
NickListScreen screenDelegate = new NickListScreen(MainController.instance, this);
screenDelegate.dismiss();
} else if (command == signInCommand) {
// Sign in checks in order: id present, password present, no space in the id. Each failure focuses the
// offending field instead of proceeding.
if (Config.isEmpty(Config.getStringSetting((short) 101))) {
Display.getDisplay(IM.midlet).setCurrentItem(userIdField);
return;
}
if (Config.isEmpty(pendingPassword)) {
Display.getDisplay(IM.midlet).setCurrentItem(passwordField);
return;
}
int checkPad = Config.getStringSetting((short) 101).indexOf(' ');
if (checkPad != -1) {
Display.getDisplay(IM.midlet).setCurrentItem(userIdField);
showMessage(StringTable.getString(1082));
return;
}
// applyPending comes last because it clears pendingPassword after passing it to login.
MainController.state = 4;
MainController.instance.dismiss();
applyPending();
} else if (command == toggleCommand) {
// The new form prefills the password only from the remembered setting, so typed values are
// captured before buildForm and restored after it. The id survives through setting 101, which
// saveSettings wrote above.
String currentPassword = "";
boolean rememberChecked = false;
boolean autoSignInChecked = false;
if (passwordField != null) {
currentPassword = passwordField.getString();
}
if (rememberBox != null) {
rememberChecked = rememberBox.isSelected(0);
}
if (autoSignInBox != null) {
autoSignInChecked = autoSignInBox.isSelected(0);
}
Config.setInt((short) 35, Config.getIntSetting((short) 35) == 0 ? 1 : 0);
StringTable.refreshStrings();
buildForm();
if (passwordField != null) {
passwordField.setString(currentPassword);
}
if (rememberBox != null && rememberChecked) {
rememberBox.setSelectedIndex(0, true);
}
if (autoSignInBox != null && autoSignInChecked) {
autoSignInBox.setSelectedIndex(0, true);
}
// setCurrentItem in buildForm does not make the new form current on every host.
super.display.setCurrent(super.getDisplay());
} else if (command == CommandBar.saveCommand) {
Display.getDisplay(IM.midlet).setCurrent(super.getDisplay());
} else if (command == exitCommand) {
// Drops the in-memory password before leaving through the controller.
pendingPassword = "";
super.controller.forwardToMidlet();
} else if (command == aboutCommand) {
AboutCanvas aboutCanvas = new AboutCanvas(this);
super.display.setCurrent(aboutCanvas);
}
}

public final void onDialogResult(String id, int dialogType, int resultCode, boolean isOk) {
// Result 322 retries sign-in on OK and closes the screen otherwise.
if (resultCode == 322) {
if (isOk) {
commandAction(this.signInCommand, null);
} else {
this.dismiss();
}
}
}

/**
 * Wraps the text to the screen width and shows it with saveCommand, which commandAction answers by
 * showing this screen again.
 */
private void showMessage(String msg) {
Font textFont = TextLayout.getCaptionFont();
String wrapped = TextLayout.wrapTextToString(msg, textFont, IM.screenWidth);
AlertPopup message = DialogScreen.createImageAlert("", wrapped, null, CommandBar.saveCommand, this, true);
Display.getDisplay(IM.midlet).setCurrent(message);
}

private void saveSettings() {
// The password is kept in memory as pendingPassword and written to setting 102 only when remember
// is checked. Auto sign-in is never stored as true without remember.
Config.setString((short) 101, Config.stripPrefixLower(userIdField.getString()));
pendingPassword = passwordField.getString();
if (!Config.isEnabled((short) 117)) {
boolean remember = rememberBox.isSelected(0);
Config.setBoolean((short) 118, remember);
Config.setString((short) 102, remember ? pendingPassword : "");
boolean linked = autoSignInBox.isSelected(0);
if (linked && !remember) {
linked = false;
}
Config.setBoolean((short) 124, linked);
}
Config.save();
}

public final void itemStateChanged(Item item) {
if (rememberBox != null && autoSignInBox != null) {
// Unchecking remember clears auto sign-in, and checking auto sign-in sets remember. Programmatic
// setSelectedIndex does not call this listener again, so this cannot loop.
if (item == rememberBox && !rememberBox.isSelected(0) && autoSignInBox.isSelected(0)) {
autoSignInBox.setSelectedIndex(0, false);
} else if (item == autoSignInBox && autoSignInBox.isSelected(0) && !rememberBox.isSelected(0)) {
rememberBox.setSelectedIndex(0, true);
}
// Runs for a change to any item, text fields included, but only when the checkboxes exist.
saveSettings();
}
}

public final void applyPending() {
// Login receives the password before it is wiped from memory.
super.controller.login(pendingPassword);
pendingPassword = "";
}
}
