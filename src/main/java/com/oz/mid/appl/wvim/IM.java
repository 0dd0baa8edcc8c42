/*
 * Runs the midlet's lifecycle. On the first start, startApp loads settings, measures the screen
 * with an unshown Canvas and may start a low-priority backlight worker. It then shows either a
 * retry form or a splash panel, and a new thread builds and resumes the MainController. Later
 * resumes, pauses and destroys go to that controller as three static commands, which are distinct
 * objects with the same empty label. The single run method serves three kinds of thread, told
 * apart by comparing the current thread with the worker and probeThread fields.
 */
package com.oz.mid.appl.wvim;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.AboutCanvas;
import unnamed.CommandBar;
import unnamed.Config;
import unnamed.MainController;
import unnamed.MessagePanel;
import unnamed.StringTable;
import unnamed.TextLayout;

public class IM extends MIDlet implements Runnable, CommandListener {

    /**
     * Defaults only; startApp overwrites both with the measured Canvas size before any screen that
     * reads them is built.
     */
    public static int screenWidth = 220;
    public static int screenHeight = 138;

    private Command cmdHome;
    private Command cmdExit;
    private Command cmdRetry;
    private Command cmdQuit;
    private Command cmdToggle;
    /**
     * Network index last passed to showScreen, -1 until then; the retry command reruns showScreen
     * with it.
     */
    public static int currentMode = -1;

    // Commands passed to the controller on resume, pause and destroy
    public static Command cmdResume;
    public static Command cmdPause;
    public static Command cmdDestroy;

    /**
     * Set in the constructor; destroyApp calls notifyDestroyed through it.
     */
    public static MIDlet midlet;
    private static MainController mainController;
    private static MessagePanel splash;
    /**
     * showScreen sets this to true before starting the thread whose run builds and resumes the
     * controller.
     */
    private static boolean firstRun = true;
    private Thread worker;
    /**
     * When run executes on this thread it sleeps 1 ms and builds a MessagePanel from the
     * controller state, then returns.
     */
    public static Thread probeThread = null;
    /**
     * Grows by 20 after each 20000 ms wait in keepBacklight, so it counts seconds toward the
     * interval in setting 17.
     */
    public static int backlightCounter = 0;

    public IM() {
        try {
            midlet = this;

            // Initialize the lifecycle commands
            cmdResume = new Command("", Command.SCREEN, 1);
            cmdPause = new Command("", Command.SCREEN, 1);
            cmdDestroy = new Command("", Command.SCREEN, 1);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null command means quit, and cmdQuit re-enters with null to get it. Retry stores 2 in
     * setting 127 so that showScreen skips the form branch, which needs 1. Toggle flips setting 35
     * between 0 and 1 and reloads the strings. It then rebuilds the form with fresh commands,
     * because a Command's label is fixed when it is created.
     */
    public final void commandAction(Command cmd, Displayable source) {
        if (cmd == null) {
            try {
                destroyApp(false);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        if (cmd == cmdRetry) {
            Config.setInt((short) 127, 2);
            showScreen(currentMode);
            return;
        }

        if (cmd == cmdQuit) {
            commandAction(null, null);
            return;
        }

        if (cmd == cmdToggle) {
            Config.setInt((short) 35, (Config.getIntSetting((short) 35) == 0) ? 1 : 0);
            StringTable.refreshStrings();
            cmdRetry = new Command(StringTable.getString(183), Command.SCREEN, 1);
            cmdQuit = new Command(StringTable.getString(184), Command.CANCEL, 2);
            int toggleLabel = (Config.getIntSetting((short) 35) == 0) ? 193 : 192;
            cmdToggle = new Command(StringTable.getString(toggleLabel), Command.SCREEN, 2);
            Form f = new Form(StringTable.getString(182));
            f.append(StringTable.getString(1097));
            f.setCommandListener(this);
            f.addCommand(cmdRetry);
            f.addCommand(cmdQuit);
            f.addCommand(cmdToggle);
            Display.getDisplay(this).setCurrent(f);
            return;
        }

        if (cmd == cmdHome) return;
        if (cmd == cmdExit) {
            try { destroyApp(false); }
            catch (Exception ex) { ex.printStackTrace(); }
            return;
        }
    }

    /**
     * Switching to a network other than the one in setting 0 reloads brand strings, emoticons and
     * commands. With the same network, only emoticons reload, and only when a session id is stored
     * or no controller exists yet.
     */
    private void showScreen(int networkIndex) {
        currentMode = networkIndex;

        if (networkIndex != Config.getIntSetting((short) 0)) {
            Config.switchNetwork(networkIndex);
            StringTable.setBrandLevel(Config.getIntSetting((short) 106));
            TextLayout.loadEmoticons();
            CommandBar.resetCommands();
        } else if (!Config.isEmpty(Config.getStringSetting((short) 3)) || mainController == null) {
            TextLayout.loadEmoticons();
        }

        if (Config.getIntSetting((short) 127) == 1) {
            cmdRetry = new Command(StringTable.getString(183), Command.SCREEN, 1);
            cmdQuit = new Command(StringTable.getString(184), Command.CANCEL, 2);
            int toggleLabel = (Config.getIntSetting((short) 35) == 0) ? 193 : 192;
            cmdToggle = new Command(StringTable.getString(toggleLabel), Command.SCREEN, 2);
            Form f = new Form(StringTable.getString(182));
            f.append(StringTable.getString(1097));
            f.setCommandListener(this);
            f.addCommand(cmdRetry);
            f.addCommand(cmdQuit);
            f.addCommand(cmdToggle);
            Display.getDisplay(this).setCurrent(f);
        } else {
            // The state is set before the worker thread starts, so the controller built in run
            // sees 1.
            MainController.state = 1;
            int splashLabel = Config.isNetworkMode4() ? 1035 : 113;
            splash = new MessagePanel(StringTable.getString(splashLabel));
            splash.hideCenterImage();
            splash.addImage(Config.getIcon((short) 256));
            Display.getDisplay(this).setCurrent(splash);
            firstRun = true;
            // This thread is neither the worker nor probeThread, so run takes its firstRun branch.
            Thread t = new Thread(this);
            t.start();
        }
    }

    public final void quit() {
        try { destroyApp(false); }
        catch (Exception ex) { ex.printStackTrace(); }
    }

    /**
     * A missing controller or state 16 means a full start. Any other state resumes the existing
     * controller.
     */
    public final void startApp() throws MIDletStateChangeException {
        if (mainController == null || MainController.state == 16) {
            Config.initialize();
            showSplash(false, false);
            // Never shown; it exists only so getWidth and getHeight report the usable screen size.
            Displayable probe = new Canvas() {
                public final void paint(Graphics g) {}
            };
            screenWidth = probe.getWidth();
            screenHeight = probe.getHeight();

            startWorker();

            // A stored session id (setting 3) resumes on the stored network unless flag 14 is set.
            // In that case the id is cleared, and the app starts fresh on network 0 with flag 14
            // reset.
            String sessionId = Config.getStringSetting((short) 3);
            if (!Config.isEmpty(sessionId)) {
                if (!Config.isEnabled((short) 14)) {
                    showScreen(Config.getIntSetting((short) 0));
                    return;
                }
                Config.setString((short) 3, null);
            }
            Config.setBoolean((short) 14, false);
            showScreen(0);
        } else {
            mainController.commandAction(cmdResume, null);
            splash = null;
        }
    }

    public final void pauseApp() {
        notifyPause();
    }

    /**
     * Synchronized on the same monitor that keepBacklight waits on and stopWorker notifies.
     */
    private synchronized void notifyPause() {
        MessagePanel.reset();
        if (mainController != null) {
            mainController.commandAction(cmdPause, null);
        }
    }

    /**
     * The controller gets cmdDestroy before the worker stops and before the statics are cleared.
     * With mainController null, a later startApp takes the full start branch.
     */
    public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        MessagePanel.reset();
        if (mainController != null) {
            mainController.commandAction(cmdDestroy, null);
        }
        stopWorker();
        midlet.notifyDestroyed();
        MainController.instance = null;
        mainController = null;
    }

    /**
     * The thread identity picks the job. The worker runs the backlight loop, probeThread builds a
     * probe panel, and any other thread builds and resumes the controller while firstRun holds.
     */
    public final void run() {
        try {
            Thread currentThread = Thread.currentThread();
            if (currentThread == worker) {
                keepBacklight();
                return;
            }
            if (currentThread == probeThread) {
                Thread.sleep(1L);
                new MessagePanel(Integer.toString(MainController.state));
                return;
            }
            if (firstRun) {
                if (mainController == null) {
                    mainController = new MainController();
                }
                mainController.commandAction(cmdResume, null);
                splash = null;
            }
        } catch (Exception ex) {
            // A startup failure is shown as text on the splash panel.
            splash.addText("Startup error: " + ex.toString());
        }
    }

    /**
     * A zero or negative interval in setting 17 starts no worker, so the backlight is never
     * flashed.
     */
    private void startWorker() {
        int interval = Config.getIntSetting((short) 17);
        if (interval > 0) {
            worker = new Thread(this);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
    }

    /**
     * Clearing the field ends keepBacklight's loop. The notify wakes a waiting worker at once
     * instead of after up to 20 seconds.
     */
    public final void stopWorker() {
        if (worker != null) {
            worker = null;
            synchronized (this) {
                notify();
            }
        }
    }

    private void keepBacklight() {
        int interval = Config.getIntSetting((short) 17);
        // A worker started after this one takes over, so this loop ends.
        while (worker == Thread.currentThread()) {
            synchronized (this) {
                try { wait(20000); }
                catch (InterruptedException ex) { }
            }
            // stopWorker or a new worker may have replaced the field while this thread was
            // waiting, so the check repeats after every wake.
            if (worker != Thread.currentThread()) return;
            // With an interval of 60, the counter reads 20, 40 and then 60 after the third wake.
            // That wake flashes the backlight and resets the counter to 0.
            backlightCounter += 20;
            if (backlightCounter >= interval) {
                Display.getDisplay(this).flashBacklight(1);
                backlightCounter = 0;
            }
        }
    }

    /**
     * With useCustomIcon, the icon path is built from setting 106 under /icons/. With autoClose,
     * this midlet listens for the screen's commands. startApp passes false for both.
     */
    private void showSplash(boolean useCustomIcon, boolean autoClose) {
        String iconPath = null;
        if (useCustomIcon) {
            String langCode = Config.getStringSetting((short) 106);
            iconPath = "/icons/" + langCode + "/splash.png";
        }
        Displayable aboutScreen = new AboutCanvas(null, autoClose, iconPath);
        if (autoClose) {
            aboutScreen.setCommandListener(this);
        }
        Display.getDisplay(this).setCurrent(aboutScreen);
    }
}
