/*
 * Keeps a scrollable menu split into titled groups whose header rows can be collapsed and
 * expanded. All rows live in one flat list in the ScrollableMenu base: groupStarts[g] is the
 * header row, and the group's visible items follow it. expandedItems[g] holds the item names in
 * row order, while the row labels hold the display text. Collapsing moves names, labels and icons
 * into three parallel vectors and removes the rows; expanding reinserts them. Every row insert or
 * removal is followed by shiftGroupStarts for later groups, and an empty group shows a placeholder
 * row that the next addItem clears.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ------------------------------------------------------------------------
public final class MenuGroupList extends ScrollableMenu {

    // fields
    // ------

    private int groupCapacity = 3;
    /**
     * Number of groups added so far; only indexes below it are valid. The arrays are never grown,
     * so at most groupCapacity groups fit.
     */
    private int groupCount = 0;

    private String[] titles;
    /**
     * Row index of each group's header in the base menu. Kept ascending, and adjusted by
     * shiftGroupStarts whenever rows are added or removed in an earlier group.
     */
    public int[] groupStarts;
    /**
     * Per group: whether inserts keep item rows ordered by their label text.
     */
    private boolean[] sorted;

    /**
     * Names of a group's visible item rows in row order; position i maps to row groupStarts[g] + 1
     * + i.
     */
    private Vector[] expandedItems;

    /**
     * These three hold a collapsed group's names, row labels and icons in parallel at the same
     * indexes. They are null while the group is expanded.
     */
    private Vector[] collapsedNames;
    private Vector[] collapsedSubtitles;
    private Vector[] collapsedIcons;

    /**
     * Per group: true while its items are rows in the menu; every operation checks it to pick rows
     * or the collapsed vectors.
     */
    private boolean[] expanded;
    /**
     * The flag also makes the header count read 0 while the placeholder row is shown.
     */
    private boolean[] placeholderPending; // group should replace placeholder upon first add

    private Image headerIcon;
    private String caption;

    /**
     * Shared by all instances; the constructor reloads them when the style setting differs from
     * cachedStyle.
     */
    private static Image expandedIcon;
    private static Image collapsedIcon;
    private static int cachedStyle = 0;

    // widths
    // ------

    private final int iconWidth = BuddyList.iconOnline.getWidth();

    // methods
    // -------

    // Number of vertical pixels required for a single row in the menu
    public static final int rowHeight = Math.max(TextLayout.getSmallFont().getHeight() + 4, Config.getIcon((short) 245).getHeight());

    /**
     * Reads both header icons from Config; the constructor calls this, and it can be called
     * directly to reload them.
     */
    public static final void initIcons() {
        expandedIcon = Config.getIcon((short) 2048);
        collapsedIcon = Config.getIcon((short) 2304);
    }

    public MenuGroupList(String title) {
        super(title);

        // Every per-group array gets the same fixed length, so a group index is valid in all of
        // them.
        titles = new String[groupCapacity];
        groupStarts = new int[groupCapacity];
        sorted = new boolean[groupCapacity];
        expandedItems = new Vector[groupCapacity];

        collapsedNames = new Vector[groupCapacity];
        collapsedSubtitles = new Vector[groupCapacity];
        collapsedIcons = new Vector[groupCapacity];

        expanded = new boolean[groupCapacity];
        placeholderPending = new boolean[groupCapacity];

        int style = Config.getIntSetting((short) 106);
        // reload the group icons when the style setting has changed
        if (expandedIcon == null || (cachedStyle != style)) {
            // expandedIcon is null before the first load, so the first construction always loads
            // the icons.
            cachedStyle = style;
            initIcons();
        }
    }

    public final int getMenuHeight() {
        // Every row uses the fixed rowHeight, the larger of the small font height plus 4 and the
        // height of icon 245; for example, font 12 and icon 18 give 18.
        return rowHeight;
    }

    private static final String placeholderTag = " *";

    public final int addGroup(String title, boolean sort) {
        final int index;
        synchronized (this) {
            // The header is appended at the end of the menu, so it comes after every existing
            // group; its row index is returned and stored as this group's start.
            groupStarts[groupCount] = index = this.appendItem(title, expandedIcon);
            titles[groupCount] = title;
            sorted[groupCount] = sort;
            expandedItems[groupCount] = new Vector();
            expanded[groupCount] = true;

            // The new group starts empty, so it gets the placeholder row; the flag makes the
            // header read (0) and lets the first addItem remove the placeholder.
            placeholderPending[groupCount] = true;
            insertItem(groupCount, placeholderTag, StringTable.getString(116), null, true);
            updateGroupTitle(groupCount);

            // Incremented only after insertItem has run for this group, so shiftGroupStarts finds
            // no later groups to move.
            groupCount++;
        }
        repaint();
        return index;
    }

    // add, remove & clear item
    // ------------------------

    public final void addItem(int group, String itemText, String check, Image icon, boolean update) {
        synchronized (this) {
            // The placeholder is removed before the real item goes in, so it is never sorted among
            // or counted with real items.
            if (placeholderPending[group]) {
                clearGroup(group, false);
                placeholderPending[group] = false;
            }
            // Passing true here orders the item only if the group was added with sorting.
            insertItem(group, itemText, check, icon, true);
        }

        if (update) {
            repaint();
        }
    }

    /**
     * Routes the item to rows or to the collapsed vectors, then refreshes the header count.
     */
    private synchronized void insertItem(int group, String itemText, String check, Image icon, boolean sort) {
        if (expanded[group]) {
            insertExpandedItem(group, itemText, check, icon, sort);
        } else {
            insertCollapsedItem(group, itemText, check, icon, sort);
        }
        updateGroupTitle(group);
    }

    private synchronized void insertCollapsedItem(int group, String itemText, String check, Image icon, boolean sort) {
        int insertionPos = 0;
        final Vector list = collapsedNames[group];
        final Vector list2 = collapsedSubtitles[group];

        if (sorted[group] && sort) {
            // Compares against the stored labels (the check text), not the names, matching the
            // ordering used for visible rows. Equal labels place the new item after existing ones.
            // check must not be null here.
            final String lowerCheck = check.toLowerCase();
            while ((insertionPos < list.size()) && (lowerCheck.compareTo(((String) list2.elementAt(insertionPos)).toLowerCase()) >= 0)) {
                insertionPos++;
            }
        } else {
            // Unsorted groups, and callers passing sort false, append at the end.
            insertionPos = list.size();
        }

        list.insertElementAt(itemText, insertionPos);
        list2.insertElementAt(check, insertionPos);
        collapsedIcons[group].insertElementAt(icon, insertionPos);
    }

    private synchronized void insertExpandedItem(int group, String itemText, String check, Image icon, boolean sort) {
        int insertionPos = 0;
        final Vector list = expandedItems[group];
        // The first item row sits directly under the header.
        final int pos = groupStarts[group] + 1;

        if (sorted[group] && sort) {
            final String lowerCheck = check.toLowerCase();
            // Scans the group's visible labels. With labels "amy" and "bob", a new "Bob" compares
            // equal to "bob" and lands at position 2, after it.
            while ((insertionPos < list.size()) && (lowerCheck.compareTo(this.getLabel(pos + insertionPos).toLowerCase()) >= 0)) {
                insertionPos++;
            }
        } else {
            insertionPos = list.size();
        }

        final int absolutePos = pos + insertionPos;
        list.insertElementAt(itemText, insertionPos);
        // The row gets the check text as its label plus the icon, while the name goes into
        // expandedItems at the same offset.
        this.insertItem(absolutePos, check, icon);
        // Moves later groups' headers down one row; without this, their starts would point into
        // this group.
        this.shiftGroupStarts(group, 1);
    }

    public final void updateItem(int group, String oldText, String text, Image icon) {
        // Only the expanded branch repaints, since a collapsed group's items are not on screen.
        if (expanded[group]) {
            updateExpandedItem(group, oldText, text, icon);
            repaint();
            return;
        } else {
            updateCollapsedItem(group, oldText, text, icon);
        }
    }

    private synchronized void updateExpandedItem(int group, String oldText, String newText, Image newIcon) {
        final int index;
        // oldText is the item name used as the key. Only the row label and icon change; the name
        // stays as it was.
        if ((index = indexOfItem(group, oldText)) != -1) {
            final int absolutePos = groupStarts[group] + index + 1;
            setItem(absolutePos, newText, newIcon);
        }
    }

    private synchronized void updateCollapsedItem(int group, String oldText, String newText, Image newIcon) {
        final int index;
        if ((index = indexOfItem(group, oldText)) != -1) {
            // Only the stored label and icon change; the name in collapsedNames stays the key.
            collapsedSubtitles[group].setElementAt(newText, index);
            collapsedIcons[group].setElementAt(newIcon, index);
        }
    }

    public final synchronized int getCurrentGroup() {
        final int index = getSelectedIndex();
        // Scans from the last group back and returns the first whose header is at or above the
        // selection. Starts {0, 4, 7} with selection 5 give group 1; a selection before row 0
        // gives -1.
        for (int i = groupCount - 1; i >= 0; i--) {
            if (index >= groupStarts[i]) {
                return i;
            }
        }
        return -1;
    }

    public final synchronized String getSelectedItemText() {
        final int group, index;
        // index is the offset below the header. It is -1 on the header row and past the end for
        // rows not tracked; both cases return "". The result is the item name, not the shown
        // label.
        if (((group = getCurrentGroup()) != -1) && ((index = (getSelectedIndex() - groupStarts[group] - 1)) >= 0) && (index < (expandedItems[group].size()))) {
            return (String) expandedItems[group].elementAt(index);
        }
        return "";
    }

    public final synchronized boolean containsItem(int group, String itemText) {
        return indexOfItem(group, itemText) != -1;
    }

    public final void removeItem(int group, String itemText, boolean update) {
        this.removeItemInternal(group, itemText);
        if (update) {
            repaint();
        }
    }

    private synchronized void removeItemInternal(int group, String itemText) {
        if (expanded[group]) {
            removeExpandedItem(group, itemText);
        } else {
            removeCollapsedItem(group, itemText);
        }

        // A group left empty gets the placeholder back, unsorted, and the flag that makes the next
        // addItem clear it.
        if (this.getItemCount(group) == 0) {
            placeholderPending[group] = true;
            //add a placeholder item
            insertItem(group, placeholderTag, StringTable.getString(116), null, false);
        }
        updateGroupTitle(group);
    }

    private synchronized void removeExpandedItem(int group, String itemText) {
        final int index;
        if ((index = indexOfItem(group, itemText)) != -1) {
            expandedItems[group].removeElementAt(index);
            // Removes the row at the position that indexOfItem's offset maps to, then moves later
            // headers up one row.
            this.removeItem(groupStarts[group] + index + 1);
            this.shiftGroupStarts(group, -1);
        }
    }

    private synchronized void removeCollapsedItem(int group, String itemText) {
        final int index;
        if ((index = indexOfItem(group, itemText)) != -1) {
            collapsedNames[group].removeElementAt(index);
            collapsedSubtitles[group].removeElementAt(index);
            collapsedIcons[group].removeElementAt(index);
        }
    }

    public final void clearGroup(int group, boolean addEmptyEntry) {
        synchronized (this) {
            if (expanded[group]) {
                clearExpandedItems(group);
            } else {
                resetCollapsedLists(group);
            }

            // Set even when no placeholder row is added, so the header count reads 0 and the next
            // addItem runs clearGroup first.
            placeholderPending[group] = true;
            if (addEmptyEntry) {
                insertItem(group, placeholderTag, StringTable.getString(116), null, false);
            }
        }
    }

    private synchronized void clearExpandedItems(int group) {
        final Vector items = expandedItems[group];
        final int size = items.size();
        if (size > 0) {
            final int index_first_item = groupStarts[group] + 1;
            for (int i = 0; i < size; i++) {
                this.removeItem(index_first_item); // NOT i, because list shrinks
            }
            // A single shift by -size after the loop, because the per-row removes above leave
            // groupStarts untouched.
            this.shiftGroupStarts(group, -size);
            expandedItems[group] = new Vector();
        }
    }

    private synchronized void resetCollapsedLists(int group) {
        // Fresh empty vectors keep the three lists aligned at length 0.
        collapsedNames[group] = new Vector();
        collapsedSubtitles[group] = new Vector();
        collapsedIcons[group] = new Vector();
    }

    // internal methods
    // ----------------

    public final synchronized int indexOfItem(int group, String itemText) {
        final Vector list;
        // Returns an offset within the group, not a row index; callers add groupStarts[group] + 1
        // to get the row. Names are matched with Config.equalsNullSafe, and the first match wins
        // among duplicates.
        if (expanded[group]) {
            list = expandedItems[group];
        } else {
            list = collapsedNames[group];
        }
        for (int i = 0; i < list.size(); ++i) {
            if (Config.equalsNullSafe(itemText, (String) list.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    private void shiftGroupStarts(int group, int offset) {
        // Only groups after the changed one move: starts {0, 4} with one row added to group 0
        // become {0, 5}.
        for (int i = group + 1; i < groupCount; ++i) {
            groupStarts[i] += offset;
        }
    }

    public final boolean isOnGroupHeader() {
        return this.isGroupHeaderRow(this.getSelectedIndex());
    }

    private boolean isGroupHeaderRow(final int index) {
        // A row is a header exactly when it equals some group's start; the check is linear in
        // groupCount.
        for (int i = 0; i < groupCount; ++i) {
            if (index == groupStarts[i]) {
                return true;
            }
        }
        return false;
    }

    // item rows without an icon are indented by the icon width
    public final int getIconX(int row, int xIncoming) {
        // Header rows are never indented.
        if (isGroupHeaderRow(row)) {
            return xIncoming;
        }
        if ((getIcon(row) == null)) {
            xIncoming += iconWidth;
        }
        return xIncoming;
    }

    public final boolean isExpanded(int group) {
        return expanded[group];
    }

    // user interacion
    // ---------------

    public final void keyPressed(int keyCode) {
        // Positive key codes are read as characters. Non-positive codes, other keys and a space
        // off a header all go to the base menu.
        if (keyCode > 0) {
            char ch = (char) keyCode;
            if (ch == ' ') {
                // preconditions for this action
                if (isGroupHeaderRow(this.getSelectedIndex())) {
                    // On a header row the selection equals that header's start, so getCurrentGroup
                    // returns its group.
                    final int group = getCurrentGroup();
                    // While the rows are visible, collapseGroup hides them. Otherwise expandGroup
                    // puts them back.
                    if (expanded[group]) {
                        collapseGroup(group);
                    } else {
                        expandGroup(group);
                    }
                    repaint();
                    return;
                }
            }
        }
        super.keyPressed(keyCode);
    }

    // expand & collapse via softkey
    // -----------------------------

    public final void collapseGroup(int group) {
        if (expanded[group]) {
            collapseGroupItems(group);
            repaint();
        }
    }

    private synchronized void collapseGroupItems(int groupNr) {
        // Each row's name, label and icon is copied in row order before clearExpandedItems
        // discards the rows, so expandGroupItems can reinsert them in the same order.
        int count = expandedItems[groupNr].size();

        // create new collapsed lists
        collapsedNames[groupNr] = new Vector(count);
        collapsedSubtitles[groupNr] = new Vector(count);
        collapsedIcons[groupNr] = new Vector(count);

        // move items to collapsed lists
        final int index_first_item = groupStarts[groupNr] + 1;
        for (int i = 0; i < count; ++i) {
            collapsedNames[groupNr].addElement(expandedItems[groupNr].elementAt(i));
            collapsedSubtitles[groupNr].addElement(this.getLabel(index_first_item + i));
            collapsedIcons[groupNr].addElement(this.getIcon(index_first_item + i));
        }

        // remove visible items
        clearExpandedItems(groupNr);

        // update group header icon
        final int pos = groupStarts[groupNr];
        // Keeps the header's current text and swaps only its icon.
        this.setItem(pos, this.getLabel(pos), collapsedIcon);

        // Set after the rows are cleared; from here on, inserts, removals and counts use the
        // collapsed vectors.
        expanded[groupNr] = false;
    }

    public final void expandGroup(int group) {
        if (!expanded[group]) {
            expandGroupItems(group);
            repaint();
        }
    }

    private synchronized void expandGroupItems(int groupNr) {
        // Set first so each insertItem below goes to rows rather than to the collapsed vectors
        // being read.
        expanded[groupNr] = true;
        final int count = collapsedNames[groupNr].size();

        for (int i = 0; i < count; ++i) {
            // sort false appends, keeping the order saved at collapse time; each call also shifts
            // later groups and refreshes the header count.
            insertItem(
                    groupNr,
                    (String) collapsedNames[groupNr].elementAt(i),
                    (String) collapsedSubtitles[groupNr].elementAt(i),
                    (Image) collapsedIcons[groupNr].elementAt(i),
                    false);
        }
        // Dropped after reinsertion; the next collapse rebuilds them.
        collapsedNames[groupNr] = null;
        collapsedSubtitles[groupNr] = null;
        collapsedIcons[groupNr] = null;

        final int pos = groupStarts[groupNr];
        this.setItem(pos, this.getLabel(pos), expandedIcon);
    }

    // appearance
    // ----------

    public final void refreshGroup(int group) {
        updateGroupTitle(group);
        repaint();
    }

    private synchronized void updateGroupTitle(int group) {
        // Header text is the title plus a count, e.g. "Work (3)". While the placeholder is pending
        // the count is 0, even though the placeholder row exists. The header's current icon is
        // kept, so the expanded or collapsed marker survives.
        final int size = placeholderPending[group] ? 0 : getItemCount(group);
        final int pos = groupStarts[group];
        this.setItem(
                pos,
                new StringBuffer().append(titles[group]).append(" (").append(size).append(")").toString(),
                this.getIcon(pos));
    }

    private int getItemCount(int group) {
        if (expanded[group]) {
            return expandedItems[group].size();
        }
        return collapsedNames[group].size();
    }

    public final boolean isPlaceholder(String name) {
        // Compares with the placeholder name, which is also what getSelectedItemText returns on
        // the placeholder row.
        return name.equals(placeholderTag);
    }

    public final boolean isPlaceholderSelected() {
        return getSelectedItemText().equals(placeholderTag);
    }

    public final void setHeaderImage(Image image) {
        // Clearing the cached caption makes drawOverlay rebuild it for the new image width;
        // outside network mode 4 the cached caption is kept.
        if (Config.isNetworkMode4()) {
            this.caption = null; // force rebuilding
        }
        this.headerIcon = image;
        repaint();
    }

    public final void drawOverlay(Graphics g, int screenWidth, int screenHeight) {
        if (deselected) {
            g.setColor(255);
        } else {
            g.setColor(14737632);
        }
        // Fills the whole overlay with a background color chosen by the deselected state before
        // drawing the image and caption.
        g.fillRect(0, 0, screenWidth, screenHeight);

        int x = 0;

        // draw image
        if (headerIcon != null) {
            // Centers the image vertically: a height of 20 with a 16-pixel image gives y 2. The
            // text then starts 2 pixels right of the image.
            final int iy = (screenHeight - headerIcon.getHeight()) / 2;
            g.drawImage(headerIcon, x, iy, Graphics.LEFT | Graphics.TOP);
            x += (headerIcon.getWidth() + 2);
        }

        // draw text & number
        if (caption == null) {
            // The caption is built once, with the x seen on that first draw, and reused on later
            // draws.
            caption = buildCaption(x);
        }
        if (deselected) {
            g.setColor(0xffffff);
        } else {
            g.setColor(128);
        }
        g.setFont(TextLayout.getSmallFont());
        g.drawString(caption, x, 2, Graphics.LEFT | Graphics.TOP);
    }

    private String buildCaption(final int shiftRight) {
        final Font f = TextLayout.getSmallFont();
        if (Config.isNetworkMode4()) {
            final int idx = Config.getIntSetting((short) 7);
            final String status = BuddyList.getMenuItem(idx);
            final int statusW = f.stringWidth(status);
            // Width left for the label is the screen width minus the image offset and the status
            // width, e.g. 176 - 18 - 40 = 118; the status text is appended after the formatted
            // label.
            int splitPos = IM.screenWidth - shiftRight - statusW;
            return new StringBuffer().append(
                    DialogScreen.formatLabel(
                            1050,
                            Config.getStringSetting((short) 101),
                            splitPos,
                            f)).append(status).toString();
        } else {
            // Without a status, the label may use all the width to the right of the image.
            final int splitPos = IM.screenWidth - shiftRight;
            return DialogScreen.formatLabel(
                    1050,
                    Config.getStringSetting((short) 101),
                    splitPos,
                    f);
        }
    }
}
