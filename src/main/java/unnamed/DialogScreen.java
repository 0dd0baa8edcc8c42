/*
 * One reusable dialog that reports to a parent ScreenHost. Each setup method picks a mode (0
 * choice list, 1 text input, 2 prompt, 7 number-or-text form), builds the screen and fills its
 * command bar. commandAction then passes the outcome to parent.onDialogResult with the stored
 * action code, or writes the value to setting cmdId when that is not -1. ComposeScreen calls one
 * setup method and then dismiss. Static helpers build alert panels and choice menus, and truncate
 * labels to a pixel width.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * A dialog screen offering choice lists, prompts and text input forms.
 */
public final class DialogScreen extends AbstractScreen implements ItemStateListener {

	/** Indicates that this dialog should display a confirmation alert. */
	private boolean confirm = false;
	
	/** Indicates what action should be performed when user makes a selection - this is passed to onDialogResult(). */
	private int action = 0;
	
    /** Indicates if the user should exit as soon as a selection is made. */
    private boolean autoClose = true;

    /** The resource ID under which a selected option is saved in the settings. */
    private short cmdId;

    /** Specifies if this text input option field requires an entry. */
    private boolean required;

    /**
     * Set only by setupForm; OK then rejects text that Config.isSingleWord refuses.
     */
    private boolean numeric = false;
    
    /** The kind of dialog that was set up. */
	private int mode = 0;
	/** A label presented to the user when a confirmation alert is shown. */
	private String confirmText;

    // commands
    private Command okCommand;
    /**
     * Created only when extraCommandText is given; pressing it reports index 1 instead of 0.
     */
    private Command extraCommand;
    private Command cancelCommand;
    /**
     * Offered only in lists with action 111; pressing it reports action 113.
     */
    private Command deleteCommand = new Command("Delete", Command.SCREEN, 30);

    private TextField textField;
    /**
     * Exists only in network mode 2 forms, together with numberGroup and textGroup.
     */
    private TextField secondField;
    /**
     * Checkbox beside textField; itemStateChanged keeps it and textGroup in step with the field
     * being edited.
     */
    private ChoiceGroup numberGroup;
    private ChoiceGroup textGroup;

    /**
     * Mode 0. When cmdId is not -1, the stored setting overrides selection, and a pick is saved
     * back to that setting instead of reported.
     */
    public final void setupChoice(String prompt, String[] options, Image[] images, int selection, boolean doConfirm, int anAction, boolean autoClose, short cmdId) {
    	confirm = doConfirm;
    	action = anAction;
        mode = 0;
        this.autoClose = autoClose;
        selectedIndex = selection;
        this.cmdId = cmdId;
        if (this.cmdId != -1) {
            selectedIndex = Config.getIntSetting(this.cmdId);
        }
        
        // The default command is the inherited one, Back unless changed, which commandAction
        // treats as cancel.
        screen = createChoiceWithImages(prompt, options, images, command, this);
        CommandBar menu = ((ScrollableMenu)screen).getMenuManager(this);
        if (options != null && options.length > 0) {
        	if (action == 111) {
        		// A quick-text list whose only entry equals string 116 gets neither OK nor Delete.
        		if (options.length > 1 || !options[0].equals(StringTable.getString(116))) {
            		menu.addPrimaryCommand(CommandBar.okCommand);
            		menu.addPrimaryCommand(deleteCommand);
        		}
        	}
        	else {
        		menu.addPrimaryCommand(CommandBar.okCommand);
        	}
            ((ScrollableMenu)screen).setSelectedIndex(selectedIndex, true);
        }
    }

    /**
     * Mode 2: a message panel whose OK is the save command; no result text is returned, only
     * status true.
     */
    public final void setupPrompt(String title, String prompt, boolean doConfirm, String doConfirmText, int anAction, boolean autoClose) {
    	confirm = doConfirm;
    	action = anAction;
    	confirmText = doConfirmText;
        this.autoClose = autoClose;
    	mode = 2;
    	okCommand = CommandBar.saveCommand;
    	
       	screen = createTextAlert(title, "", prompt, command, this);
        CommandBar menu = ((MessagePanel)screen).getMenuManager(this);
		menu.addPrimaryCommand(okCommand);
        menu.refresh();
    }
    
    /**
     * Records required, then delegates without an extra command and with cmdId -1, so results
     * always go to the parent.
     */
    public final void setupTextWithExtra(String title, String prompt, String initialValue, String extraText, int constraints, int maxChars, boolean doConfirm, String doConfirmText, int anAction, boolean autoClose, boolean required) {
    	this.required = required;
        setupTextInput(title, prompt, initialValue, extraText, constraints, maxChars, doConfirm, doConfirmText, anAction, autoClose, null, (short)-1);
    }
    
    public final void setupTextInput(String title, String prompt, String initialValue, String extraText, int constraints, int maxChars, boolean doConfirm, String doConfirmText, int anAction, boolean autoClose, String extraCommandText, short cmdId) {
    	confirm = doConfirm;
    	action = anAction;
    	mode = 1;
    	confirmText = doConfirmText;
        this.autoClose = autoClose;
        this.cmdId = cmdId;

        // A saved setting replaces the initial value, which is then cut to maxChars, since a
        // TextField rejects initial text longer than its maximum size; 40 characters with maxChars
        // 30 keep the first 30.
        if (initialValue == null) { initialValue = ""; }
        if (this.cmdId != -1) {
            String saved = Config.getStringSetting(this.cmdId);
            if (saved != null) {
                initialValue = saved;
            }
        }
		if (initialValue.length() > maxChars) { initialValue = initialValue.substring(0, maxChars); }
    	
    	Form form = new Form(null);
    	form.append(TextLayout.createTextImage(title));
    	textField = new TextField(prompt, initialValue, maxChars, constraints);
        form.append(textField);
        screen = form;
        // focus the input field
        Display.getDisplay(IM.midlet).setCurrentItem(textField);

    	CommandBar menu = new CommandBar(this);
    	menu.setDisplayable(screen);
        menu.addPrimaryCommand(okCommand);
        
        if (extraCommandText != null) {
        	extraCommand = new Command(extraCommandText, Command.SCREEN, 2);
        	menu.addPrimaryCommand(extraCommand);
        }
        
        // Exit replaces Back as the default command, and commandAction compares against this field
        // for cancel.
        command = CommandBar.exitCommand;
        menu.setDefaultCommand(command);
        menu.refresh();
    }
    
    public final void setupNumber(int id, String label, String value) {
    	setupForm(id, label, value, null);
    }
    
    /**
     * Mode 7: always required, never auto-closes, and reports to the parent with action id; value
     * is cut to the 47-character field size.
     */
    public final void setupForm(int id, String label, String value, String extraText) {
    	numeric = true;

        int inputType = TextField.URL;
        if (Config.isNetworkMode2()) {
        	inputType = TextField.NUMERIC;
        }
        
    	String prompt = StringTable.getString(1032);
    	required = true;
    	confirm = false;
    	action = id;
    	mode = 7;
    	confirmText = StringTable.getString(93);
        autoClose = false;
        cmdId = -1;
    	
        if (value == null) { value = ""; }
		else if (value.length() > 47) { value = value.substring(0, 47); }
    	
    	Form form = new Form(null);
    	form.append(TextLayout.createTextImage(label));

        // In network mode 2 the form pairs a checkbox with each field; the number box starts
        // checked and the text box unchecked.
        if (Config.isNetworkMode2()) {
            numberGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { StringTable.getString(1032) }, null);
            numberGroup.setSelectedIndex(0, true);
            form.append(numberGroup);
            
        	textField = new TextField(null, value, 47, inputType);
            form.append(textField);

            textGroup = new ChoiceGroup(null, Choice.MULTIPLE, new String[] { StringTable.getString(191) }, null);
            textGroup.setSelectedIndex(0, false);
            form.append(textGroup);

        	secondField = new TextField(null, value, 47, TextField.ANY);
            form.append(secondField);
        }
        else {
        	textField = new TextField(prompt, value, 47, inputType);
            form.append(textField);
        }
        
        screen = form;
        // focus the input field
        Display.getDisplay(IM.midlet).setCurrentItem(textField);

    	CommandBar menu = new CommandBar(this);
    	menu.setDisplayable(screen);
        menu.addPrimaryCommand(okCommand);
        command = CommandBar.exitCommand;
        menu.setDefaultCommand(command);
        menu.refresh();

        if (Config.isNetworkMode2()) {
        	// Only this layout has the second field the listener switches between.
        	form.setItemStateListener(this);
        }
    }
    
    /**
     * Defaults: OK is the save command and cancel is Back, until a setup method overrides them.
     */
    public DialogScreen(MainController aController, ScreenHost aParent) {
    	super(aController, aParent);
    	required = false;
        okCommand = CommandBar.saveCommand;
        command = CommandBar.backCommand;
    }
    
    public final void buildContent() {
    	// no-op - screen is set during setup
    }

    public final void commandAction(Command aCommand, Displayable aDisplayable) {
		controller.resetIdle();

		try {
			// Cancel in any mode but 6 reports status false with index 0; with autoClose, an
			// active SMS pauses the controller instead of dismissing the parent.
			if (aCommand == command || aCommand == cancelCommand) {
				if (mode != 6) {
					parent.onDialogResult(null, 0, action, false);
					if (autoClose) {
						if (!controller.isSmsActive()) {
							parent.dismiss();
						}
						else {
							controller.pause();
						}
					}
					return;
				}
			}
			
			// mode-specific actions
			if (mode == 0) {
				if (aCommand == List.SELECT_COMMAND || aCommand == CommandBar.okCommand || aCommand == deleteCommand) {
					controller.sendPresence();
	        		int i = ((ScrollableMenu)screen).getSelectedIndex();
	        		String value = ((ScrollableMenu)screen).getLabel(i);
                    // Delete switches the action to 113, and a later OK in the same list switches
                    // it back to 111.
                    if (aCommand == deleteCommand) {
                        // Delete is reported as action 113, so the parent removes the entry rather
                        // than inserting it. A later OK in the same list is action 111 again.
                        action = 113;
                    } else if (action == 113) {
                        action = 111;
                    }
	        		if (cmdId != -1) {
                        Config.setInt(cmdId, i); // save selectedIndex element to Config setting
                    }
                    else {
	        		    parent.onDialogResult(value, i, action, true);
                    }
	        				        	
	        		if (confirm) {
	        			MainController.showAlert(value, AlertType.CONFIRMATION, parent.getDisplay());
	        		}
	        		else if (autoClose && action != 113) {
	        			parent.dismiss();
	        		}
				}
			}
			else if (mode == 1 || mode == 4 || mode == 7) {
				if (aCommand == okCommand || aCommand == extraCommand) {
					controller.sendPresence();
                    String text;
                    int max;
                    // The second field is read only when the text checkbox is checked; otherwise
                    // the main field is used.
                    if (secondField != null && textGroup.isSelected(0)) {
                        text = secondField.getString().trim();
                        max = secondField.getMaxSize();
                    } else {
                        text = textField.getString().trim();
                        max = textField.getMaxSize();
                    }
					
					if (numeric && !Config.isSingleWord(text)) {
						MainController.showAlert(StringTable.getString(1015), AlertType.ERROR, getDisplay());
						Config.playAlert(2);
						return;
					}
					
					// Text longer than the field or empty when required is ignored and the dialog
					// stays open; "   " trims to empty and is dropped.
					if (text.length() <= max && (!required || text.length() != 0)) {
						if (cmdId != -1) {
							if (cmdId == 103 && !text.toLowerCase().startsWith("http://")) {
								text = "http://" + text;
							}
							Config.setString(cmdId, text);
						} else {
							// OK reports index 0 and the extra command index 1, letting the parent
							// tell them apart.
							if (aCommand == okCommand) {
								parent.onDialogResult(text, 0, action, true);
							} else {
								parent.onDialogResult(text, 1, action, true);
							}
						}

						if (confirm) {
							MainController.showAlert(confirmText, AlertType.CONFIRMATION, parent.getDisplay());
						} else if (autoClose) {
							parent.dismiss();
						}
					}
				}
			}
			else if (mode == 2 && aCommand == okCommand) {
				controller.sendPresence();
				parent.onDialogResult(null, 0, action, true);
				if (confirm) {
					MainController.showAlert(confirmText, AlertType.CONFIRMATION, parent.getDisplay());
				}
				else if (autoClose) {
					parent.dismiss();
				}
			}
			
		} catch (Throwable t) {
			dismiss();
		}
    }

    //  build a simple modal text alert
    public static final MessagePanel createTextAlert(String title, String preamble, String text, Command cmd, CommandListener listener) {
        MessagePanel panel = new MessagePanel(title);
        CommandBar menu = panel.getMenuManager(listener);
        
        if (!Config.isEmpty(preamble)) {
        	panel.addText(preamble);
        	panel.addText("");
        }
        if (text != null) {
        	panel.addText(text);
        }
        if (cmd != null) {
            menu.setDefaultCommand(cmd);
            menu.refresh();
        }
        return panel;
    }
    
    // build a simple info alert
    public static final MessagePanel createInfoAlert(String title, String caption, Command cmd, CommandListener listener) {
        MessagePanel panel = new MessagePanel(title);
        CommandBar menu = panel.getMenuManager(listener);
        if (cmd != null) {
            menu.setDefaultCommand(cmd);
            menu.refresh();
        }
        // Hide center image in the MessagePanel
        panel.hideCenterImage();
        panel.setAnimating(true);
        // Called on the class rather than this panel, so the caption is not tied to the panel
        // built here.
        MessagePanel.setCaption(caption);
        return panel;
    }
    
    // build a modal confirmation dialog
    public static final MessagePanel createConfirmAlert(String title, String heading, Image image, Command okCommand, Command cancelCommand, CommandListener listener) {
        // An AlertPopup is returned where a MessagePanel is expected; OK is primary and cancel is
        // the default command.
        AlertPopup bar = new AlertPopup(title, heading, image, AlertType.CONFIRMATION);
        CommandBar menu = bar.getMenuManager(listener);
        menu.addPrimaryCommand(okCommand);
        menu.setDefaultCommand(cancelCommand);
        menu.refresh();
        return bar;
    }
    
    public static final AlertPopup createImageAlert(String title, String caption, Image image, Command cmd, CommandListener listener, boolean sound) {
        AlertPopup bar = new AlertPopup(title,caption,image,AlertType.INFO,sound);
        CommandBar menu = bar.getMenuManager(listener);
        menu.addPrimaryCommand(cmd);
        menu.refresh();
        return bar;
    }
    
    public static final ScrollableMenu createChoice(String title, String[] labels, Command cmd, CommandListener listener) {
    	return createChoiceWithImages(title, labels, null, cmd, listener);
    }
	
	/**
	 * When images is non-null, it must hold at least as many entries as labels, since images[i] is
	 * read for every label.
	 */
	public static final ScrollableMenu createChoiceWithImages(String title, String[] labels, Image[] images, Command cmd, CommandListener listener) {
		ScrollableMenu menu = new ScrollableMenu(title);
        CommandBar bar = menu.getMenuManager(listener);
        if (labels != null) {
	        for (int i = 0; i < labels.length; ++i) {
                if (images != null) {
                    menu.addItem(labels[i], images[i]);
                }
                else {
	        	    menu.addItem(labels[i], null);
                }
	        }
        }
        bar.setDefaultCommand(cmd);
        bar.refresh();
        return menu;
	}
	
	public final static AbstractScreen createScreen(MainController aController, ScreenHost aParent, String groupId, String groupName) {
        return new ComposeScreen(aController, aParent, groupId, groupName);
    }
            
    /**
     * Available width is maxWidth minus spaceReserved minus 6. Outside network mode 3, a tail of
     * at least a quarter of that width is kept after "..."; otherwise "..." alone ends the text.
     * The prefix is then shortened until prefix plus suffix is narrower than the width. With
     * maxWidth 100 and 10 reserved, the width is 84 and the tail grows to at least 21 pixels.
     */
    public static final String truncate(String str, int maxWidth, int spaceReserved) {
    	Font font = TextLayout.getSmallFont();
    	int strWidth = font.stringWidth(str);
    	int w = (maxWidth - spaceReserved - 6);
    	if (strWidth <= w) { return str; }
    	
    	int hotspot = str.length() - 1;
    	
    	String suffix;
        if (!Config.isNetworkMode3()) {
            int textWidth = (w / 4);
            suffix = str.substring(hotspot);
            while (hotspot > 0 && font.stringWidth(suffix) < textWidth) {
                --hotspot;
                suffix = str.substring(hotspot);
            }
            suffix = "..." + suffix;
        }
        else {
            suffix = "...";
        }

    	int suffixWidth = font.stringWidth(suffix);
    	// The prefix ends where the kept tail starts, so no character appears twice.
    	String prefix = str.substring(0, hotspot);
    	// The loop stops at an empty prefix, so a tail wider than the space still leaves "..." and
    	// the tail.
    	while (hotspot > 0 && (font.stringWidth(prefix) + suffixWidth) >= w) {
    		--hotspot;
    		prefix = prefix.substring(0, hotspot);
    	}
    	
    	return prefix + suffix;
    }
    
    /**
     * The space reserved is the template's width minus its "%1" marker, so the label is cut to fit
     * beside the rest of the formatted title.
     */
    public static final String formatLabel(int dialogTitle, String label, int maxWidth, Font font) {
		int labelWidth = font.stringWidth(StringTable.getString(dialogTitle)) - font.stringWidth("%1");
		return StringTable.getFormattedString(dialogTitle, new String[] { truncate(label, maxWidth, labelWidth) });
    }

    /**
     * Editing one field clears the other and moves the check to the edited field's box.
     */
    public final void itemStateChanged(Item item) {
    	if (mode == 7 && textField != null && secondField != null) {
    		if (item == textField) {
                secondField.setString("");
                numberGroup.setSelectedIndex(0, true);
                textGroup.setSelectedIndex(0, false);
    		}
            else if (item == secondField) {
                textField.setString("");
                numberGroup.setSelectedIndex(0, false);
                textGroup.setSelectedIndex(0, true);
            }
            else if (item == numberGroup) {
                if (numberGroup.isSelected(0)) {
                    textGroup.setSelectedIndex(0, false);
                    secondField.setString("");
                }
                // The number box is re-checked even after the user unchecks it; it loses its check
                // only when the second field or the text box is used.
                numberGroup.setSelectedIndex(0, true);
            }
            else if (item == textGroup) {
                if (textGroup.isSelected(0)) {
                    numberGroup.setSelectedIndex(0, false);
                    textField.setString("");
                }
                textGroup.setSelectedIndex(0, true);
            }
        }
    }
}
