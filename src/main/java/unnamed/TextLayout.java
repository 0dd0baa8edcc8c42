/*
 * Lays out text for a small screen. wrapText splits a string into lines that fit a pixel width,
 * reserving room for the extra width of inline emoticon images, and breakLongWord cuts words wider
 * than a line. loadEmoticons fills the shared static tables that parseEmoticons, measureEmoticons
 * and drawText read, and it must run before parseEmoticons or drawText. trimLines and
 * removeLeadingLines drop the oldest lines once the character total passes a limit, cutting only
 * at lines starting with "> " or "< ". Other helpers build captioned images, crop images, pick
 * fonts, map key codes and derive unique nicknames.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {

    /**
     * Indexed by integer setting 106 in getEmoticonSize; a setting outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int[] glyphSizes = new int[] {
        34, 28, 34, 34, 34
    };

    public static final int[] animationFlags = new int[] {
        65537, 65542, 8, 7, 196614
    };

    public static final int[] animationDelays = new int[] {
        300, 300, 300, 300, 196608300
    };

    /**
     * Only images wider than tall are cropped, to the rightmost h-by-h square; e.g. 120x80 gives
     * the 80x80 region starting at x = 40. Square, portrait and null inputs come back as given.
     */
    public static final Image cropToSquare(Image src) {
        if (src == null) {
            return null;
        }

        int w = src.getWidth();
        int h = src.getHeight();
        if (w == h) {
            return src;
        }

        if (w - h < 0) {
            return src;
        }

        int diff = w - h;
        return Image.createImage(src, diff, 0, h, h, 0);
    }


    /**
     * findNextSeparator searches for each of these, so any character added here also becomes a
     * one-character token in wrapText.
     */
    public static final char[] wrapSeparators = new char[] { ' ', '\n' };

    /**
     * Average glyph width in pixels, -1 until estimateCharWidth first sets it; breakLongWord
     * divides by it for its first guess of how many characters fit.
     */
    private static int avgCharWidth = -1;

    /**
     * Measured once at class load with the default font.
     */
    public static final int spaceWidth = Font.getDefaultFont().stringWidth(" ");

    /**
     * The image array below is sized from this initial value; loadEmoticons later sets it to the
     * number of index entries.
     */
    public static int emoticonCount = 10;
    public static Image[] emoticonImages = new Image[emoticonCount];
    /**
     * Distinct first characters of all codes, used as a cheap check before comparing whole codes
     * at a position.
     */
    public static char[] emoticonFirstChars;
    public static String[] emoticonCodes = null;
    /**
     * Ascending thresholds over code positions, turned into image indices by parseEmoticons.
     */
    public static int[] emoticonIndices = null;
    public static String[] emoticonAliases = null;

    /**
     * A background icon, when present, replaces the screen width with its own width.
     */
    public static final Image createTextImage(String text) {
        return createSizedTextImage(text, IM.screenWidth);
    }

    /**
     * All four font getters return the same small plain system font, so each role can be changed
     * on its own.
     */
    public static final Font getSmallFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Font getLabelFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Font getTitleFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Font getCaptionFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public static final Image createSizedTextImage(String text, int width) {
        return createTextImageWithBackground(text, width, true);
    }

    /**
     * When useBg is set and icon 768 exists, the icon is drawn at the top and its width replaces
     * the given width. Below it goes a strip one font height plus 4 pixels tall, holding the text
     * centred horizontally 2 pixels under the icon. The mutable buffer is copied into an immutable
     * image before return.
     */
    public static final Image createTextImageWithBackground(String text, int width, boolean useBg) {
        Font font = getSmallFont();
        Image bg = useBg ? Config.getIcon((short) 768) : null;
        int color = 0x00E0E0E0;
        int strColor = 0x00000080;

        int bgH = 0;
        int bgW = 0;
        int fontH = font.getHeight() + 4;

        if (bg != null) {
            bgH = bg.getHeight();
            bgW = bg.getWidth();
            width = bgW;
        }

        // Height example: a 40-pixel icon and a 14-pixel font give 40 + 18 = 58 pixels.
        Image img = Image.createImage(width, bgH + fontH);
        Graphics gfx = img.getGraphics();

        if (bg != null) {
            gfx.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        gfx.setColor(color);
        gfx.fillRect(0, bgH, width, fontH);

        gfx.setColor(strColor);
        int strX = width;
        int strWidth = font.stringWidth(text);
        gfx.setFont(font);
        // Text wider than the image gets a negative x and is clipped on both sides.
        gfx.drawString(text, (strX - strWidth) / 2, bgH + 2, Graphics.TOP | Graphics.LEFT);

        return Image.createImage(img);
    }

    public static final int getEmoticonSize() {
        int size = Config.getIntSetting((short) 106);
        return glyphSizes[size];
    }

    /**
     * Texts over 64 characters refresh the estimate from their own average width on every call,
     * while shorter texts set it only once from a fixed sample. The value therefore follows the
     * last long text wrapped. Integer division rounds down, e.g. 650 pixels over 100 characters
     * gives 6.
     */
    private static void estimateCharWidth(String text, Font font) {
        int minimum = 64;
        if (text.length() > minimum) {
            int textWidth = font.stringWidth(text);
            avgCharWidth = textWidth / text.length();
            return;
        }

        if (avgCharWidth == -1) {
            String sample = " im,alwi5";
            avgCharWidth = font.stringWidth(sample) / sample.length();
        }
    }

    /**
     * Walks the text token by token, where a token from findNextSeparator is a word or a single
     * space or newline. The current line is kept in lineBuffer and its pixel width in bufferWidth.
     * Each fit test compares against lineWidth minus the token's emoticon extra width. A newline
     * token flushes the line and leaves the buffer empty, so two newlines in a row give an empty
     * line. Empty text gives an empty array.
     */
    public static final String[] wrapText(String text, Font font, int lineWidth, boolean breakLines) {
        estimateCharWidth(text, font);

        Vector result = new Vector();
        int index = 0;
        int length = text.length();
        StringBuffer lineBuffer = new StringBuffer();
        int bufferWidth = 0;
        int nextSeparatorIdx = 0;
        String nextWord = null;
        int wordWidth = 0;

        // The loop ends after the last token, when index becomes -1.
        while (index < length && index != -1) {
            // After the continue below, index stays behind nextSeparatorIdx, so the same token is
            // kept for another pass instead of being read again.
            if (index == nextSeparatorIdx) {
                nextSeparatorIdx = findNextSeparator(text, index);
                if (nextSeparatorIdx != -1) {
                    nextWord = text.substring(index, nextSeparatorIdx);
                } else {
                    nextWord = text.substring(index);
                }
                wordWidth = font.stringWidth(nextWord);
            }

            // Only a token standing alone on an empty line is split; breakLongWord emits the
            // full-width pieces and returns what is left.
            if (bufferWidth == 0 && wordWidth > lineWidth - ((Integer) measureEmoticons(nextWord, font).elementAt(1)).intValue()) {
                nextWord = breakLongWord(result, nextWord, lineWidth, font);
                // For the last token the remainder becomes a line of its own; otherwise it opens
                // the next line so later words can join it.
                if (nextSeparatorIdx == -1) {
                    addLine(result, nextWord);
                } else {
                    lineBuffer.setLength(0);
                    lineBuffer.append(nextWord);
                    bufferWidth = font.stringWidth(nextWord);
                    wordWidth = bufferWidth;
                }
            } else {
                boolean forceBreak = nextWord.equals("\n");
                int totalWidth = bufferWidth + wordWidth;
                // Example: with lineWidth 100, bufferWidth 60 and a 30-pixel word, 90 fits and the
                // word joins the line.
                if (totalWidth <= lineWidth - ((Integer) measureEmoticons(nextWord, font).elementAt(1)).intValue() && !forceBreak) {
                    lineBuffer.append(nextWord);
                    bufferWidth += wordWidth;
                    if (nextSeparatorIdx == -1) {
                        addLine(result, lineBuffer.toString());
                        break;
                    }
                } else {
                    // The flushed line may be empty, for instance when the text starts with a
                    // newline.
                    String line = lineBuffer.toString();
                    addLine(result, line);
                    lineBuffer.setLength(0);
                    bufferWidth = 0;
                    // A leading space would begin the new line, so it is dropped and the width
                    // measured again; a lone space token becomes empty.
                    if (nextWord.length() > 0 && isSpace(nextWord.charAt(0))) {
                        nextWord = nextWord.substring(1);
                        wordWidth = font.stringWidth(nextWord);
                    }

                    // Still too wide: continue re-enters with an empty buffer, so the long-word
                    // branch above splits this token.
                    if (wordWidth > lineWidth - ((Integer) measureEmoticons(nextWord, font).elementAt(1)).intValue()) {
                        continue;
                    }

                    // A newline adds nothing, leaving the next line empty until the following
                    // token.
                    if (!forceBreak) {
                        bufferWidth = wordWidth;
                        lineBuffer.append(nextWord);
                        if (nextSeparatorIdx == -1) {
                            line = lineBuffer.toString();
                            addLine(result, line);
                        }
                    }
                }
            }

            index = nextSeparatorIdx;
        }

        String[] lines = new String[result.size()];
        result.copyInto(lines);
        return lines;
    }

    /**
     * Only the space character counts, so a newline token is never trimmed.
     */
    private static boolean isSpace(char c) {
        if (c == ' ') {
            return true;
        }
        return false;
    }

    /**
     * While the word, counted with its emoticon extra width, is wider than lineWidth, it estimates
     * a break index, refines it one character at a time, emits the prefix through addLine and
     * keeps the rest. The final remainder, which fits, is returned for the caller to place.
     * maxLength follows the remaining length of word.
     */
    private static String breakLongWord(Vector result, String word, int lineWidth, Font font) {
        String substr;
        int charWidth;
        int maxLength;
        Vector emoticonData = measureEmoticons(word, font);
        maxLength = word.length();
        charWidth = font.stringWidth(word);
        if (emoticonData != null) {
            charWidth += ((Integer) emoticonData.elementAt(1)).intValue();
        }
        while (charWidth > lineWidth) {
            // First guess from the average width, e.g. lineWidth 100 and average 6 give 15
            // characters, held below the word length.
            int avgChars = Math.min(lineWidth / avgCharWidth - 1, maxLength - 1);
            substr = word.substring(0, avgChars);
            emoticonData = measureEmoticons(substr, font);
            int substrWidth = font.stringWidth(substr);
            if (emoticonData != null) {
                substrWidth += ((Integer) emoticonData.elementAt(1)).intValue();
            }
            int index = avgChars;
            // Scales the guess by the room left: a 15-character prefix 90 pixels wide gives 15 +
            // 10 * 15 / 90 = 16.
            index += (lineWidth - substrWidth) * avgChars / substrWidth;
            int maxIndex = maxLength - 1;
            if (index > maxIndex) {
                index = maxIndex;
            }
            substr = word.substring(0, index);
            emoticonData = measureEmoticons(substr, font);
            substrWidth = font.stringWidth(substr);
            if (emoticonData != null) {
                substrWidth += ((Integer) emoticonData.elementAt(1)).intValue();
            }
            char[] charArray = new char[1];
            // Too narrow: add characters until the width passes lineWidth; the break then falls
            // before the character that overflowed.
            if (substrWidth < lineWidth) {
                for (; index < maxLength; ++index) {
                    charArray[0] = word.charAt(index);
                    substrWidth += font.charsWidth(charArray, 0, 1);
                    if (substrWidth > lineWidth) {
                        String wrappedText = word.substring(0, index);
                        // If the prefix holds emoticons, the break moves back to an emoticon start
                        // just before it, so a code is not split across lines.
                        if (((Integer) measureEmoticons(wrappedText, font).elementAt(0)).intValue() != 0) {
                            index = adjustBreakIndex(index, measureEmoticons(word.substring(0, index), font));
                        }
                        break;
                    }
                }
            } else if (substrWidth > lineWidth) {
                // Too wide: take characters off the end until the width drops below lineWidth.
                for (; index > 1; --index) {
                    // The prefix's last character comes off, so the prefix ends one earlier.
                    charArray[0] = word.charAt(index - 1);
                    substrWidth -= font.charsWidth(charArray, 0, 1);
                    if (substrWidth < lineWidth) {
                        --index;
                        String wrappedText = word.substring(0, index);
                        if (((Integer) measureEmoticons(wrappedText, font).elementAt(0)).intValue() != 0) {
                            index = adjustBreakIndex(index, measureEmoticons(word.substring(0, index), font));
                        }
                        break;
                    }
                }
            }
            // An exact fit at the refined index skips both loops and breaks there.
            String breakText = word.substring(0, index);
            addLine(result, breakText);
            word = word.substring(index);
            emoticonData = measureEmoticons(word, font);
            charWidth = font.stringWidth(word);
            if (emoticonData != null) {
                charWidth += ((Integer) emoticonData.elementAt(1)).intValue();
            }
            maxLength -= index;
        }
        return word;
    }

    /**
     * Entries from position 2 on are emoticon start offsets from measureEmoticons, in ascending
     * order. The break moves back to the first start lying at most 3 characters before it. E.g.
     * index 10 with starts 7 and 8 gives 7, while a start at 6 is ignored.
     */
    private static int adjustBreakIndex(int index, Vector emoticonData) {
        int bestIndex = index;
        int threshold = 3;

        for (int i = 2; i < emoticonData.size(); ++i) {
            int emoticonStart = ((Integer) emoticonData.elementAt(i)).intValue();
            if (emoticonStart < bestIndex) {
                int distance = bestIndex - emoticonStart;
                if (distance <= threshold) {
                    bestIndex = emoticonStart;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Returns the nearest space or newline at or after offset, which ends the current word token.
     * A separator exactly at offset yields offset + 1, making it a one-character token, or -1 if
     * it is the last character. Example for "ab cd": offset 0 gives 2 (token "ab"), offset 2 gives
     * 3 (token " "), offset 3 gives -1 (token "cd").
     */
    private static int findNextSeparator(String text, int offset) {
        int minIndex = -1;

        for (int i = 0; i < wrapSeparators.length; ++i) {
            char sep = wrapSeparators[i];
            int idx = text.indexOf(sep, offset);
            if (idx != -1 && (minIndex == -1 || idx < minIndex)) {
                minIndex = idx;
            }

            if (minIndex == offset) {
                if (offset + 1 < text.length()) {
                    return offset + 1;
                }
                return -1;
            }
        }

        return minIndex;
    }

    /**
     * Lines after the first that begin with '>' or '<' get a leading space. That stops them
     * matching the "> " and "< " markers that trimLines and removeLeadingLines use as boundaries.
     */
    public static final void addLine(Vector result, String line) {
        boolean needsPrefix = false;

        if (result.size() > 0) {
            int lineLength = line.length();
            if (lineLength > 0) {
                char firstChar = line.charAt(0);
                if (firstChar == '>' || firstChar == '<') {
                    needsPrefix = true;
                }
            }
        }

        if (needsPrefix) {
            line = " " + line;
        }

        result.addElement(line);
    }

    /**
     * Reads codes, aliases and index thresholds from string table entries 1052, 1054 and 1053,
     * then builds the shared tables that parseEmoticons, measureEmoticons and drawText use.
     */
    public static final void loadEmoticons() {
        emoticonCodes = Config.split(StringTable.getString(1052), ' ');
        emoticonAliases = Config.splitSemicolon(StringTable.getString(1054));
        String[] indicesList = Config.split(StringTable.getString(1053), ' ');
        emoticonCount = indicesList.length;

        char[] firstCharArray = new char[emoticonCodes.length];

        // Collects each distinct first character once, in first-seen order.
        int uniqueCharCount = 0;
        for (int i = 0; i < emoticonCodes.length; ++i) {
            boolean exists = false;
            for (int j = 0; j < uniqueCharCount; ++j) {
                if (emoticonCodes[i].charAt(0) == firstCharArray[j]) {
                    exists = true;
                    break;
                }
            }

            if (!exists) {
                firstCharArray[uniqueCharCount] = emoticonCodes[i].charAt(0);
                ++uniqueCharCount;
            }
        }

        emoticonFirstChars = new char[uniqueCharCount];
        System.arraycopy(firstCharArray, 0, emoticonFirstChars, 0, uniqueCharCount);

        // One image per index entry, each fetched by a code packed from base 1536, its position
        // and the count.
        for (int i = 0; i < emoticonCount; ++i) {
            emoticonImages[i] = Config.getIcon(Config.packIconCode(1536, i, emoticonCount));
        }

        if (indicesList == null) {
            emoticonIndices = new int[1];
            emoticonIndices[0] = 0;
            return;
        }

        emoticonIndices = new int[indicesList.length];

        // A non-numeric entry stops the loop, leaving that slot and later ones at 0.
        try {
            for (int i = 0; i < emoticonIndices.length; ++i) {
                emoticonIndices[i] = Integer.parseInt(indicesList[i]);
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Splits text into alternating String runs and Integer image indices, e.g. "hi :)" with ":)"
     * as a code gives "hi " then an index. The run before each emoticon is added even when empty,
     * the trailing run only when non-empty. At each position the first code in list order that
     * matches is taken.
     */
    public static final Vector parseEmoticons(String text) {
        Vector emoticonParts = new Vector(1, 2);
        int currentOffset = 0;

        for (int i = 0; i < text.length(); ++i) {
            boolean isEmoticonStart = false;
            for (int j = 0; j < emoticonFirstChars.length; ++j) {
                if (text.charAt(i) == emoticonFirstChars[j]) {
                    isEmoticonStart = true;
                    break;
                }
            }
            if (!isEmoticonStart) {
                continue;
            }
            for (int k = 0; k < emoticonCodes.length; ++k) {
                String substring = text.substring(i);
                if (substring.startsWith(emoticonCodes[k])) {
                    emoticonParts.addElement(text.substring(currentOffset, i));
                    int l;
                    // The image index counts the thresholds not above k: thresholds {0, 3, 5} and
                    // k = 4 give 2. The scan stops at the first larger threshold, so the
                    // thresholds must ascend.
                    for (l = 0; l < emoticonIndices.length && k >= emoticonIndices[l]; ++l) {
                    }
                    // Clamps the index to the last loaded image.
                    while (l >= emoticonImages.length) {
                        --l;
                    }

                    Integer emoticonIndex = new Integer(l);
                    emoticonParts.addElement(emoticonIndex);
                    currentOffset = i + emoticonCodes[k].length();
                    // Skips the rest of the matched code; the loop's ++i moves past its last
                    // character.
                    i += emoticonCodes[k].length() - 1;
                    break;
                }
            }
        }

        if (currentOffset <= text.length() - 1) {
            emoticonParts.addElement(text.substring(currentOffset));
        }

        return emoticonParts;
    }

    /**
     * Draws the parsed runs left to right from (x, y), advancing by each string's width, or by the
     * image width plus 1 pixel. font should be the font set on g, so that the advance matches what
     * is drawn.
     */
    public static final void drawText(String text, Graphics g, int x, int y, Font font) {
        Vector elements = parseEmoticons(text);
        Enumeration enumeration = elements.elements();
        while (enumeration.hasMoreElements()) {
            Image image;
            Object element = enumeration.nextElement();
            if (element == null) {
                continue;
            }
            if (element instanceof String) {
                String s = (String) element;
                g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
                x += font.stringWidth(s);
                continue;
            }
            if (!(element instanceof Integer)) {
                continue;
            }
            int emoticonIndex = ((Integer) element).intValue();
            image = emoticonImages[emoticonIndex];
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
            x += image.getWidth() + 1;
        }
    }

    /**
     * Returns a Vector of Integers: element 0 the emoticon count, element 1 the extra pixels the
     * images need beyond the code text, then each match's start offset. After a match it moves on
     * one character instead of skipping the code. Extra width is count * (image width + 6) minus
     * the codes' text width, using the first image's width for all. E.g. two 8-pixel codes with
     * 16-pixel images give 2 * 22 - 16 = 28.
     */
    public static final Vector measureEmoticons(String text, Font font) {
        int emoticonCodesWidth;
        Vector measurements = new Vector();
        if (emoticonCodes == null) {
            // Before the emoticons are loaded nothing is found: count 0, extra width 0.
            measurements.addElement(new Integer(0));
            measurements.addElement(new Integer(0));
            return measurements;
        }
        emoticonCodesWidth = 0;
        int emoticonCount = 0;
        int totalWidth = 0;
        for (int i = 0; i < text.length(); ++i) {
            boolean isEmoticonStart = false;
            for (int k = 0; k < emoticonFirstChars.length; ++k) {
                if (text.charAt(i) == emoticonFirstChars[k]) {
                    isEmoticonStart = true;
                    break;
                }
            }
            if (!isEmoticonStart) continue;
            for (int l = 0; l < emoticonCodes.length; ++l) {
                String substring = text.substring(i);
                if (!substring.startsWith(emoticonCodes[l])) continue;
                int codeWidth = font.stringWidth(emoticonCodes[l]);
                emoticonCodesWidth += codeWidth;
                ++emoticonCount;
                measurements.addElement(new Integer(i));
                break;
            }
        }
        if (emoticonCount != 0) {
            int imageWidth = emoticonImages[0].getWidth();
            totalWidth = emoticonCount * (imageWidth + 5);
            totalWidth = totalWidth - emoticonCodesWidth + emoticonCount;
        }
        // Inserting the count second puts it at index 0, ahead of the width.
        measurements.insertElementAt(new Integer(totalWidth), 0);
        measurements.insertElementAt(new Integer(emoticonCount), 0);
        return measurements;
    }

    public static final void trimLines(String[] lines, int maximumLength) {
        if (lines == null) {
            return;
        }
        if (maximumLength < 0) {
            return;
        }
        int textLength = 0;
        boolean found = false;
        int j;
        for (j = lines.length - 1; j >= 0; --j) {
            textLength += lines[j].length();
            if (textLength > maximumLength) {
                found = true;
                break;
            }
        }
        if (found) {
            int start = j + 1;
            for (; start < lines.length && !lines[start].startsWith("> ") && !lines[start].startsWith("< "); ++start) {
            }
            --start;
            for (int i = start; i >= 0; --i) {
                lines[i] = null;
            }
        }
    }

    /**
     * Makes the same cut as trimLines but removes the lines from the Vector. Returns the index of
     * the last removed line, one less than the number removed. Returns -1 when nothing is removed
     * or the input is null or the limit negative. With the trimLines example it removes two lines
     * and returns 1.
     */
    public static final int removeLeadingLines(Vector lines, int maxLength) {
        if (lines == null) {
            return -1;
        }

        if (maxLength < 0) {
            return -1;
        }

        int removedCount = -1;
        int totalLength = 0;
        boolean truncateNeeded = false;

        int i;
        for (i = lines.size() - 1; i >= 0; --i) {
            String line = (String) lines.elementAt(i);
            totalLength += line.length();
            if (totalLength > maxLength) {
                truncateNeeded = true;
                break;
            }
        }

        if (truncateNeeded) {
            int lastRetainedIndex = i + 1;

            for (; lastRetainedIndex < lines.size(); ++lastRetainedIndex) {
                String line = (String) lines.elementAt(lastRetainedIndex);
                if (line.startsWith("> ") || line.startsWith("< ")) {
                    break;
                }
            }

            --lastRetainedIndex;
            removedCount = lastRetainedIndex;

            for (int idx = lastRetainedIndex; idx >= 0; --idx) {
                lines.removeElementAt(idx);
            }
        }

        return removedCount;
    }

    /**
     * Sums character counts, not pixel widths: the same measure the two trimming methods compare
     * against their limit.
     */
    public static final int totalLength(Vector lines) {
        if (lines == null) {
            return 0;
        }

        int total = 0;

        for (int i = 0; i < lines.size(); ++i) {
            String line = (String) lines.elementAt(i);
            total += line.length();
        }

        return total;
    }

    /**
     * Cuts everything up to the first '/' and caps the name at 28 characters. It then tries
     * suffixes _1 to _49 against NickListScreen.nickStore. When all are taken, the bare name is returned
     * unsuffixed.
     */
    public static final String makeUniqueName(String baseName) {
        String shortName = Config.getUserPart(baseName);

        int slashPos = shortName.indexOf('/');
        if (slashPos != -1) {
            shortName = shortName.substring(slashPos + 1);
        }

        // 28 characters plus a suffix of at most _49 keeps each candidate within 31 characters.
        int maxLength = 28;
        if (shortName.length() > maxLength) {
            shortName = shortName.substring(0, maxLength);
        }

        for (int i = 1; i < 50; ++i) {
            String suffix = "_" + Integer.toString(i);
            String candidate = shortName + suffix;
            if (!NickListScreen.nickStore.contains(candidate)) {
                return candidate;
            }
        }

        return shortName;
    }

    /**
     * Code -8 maps to 994 before any game action is considered. With no game action, -7 gives 998,
     * -6 gives 999 and -5 gives 997. Any other code returns its game action, or 0 when it has
     * none.
     */
    public static final int mapKeyCode(Canvas canvas, int code) {
        int action = canvas.getGameAction(code);
        // Keys without a game action are mapped to the application's own codes.
        if (code == -8) {
            return 994;
        }
        if (action == 0) {
            switch (code) {
                case -7:
                    return 998;
                case -6:
                    return 999;
                case -5:
                    action = 997;
                    break;
            }
        }

        if (action == 0) {
            switch (code) {
                case -7:
                    action = 998;
                    break;
                case -6:
                    action = 999;
                    break;
            }
        }

        return action;
    }

    /**
     * Every line, the last included, is followed by '\n', so empty text gives an empty string.
     */
    public static final String wrapTextToString(String text, Font font, int width) {
        String[] lines;
        StringBuffer buffer;

        lines = wrapTextLines(text, font, width);
        buffer = new StringBuffer();

        for (int i = 0; i < lines.length; ++i) {
            buffer.append(lines[i]);
            buffer.append('\n');
        }

        return buffer.toString();
    }

    public static final String[] wrapTextLines(String text, Font font, int width) {
        return wrapText(text, font, width, true);
    }
}
