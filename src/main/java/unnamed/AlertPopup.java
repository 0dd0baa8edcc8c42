/*
 * Builds a message panel from an optional image and optional text, and adds the save command to
 * its command bar when the alert type is ERROR. show records where to return and a timeout in
 * milliseconds; a positive timeout starts a thread that sleeps that long and then calls dismiss,
 * except for an error alert in network mode 3, which gets no timer. While shown, any key press
 * also dismisses. dismiss returns control to the ScreenHost or, failing that, to the saved
 * Displayable, and the shown flag makes a second call, from timer or key, do nothing. Commands
 * reaching the popup's own listener are forwarded to the listener the caller set.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class AlertPopup extends MessagePanel implements Runnable, CommandListener 
{
    /**
     * Milliseconds the timer thread sleeps before dismissing; zero or less starts no timer.
     */
    private int timeout;
    private boolean shown;
    /**
     * When set, dismiss returns through this host and ignores the display and displayable pair.
     */
    private ScreenHost owner;
    private Display display;
    private Displayable displayable;
    private Vector commands;
    private int selected;
    private int firstIndex;
    private CommandListener listener;
    private AlertType alertType;

    public AlertPopup(String title, String text, Image image, AlertType type) 
    {
		this(title, text, image, type, false);
	}
    
    public AlertPopup(String title, String text, Image image, AlertType type, boolean isStream) 
    {
        super(title);
        
        if(image != null)
        {
        	addImage(image);
        }
        
        if(text != null)
        {
            // isStream keeps the text as one unwrapped entry; otherwise the base panel wraps it to
            // the content width.
            addTextFormatted(text, isStream);
        }
        
        if(type == AlertType.ERROR)
        {
            CommandBar bar = this.getMenuManager(null);
            bar.addPrimaryCommand(CommandBar.saveCommand);
            bar.refresh();
        }
        
        this.commands = new Vector();
        // With selected and firstIndex both -1, fireSelected computes offset 0 and so picks the
        // first command.
        this.selected = -1;
        this.firstIndex = -1;
        this.alertType = type;
    }

    /**
     * Only records the return target and starts the timer; nothing here changes the current
     * screen.
     */
    public final void show(ScreenHost menu, int pause) {
        this.owner = menu;
        this.shown = true;
        this.timeout = pause;
        if(this.timeout > 0) 
        {
            if(!Config.isNetworkMode3() || this.alertType != AlertType.ERROR) 
            {
                new Thread(this).start();
                return;
            }
        }
    }

    public final void show(Display display, Displayable canvas, int pause) {
        this.display = display;
        this.displayable = canvas;
        this.shown = true;
        this.timeout = pause;
        if(this.timeout > 0) 
        {
            if(!Config.isNetworkMode3() || this.alertType != AlertType.ERROR) 
            {
                new Thread(this).start();
                return;
            }
        }
    }

    /**
     * An interrupted sleep still falls through to dismiss, so the alert simply closes early.
     */
    public final void run() 
    {
        try {
            Thread.sleep(this.timeout);
        }
        catch(InterruptedException e) {
        }

        this.dismiss();
    }

    public final void keyPressed(int keyCode) 
    {
        // The second test sends error alerts in network mode 3 here even when not shown, where
        // dismiss then does nothing.
        if(this.shown || Config.isNetworkMode3() && this.alertType == AlertType.ERROR) 
        {
            this.dismiss();
            return;
        }

        // Navigation needs firstIndex above 0 and at least two commands; selected is clamped to
        // firstIndex through firstIndex plus size minus 1, e.g. firstIndex 2 with three commands
        // gives 2 to 4.
        if(this.firstIndex > 0 && this.commands.size() > 1) 
        {
            switch(TextLayout.mapKeyCode(this, keyCode)) 
            {
                case Canvas.UP:
                case Canvas.LEFT:
                {
                    this.selected = Math.max(this.firstIndex, this.selected - 1);
                    this.repaint();
                    break;
                }
                case Canvas.RIGHT:
                case Canvas.DOWN:
                {
                    this.selected = Math.min(this.firstIndex + this.commands.size() - 1, this.selected + 1);
                    this.repaint();
                    break;
                }
                case Canvas.FIRE:
                {
                    this.fireSelected();
                    break;
                }
            }

            return;
        }

        if(this.commands.size() <= 1) 
        {
            // With at most one command, key code -5 is swallowed instead of reaching the base
            // panel.
            if(keyCode == -5) 
            {
                return;
            }
        }

        super.keyPressed(keyCode);
    }

    public final void fireSelected() 
    {
        // offset maps the selection back to a position in commands; a negative offset fires
        // nothing.
        int offset = this.selected - this.firstIndex;
        if(this.commands.size() > 0 && offset >= 0) 
        {
            this.dispatch((Command)this.commands.elementAt(offset));
        }
    }

    private void dispatch(Command command) 
    {
        if(this.listener != null) 
        {
            this.listener.commandAction(command, this);
        }
    }

    /**
     * Registers the popup itself with the base panel so every command passes through
     * commandAction, and keeps the caller's listener for dispatch.
     */
    public final void setCommandListener(CommandListener listener) {
        super.setCommandListener(this);
        this.listener = listener;
    }

    /**
     * synchronized plus the shown check let both the timer thread and a key press call this while
     * only the first switches screens.
     */
    public final synchronized void dismiss() 
    {
        if(this.shown) 
        {
            if(this.owner != null) 
            {
            	this.owner.dismiss();
            }
            
            else if(this.displayable != null) 
            {
                this.display.setCurrent(this.displayable);
            }

            this.shown = false;
        }
    }

    public final void commandAction(Command cmd, Displayable displayable) 
    {
        if(cmd == CommandBar.okCommand) 
        {
            this.fireSelected();
            return;
        }

        // Back dispatches the last command in the list and does nothing when the list is empty.
        if(cmd == CommandBar.backCommand) 
        {
            if(this.commands.size() > 0) 
            {
                this.dispatch((Command)this.commands.elementAt(this.commands.size() - 1));
            }

            return;
        }
        
        this.dispatch(cmd);
    }
}
