/*
 * Shows a scrolling text history in an MIDP form item: a header image with a wrapped label, then
 * lines of text and emoticon images, with a scrollbar when the text is taller than the view.
 * append splits incoming text on line breaks and hands each piece to appendWrapped. appendWrapped
 * wraps each piece to the text width and records, per line, its string in lines, its parsed
 * segments in lineSegments and its top y in lineOffsets. paint reads these three structures, which
 * share one index, and uses scrollOffset to find the visible range. traverse and keyPressed both
 * move scrollOffset by one line height, clamped to the content.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CustomItem;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

public final class ScrollingTextItem extends CustomItem {
    private final Vector lines = new Vector();
    private final Vector lineSegments = new Vector();
    /**
     * Top y of each line within the whole content, indexed like lines; grown in steps of 16 and
     * stored as short.
     */
    private short lineOffsets[];
    /**
     * Total pixel height of all appended lines; every line adds exactly lineHeight.
     */
    private int contentHeight;
    private int scrollStep;
    public int width;
    private int height;
    private TextField textField;
    private final Image headerImage;
    private final Image logoImage;
    private final String label;
    private final int labelX;
    private final int labelY;
    /**
     * Pixels scrolled from the top of the content; kept between 0 and contentHeight -
     * viewportHeight while the content overflows.
     */
    private int scrollOffset;
    private int wrapWidth;
    private int lineHeight;
    /**
     * Height available for lines below the header, one line height less than the space the item
     * reports.
     */
    private int viewportHeight;
    private int headerHeight;

    public ScrollingTextItem(String label, int width, int height, TextField textField) {
        super(null);
        this.lineOffsets = new short[64];
        this.scrollOffset = 0;
        this.headerHeight = 0;
        this.textField = textField;

        // A zero in either dimension makes the item take both screen dimensions, not just the
        // missing one.
        if (width == 0 || height == 0) {
            // full-screen mode
            this.width = IM.screenWidth;
            this.height = IM.screenHeight;
        } else {
            this.width = width;
            this.height = height;
        }

        this.headerImage = Config.getIcon((short) 1024);
        this.logoImage = Config.getIcon((short) 1280);

        // measure a line height that works with both text and emoticon images
        this.lineHeight = Math.max(TextLayout.getCaptionFont().getHeight(), TextLayout.emoticonImages[0].getHeight()) + 1;
        // One scroll step moves exactly one line.
        this.scrollStep = this.lineHeight;

        this.headerHeight = this.headerImage.getHeight();
        this.labelX = TextLayout.getEmoticonSize();
        Font smallFont = TextLayout.getSmallFont();
        // Centres the label vertically in the header; a 20-pixel header and a 12-pixel font give
        // labelY = 4.
        this.labelY = (this.headerHeight - smallFont.getHeight()) / 2;

        // fit the label text into the header
        this.label = wrapLabel(label, smallFont);

        // With a minimum content height of 174, a 20-pixel header and 14-pixel lines, 140 pixels
        // remain for text.
        this.viewportHeight = getMinContentHeight() - this.headerHeight - this.lineHeight;
        // leave room for the scrollbar and the margins
        this.wrapWidth = this.width - 5 - 6 - 6;
    }

    /**
     * Wraps label text to fit within the item's width
     */
    private String wrapLabel(String label, Font smallFont) {
        // The label starts after one emoticon width, so only the rest of the item's width is
        // available.
        int wrapWidth = this.width - this.labelX;

        if (Config.isNetworkMode3()) {
            wrapWidth -= 24;
        }

        return DialogScreen.formatLabel(
                1051, label, wrapWidth, smallFont);
    }

    public final int getMinContentWidth() {
        return this.width;
    }

    public final int getMinContentHeight() {
        // The text field's minimum height is taken off so the field fits under this item on the
        // same screen.
        int fieldH = this.textField != null ? this.textField.getMinimumHeight() : 0;
        int hasField = this.textField != null ? 1 : 0;
        // For a 208-pixel height and a 30-pixel field this gives 208 - 4 - 30 = 174; with no field
        // both factors are 0.
        return this.height - 4 - fieldH * hasField;
    }

    public final int getPrefContentWidth(int i) {
        return this.width;
    }

    public final int getPrefContentHeight(int i) {
        return this.getMinContentHeight();
    }

    public final void traverseOut() {
    }

    /**
     * Per MIDP, returning false lets focus leave the item once it can scroll no further.
     */
    public final boolean traverse(int dir, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        return this.scrollByTraversal(dir, viewportWidth, viewportHeight, visRect_inout);
    }

    // scrolls one step in the traversal direction; returns false when no scrolling is possible
    private boolean scrollByTraversal(int direction, int viewportWidth, int viewportHeight, int[] visRect_inout) {
        if (direction != Canvas.UP && direction != Canvas.LEFT) {
            if (direction == Canvas.DOWN || direction == Canvas.RIGHT) {
                // When the content fits, maxScroll is negative, so the test below returns false at
                // once.
                int maxScroll = this.contentHeight - this.viewportHeight;
                if (this.scrollOffset >= maxScroll) return false;

                this.scrollOffset += this.scrollStep;
                if (this.scrollOffset > maxScroll) this.scrollOffset = maxScroll;

                this.repaint();
                return true;
            } else {
                return false;
            }
        } else {
            if (this.scrollOffset <= 0) return false;

            this.scrollOffset -= this.scrollStep;
            if (this.scrollOffset < 0) this.scrollOffset = 0;

            this.repaint();
            return true;
        }
    }

    // appends text; drops the oldest lines when the history grows past its limit
    public final synchronized void append(String string) {
        if (string == null) return;

        // The limit is compared with the sum that TextLayout.totalLength gives for the stored
        // lines.
        int maxLines = Config.getIntSetting((short) 22);
        int currentTextSize = TextLayout.totalLength(this.lines);
        // A tenth of slack above the limit, so trimming happens in batches; a limit of 1000 trims
        // only past 1100.
        int allowance = maxLines / 10;
        boolean needPurge = currentTextSize + string.length() > maxLines + allowance;

        if (needPurge) {
            // Trimming aims for room for the new string within the limit, for example 1000 - 120 =
            // 880 for a 120-character string.
            int emptyPage = maxLines - string.length();
            int numRemoved = TextLayout.removeLeadingLines(this.lines, emptyPage);

            // drop the matching segment entries as well
            int i = numRemoved;
            while (i >= 0) {
                this.lineSegments.removeElementAt(0);
                i--;
            }
            // Every line is lineHeight tall, so the remaining lines keep the offsets of their new
            // indices once the removed lines' height is taken off the content.
            this.contentHeight -= (numRemoved + 1) * this.lineHeight;
        }
        this.scrollOffset = 0;

        int newlinePos = string.indexOf('\n');

        // multi-line text: split on line breaks first
        if (newlinePos != -1) {
            Vector historyLines = new Vector();
            int copyCursor = 0;

            boolean hasReturnChar = newlinePos != -1;
            while (hasReturnChar) {
                // A CRLF pair ends the line before the '\r'; in "a\r\nb" the first line becomes
                // "a".
                if (newlinePos > 0 && string.charAt(newlinePos - 1) == '\r') {
                    newlinePos--;
                }

                TextLayout.addLine(historyLines, string.substring(copyCursor, newlinePos));

                int index;
                // skip line breaks and spaces before the next line
                for (index = newlinePos; index < string.length() &&
                        (string.charAt(index) == '\r' || string.charAt(index) == '\n' || string.charAt(index) == ' '
                        ); ++index) ;

                // The scan above also skips blank lines and leading spaces, so "a\n\n  b" yields
                // "a" and "b".
                copyCursor = index;
                newlinePos = string.indexOf('\n', copyCursor);

                hasReturnChar = newlinePos != -1;
            }

            // Text after the last line break becomes the final line; a string ending in a break
            // adds nothing here.
            if (copyCursor < string.length()) {
                TextLayout.addLine(historyLines, string.substring(copyCursor));
            }

            for (int z = 0; z < historyLines.size(); ++z) {
                this.appendWrapped((String) historyLines.elementAt(z));
            }
        } else {
            this.appendWrapped(string);
        }

        // scroll to the bottom of the content
        this.scrollOffset = this.contentHeight - this.viewportHeight;
        if (this.scrollOffset < 0) this.scrollOffset = 0;
    }

    private synchronized void appendWrapped(String string) {
        Font captionFont = TextLayout.getCaptionFont();
        // Each logical line may become several display lines, each appended with its own offset.
        String[] wrappedLines = TextLayout.wrapTextLines(string, captionFont, this.wrapWidth);

        for (int i = 0; i < wrappedLines.length; i++) {
            int lineIndex = this.lines.size();
            this.lines.addElement(wrappedLines[i]);
            this.lineSegments.addElement(TextLayout.parseEmoticons(wrappedLines[i]));

            if (lineIndex >= this.lineOffsets.length - 1) {
                short[] oldOffsets = this.lineOffsets;
                this.lineOffsets = new short[this.lineOffsets.length + 16];
                System.arraycopy(oldOffsets, 0, this.lineOffsets, 0, oldOffsets.length);
            }

            // Offsets run 0, 14, 28 and so on for a 14-pixel line height.
            this.lineOffsets[lineIndex] = (short)this.contentHeight;
            this.contentHeight += this.lineHeight;
        }
    }

    public final void paint(Graphics g, int width, int height) {
        // fill background with white
        g.setGrayScale(255);
        g.fillRect(0, 0, width, height);
        g.setColor(0, 0, 0);

        // draw centered logo
        g.drawImage(this.logoImage,
                (IM.screenWidth - this.logoImage.getWidth() >> 1) - 4,
                (IM.screenHeight - this.logoImage.getHeight() >> 1) + 4,
                Graphics.TOP | Graphics.LEFT);

        // draw header image
        g.drawImage(this.headerImage, 0, 0, Graphics.TOP | Graphics.LEFT);

        Font captionFont = TextLayout.getCaptionFont();
        g.setFont(TextLayout.getSmallFont());
        // draw header text
        TextLayout.drawText(this.label, g, this.labelX, this.labelY, TextLayout.getSmallFont());
        g.setFont(captionFont);

        // draw border around text area
        g.drawRect(0, this.headerHeight, width - 1, height - 1 - this.headerHeight);

        // reset color to black for the text
        g.setGrayScale(0);

        // The header and border are still drawn when there is no text.
        if (this.lines.isEmpty()) return;

        int firstVisibleLine;
        int lastVisibleLine;

        // check if all lines fit in viewport
        if (this.viewportHeight >= this.contentHeight) {
            firstVisibleLine = 0;
            lastVisibleLine = this.lines.size() - 1;
            this.scrollOffset = 0;
        } else {
            // draw scrollbar background (vertical line)
            g.drawLine(width - 5, this.headerHeight, width - 5, height);

            // find visible line range based on scroll offset
            int scrollOffset = this.scrollOffset;
            int lineCount = this.lines.size();
            firstVisibleLine = 0;

            while (this.lineOffsets[firstVisibleLine] <= scrollOffset) {
                firstVisibleLine++;
            }
            firstVisibleLine--;

            lastVisibleLine = firstVisibleLine;
            // The last line drawn is the one starting at or before the bottom of the view minus
            // one line height, limited to the last stored line.
            int endScrollOffset = scrollOffset + this.viewportHeight - this.lineHeight;

            while (lastVisibleLine < lineCount - 1 &&
                    this.lineOffsets[lastVisibleLine] <= endScrollOffset) {
                lastVisibleLine++;
            }

            // draw scrollbar thumb
            int availableHeight = height - this.headerHeight;
            int totalScrollHeight = this.contentHeight - this.viewportHeight;
            int thumbHeight = this.lineHeight;
            // totalScrollHeight is positive in this branch; with 150 pixels available, a 14-pixel
            // thumb, scrollOffset 30 and 60 to scroll, thumbY = 136 * 30 / 60 = 68.
            int thumbY = (availableHeight - thumbHeight) * scrollOffset / totalScrollHeight;
            g.fillRect(width - 5, this.headerHeight + thumbY, 5, thumbHeight);
        }

        // clip drawing to the area below the header
        g.setClip(0, this.headerHeight, width, height);

        int baselineOffset = 0;

        // line prefixes depend on this setting
        boolean useAccessibleMode = Config.isEnabled((short) 113);
        String forwardPrefix = useAccessibleMode ? "> " : ">>";
        String reversePrefix = useAccessibleMode ? "< " : "<<";

        for (int i = firstVisibleLine; i <= lastVisibleLine; i++) {
            // lineY is relative to the text area; the header height is added when drawing.
            int lineY = this.lineOffsets[i] - this.scrollOffset + baselineOffset;
            Object lineContent = this.lines.elementAt(i);

            if (lineContent instanceof String) {
                String lineStr = (String) lineContent;
                boolean isKeyword = false;

                if (lineStr.startsWith(reversePrefix)) {
                    // blue for lines with the reverse prefix
                    g.setColor(0x0066CC);
                    isKeyword = true;
                }
                if (lineStr.startsWith(forwardPrefix)) {
                    // green for lines with the forward prefix
                    g.setColor(0x339900);
                    isKeyword = true;
                }

                // continue color from the nearest earlier prefixed line
                if (i == firstVisibleLine && !isKeyword) {
                    for (int j = firstVisibleLine - 1; j >= 0; j--) {
                        String prev = (String) this.lines.elementAt(j);

                        if (prev.startsWith(reversePrefix)) {
                            g.setColor(0x0066CC);
                            break;
                        }
                        if (prev.startsWith(forwardPrefix)) {
                            g.setColor(0x339900);
                            break;
                        }
                    }
                }

                if (isKeyword && !useAccessibleMode) {
                    lineStr.substring(2); // skip prefix
                } else if (lineStr.length() > 0 && lineStr.charAt(0) == ' ') {
                    lineStr.substring(1); // trim leading space
                }
            }

            // elements are either String or Integer(image index)
            Vector segments = (Vector) this.lineSegments.elementAt(i);
            Enumeration segEnum = segments.elements();
            // Each line starts three pixels from the left edge.
            int xPos = 3;

            while (segEnum.hasMoreElements()) {
                Object token = segEnum.nextElement();
                // Null segments are skipped without advancing x.
                if (token == null) continue;

                if (token instanceof String) {
                    String word = (String) token;
                    g.drawString(word + ' ', xPos, lineY + this.headerHeight, Graphics.TOP | Graphics.LEFT);
                    // The advance uses the word width plus TextLayout.spaceWidth, so the space
                    // drawn after each word is not measured separately.
                    xPos += captionFont.stringWidth(word) + TextLayout.spaceWidth;
                } else if (token instanceof Integer) {
                    Image emoticon = TextLayout.emoticonImages[((Integer) token).intValue()];
                    // Emoticons get a one-pixel gap on the left, and x advances by their width
                    // plus that gap.
                    g.drawImage(emoticon, xPos + 1, lineY + this.headerHeight, Graphics.TOP | Graphics.LEFT);
                    xPos += emoticon.getWidth() + 1;
                }
            }
        }
    }

    public final void refresh() {
        this.repaint();
    }

    /**
     * Handles key presses for scrolling
     * Limits scrolling to prevent going past bottom boundary
     */
    public final void keyPressed(int keyCode) {
        // While a text field is attached, keys do not scroll this item.
        if (this.textField != null) return;

        int action = this.getGameAction(keyCode);
        switch (action) {
            case Canvas.UP:
            case Canvas.LEFT:
                // scroll toward previous lines
                if (this.scrollOffset <= 0) return;

                this.scrollOffset -= this.scrollStep;
                if (this.scrollOffset < 0) this.scrollOffset = 0;

                this.repaint();
                return;

            case Canvas.DOWN:
            case Canvas.RIGHT:
                // scroll toward most recent line, but not past the bottom
                int maxScroll = this.contentHeight - this.viewportHeight;
                if (this.scrollOffset >= maxScroll) return;

                this.scrollOffset += this.scrollStep;
                if (this.scrollOffset > maxScroll) this.scrollOffset = maxScroll;

                this.repaint();
                return;

            default:
                // Any other game action only repaints.
                this.repaint();
                return;
        }
    }
}
