/*
 * Builds a chat compose form for one group: a scrolling message area filled from stored chat
 * history, plus either a text input or an image item, and a command bar whose entries are gated by
 * isCommandEnabled. commandAction dispatches menu commands. Sending echoes the text into history
 * and the message area. Other commands open a DialogScreen or NickListForm with this screen as
 * parent, and their outcomes come back through onDialogResult keyed by action codes 110, 111, 112,
 * 113, 120, 121 and 200. The noMessages flag is shared by buildScreen, appendMessage and
 * commandAction, and controls the save-chat command.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
* A screen for composing and submitting a text message to a specified buddy.
*
*/
public final class ComposeScreen extends AbstractScreen implements ItemCommandListener {
    
	/**
	 * Replaced by every buildScreen call; navigate compares the current display against it to
	 * decide between logging and alerting.
	 */
	private Form form;

    /**
     * Sized to the form and handed the input field, which is null in image mode.
     */
    private ScrollingTextItem messages;
    /**
     * Stays null in image mode; the commands that read it are only added to the bar when not in
     * image mode.
     */
    private TextField input = null;
    /**
     * Slot of the input in the form, so refreshInput can delete and reinsert at the same position.
     */
    private int inputIndex;
	private ImageItem imageItem;
    /**
     * Fixed at construction; selects an ImageItem instead of a TextField and drops the text-mode
     * commands.
     */
    private boolean imageMode = false;

    public Command emoticonCommand;
    private Command
            sendCommand,
            addContactCommand,
            saveChatCommand,
            blockCommand,
            unblockCommand,
            quickTextCommand,
            saveQuickTextCommand,
            deleteCommand;
	
	/**
	 * True until a stored log is loaded or a message is sent or received; isCommandEnabled keeps
	 * saveChatCommand off while it holds.
	 */
	private boolean noMessages = true;
	/**
	 * Set only after the constructor's first buildScreen; dismiss moves focus to the input only
	 * when it is true.
	 */
	private boolean focusInput = false;
	
	private CommandBar commands;
	
	public String groupId;
	public String groupName;
	

	/**
	 * Delegates with imageMode false, so this always builds a text compose screen.
	 */
	public ComposeScreen(MainController aController, ScreenHost aParent, String groupId, String groupName) {
        this(aController, aParent, groupId, groupName, false);
    }

    public ComposeScreen(MainController aController, ScreenHost aParent, String groupId, String groupName, boolean imageMode) {
		super(aController, aParent);

		// These fields must be set before buildScreen, which reads groupId, groupName and
		// imageMode.
		this.groupId = groupId;
		this.groupName = groupName;
		this.imageMode = imageMode;

		buildScreen("");

		// refresh background chat screen
		if (!imageMode && super.controller.contactList != null) {
			super.controller.contactList.invalidate();
		}
		
        focusInput = true;
	}

	/**
	 * Rebuilds the form, message area and command bar from scratch, seeding the input with text.
	 * It runs again after an emoticon or quick text is inserted, and after a long sendCommand
	 * message, so a fresh form keeps the current text.
	 */
	public final void buildScreen(String text) {
		
    	form = new Form(null);
    	
        // create input field and text area
        if (!imageMode) {
        	// The input accepts up to 256 characters with no constraint on their kind.
        	input = new TextField(null, text, 256, TextField.ANY);
        }
        else {
        	// A 1x1 blank image, centered.
        	imageItem = new ImageItem("", Image.createImage(1, 1), ImageItem.LAYOUT_CENTER, "");
        }

        messages = new ScrollingTextItem(groupName, form.getWidth(), form.getHeight(), input);
        messages.setItemCommandListener(this);
        
        // load recent messages and display if we don't have any outgoing messages yet
        ChatHistory.setListed(groupId, false);
        String[] log = ChatHistory.store.getList(groupId);
        // The stored log is trimmed before being appended, with the limit read from setting 22.
        TextLayout.trimLines(log, Config.getIntSetting((short) 22));
        if ((log != null) && (log.length > 0)) {
        	for (int i = 0; i < log.length; ++i) {
        		messages.append(log[i]);
        	}
        	// Any existing log marks the conversation as started. This turns off noMessages, which
        	// enables saveChatCommand in isCommandEnabled.
        	noMessages = false;
        }
        form.append(messages);
        
        // setup menu commands and display text area
        commands = new CommandBar(this);
    	// Back is the default command; commandAction treats it as leaving the chat.
    	commands.setDefaultCommand(CommandBar.backCommand);
    	
    	if (!imageMode) {
            // Taken before the append, so it equals the input's index; with only the message area
            // present, size is 1 and the input lands at 1.
            inputIndex = form.size();
            form.append(input);
            sendCommand = commands.addSecondaryCommand(commands.createItemCommand(1102));
            emoticonCommand = commands.addSecondaryCommand(commands.createItemCommand(1055));
            quickTextCommand = commands.addSecondaryCommand(commands.createItemCommand(1057));
            // Save chat is the only primary command; the rest go to the secondary menu.
            saveChatCommand = commands.addPrimaryCommand(commands.createItemCommand(97));
            blockCommand = commands.addSecondaryCommand(commands.createItemCommand(1037));
            unblockCommand = commands.addSecondaryCommand(commands.createItemCommand(1064));
            addContactCommand = commands.addSecondaryCommand(commands.createItemCommand(1000));
            saveQuickTextCommand = commands.addSecondaryCommand(commands.createItemCommand(1095));
            if (super.controller.contactList != null) {
            	// Only created when a chat screen exists. Otherwise deleteCommand stays null and
            	// never matches a real command.
            	deleteCommand = commands.addSecondaryCommand(commands.createItemCommand(1098));
            }
        } else if (imageItem != null) {
            form.append(imageItem);
        }
    	commands.setDisplayable(form);
    	// Runs after the input is in the form, since refreshInput deletes the item at inputIndex.
    	refreshInput();
    	commands.refresh();

        if (imageMode) {
            super.display.setCurrentItem(imageItem);
        }
	}
	
	/**
	 * Makes the current form the screen and registers this chat; any exception ends the method
	 * silently.
	 */
	public final void buildContent() {
		try {
            super.screen = form;
            // Registers this screen as the open chat. The back and clear actions reset it to null.
            MainController.openChat = this;
	        refreshInput();
	        commands.refresh();
		}
		catch (Exception e) {
			return;
		}
	}
	
	/**
	 * Only text is appended. The nick is not used here, and the area is refreshed only in text
	 * mode.
	 */
	public final void appendMessage(String nick, String text) {
		// The first incoming message enables saveChatCommand, so the command bar must be refreshed
		// once.
		if (noMessages) {
			noMessages = false;
			commands.refresh();
		}
		messages.append(text);
        if (!this.imageMode) {
            messages.refresh();
        }
	}

	/**
	 * Handles every command from the form and its items. Each branch returns, and a command
	 * matched by none dismisses the parent.
	 */
	public final void commandAction(Command aCommand, Displayable aDisplayable) {
		controller.resetIdle();
				
		// A list selection is handled exactly like the send command.
		if (aCommand == sendCommand || aCommand == List.SELECT_COMMAND) {
			String text = input.getString();
			// Text that Config.isEmpty rejects returns here, with nothing sent or echoed.
			if (Config.isEmpty(text)) { return; }
			// Setting 101 supplies the sender's nick for both the request and the echo.
			String nick = Config.getStringSetting((short) 101);
			if (text.length() > 0) {
				controller.session.sendRequest(RenderRequest.createSendMessage(nick, groupId, text, "text/plain", null), this, 3, false);
			}
			
			// add an echo copy of message to message area
			String prepend = "";
			// Setting 113 picks a short echo prefix; otherwise the nick is shown, so nick "me" and
			// text "hi" echo as "<<me: hi".
			if (Config.isEnabled((short) 113)) {
				prepend = "< ";
			} else {
				prepend = "<<" + nick + ": ";
			}
            // The same line goes into stored history and the visible area, so a later rebuild from
            // history shows it again.
            ChatHistory.store.putOne(groupId, prepend + text);
            if (MainController.instance.contactList != null) {
                MainController.instance.contactList.refreshList();
            }
            messages.append(prepend + text);
            
			// refresh message area
            input.setString("");
			if (noMessages) {
				noMessages = false;
			}
			messages.refresh();
			commands.refresh();

            // automatically set message type to available when a message is sent
            if (Config.isNetworkMode1() && Config.getIntSetting((short) 7) != 0) {
                controller.session.sendRequest(RenderRequest.create("", "AVAILABLE", "", "", false, false, false), null, 3, false);
                Config.setInt((short) 7, 0);
                if (super.controller.contactList != null) {
                    super.controller.contactList.invalidate();
                }
            }

            // Only sendCommand, not a list selection, rebuilds and redisplays the form, and only
            // for text over 10 characters: 11 characters triggers it, 10 does not.
            if (aCommand == sendCommand) {
                int max = text.length();
                if (max > 10) {
                    buildScreen("");
                    dismiss();
                }
            }
			return;
		}
		else {
            if (aCommand == saveChatCommand) {
                // An empty stored log shows an error alert that stays until dismissed and plays
                // alert 2 instead of opening the save dialog.
                String[] msgLog = ChatHistory.loadMessages(groupId);
                // Saving needs at least one stored message; otherwise an error alert is shown
                // and no dialog opens.
                if (msgLog.length < 1) {
                    // error, there are no messages to send
                    MainController.showAlert(null, StringTable.getString(22), null, AlertType.ERROR, Alert.FOREVER, getDisplay());
                    Config.playAlert(2);
                }
                else {
                    // Dialog id 110 sends the entered name back to the 110 branch of
                    // onDialogResult.
                    showSaveDialog(getDisplay(), 110);
                }
                return;
            }
			else if (aCommand == CommandBar.backCommand) {
                // Clearing openChat undoes the registration made in buildContent.
                MainController.openChat = null;
				parent.dismiss();
                return;
			}
            else if (aCommand == blockCommand || aCommand == unblockCommand) {
                // When setting 106 is 2, the groupId must parse as an integer; a parse failure
                // skips the form without any message.
                if (Config.getIntSetting((short) 106) == 2) {
                    try {
                        Integer.parseInt(groupId);
                        // Mode 1 is passed for block and 2 for unblock; dismiss on the new form is
                        // what shows it, as it is for dialogs here.
                        NickListForm nickListForm =
                                new NickListForm(controller, this, (short) ((aCommand == blockCommand) ? 1 : 2), groupId, groupName);
                        nickListForm.dismiss();
                    }
                    catch (Exception e) {
                        // ignore - no block or unblock form in case of error
                    }
                }
                else {
                    NickListForm nickListForm =
                            new NickListForm(controller, this, (short) ((aCommand == blockCommand) ? 1 : 2), groupId, groupName);
                    nickListForm.dismiss();
                }
                return;
        	}
			else if (aCommand == addContactCommand) {
				// Goes through the same path as a confirmed add contact dialog result (action 120,
				// status true).
				onDialogResult(null, -1, 120, true);
				return;
			} else if (aCommand == emoticonCommand) {
                DialogScreen dialog = new DialogScreen(controller, this);
                // Action 112 with cmdId -1, so the choice is reported to onDialogResult rather
                // than stored as a setting.
                dialog.setupChoice(StringTable.getString(1056), TextLayout.emoticonAliases, TextLayout.emoticonImages, 0, false, 112, true, (short)-1);
                dialog.dismiss();
                return;
            }
			else if (aCommand == quickTextCommand) {
                String[] quickTexts = Config.getQuickTexts();
                DialogScreen dialog = new DialogScreen(controller, this);
				// Action 111 routes a chosen quick text to onDialogResult; a Delete from this list
				// arrives as 113.
				dialog.setupChoice(StringTable.getString(1058), quickTexts, null, 0, false, 111, true, (short)-1);
				dialog.dismiss();
				return;
			}
			else if (aCommand == saveQuickTextCommand) {
                // save current input text as a "quick text" menu item
				String text = input.getString();
				// Null, empty or whitespace-only input is ignored without an alert.
				if (text == null || text.trim().equals("")) { return; }
				// A false return shows string 169 and plays alert 2, though the alert type is
				// still CONFIRMATION.
				if (Config.addQuickText(text)) {
                    MainController.showAlert(StringTable.getString(1096), AlertType.CONFIRMATION, getDisplay());
                }
				else {
                    MainController.showAlert(StringTable.getString(169), AlertType.CONFIRMATION, getDisplay());
                    Config.playAlert(2);
                }
				return;
			}
            else if (aCommand == deleteCommand) {
                DialogScreen dialog = new DialogScreen(controller, this);
                // Confirmation prompt with action 121; autoClose is false, so onDialogResult
                // decides where to go next.
                dialog.setupPrompt(null, StringTable.getString(1099), false, StringTable.getString(93), 121, false);
                dialog.dismiss();
				return;
			}

            parent.dismiss();
		}
	}
	
	/**
	 * Rebuilds and shows the form, focusing the input after construction. When a contact list
	 * exists, it also removes this group's stored history entry and refreshes that list.
	 */
	public final void dismiss() {
		buildContent();
        super.display.setCurrent(form);
        if (input != null && focusInput) {
			super.display.setCurrentItem(input);
        }
		if (MainController.instance.contactList != null) {
			ChatHistory.store.remove(groupId);
			MainController.instance.contactList.refreshList();
		}
    }

	/**
	 * Adds or removes the text input field to the compose message screen based on whether BuddyList is blocked
	 */
	private void refreshInput() {
		// Acts only in network mode 3 with an input field. It swaps the input slot for an empty
		// StringItem while the group is blocked; delete-then-insert keeps exactly one item in that
		// slot on repeated calls.
		if (!Config.isNetworkMode3() || (input == null)) { return; }
		
		form.delete(inputIndex);
		if (BuddyList.isBlocked(groupId)) {
			form.insert(inputIndex, new StringItem("", ""));
		}
		else {
			form.insert(inputIndex, input);
		}
	}
    
    /**
     * Checks are ordered. In network mode 3 a blocked group loses send, quick text and emoticons
     * first, and only then are send and save-quick-text allowed unconditionally.
     */
    public final boolean isCommandEnabled(Command cmd) {
        boolean blimpMode = Config.isNetworkMode3();
        boolean isBlocked = BuddyList.isBlocked(groupId);
        
        if (blimpMode && isBlocked && (cmd == sendCommand || cmd == saveQuickTextCommand || cmd == quickTextCommand || cmd == emoticonCommand)) { return false; }
        if (cmd == sendCommand || cmd == saveQuickTextCommand) { return true; }
        else if (cmd == saveChatCommand) {
            // Save is enabled only after the conversation has content, either from the log or
            // from a send or received message.
            if (noMessages == false) { return true; }
            else { return false; }
        }
        else if (imageMode == false) {
            boolean netbusMode = Config.isNetworkMode4();
            // In network mode 4, block and unblock are hidden for groups already in BuddyList.
            if (cmd == blockCommand && !isBlocked && !(netbusMode && BuddyList.contains(groupId))) { return true; }
            else if (cmd == unblockCommand && isBlocked && !(netbusMode && BuddyList.contains(groupId))) { return true; }
            else if (cmd == addContactCommand && !(BuddyList.contains(groupId))) {
                // Add contact is offered only for groups not in BuddyList, and in network mode 4
                // not for blocked ones.
                if (Config.isNetworkMode4() && isBlocked) {
                    return false;
                }
                else {
                    return true;
                }
            }
            else if (cmd == quickTextCommand || cmd == emoticonCommand) { return true; } // always allow the insert menus
            else if (cmd == deleteCommand) { return true; } // always allow delete
            else { return false; } // allow only those options
        }
        else { return false; } // no options for an image editor
    }

    /**
	 * Displays error messages from the server.
	 */
    public final void navigate(boolean outgoing, ProtocolMessage aIncomingMessage, int outgoingMessageType) {
    	// A null caption means no error to report.
    	String caption = ChatHistory.resolveError(outgoing, (aIncomingMessage != null) ? aIncomingMessage.getStringValue() : null, aIncomingMessage, (short) 3);
        if (caption != null) {
        	// While this form is showing, the error is written into the group's history as a "> "
        	// line instead of raising an alert.
        	if (super.display.getCurrent() == form) {
        		ChatHistory.addMessage(groupId, "> " + caption, "");
        	}
        	else {
		        MainController.showAlert(caption, AlertType.ERROR, super.parent.getDisplay());
		        Config.playAlert(2);
        	}
        }
    }
		
	/**
	 * Dispatches dialog outcomes by action code; status false is a cancel.
	 */
	public final void onDialogResult(String result, int selectedIndex, int dialogAction, boolean status) {
		if (dialogAction == 112 && status == true) {
			String str = "";
			try {
				// Index 0 maps to the first code, and any other index n goes through
				// emoticonIndices[n-1], so index 3 uses emoticonCodes[emoticonIndices[2]]. An
				// index out of range leaves str empty and inserts nothing.
				if (selectedIndex == 0) {
					str = TextLayout.emoticonCodes[0];
				}
				else if ((selectedIndex - 1) < TextLayout.emoticonIndices.length) {
					int idx = TextLayout.emoticonIndices[selectedIndex - 1];
					str = TextLayout.emoticonCodes[idx];
				}
			}
			catch (ArrayIndexOutOfBoundsException e) { } // ignore
			input.insert(str, input.getCaretPosition());
            // The rebuilt form carries the edited text over, then focus returns to the input.
            buildScreen(input.getString());
            super.display.setCurrentItem(input);
            return;
		}
		else if (dialogAction == 111 && status == true) {
			// Selecting the entry equal to string 116 inserts nothing; any other quick text is
			// inserted with a trailing space.
			if (!StringTable.getString(116).equals(result)) {
				input.insert(result + " ", input.getCaretPosition());
                buildScreen(input.getString());
                super.display.setCurrentItem(input);
                return;
			}
		}
		else if (dialogAction == 113 && status == true) {
			// The list is reopened with its selection clamped: deleting index 2 of three entries
			// leaves two, so idx becomes 1.
			boolean removed = Config.removeQuickText(selectedIndex);
			String[] quickTexts = Config.getQuickTexts();
	        int idx = selectedIndex;
	        if (selectedIndex > 0 && selectedIndex >= quickTexts.length) {
	        	--idx;
	        }
	        
	        DialogScreen dialog = new DialogScreen(controller, this);
			dialog.setupChoice(StringTable.getString(1058), quickTexts, null, idx, false, 111, true, (short)-1);

	        if (removed) {
	        	MainController.showAlert(StringTable.getString(1096), AlertType.CONFIRMATION, dialog.getDisplay());
	        }
	        else {
	        	MainController.showAlert(StringTable.getString(170), AlertType.CONFIRMATION, dialog.getDisplay());
	        	Config.playAlert(2);
	        }
			return;
		}
		else if (dialogAction == 110) {
            // A confirmed name saves the chat; a cancel or null name redisplays this screen.
            if (status && result != null) {
                ChatHistory.saveChat(groupId, result, form, NickListScreen.nickStore);
                return;
            }
            else {
                dismiss();
                return;
            }
        }
        else if (dialogAction == 200) {
            if (status && result != null) {
                // Same as 110, but the parent's display is used and a cancel dismisses the parent.
                ChatHistory.saveChat(groupId, result, parent.getDisplay(), NickListScreen.nickStore);
                return;
            }
            else {
                parent.dismiss();
                return;
            }
        }
		else if (dialogAction == 120) {
			// user wants to add the contact
			if (status == true) {
				// Mirrors the block path, with form mode 4; a groupId that does not parse as an
				// integer skips the form when setting 106 is 2.
				if (Config.getIntSetting((short) 106) == 2) {
					try {
						Integer.parseInt(groupId);
						NickListForm nickListForm = new NickListForm(controller, this, (short) 4, groupId, groupName);
						nickListForm.dismiss();
					}
					catch (Exception e) {
						// ignore - no add contact form in case of error
					}
				}
				else {
					NickListForm nickListForm = new NickListForm(controller, this, (short) 4, groupId, groupName);
					nickListForm.dismiss();
				}
			}
			else {
				dismiss();
			}
			return;
		}
        else if (dialogAction == 121) {
            if (status) {
                // remove all entries from chat log and return back to nick list
                controller.contactList.confirmDelete(groupId);

                MainController.openChat = null;
                parent.dismiss();
                return;
            }
            else {
                // close dialog and return back to compose screen
                dismiss();
            }
        }

	}

    /**
     * The dialog opens only if the saved-chats store has more free space than this group's stored
     * messages use. The name field is limited to 30 characters, requires an entry and starts from
     * a unique name derived from groupName.
     */
    public final void showSaveDialog(Displayable display, int dialogId) {
		// The dialog opens only when the saved-chats store has more free space than the group's
		// stored messages take.
		boolean hasSpace = NickListScreen.nickStore.getFreeSpace() > ChatHistory.store.getSize(groupId);
		
		if (!hasSpace) {
			// error, not enough space to save the chat
            MainController.showAlert(null, StringTable.getString(1103), null, AlertType.ERROR, Alert.FOREVER, display);
		}
		else {
			DialogScreen dialog = new DialogScreen(controller, this);
			dialog.setupTextWithExtra(StringTable.getString(1094), "", TextLayout.makeUniqueName(groupName), StringTable.getString(97), TextField.URL, 30, false, null, dialogId, false, true);
			dialog.dismiss();
		}
    }
	
	/**
	 * Item commands from the message area are forwarded to the screen handler with the form as
	 * source.
	 */
	public final void commandAction(Command cmd, Item item) {
		commandAction(cmd, form);
	}
	
}
