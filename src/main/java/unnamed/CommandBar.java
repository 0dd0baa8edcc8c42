/*
 * Keeps the commands of one Displayable in step with its owner. Primary commands, an optional
 * override and a default are added in one batch when the bar is dirty. Each secondary command is
 * added or removed on every refresh as ScreenHost.isCommandEnabled changes, and a parallel Boolean
 * vector tracks which ones are shown. Both lists stay sorted by priority. The menu command opens a
 * ScrollableMenu of the enabled secondary commands and all primary ones, and the command picked
 * there is forwarded to the listener, followed by a refresh.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class CommandBar implements CommandListener {

	public static Command menuCommand;
	public static Command okCommand;
	public static Command backCommand;
	public static Command backgroundCommand;
	public static Command signOffCommand;
	public static Command saveCommand;
	public static Command exitCommand;
	
	public static Command ignoredCommand = new Command("A", Command.SCREEN, 30);

	private static boolean initialized;

	private CommandListener listener;
	private Displayable displayable;

	private Vector primaryCommands;
    private Command defaultCommand;
    private Command overrideCommand;
    
    /**
     * Set when primary, override or default commands must be re-added; cleared by the refresh that
     * adds them.
     */
    private boolean dirty;
    
	private Vector secondaryCommands;
    /**
     * One Boolean per secondary command, in the same order: true while that command is on the
     * displayable.
     */
    private Vector secondaryChecked;
	
	/**
	 * Priority for the next created command; it counts up, so later commands sort after earlier
	 * ones.
	 */
	private int nextCommandPriority = 1;
	
	private boolean listMode;
	
	private ScrollableMenu menu;
	/**
	 * Commands for the menu's rows in row order, so a selected index maps straight to its command.
	 */
	private Vector menuCommands;
	
	public boolean disabled;
	
	private Command cachedDefault;

	
	public CommandBar(CommandListener listener) {
		initCommands();
		
		this.listener = listener;

		primaryCommands = new Vector();
		secondaryCommands = new Vector();
		secondaryChecked = new Vector();
		nextCommandPriority = 1;
		listMode = false;
	}


	public final void setDisplayable(Displayable displayable) {
		this.displayable = displayable;

		// The given listener, not this bar, is registered here, so commandAction in this class
		// only receives events after setListener.
		if (listener != null) {
			this.displayable.setCommandListener(listener);
		}
		
		dirty = true;

		// Clearing every flag makes the next refresh re-add each enabled secondary command to the
		// new displayable.
		for (int i = 0; i < secondaryCommands.size(); i++) {
			secondaryChecked.setElementAt(new Boolean(false), i);
		}
	}


	public final void setListener(CommandListener listener) {
		this.listener = listener;
		if (this.displayable != null) {
			this.displayable.setCommandListener(this);
		}
	}


	public final Command addPrimaryCommand(Command command) {
		dirty = true;
		primaryCommands.addElement(command);
		sortCommands(primaryCommands, null);
		return command;
	}


	public final Command setDefaultCommand(Command command) {
		defaultCommand = command;
		return command;
	}


    public final Command addSecondaryCommand(Command command) throws IllegalStateException {
		// The bar is not marked dirty; the false flag alone makes the next refresh add the command
		// once it is enabled.
		secondaryCommands.addElement(command);
        secondaryChecked.addElement(new Boolean(false));
		sortCommands(secondaryCommands, secondaryChecked);
		return command;
	}


	public final Command createScreenCommand(int i) {
		return createLocalizedCommand(i, Command.SCREEN);
	}


	public final Command createItemCommand(int i) {
		return createLocalizedCommand(i, Command.ITEM);
	}


	public final Command createBackCommand(int i) {
		return createLocalizedCommand(i, Command.BACK);
	}


	public final void refresh() {
		if (displayable == null || disabled) {
			return;
		}
		
		if (dirty && listMode) {
			if (displayable instanceof List && ((List) displayable).size() > 0) {
				addToDisplayable(CommandBar.menuCommand);
			}
			
			if (defaultCommand != null) {
				addToDisplayable(defaultCommand);
			}
			
			dirty = false;
			
			return;
		}

		Command command;

		// Runs on every call, not only when dirty. A command whose enabled state differs from its
		// flag is added or removed and its flag flipped, so unchanged commands cause no
		// displayable calls.
		if (listener instanceof ScreenHost) {

			boolean checked;
			boolean enabled;

			for (int i = 0; i < secondaryCommands.size(); i++) {

				checked = getCheckedAt(secondaryChecked, i);
				command = getCommandAt(secondaryCommands, i);
				enabled = ((ScreenHost) listener).isCommandEnabled(command);

				if (checked != enabled) {
					if (enabled) {
						addToDisplayable(command);
					} else {
						removeFromDisplayable(command);
					}
					secondaryChecked.setElementAt(new Boolean(!checked), i);
				}
			}
		}

        // Primary, override and default commands are only added here, never removed; the dirty
        // flag keeps them from being re-added on every refresh.
        if (dirty) {

            if (overrideCommand != null) {
                addToDisplayable(overrideCommand);
            }

			for (int i = 0; i < primaryCommands.size(); i++) {
				command = getCommandAt(primaryCommands, i);
				addToDisplayable(command);
			}
			
			if (defaultCommand != null) {
				addToDisplayable(defaultCommand);
			}
			
			dirty = false;
		}
	}


	/**
	 * Counts enabled secondary commands, stopping at two, and keeps the last one seen. With none
	 * enabled and exactly one primary, that primary is the candidate. One candidate in total
	 * becomes the default and more give menuCommand: one enabled secondary alone gives that
	 * command, one of each gives menuCommand, none at all gives null. The listener must be a
	 * ScreenHost whenever secondary commands exist.
	 */
	private synchronized void updateDefaultCommand() {

		Command sdef = null;
        Command cmd = null;
        boolean enabled = false;
        int enabledCount = 0;

        for (int i = 0; i < secondaryCommands.size(); i++) {
            cmd = getCommandAt(secondaryCommands, i);
            enabled = ((ScreenHost) listener).isCommandEnabled(cmd);
            if (enabled) {
                enabledCount++;
                sdef = cmd;
                if (enabledCount > 1) {
                    break;
                }
            }
        }

        final int primaryCount = primaryCommands.size();
        final int totalCount = enabledCount + primaryCount;

        if (sdef == null && primaryCount == 1) {
            sdef = getCommandAt(primaryCommands, 0);
        }

        if (totalCount <= 1) {
            cachedDefault = sdef;
        } else {
            cachedDefault = menuCommand;
        }
	}


	public final Command getDefaultCommand() {

        if (overrideCommand != null) {
			return overrideCommand;
		}
		
		updateDefaultCommand();
		
		return cachedDefault;
	}


	/**
	 * Counts every secondary command, enabled or not: two secondary and two primary make 4 > 3,
	 * which gives menuCommand.
	 */
	public final Command getPrimaryCommand() {
		
		if (secondaryCommands.size() + primaryCommands.size() > 3) {
			return menuCommand;
		} else {
			return defaultCommand;
		}
	}


	/**
	 * Runs once until resetCommands is called; labels are read from StringTable at that moment,
	 * and every constructor calls it first.
	 */
	public static final void initCommands() {
		if (!initialized) {
			okCommand = new Command(StringTable.getString(98), Command.OK, 1);
			exitCommand = new Command(StringTable.getString(89), Command.EXIT, 9);
			saveCommand = new Command(StringTable.getString(93), Command.OK, 1);
			menuCommand = new Command(StringTable.getString(1065), Command.EXIT, 1);
			backCommand = new Command(StringTable.getString(88), Command.BACK, 1);
			signOffCommand = new Command(StringTable.getString(1040), Command.SCREEN, 18);
			backgroundCommand = new Command(StringTable.getString(94), Command.SCREEN, 20);
			initialized = true;
		}
	}
	
	
	public static final void resetCommands() {
		initialized = false;
	}


	public final void commandAction(Command command, Displayable source) {

		Command delayedCommand = null;

        if (MainController.instance != null) {
            MainController.instance.resetIdle();
        }

		if (command == ignoredCommand) {
			return;
		}
		
		// On the menu screen, OK or SELECT maps the row index into menuCommands. Either way the
		// displayable is shown again and the menu dropped, before a picked command runs.
		if (source.equals(menu)) {
			if (command == okCommand || command == List.SELECT_COMMAND) {
				int index = menu.getSelectedIndex();
				// A -1 index, as from a deselected menu, only closes the menu.
				if (index >= 0 && index < menuCommands.size()) {
					delayedCommand = getCommandAt(menuCommands, index);
				}
			}
			MainController.showPending(displayable, false);
			menu = null;
			menuCommands = null;
		}
		else if (command == menuCommand) {
			// Rows list the enabled secondary commands first, then every primary command, each
			// appended to menuCommands in the same order.
			menu = new ScrollableMenu(StringTable.getString(1065));
			menuCommands = new Vector();
			CommandBar subMenuBar = menu.getMenuManager(this);
			subMenuBar.addPrimaryCommand(okCommand);
			subMenuBar.setDefaultCommand(backCommand);
			subMenuBar.refresh();

			if (listener instanceof ScreenHost) {

				Command secondaryCommand;
				boolean enabled;

				for (int i = 0; i < secondaryCommands.size(); i++) {
					secondaryCommand = getCommandAt(secondaryCommands, i);
					enabled = ((ScreenHost) listener).isCommandEnabled(secondaryCommand);
					if (enabled) {
						menuCommands.addElement(secondaryCommand);
						menu.addItem(secondaryCommand.getLabel(), null);
					}
				}
			}

			for (int i = 0; i < primaryCommands.size(); i++) {
				Command secondaryCommand = getCommandAt(primaryCommands, i);
				menu.addItem(secondaryCommand.getLabel(), null);
				menuCommands.addElement(secondaryCommand);
			}
			
			
			MainController.showPending(menu, false);
		}
		else if (listener != null) {
			delayedCommand = command;
		}

		if (delayedCommand != null) {
			// The listener gets the original source, which is the menu for a picked command;
			// refresh then re-syncs the secondary commands.
			listener.commandAction(delayedCommand, source);
			refresh();
		}
	}


	/**
	 * A single insertion pass: the last element moves down while its predecessor has a higher
	 * priority, so an ascending list stays sorted after an append and ties keep insertion order.
	 * Example: 1, 5, 9 with 3 appended swaps past 9 and 5 and stops at 1, giving 1, 3, 5, 9. When
	 * checkBoxes is given, it is swapped in step.
	 */
	private static void sortCommands(Vector commands, Vector checkBoxes) {
		int priority2, priority3;
		Command command1, command2;
		for (int i = commands.size() - 2; i >= 0; i--) {
			command1 = getCommandAt(commands, i);
			command2 = getCommandAt(commands, i + 1);

			priority2 = command1.getPriority();
			priority3 = command2.getPriority();

			if (priority2 > priority3) {
				commands.setElementAt(command2, i);
				commands.setElementAt(command1, i + 1);
				if (checkBoxes != null) {
					boolean secondaryChecked = getCheckedAt(checkBoxes, i);
					checkBoxes.setElementAt(
							new Boolean(getCheckedAt(checkBoxes, i + 1)), i);
					checkBoxes.setElementAt(new Boolean(secondaryChecked),
							i + 1);
				}
			} else {
				break;
			}
		}
	}


	private static Command getCommandAt(Vector v, int position) {
		return (Command) v.elementAt(position);
	}

	
	private static boolean getCheckedAt(Vector v, int position) {
		return ((Boolean) v.elementAt(position)).booleanValue();
	}

	
	private Command createLocalizedCommand(int key, int type) {
		return newCommand(StringTable.getString(key), type);
	}


	private Command newCommand(String label, int type) {
		return new Command(label, type, nextCommandPriority++);
	}


	private void addToDisplayable(Command command) {
		displayable.addCommand(command);
	}


	private void removeFromDisplayable(Command command) {
		displayable.removeCommand(command);
	}


    /**
     * Not added until a dirty refresh; while set, getDefaultCommand returns it.
     */
    public final Command setOverrideCommand(Command overrideCommand) {
        this.overrideCommand = overrideCommand;
        return overrideCommand;
    }


    /**
     * Fixed priority 1; the priority counter is not advanced.
     */
    public final Command createCommandFromKey(short key) {
        return new Command(StringTable.getString(key), Command.OK, 1);
    }


}
