/*
 * Lays out and paints a vertical stack of up to 20 items (wrapped text, images, rows mixing styled
 * text and images, and a progress bar) centred as a block on the canvas, with an optional looping
 * frame animation and caption on top. Each add measures the item once and keeps a running total
 * height and widest width, which drawContent uses to centre the stack. All animation state is
 * static, so every panel shares one strip, one frame counter and one thread. setAnimating stops
 * the previous thread, loads frames from settings and starts run, which advances the frame after
 * each timed wait and repaints; stopAnimation and reset end it by clearing the flag, notifying
 * animLock and joining.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MessagePanel extends MenuCanvas implements Runnable, CommandListener 
{
    /**
     * Both fonts come from TextLayout.getCaptionFont; lineHeight is the per-row step used when
     * measuring and drawing text.
     */
    private static final Font baseFont;
    private static final int lineHeight;
    private static final Font altFont;
    private static final int altFontHeight;
    /**
     * rowHeight adds 4 px to the font height and rowStep another 4, so a Command item is the font
     * height plus 8 px tall.
     */
    private static final int rowHeight;
    private static final int rowStep;
    /**
     * Applied only when painting String[] items; measuring still uses the baseFont lineHeight.
     */
    public Font customFont;
    private int count;
    private int totalHeight;
    private int maxWidth;
    /**
     * Fixed capacity of 20; count is the next free slot, and addItem returns -1 once all are used.
     */
    private Object[] items;
    private int[] itemHeights;
    /**
     * centered takes precedence; with both false, text starts at the left edge of the centred
     * stack.
     */
    private boolean centered = true;
    private boolean leftAligned = false;
    /**
     * Wait before the first frame advance; run replaces it with frameDelayDefault after the first
     * wait.
     */
    private int frameDelay;
    private static int frameDelayDefault;
    private static boolean animating;
    private static Thread animThread;
    private static final Object animLock;
    private static boolean singleFrame;
    private static Image frameStrip;
    private static Image staticImage;
    private static int frameWidth;
    private static int frameHeight;
    private static int overlayOffsetY;
    private static int frame;
    private static int loopStart;
    private static int loopEnd;
    /**
     * Written when an Integer item is painted; at 100 or more, paintOverlay pins the animation to
     * its last frame.
     */
    public static int percent;
    private static String caption;
    private static int captionOffsetY;
    private static int frameCount;

    static 
    {
        new Command(StringTable.getString(130), Command.EXIT, 999);
        baseFont = TextLayout.getCaptionFont();
        lineHeight = MessagePanel.baseFont.getHeight();
        altFont = TextLayout.getCaptionFont();
        altFontHeight = MessagePanel.altFont.getHeight();
        rowHeight = MessagePanel.altFontHeight + 4;
        rowStep = MessagePanel.rowHeight + 4;
        animLock = new Object();
        MessagePanel.frameStrip = null;
        MessagePanel.staticImage = null;
        // The regular animation frame sits 10 px above the canvas centre and the caption starts 10
        // px below it.
        MessagePanel.overlayOffsetY = -10;
        MessagePanel.frame = 0;
        MessagePanel.percent = 0;
        MessagePanel.caption = null;
        MessagePanel.captionOffsetY = 10;
        MessagePanel.frameCount = 0;
    }

    public MessagePanel(String title) {
        this(title, false);
    }

    /**
     * When Config.isEmpty accepts the title, string 1020 replaces it. Clearing the shared
     * animating flag makes any running animation thread leave its loop at its next check, though
     * animThread stays set until stopAnimation joins it.
     */
    public MessagePanel(String title, boolean hideImages) 
    {
        super(title);
        if(Config.isEmpty(title)) 
        {
            this.setTitle(StringTable.getString(1020));
        }

        if(hideImages) 
        {
            this.hideImages();
        }

        MessagePanel.animating = false;
        this.count = 0;
        this.totalHeight = 0;
        this.items = new Object[20];
        this.itemHeights = new int[20];
    }

    public final int addText(String text) {
        return this.addTextFormatted(text, false);
    }

    public final int addItems(Vector items) {
        return this.addItem(items);
    }

    /**
     * isStream stores the text as one unwrapped line whose '\n' breaks still start new rows;
     * otherwise TextLayout wraps it to the content width.
     */
    public final int addTextFormatted(String text, boolean isStream) 
    {
        if(isStream) 
        {
            return this.addItem(new String[]{text});
        }

        return this.addItem(TextLayout.wrapTextLines(text, MessagePanel.baseFont, this.getContentWidth()));
    }

    public final int addImage(Image image) {
        return this.addItem(image);
    }

    public final int addPercent(Integer value) {
        return this.addItem(value);
    }

    /**
     * caption is static, so it changes the caption over every panel; index must be an existing
     * slot or setItem ignores it.
     */
    public final void setPercent(int index, Integer percent, String caption) 
    {
        MessagePanel.caption = caption;
        this.setItem(index, percent);
    }

    public void keyPressed(int keyCode) {
        if(keyCode == -8) 
        {
            super.keyPressed(keyCode);
            return;
        }

        super.keyPressed(keyCode);
    }

    /**
     * The setting 106 value indexes one entry in each of TextLayout's flag and delay tables; the
     * low 16 bits of the flag give the strip's frame count.
     */
    public final void loadAnimationFrames() 
    {
        int settingIndex = Config.getIntSetting((short)106);
        int flags = TextLayout.animationFlags[settingIndex];
        int delays = TextLayout.animationDelays[settingIndex];
        MessagePanel.frame = 0;
        // bit 16 keeps the last frame out of the loop, bit 17 the first one
        int hasFinalFrame = (flags & 0x10000) != 0 ? 1 : 0;
        
        int hasIntroFrame = (flags & 0x20000) != 0 ? 1 : 0;
        
        int stripFrames = flags & 0xFFFF;
        // high half: first delay, low half: delay between later frames
        this.frameDelay = delays >> 16;
        MessagePanel.frameDelayDefault = delays & 0xFFFF;
        if(this.frameDelay == 0) 
        {
            this.frameDelay = MessagePanel.frameDelayDefault;
        }

        // Outside state 4 the first wait uses the regular delay, and a strip with an intro frame
        // starts past it at frame 1.
        if(MainController.state != 4) 
        {
            this.frameDelay = MessagePanel.frameDelayDefault;
            if(stripFrames > 1 && hasIntroFrame != 0) 
            {
                MessagePanel.frame = 1;
            }
        }

        MessagePanel.frameStrip = Config.getIcon(((short)1792));
        // Without icon 1792 the fallback is an eight-frame strip plus a separate static image,
        // looping through all eight frames.
        if(MessagePanel.frameStrip == null) 
        {
            MessagePanel.singleFrame = true;
            MessagePanel.frameStrip = Config.getIcon(((short)4352));
            MessagePanel.staticImage = Config.getIcon(((short)256));
            MessagePanel.frameCount = 8;
            MessagePanel.loopStart = 0;
            MessagePanel.loopEnd = MessagePanel.frameCount - 1;
        }
        else {
            MessagePanel.singleFrame = false;
            MessagePanel.frameCount = stripFrames;
            // Example: 6 frames with both flags loop over frames 1 to 4; frame 5 appears only when
            // paintOverlay pins it at 100 percent, and frame 0 only as the starting frame.
            MessagePanel.loopEnd = hasFinalFrame != 0 ? MessagePanel.frameCount - 2 : MessagePanel.frameCount - 1;
            MessagePanel.loopStart = hasIntroFrame != 0 ? 1 : 0;
        }

        // Frames lie side by side, so a 240 px strip of 6 frames gives 40 px frames; frameCount
        // must not be zero here.
        MessagePanel.frameWidth = MessagePanel.frameStrip.getWidth() / MessagePanel.frameCount;
        MessagePanel.frameHeight = MessagePanel.frameStrip.getHeight();
        MessagePanel.percent = 0;
        MessagePanel.caption = null;
    }

    /**
     * Locks the runtime class, so an AlertPopup and a plain MessagePanel lock different objects,
     * while stopAnimation is static synchronized on MessagePanel. The old thread is stopped and
     * joined before a new one starts, so only one animation thread runs.
     */
    public final void setAnimating(boolean animating) 
    {
        synchronized(this.getClass()) 
        {
        	MessagePanel.stopAnimation();
            if(animating) 
            {
            	this.loadAnimationFrames();
                MessagePanel.animating = true;
                MessagePanel.animThread = new Thread(this);
                MessagePanel.animThread.start();
            }
        }
    }

    /**
     * Clears the shared caption and percent along with the strip, so the change reaches every
     * panel, then joins the thread.
     */
    public static final synchronized void reset() 
    {
        MessagePanel.animating = false;
        MessagePanel.singleFrame = false;
        MessagePanel.frame = 0;
        MessagePanel.percent = 0;
        MessagePanel.caption = null;
        MessagePanel.frameStrip = null;
        MessagePanel.staticImage = null;
        MessagePanel.stopAnimation();
    }

    /**
     * Setting the flag and notifying under animLock wakes run from its timed wait at once, so join
     * need not wait out a frame delay. If join is interrupted, the trace is printed and the
     * reference is still dropped.
     */
    private static synchronized void stopAnimation() 
    {
        if(MessagePanel.animThread != null) 
        {
            synchronized(MessagePanel.animLock) 
            {
                MessagePanel.animating = false;
                MessagePanel.animLock.notify();
            }

            try {
                MessagePanel.animThread.join();
            }
            catch(InterruptedException e) {
                e.printStackTrace();
            }

            MessagePanel.animThread = null;
        }
    }

    /**
     * While animating, a current screen that is not a MessagePanel, or no screen at all, resets
     * all shared animation state.
     */
    public static final void stopIfNotCurrent(Display display) 
    {
        if(MessagePanel.animating) 
        {
            Displayable current = display.getCurrent();
            if(current == null || !(current instanceof MessagePanel)) 
            {
                MessagePanel.reset();
            }
        }
    }

    /**
     * Measures the item once, widening maxWidth when needed and adding its height to totalHeight.
     */
    public final int addItem(Object item) 
    {
        int index = -1;
        if(this.count < 20) 
        {
            index = this.count;
            this.items[index] = item;
            int[] dims = this.measureItem(item);
            this.itemHeights[index] = dims[1];
            if(dims[0] > this.maxWidth) 
            {
                this.maxWidth = dims[0];
            }

            // A Vector counts one row per String ending in the escape character: three such
            // strings with a measured height of 20 add 60, and none add a single 20.
            if(item instanceof Vector) 
            {
                Vector vecItem = (Vector)item;
                int count = 0;
                int idx = 0;
                while(idx < vecItem.size()) 
                {
                    String text;
                    if(vecItem.elementAt(idx) instanceof String && (text = vecItem.elementAt(idx).toString()).endsWith("\u001b")) 
                    {
                        ++count;
                    }

                    ++idx;
                }

                this.totalHeight += count == 0 ? this.itemHeights[index] : count * this.itemHeights[index];
            }
            else {
                this.totalHeight += this.itemHeights[index];
            }

            ++this.count;
            this.repaint();
        }

        return index;
    }

    /**
     * Only replaces an existing slot; totalHeight changes by the difference between the new and
     * old measured heights, and maxWidth stays as it was.
     */
    public final void setItem(int index, Object item) 
    {
        if(index < this.count) 
        {
            this.items[index] = item;
            int oldHeight = this.itemHeights[index];
            this.itemHeights[index] = this.measureItem(item)[1];
            this.totalHeight += this.itemHeights[index] - oldHeight;
            this.repaint();
        }
    }

    /**
     * Returns {width, height}. Integer, Command, Vector and null items report width 0, so they
     * never widen the stack.
     */
    public final int[] measureItem(Object item) 
    {
        int height;
        int width = height = 0;
        if(item == null) 
        {
            // A null item still takes 9 px of vertical space.
            height = 9;
        }
        else if(item instanceof String[]) 
        {
            String[] lines = (String[])item;
            int li = 0;
            while(li < lines.length) 
            {
                String line = lines[li];
                int cursor = -1;
                int lineIdx = 0;
                // Each '\n' inside a line is a further row: {"ab\ncd", "e"} gives three rows, so 3
                // × lineHeight, and the width of the widest of "ab", "cd" and "e".
                do {
                    height += MessagePanel.lineHeight;
                    int span;
                    String segment = (span = line.indexOf('\n', cursor + 1)) == -1 ? line.substring(++cursor) : line.substring(cursor + 1, span);
                    width = Math.max(width, MessagePanel.baseFont.stringWidth(segment));
                    cursor = span;
                }
                while(cursor != -1);
                ++li;
            }
        }
        else if(item instanceof Image) 
        {
            height = ((Image)item).getHeight();
            width = ((Image)item).getWidth();
        }
        else if(item instanceof Integer) 
        {
            // Integer items reserve only 5 px; the bar itself is drawn at a fixed spot below the
            // canvas centre.
            height = 5;
        }
        else if(item instanceof Command) 
        {
            height = MessagePanel.rowStep;
        }
        else if(item instanceof Vector) 
        {
            Vector vecItem = (Vector)item;
            int maxImgHeight = 0;
            Enumeration elements = vecItem.elements();
            Object element;
            while(elements.hasMoreElements()) 
            {
                if((element = elements.nextElement()) != null && element instanceof Image) 
                {
                    // The tallest image in the vector sets the height.
                    maxImgHeight = Math.max(maxImgHeight, ((Image)element).getHeight());
                }
            }

            // A Vector row is at least one text line tall, even with only small images or none.
            height = Math.max(MessagePanel.lineHeight, maxImgHeight);
        }

        return new int[]{width, height};
    }

    /**
     * Reads the style letter at index 1, after the escape character: b, i or u selects a medium
     * system font in bold, italic or underlined. Any other letter, or a one-character string,
     * leaves the font unchanged.
     */
    public static final void applyStyle(String text, Graphics g) 
    {
        if(text.length() > 1) 
        {
            switch(text.charAt(1)) 
            {
                case 'b': 
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                    break;
                }
                case 'i': 
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_ITALIC, Font.SIZE_MEDIUM));
                    break;
                }
                case 'u': 
                {
                    g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, Font.SIZE_MEDIUM));
                    break;
                }
            }
        }
    }

    /**
     * Centres the stack vertically: cursorY starts at half the leftover space, e.g. height 200 and
     * totalHeight 120 give 40, and advances by each item's measured height. stackX is the left
     * edge that centres the widest item.
     */
    public final void drawContent(Graphics g, int width, int height) 
    {
        int centerX = width / 2;
        int stackX = (width - this.maxWidth) / 2;
        int cursorY = (height - this.totalHeight) / 2;
        for(int i = 0; i < this.count; ++i) 
        {
            Object item;
            if((item = this.items[i]) instanceof String[]) 
            {
                if(this.customFont != null) 
                {
                    g.setFont(this.customFont);
                }
                else {
                    g.setFont(MessagePanel.baseFont);
                }

                String[] lines = (String[])this.items[i];
                int rowY = cursorY;
                // The style prefix is applied and skipped on every paint; the stored text keeps it.
                int skip = 0;
                // skip 2 drops the escape and style letter from the first line only.
                if(lines[0].startsWith("\u001b")) 
                {
                    MessagePanel.applyStyle(lines[0], g);
                    skip = 2;
                }

                int line = 0;
                while(line < lines.length) 
                {
                    String curLine = lines[line];
                    int seg = 0;
                    int start = line == 0 ? skip : 0;
                    // Draws each '\n' segment on its own row; seg becomes 1 once the last segment
                    // is reached.
                    while(seg == 0) 
                    {
                        int nlIdx;
                        if((nlIdx = curLine.indexOf('\n', start)) == -1) 
                        {
                            nlIdx = curLine.length();
                            seg = 1;
                        }

                        if(this.centered) 
                        {
                            g.drawString(curLine.substring(start, nlIdx), centerX, rowY, Graphics.HCENTER | Graphics.TOP);
                        }
                        else if(this.leftAligned) 
                        {
                            // Left-aligned text uses a fixed 8 px margin instead of stackX.
                            g.drawString(curLine.substring(start, nlIdx), 8, rowY, Graphics.LEFT | Graphics.TOP);
                        }
                        else {
                            g.drawString(curLine.substring(start, nlIdx), stackX, rowY, Graphics.LEFT | Graphics.TOP);
                        }

                        start = nlIdx + 1;
                        rowY += MessagePanel.lineHeight;
                    }

                    ++line;
                }
            }
            else if(item instanceof Vector) 
            {
                // Worked case: three row-ending strings with item height 20 leave rowY 60 below
                // cursorY, so cursorY gains 40 after the loop plus the usual 20 at the end, 60 in
                // all.
                Vector vecItem = (Vector)item;
                int rowY = cursorY;
                // Rows start 4 px from the left when leftAligned, otherwise at stackX.
                int curX = this.leftAligned ? 4 : stackX;
                Enumeration elements = vecItem.elements();
                Object element;
                while(elements.hasMoreElements()) 
                {
                    if((element = elements.nextElement()) == null) 
                    {
                        continue;
                    }

                    if(element instanceof String) 
                    {
                        String text = (String)element;
                        // a leading escape carries a style code, a trailing one ends the row
                        boolean endOfLine = text.endsWith("\u001b");
                        if(text.startsWith("\u001b")) 
                        {
                            g.setColor(0, 0, 0);
                            MessagePanel.applyStyle(text, g);
                            if(endOfLine) 
                            {
                                text = text.substring(2, text.length() - 1);
                            }
                            else {
                                text = text.substring(2, text.length());
                            }
                        }
                        else {
                            // Plain text at the start of a row is indented 12 px; styled text is
                            // not.
                            if(curX == 4 || curX == stackX) 
                            {
                                curX += 12;
                            }

                            if(endOfLine) 
                            {
                                text = text.substring(0, text.length() - 1);
                            }

                            // Plain pieces are drawn in dark blue with baseFont; styled pieces
                            // above are drawn in black with their style font.
                            g.setColor(0, 0, 153);
                            g.setFont(MessagePanel.baseFont);
                        }

                        g.drawString(text, curX, rowY, Graphics.LEFT | Graphics.TOP);
                        if(endOfLine) 
                        {
                            curX = this.leftAligned ? 4 : stackX;
                            // A row break resets x and moves down one measured item height, the
                            // same step addItem multiplies by the row count.
                            rowY += this.itemHeights[i];
                        }
                        else {
                            // Width is taken with the font currently set, so styled and plain
                            // pieces each advance by their own width.
                            curX += g.getFont().stringWidth(text);
                        }
                    }
                    else if(element instanceof Image) 
                    {
                        g.drawImage((Image)element, curX, rowY, Graphics.LEFT | Graphics.TOP);
                        // Each image leaves a 4 px gap after it.
                        curX += ((Image)element).getWidth() + 4;
                    }
                }
                // Rows ended past the first move the next item down too, as addItem counts them.
                cursorY += Math.max(rowY - cursorY - this.itemHeights[i], 0);
            }
            else if(item instanceof Image) 
            {
                g.drawImage(((Image)this.items[i]), centerX, cursorY, Graphics.HCENTER | Graphics.TOP);
            }
            else if(item instanceof Integer) 
            {
                // Storing the value in the shared percent lets paintOverlay show the last frame at
                // 100. The bar sits 5 px below the canvas centre regardless of cursorY: width 240
                // gives barMax 230, and 50 percent fills 115 px.
                MessagePanel.percent = (Integer)this.items[i];
                int barMax = width - 10;
                int barFill = MessagePanel.percent * barMax / 100;
                g.drawRect(5, (this.canvasHeight >> 1) + 5, barMax, 5);
                g.fillRect(5, (this.canvasHeight >> 1) + 5, barFill, 5);
            }

            cursorY += this.itemHeights[i];
        }

        // Painted after every item, so the overlay lands on top.
        if(MessagePanel.animating) 
        {
            this.paintOverlay(g);
        }
    }

    public static final void setCaption(String caption) {
        MessagePanel.caption = caption;
    }

    /**
     * Compares references, so only the very String object passed as caption, or null against null,
     * matches; an equal copy does not.
     */
    public static final boolean isCaption(String text) 
    {
        if(MessagePanel.caption == text) 
        {
            return true;
        }

        return false;
    }

    private void paintOverlay(Graphics g) 
    {
        // At 100 percent or more, the final frame replaces the looping one.
        if(MessagePanel.percent > 99) 
        {
            MessagePanel.frame = MessagePanel.frameCount - 1;
        }

        if(MessagePanel.singleFrame) 
        {
            // Fallback strip frame goes in the top-right corner. The static image is
            // bottom-anchored at the canvas center.
            this.drawFrame(g, this.canvasWidth - 2, 2, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(MessagePanel.staticImage, this.canvasWidth >> 1, this.canvasHeight >> 1, Graphics.HCENTER | Graphics.BOTTOM);
        }
        else {
            // Regular frames are bottom-anchored at the centre line shifted by overlayOffsetY.
            this.drawFrame(g, this.canvasWidth >> 1, (this.canvasHeight >> 1) + MessagePanel.overlayOffsetY, Graphics.HCENTER | Graphics.BOTTOM);
        }

        if(MessagePanel.caption != null) 
        {
            g.setFont(TextLayout.getCaptionFont());
            g.drawString(MessagePanel.caption, this.canvasWidth >> 1, (this.canvasHeight >> 1) + MessagePanel.captionOffsetY, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawFrame(Graphics g, int centerX, int centerY, int anchor) 
    {
        try {
            // Source x is frame × frameWidth, e.g. frame 3 of 40 px frames starts at 120. Any
            // exception, such as a region outside the strip, is printed and that frame is skipped.
            g.drawRegion(MessagePanel.frameStrip, MessagePanel.frame * MessagePanel.frameWidth, 0, MessagePanel.frameWidth, MessagePanel.frameHeight, 0, centerX, centerY, anchor);
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void run() 
    {
        // Each pass waits on animLock for frameDelay ms, so the notify from stopAnimation ends the
        // wait at once; a delay of 0 makes the wait last until that notify.
        while(MessagePanel.animating) 
        {
            synchronized(MessagePanel.animLock) 
            {
                try {
                    MessagePanel.animLock.wait(this.frameDelay);
                    this.frameDelay = MessagePanel.frameDelayDefault;
                }
                catch(InterruptedException e) {
                }

                if(!MessagePanel.animating) 
                {
                    break;
                }
            }

            // While the panel is hidden, the loop keeps waiting but the frame does not advance.
            if(!this.isShown()) 
            {
                continue;
            }

            // Past loopEnd the frame wraps to loopStart, so intro and final frames are skipped
            // once looping.
            if(++MessagePanel.frame > MessagePanel.loopEnd) 
            {
                MessagePanel.frame = MessagePanel.loopStart;
            }

            this.repaint();
        }
    }

    /**
     * Does nothing here; AlertPopup overrides it to route commands to its own listener.
     */
    public void commandAction(Command command, Displayable displayable) {
    }

    public final void setAlignment(boolean centered, boolean leftAligned) 
    {
        this.centered = centered;
        this.leftAligned = leftAligned;
    }
}
