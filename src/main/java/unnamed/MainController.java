/*
 * Central controller of the app. `init` sets the static `instance` and `display` used across the
 * other classes. The integer `state` decides what `getDisplay` builds: 1 and 13 give the settings
 * screen, 4 and 17 a login progress screen, 11 a sign-off progress screen, and any other value the
 * contact list, with `state` forced to 7. `commandAction` receives the midlet lifecycle commands
 * (resume, pause, destroy) as well as menu commands. The class owns the `WvSession` and
 * `SmsSyncClient`, and runs an idle thread that warns the user and then quits.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class MainController implements ScreenHost, CommandListener, Runnable {

	/**
	 * Shared by all screens through static access; `getDisplay` resets any unmapped value to 7.
	 */
	public static int state = 0;
	private boolean initialized = false;
	public ContactListScreen contactList = null;
	public static ComposeScreen openChat;
	public static MainController instance;
	public static boolean pendingConnect = false;
	public static boolean muted = false;
	private MessagePanel form;
	private int alertId = 0;
	private static Command cancelCommand;
	private static Command retryCommand;
	public static Command replyCommand;
	public static Display display;
	public static Command continueCommand;
	public static Command okCommand;
	private static Command alertCommand = null;
	public SmsSyncClient client;
	public WvSession session;
	public static Displayable pendingScreen;
	public static boolean pendingResume;
	private static String pendingTarget;
	private Thread idleThread;
	public int idleCounter = 0;


	/**
	 * The first call only runs `init`. Later calls re-pick `state`: with no screen name, 17 when
	 * setting 124 is on and 1 otherwise; with a screen name, a poll is sent.
	 */
	public final void start() {
		if (!initialized) {
			init();
		} else {
			if (Config.isEmpty(session.getScreenName())) {
				if ((Config.isEnabled((short) 124))) {
					state = 17;
				} else {
					state = 1;
				}
			} else {
				session.sendRequest(RenderRequest.createPoll(session.getScreenName()), this, 666, false);
			}
			if (state == 7) {
				sendPresence();
				// -10 marks that no list existed, so no selection is restored on the new list.
				int lastIndex = contactList == null ? -10 : contactList.getSelectedIndex();
				contactList = new ContactListScreen(this, this);
				contactList.dismiss();
				if (lastIndex != -10) {
					contactList.selectItem(lastIndex);
				}
			}
		}
		// State 17 logs in automatically with the user in setting 102. A failed refresh falls back
		// to state 1 and shows a login error. The else branch sends a poll whenever `state` is not
		// 17.
		if (state == 17) {
			session.startLogin(Config.getStringSetting((short) 102));
			if (!client.refresh()) {
				state = 1;
				session.resetSession(true);
				showLoginError(StringTable.getString(21), null);
			}
		} else {
			session.sendRequest(RenderRequest.createPoll(session.getScreenName()), this, 666, false);
		}
	}


	/**
	 * `instance` and `display` are set first because `showAlert` and other helpers read them.
	 * `cancelCommand` and `continueCommand` reuse `CommandBar`'s back and exit commands, so
	 * `initCommands` must run before they are assigned. `initialized` becomes true even after an
	 * exception, so a later `start` does not run `init` again.
	 */
	private void init() {
		try {
			instance = this;
			display = Display.getDisplay(IM.midlet);
			if (client == null) {
				client = new SmsSyncClient(this);
				session = new WvSession(this, client);
			}
			CommandBar.initCommands();

			cancelCommand = CommandBar.backCommand;
			retryCommand = new Command(StringTable.getString(88), Command.SCREEN, 2);
			replyCommand = new Command(StringTable.getString(95), Command.ITEM, 2);
			continueCommand = CommandBar.exitCommand;
			okCommand = new Command(StringTable.getString(89), Command.SCREEN, 1);

			// A restored session goes straight to the contact list. `pendingConnect` makes
			// `addMessage` open a dialog for the first incoming message.
			if (session.startSession()) {
				state = 7;
				pendingConnect = true;
			} else if ((Config.isEnabled((short) 124))) {
				state = 17;
			} else {
				state = 1;
			}

			// The stores are opened before `showCurrentScreen`, since the contact list built there
			// can read them.
			NickListScreen.nickStore = new RmsStringStore("HST", Config.getIntSetting((short) 19), Config.getIntSetting((short) 21), false);
			ChatHistory.initStore();

			if (BuddyList.store == null) {
				BuddyList.store = new RmsStringStore("CNT", Config.getIntSetting((short) 19), Config.getIntSetting((short) 19), false);
				BuddyList.init();
			}

			showCurrentScreen();
			if (session.isSignedOn()) {
				if (!client.refresh()) {
					session.resetSession(true);
					showLoginError(StringTable.getString(21), null);
				} else {
					session.sendRequest(RenderRequest.createPoll(session.getScreenName()), this, 666, false);
				}
			}

			startIdleTimer();
		} catch (Exception ex) {
			showAlert(null, "Error in OZCommunicator::init   " + ex.toString(), null, AlertType.ERROR, Alert.FOREVER, null);
		}
		initialized = true;
	}

	public final void quit() {
		if (IM.midlet != null)
			((IM) IM.midlet).quit();
	}

	public final void forwardToMidlet() {
		((CommandListener) IM.midlet).commandAction(null, null);
	}

	public final void pause() {
		// Clears the screen and stops the idle thread. The session is cleared unless it is
		// connected but not yet signed on.
		display.setCurrent(null);

		if ((!session.isConnected()) || session.isSignedOn()) {
			session.clearSession();
		}
		client.enable();

		stopIdleTimer();
	}

	// leaves SMS mode, or sends the configured presence status to the server
	public final void sendPresence() {
		// Refresh failure on either path resets the session and shows a login error.
		boolean reset = false;
		if (SmsSyncClient.active) {
			SmsSyncClient.active = false;
			reset = !client.refresh();
			startIdleTimer();
		} else if (!session.isIdle()) {
			reset = !client.refresh();
			String presence = "";
			// Indexed by setting 7; -1 leaves the presence empty. The presence string is chosen
			// before setting 116 can replace `status`.
			String[] statusList = new String[]{"AVAILABLE",
					"DISCREET",
					"NOT_AVAILABLE"};
			int status = Config.getIntSetting((short) 7);
			String customStatus = "";
			if (status != -1) {
				presence = statusList[status];
			}
			RenderRequest req;
			// When setting 116 is 10, `status` becomes -1, so network mode 4 then always sends
			// "T". For example, with status 2 and 116 not 10, mode 4 sends "F" with
			// "NOT_AVAILABLE".
			if (Config.getIntSetting((short) 116) == 10) {
				customStatus = Config.getPresenceName(status);
				status = -1;
			}
			if (Config.isNetworkMode4()) {
				if (status == 2) {
					req = RenderRequest.create("F", presence, "", "", false, false, false);
				} else {
					req = RenderRequest.create("T", presence, "", "", false, false, false);
				}
			} else {
				req = RenderRequest.create("", presence, "", customStatus, false, false, false);
			}
			session.sendRequest(req, null, 0, false);
		}
		if (reset) {
			session.resetSession(true);
			showLoginError(StringTable.getString(21), null);
		}
	}

	private void destroy() {
		if (session != null) {
			// A login still in progress, or a connection that has not yet signed on, clears
			// setting 3.
			if (!session.isSignedOn() && (session.isConnected() || session.isLoggingIn())) {
				Config.setString((short) 3, "");
			}
			if ((!session.isConnected()) || session.isSignedOn()) {
				session.clearSession();
			}
			session.resetSession(false);
		}
		stopIdleTimer();
		if (IM.midlet != null) {
			((IM) IM.midlet).stopWorker();
		}
		MessagePanel.reset();
		CommandBar.resetCommands();
		contactList = null;
		openChat = null;
		client = null;
		session = null;
		// The three stores are closed together because `init` opens them together. `nickStore`
		// being non-null stands for all three.
		if (NickListScreen.nickStore != null) {
			NickListScreen.nickStore.closeStore();
			ChatHistory.closeStore();
			BuddyList.store.closeStore();
		}
	}

	public final void login(String user) {
		session.startLogin(user);
		if (!client.refresh()) {
			session.resetSession(true);
			showLoginError(StringTable.getString(21), null);
		}
	}

	public final boolean isSmsActive() {
		return SmsSyncClient.active;
	}

	public final boolean isNotLoggingIn() {
		if (session.isLoggingIn()) {
			return false;
		}
		return true;
	}

	/**
	 * True when there is no client, or when the session is neither connected nor logging in.
	 */
	public final boolean isOffline() {
		if ((client != null) && ((session.isConnected()) || (session.isLoggingIn()))) {
			return false;
		}
		return true;
	}

	/**
	 * Zeroes the idle count that `idleLoop` checks. The poll time is marked only while the contact
	 * list is showing.
	 */
	public final void resetIdle() {
		idleCounter = 0;
		IM.backlightCounter = 0;
		if (contactList != null && contactList.isShowing() && session != null) {
			session.markPollTime();
		}

		MessagePanel.stopIfNotCurrent(display);
	}

	public final void commandAction(Command command, Displayable target) {
		// Lifecycle commands return early and leave `pendingResume` untouched.
		if (command == IM.cmdResume) {
			start();
			return;
		} else if (command == IM.cmdPause) {
			pause();
			return;
		} else if (command == IM.cmdDestroy) {
			destroy();
			return;
		}
		if (command == CommandBar.saveCommand) {
			instance.getDisplay();
		}

		if (command == replyCommand) {
			sendPresence();
			DialogScreen.createScreen(this, this, pendingTarget, BuddyList.getDetail(pendingTarget)).dismiss();
		} else if ((command == cancelCommand)
				|| (command == retryCommand)
				|| (command == CommandBar.backCommand)) {
			// A screen parked by `showPending` leads to `notifyPaused`. Otherwise, in SMS mode the
			// app pauses; outside it the current screen is redrawn.
			if (pendingResume) {
				IM.midlet.notifyPaused();
			} else if (SmsSyncClient.active) {
				pause();
			} else {
				showCurrentScreen();
			}
		} else if ((command == continueCommand) || (command == okCommand)) {
			showCurrentScreen();
		} else if (command == alertCommand) {
			session.resetSession(true);
			state = 1;
			display.setCurrent(getDisplay());
		} else {
			showCurrentScreen();
		}
		// Cleared after every non-lifecycle command, so a parked resume applies only to the next
		// command.
		pendingResume = false;
	}

	public final void dismiss() {
		showCurrentScreen();
	}

	/**
	 * A parked `pendingScreen` takes priority and is shown once, then dropped.
	 */
	public final void showCurrentScreen() {
		// Checking if the bootup screen needs to be shown again.
		if ((state == 17) && ((Config.getStringSetting((short) 101).length() == 0) ||
				(!Config.isEnabled((short) 118)))) {
			state = 1;
		}
		if (pendingScreen != null) {
			display.setCurrent(pendingScreen);
			pendingScreen = null;
		} else {
			display.setCurrent(getDisplay());
		}
	}

	public final Displayable getDisplay() {
		switch (state) {
			case 1:
			case 13:
				return new SettingsScreen(this, this).getDisplay();
			case 4:
			case 17:
				return showScreen(DialogScreen.formatLabel(1035, Config.getStringSetting((short) 101), IM.screenWidth, TextLayout.getSmallFont()), true);
			case 11:
				return showScreen(DialogScreen.formatLabel(1036, Config.getStringSetting((short) 101), IM.screenWidth, TextLayout.getSmallFont()), false);
			default:
				state = 7;
				if (contactList == null) {
					contactList = new ContactListScreen(this, this);
				}
				return contactList.getDisplay();
		}
	}

	/**
	 * Each call replaces `form`. `setProgress` updates the percent item whose id is kept in
	 * `alertId`, so it must follow a `showScreen` call.
	 */
	public final Displayable showScreen(String msg, boolean needProgress) {
		form = new MessagePanel(msg);
		form.hideCenterImage();

		alertId = form.addPercent(new Integer(0));
		form.setAnimating(true);
		if (needProgress) {
			CommandBar cmd = form.getMenuManager(this);
			alertCommand = cmd.addPrimaryCommand(cmd.createScreenCommand(89));
			cmd.refresh();
		}
		return form;
	}

	/**
	 * During state 11 a login error is handled as a sign-off. Otherwise the code is appended, so
	 * "Failed" with code "42" shows "Failed (42)".
	 */
	public final void showLoginError(String message, String errorCode) {
		if (state == 11) {
			onSignedOff(false);
		} else {
			state = 1;
			if (!Config.isEmpty(errorCode)) {
				message += " (" + errorCode + ")";
			}
			AlertPopup al = DialogScreen.createImageAlert(null, TextLayout.wrapTextToString(message, TextLayout.getCaptionFont(), IM.screenWidth), null, CommandBar.saveCommand, this, true);
			Display.getDisplay(IM.midlet).setCurrent(al);
		}
		Config.playAlert(2);
	}

	public final void showWelcome() {
		state = 7;
		showAlert(null, StringTable.getFormattedString(1009, new String[]{Config.getStringSetting((short) 101)}), null, AlertType.CONFIRMATION, 1500, getDisplay());
	}

	public final void setProgress(int percent, String msg) {// sets the wait progress & message
		form.setPercent(alertId, new Integer(percent), msg);

	}

	/**
	 * Always records the sender for `replyCommand`, but shows a panel only when SMS mode is active
	 * and ready. Network mode 3 shows the full text, and other modes shorten it with
	 * `DialogScreen.truncate`.
	 */
	public final static void showNotification(String sender, String msg) {
		if (Config.isEmpty(msg)) {
			return;
		}
		pendingTarget = sender;
		if ((SmsSyncClient.active) && SmsSyncClient.isReady()) {
			MessagePanel al = new MessagePanel(StringTable.getString(1108));
			al.addImage(Config.getIcon((short) 512));
			String text;
			if (Config.isNetworkMode3()) {
				text = msg;
			} else {
				text = DialogScreen.truncate(msg, al.getWidth(), 8);
			}
			al.addText("\n");
			al.addText(StringTable.getFormattedString(84, new String[]{text}));
			CommandBar menu = al.getMenuManager(instance);
			menu.addPrimaryCommand(replyCommand);
			menu.setDefaultCommand(cancelCommand);
			menu.refresh();

			display.setCurrent(al);
			display.vibrate(2000);
		}
	}

	/**
	 * In SMS mode the screen is parked for `showCurrentScreen`, and an idle call also asks the
	 * midlet to resume. Otherwise SMS mode is switched off and the screen is shown at once.
	 */
	public final static void showPending(Displayable screen, boolean idle) {
		if ((instance.client != null) && SmsSyncClient.active) {
			pendingScreen = screen;
			pendingResume = true;
			if (idle) {
				IM.midlet.resumeRequest();
			}
		} else {
			SmsSyncClient.active = false;
			display.setCurrent(screen);
		}
	}

	public final void setState(int newState) {
		state = newState;
		showCurrentScreen();
	}

	public final static void showAlert(String text, AlertType type, Displayable parent) {
		showAlert(null, text, null, type, 1500, parent);
	}

	public final static void showAlert(String text, AlertType type) {
		showAlert(null, text, null, type, 1500);
	}

	public final static void showAlert(String title, String text, Image icon, AlertType type, int timeOut) {
		AlertPopup al = new AlertPopup(title, text, icon, type);
		al.show(instance, timeOut);
		display.setCurrent(al);
	}

	public final static void showAlert(String title, String text, Image icon, AlertType type, int timeOut, Displayable next) {
		// A null `next` builds the screen for the current `state`, which can change `state` or
		// create the contact list.
		if (next == null) {
			next = instance.getDisplay();
		}
		AlertPopup al = new AlertPopup(title, text, icon, type);
		al.show(display, next, timeOut);
		display.setCurrent(al);
	}

	public final void onDialogResult(String msgId, int type, int reason, boolean tyingNotice) {

	}


	public final boolean isCommandEnabled(Command cmd) {
		return true;
	}

	public final void navigate(boolean r, ProtocolMessage msg, int id) {

	}

	/**
	 * contactList is dropped so that the next getDisplay builds a fresh list.
	 */
	public final void onSignedOff(boolean quiet) {
		contactList = null;
		session.resetSession(true);
		state = 1;
		if (!quiet) {
			showAlert(StringTable.getString(1010), AlertType.CONFIRMATION);
		}
	}

	/**
	 * A null `msg` still produces text, because `errorText` is called with null values and code
	 * 999.
	 */
	public final void onLoginFailed(ProtocolMessage msg) {
		contactList = null;
		session.resetSession(true);
		state = 1;
		String error = null;
		if (msg != null) {
			error = msg.getStringValue();
		}
		error = session.errorText(error, msg == null ? null : msg.getSecondStringValue(), (short) 999);
		showAlert(null, error, null, AlertType.ERROR, Alert.FOREVER, getDisplay());
		Config.playAlert(2);
	}


	public final void startIdleTimer() {
		// Starts at most one thread, and only when setting 16 is positive.
		if (idleThread == null && Config.getIntSetting((short) 16) > 0) {
			idleThread = new Thread(this);
			idleThread.setPriority(Thread.MIN_PRIORITY);
			idleThread.start();
		}
	}

	public final void stopIdleTimer() {
		if (idleThread != null) {
			// A null idleThread is the stop signal. notify wakes the wait so the loop exits
			// without sleeping out the interval.
			idleThread = null;
			synchronized (this) {
				this.notify();
			}
		}
	}

	public final void run() {
		idleLoop();
	}
	
	/**
	 * `idleCounter` counts seconds in steps of 20, one per 20-second wait. With setting 16 at 60,
	 * the counter reaches 60 after three waits. The fourth wait shows the warning and shortens the
	 * wait to 15 seconds, and if the counter is still at the limit after that wait, the app quits.
	 * `resetIdle` zeroes the counter, which sends the loop back to its first branch. Nothing is
	 * counted while SMS mode is active or a login is running.
	 */
	public final void idleLoop() {
		MessagePanel msg;
		int sleepTime = 20000;
		int maxIdle;
		while (idleThread != null) {
			synchronized (this) {
				try {
					this.wait(sleepTime);
				} catch (InterruptedException ignore) {
				}
			}
			// Checked again because stopIdleTimer wakes the wait early.
			if (idleThread == null) {
				break;
			}												
			{
				if (!isSmsActive() && isNotLoggingIn()) {
					maxIdle = Config.getIntSetting((short) 16);
					if (idleCounter < maxIdle) {
						sleepTime = 20000;
						idleCounter += 20;            //=sleeptime!
					} else {
						if (sleepTime == 15000) {
							idleCounter = 0;
							sleepTime = 20000;
							quit();
						} else {
							msg = DialogScreen.createTextAlert(null,
									null,
									StringTable.getString(144),
									continueCommand,
									this);
							display.setCurrent(msg);
							sleepTime = 15000;
						}
					}
				}
			}
		}
	}

}
