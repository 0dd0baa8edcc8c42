/*
 * Shows connection settings in a Form and saves them. The constructor loads each text field and
 * choice group from Config, routes Save and Exit through a CommandBar and focuses the address
 * field. Save checks the SMS number, then writes every value back under the same keys.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class SettingsForm extends AbstractScreen {

	private Form form = new Form(null);

	private CommandBar commands;

    private TextField addressField;
    private TextField smsNumberField;
    
    private ChoiceGroup enabledGroup;
    private ChoiceGroup modeGroup;
    private ChoiceGroup cirChannelGroup;
    private ChoiceGroup loginGroup;

	public SettingsForm(MainController mainController, ScreenHost parent) {
        super(mainController, parent);

		Image image = TextLayout.createTextImage(StringTable.getString(25));
        form.append(image);
            // Setting keys: 103 address, 104 SMS number, and 120, 105, 123, 126 for the choice
            // indexes. commandAction writes the same keys.
            addressField = new TextField(StringTable.getString(79), Config.getStringSetting((short) 103), 255, TextField.URL);
            // TextField throws IllegalArgumentException when the stored text is longer than its
            // maximum: 255 for the address above and 25 here.
            smsNumberField = new TextField(StringTable.getString(82), Config.getStringSetting((short) 104), 25, TextField.ANY);
            enabledGroup = new ChoiceGroup(StringTable.getString(37), ChoiceGroup.EXCLUSIVE, new String[]{StringTable.getString(40)}, null);
            // Each stored index must lie within its group's choices, or setSelectedIndex throws
            // IndexOutOfBoundsException. That is one choice here, three each for mode and CIR
            // channel, and two for login.
            enabledGroup.setSelectedIndex(Config.getIntSetting((short) 120), true);
            modeGroup = new ChoiceGroup(StringTable.getString(36), ChoiceGroup.EXCLUSIVE, new String[]{StringTable.getString(39), StringTable.getString(38), StringTable.getString(47)}, null);
            modeGroup.setSelectedIndex(Config.getIntSetting((short) 105), true);
            cirChannelGroup = new ChoiceGroup("CIR channel", ChoiceGroup.EXCLUSIVE, new String[]{"None (polling)", "SMS", "TCP"}, null);
            cirChannelGroup.setSelectedIndex(Config.getIntSetting((short) 123), true);
            loginGroup = new ChoiceGroup("Login transaction", ChoiceGroup.EXCLUSIVE, new String[]{"Non-secure", "Secure"}, null);
            loginGroup.setSelectedIndex(Config.getIntSetting((short) 126), true);

        form.append(addressField);
        form.append(smsNumberField);
        form.append(enabledGroup);
        form.append(modeGroup);
        form.append(cirChannelGroup);
        form.append(loginGroup);

		// setDisplayable registers this screen itself on the form, so Save and Exit arrive
		// straight at commandAction below.
		commands = new CommandBar(this);
		commands.setDisplayable(form);

        commands.addPrimaryCommand(CommandBar.saveCommand);
        commands.setDefaultCommand(CommandBar.exitCommand);

		// Under MIDP, setCurrentItem also asks for the form to become current, scrolled to the
		// address field.
		Display.getDisplay(IM.midlet).setCurrentItem(addressField);

		commands.refresh();
	}


	public final void buildContent() {
		// Hands the form built in the constructor to the base class; nothing is rebuilt.
		super.screen = form;
	}


	public final void commandAction(Command command, Displayable source) {
        if (command == CommandBar.saveCommand) {

            String smsNumber = smsNumberField.getString();

            // index 1 of the CIR channel choice is SMS
            if (cirChannelGroup.getSelectedIndex() == 1 && Config.isEmpty(smsNumber)) {
                // Nothing is saved and the form stays open until an SMS number is given.
                MainController.showAlert("Please fill in SMS number if using SMS CIR", AlertType.WARNING, super.getDisplay());
                return;
            }

            // The check above passes before anything is written, and the connection state is
            // updated only after all six values are stored.
            Config.setString((short) 103, addressField.getString());
            Config.setString((short) 104, smsNumberField.getString());

            Config.setInt((short) 120, enabledGroup.getSelectedIndex());
            Config.setInt((short) 105, modeGroup.getSelectedIndex());
            Config.setInt((short) 123, cirChannelGroup.getSelectedIndex());
            Config.setInt((short) 126, loginGroup.getSelectedIndex());

                Config.updateConnectionState();

            MainController.showAlert(StringTable.getString(6), AlertType.INFO);
        } else {
            parent.dismiss();
        }

	}	


}
