/*
 * Keeps the contact list as parallel static arrays indexed by slot, with a null name marking a
 * free slot, plus two field lists of blocked and alert names. init must run before load, add or
 * any lookup, since it creates the arrays that every other method indexes. load rebuilds the slots
 * from the records CNT, BLO and ALE in store, and save writes them back only while the session is
 * flagged dirty. The other methods look up a slot by exact name and derive display text, menu
 * entries, sort order and an icon from its state, online flag, note and list membership.
 */
package unnamed;

import com.oz.mid.appl.wvim.IM;

import javax.microedition.lcdui.Image;

public final class BuddyList {

    /**
     * Slot i of names, online, orders, details, states and notes all describe one contact; add
     * fills every array for a slot and remove clears only the name.
     */
    private static String[] names;
    private static boolean[] online;
    private static int[] orders;
    private static String[] details;
    private static String[] states;
    private static String[] notes;
    /**
     * Blocked and alert names kept as fields that Config edits and searches; save and load store
     * them whole under BLO and ALE.
     */
    private static StringBuffer blocked;
    private static StringBuffer alerts;
    public static RmsStringStore store;
    public static Image iconOnline;
    public static Image iconOnlineMobile;
    public static Image iconDiscreet;
    public static Image iconDiscreetMobile;
    public static Image iconOffline;
    public static Image iconBlocked;
    public static Image iconBlockedOnline;
    public static Image iconHint;
    public static Image iconAlert;
    public static Image iconUnavailable;
    public static Image iconOther;

    /**
     * Cuts icons out of a strip of 15 equal frames; with a 150-pixel-wide strip each frame is 10
     * wide, so iconOnline starts at x 40 and iconUnavailable at x 120.
     */
    public static final void loadIcons() {
        Image img = Config.getIcon((short) 0);
        int iconWidth = img.getWidth() / 15;
        int iconHeight = img.getHeight();
        iconOnline = Image.createImage(img, iconWidth * 4, 0, iconWidth, iconHeight, 0);
        iconOnlineMobile = Image.createImage(img, iconWidth * 5, 0, iconWidth, iconHeight, 0);
        iconDiscreet = Image.createImage(img, iconWidth * 6, 0, iconWidth, iconHeight, 0);
        iconDiscreetMobile = Image.createImage(img, iconWidth * 7, 0, iconWidth, iconHeight, 0);
        iconOffline = Image.createImage(img, iconWidth * 8, 0, iconWidth, iconHeight, 0);
        iconOther = Image.createImage(img, iconWidth * 13, 0, iconWidth, iconHeight, 0);
        iconAlert = Image.createImage(img, iconWidth * 9, 0, iconWidth, iconHeight, 0);
        iconUnavailable = Image.createImage(img, iconWidth * 12, 0, iconWidth, iconHeight, 0);
        iconBlocked = Image.createImage(img, iconWidth * 11, 0, iconWidth, iconHeight, 0);
        iconBlockedOnline = Image.createImage(img, iconWidth * 14, 0, iconWidth, iconHeight, 0);
        iconHint = Image.createImage(img, iconWidth, 0, iconWidth, iconHeight, 0);
    }

    /**
     * Linear scan over the configured slot count that returns the first exact, case-sensitive
     * match, or -1 when nothing matches, including a null argument.
     */
    public static final int indexOf(String str) {
        int index = -1;
        int contCount = Config.getIntSetting((short) 18);
        for (int i = 0; i < contCount; i++) {
            String nn = names[i];
            if (nn != null && nn.equals(str)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Returns the stored name when the contact exists, otherwise the argument itself, so callers
     * always get a string back.
     */
    public static final String resolveName(String name) {
        int index = indexOf(name);
        if (index != -1) {
            return names[index];
        }
        return name;
    }

    public static final String getName(int index) {
        return names[index];
    }

    public static final boolean isOnline(String name) {
        int index = indexOf(name);
        if (index != -1) {
            return online[index];
        }
        return false;
    }

    public static final boolean isOnline(int index) {
        return online[index];
    }

    public static final String getState(String name) {
        int index = indexOf(name);
        if (index != -1) {
            return states[index];
        }
        return "";
    }

    /**
     * Deletes the whole store; nothing in memory changes, so a later save writes the records
     * again.
     */
    public static final void refresh() {
        if (store != null) {
            store.deleteStore();
        }
    }

    /**
     * Writes nothing unless the session is dirty, and clears the flag only after all three records
     * are stored and the store is closed.
     */
    public static final void save() {
        if (!MainController.instance.session.dirty) {
            return;
        }
        if (names != null) {
            // Each contact record: name, detail, online flag and state, newline-separated, ended by CRLF
            StringBuffer sb = new StringBuffer();
            // Free slots are skipped, so the record holds contacts in slot order; a contact might
            // be written as alice, Alice, T and AVAILABLE.
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    sb.append(new StringBuffer().append(names[i]).append('\n')
                        .toString());
                    sb.append(new StringBuffer().append(details[i]).append('\n')
                        .toString());
                    sb.append(new StringBuffer().append(online[i]? "T": "F")
                        .append('\n').toString());
                    sb.append(new StringBuffer().append(states[i]).append("\r\n")
                        .toString());
                }
            }
            store.save("CNT", new String[] { sb.toString() });
            store.save("BLO", new String[] { blocked.toString() });
            store.save("ALE", new String[] { alerts.toString() });
            store.closeStore();
            MainController.instance.session.dirty = false;
        }
    }

    /**
     * Yields an empty string when the key has no entries, so an empty store loads as no contacts
     * and empty lists.
     */
    private static String readString(String key) {
        String[] arr = store.getList(key);
        String res = "";
        if (arr.length > 0) {
            res = arr[0];
        }
        return res;
    }

    /**
     * Needs init to have created the arrays; all three records are read before the store is
     * closed, then CNT is split into CRLF-terminated records.
     */
    public static final void load() {
        blocked = new StringBuffer();
        alerts = new StringBuffer();
        String s = readString("CNT");
        blocked.append(readString("BLO"));
        alerts.append(readString("ALE"));
        store.closeStore();
        int i = 0;
        int j = 0;
        int k = s.indexOf("\r\n", 0);
        // The loop ends at the last CRLF, or at an empty record where the next CRLF sits at i; in
        // a first record of 15 characters k is 15 and i moves to 17.
        for (; k > i; k = s.indexOf("\r\n", i)) {
            String above = s.substring(i, k);
            int m = 0;
            int n = 0;
            try {
                // A record missing one of its three newlines makes indexOf return -1 and substring
                // throw, which stops parsing and keeps the contacts read so far.
                n = above.indexOf("\n", m);
                String s2 = above.substring(m, n);
                m = n + 1;
                n = above.indexOf("\n", m);
                String s3 = above.substring(m, n);
                m = n + 1;
                n = above.indexOf("\n", m);
                String s4 = above.substring(m, n);
                String s5 = above.substring(n + 1);
                // add gives the slot its defaults first, then the stored detail, flag and state
                // overwrite them; notes are not stored, so they come back empty.
                if ((j = add(s2)) == -1) {
                    break;
                }
                details[j] = s3;
                online[j] = s4 != null && s4.equals("T");
                states[j] = s5;
            }
            catch (Exception exception) {
                break;
            }
            i = k + 2;
            k = s.indexOf("\r\n", i);
        }
    }

    public static final void setDetail(String name, String value) {
        int index = indexOf(name);
        if (index != -1) {
            details[index] = value;
        }
    }

    /**
     * Falls back to the user name when the contact is absent or its detail is empty, so the result
     * is never empty for a non-empty argument.
     */
    public static final String getDetail(String username) {
        int index = indexOf(username);
        String detailVal = null;
        if (index != -1) {
            detailVal = details[index];
        }
        if (Config.isEmpty(detailVal)) {
            detailVal = username;
        }
        return detailVal;
    }

    /**
     * Index -1 gives an empty string; any other index must be a valid slot.
     */
    public static final String getDetail(int index) {
        String detailVal = "";
        if (index != -1) {
            detailVal = details[index];
        }
        return detailVal;
    }

    public static final void setBlocked(String name, boolean value) {
        addEntry(blocked, name, value);
    }

    public static final boolean isBlocked(String name) {
        return hasEntry(blocked, name);
    }

    public static final void setAlert(String name, boolean value) {
        addEntry(alerts, name, value);
    }

    public static final boolean isAlert(String name) {
        return hasEntry(alerts, name);
    }

    /**
     * Guards both -1 and an index beyond the array, returning an empty string.
     */
    public static final String getNote(int index) {
        String val = "";
        if (index != -1 && index < notes.length) {
            val = notes[index];
        }
        return val;
    }

    /**
     * Removing before appending keeps a name at most once; a false value just removes it. Empty
     * names change nothing; otherwise the contact list view is told and the session marked dirty.
     */
    private static void addEntry(StringBuffer list, String name, boolean value) {
        if (!Config.isEmpty(name)) {
            Config.removeField(list, name);
            if (value) {
                Config.appendField(list, name, false);
            }
            if (MainController.instance.contactList != null) {
                MainController.instance.contactList.updateContact(name);
            }
            MainController.instance.session.dirty = true;
        }
    }

    private static boolean hasEntry(StringBuffer list, String name) {
        return Config.indexOfField(list, name) != -1;
    }

    public static final void setState(String name, String value) {
        int index = indexOf(name);
        if (index != -1) {
            states[index] = value;
        }
    }

    public static final void setNote(String name, String value) {
        int index = indexOf(name);
        if (index != -1) {
            notes[index] = value;
        }
    }

    public static final void setOnline(String name, boolean value) {
        int index = indexOf(name);
        if (index != -1) {
            online[index] = value;
        }
    }

    public static final boolean contains(String name) {
        int index = indexOf(name);
        if (index != -1) {
            return true;
        }
        return false;
    }

    /**
     * True only when none of the configured slots is free, which is when add would return -1.
     */
    public static final boolean isFull() {
        boolean avail = false;
        int contCount = Config.getIntSetting((short) 18);
        for (int i = 0; i < contCount; i++) {
            if (names[i] == null) {
                avail = true;
                break;
            }
        }
        return avail ? false : true;
    }

    /**
     * Also empties the blocked and alert lists, discarding anything a previous load put there.
     */
    public static final void init() {
        int contCount = Config.getIntSetting((short) 18);
        names = new String[contCount];
        online = new boolean[contCount];
        orders = new int[contCount];
        details = new String[contCount];
        states = new String[contCount];
        notes = new String[contCount];
        blocked = new StringBuffer();
        alerts = new StringBuffer();
        // A fresh list is not in the store yet. Without this, a save of the empty list during the
        // login would clear dirty and the contacts that the login then adds would never be saved.
        MainController.instance.session.dirty = true;
    }

    /**
     * Takes the lowest free slot and resets every parallel array for it, with state NOT_AVAILABLE
     * and order -1; returns -1 when all slots are used. It does not check for an existing entry
     * with that name.
     */
    public static final int add(String name) {
        int index = -1;
        int contCount = Config.getIntSetting((short) 18);
        for (int i = 0; i < contCount; i++) {
            if (names[i] == null) {
                names[i] = name;
                online[i] = false;
                orders[i] = -1;
                details[i] = "";
                states[i] = "NOT_AVAILABLE";
                notes[i] = "";
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * The alert entry is cleared through setAlert, which also marks the session dirty; the blocked
     * entry and the slot's other arrays stay until add reuses the slot.
     */
    public static final void remove(String name) {
        int index = indexOf(name);
        if (index != -1) {
            setAlert(name, false);
            names[index] = null;
        }
    }

    /**
     * First line is the detail, or the name, truncated to the screen width; second line is the
     * status text.
     */
    public static final String describe(String name, boolean online, String state) {
        StringBuffer sb = new StringBuffer(DialogScreen.truncate(getDetail(name), IM.screenWidth, 0) + "\n");
        sb.append(statusText(online, state));
        return sb.toString();
    }

    /**
     * Offline always gives string 1028; online with an empty state or one other than NOT_AVAILABLE
     * or DISCREET keeps the default 1003.
     */
    public static final String statusText(boolean online, String state) {
        String text = StringTable.getString(1003);
        if (online) {
            if (!Config.isEmpty(state)) {
                if (state.equals("NOT_AVAILABLE")) {
                    // Network mode 4 is tested before mode 3, so it wins when both hold.
                    if (Config.isNetworkMode4()) {
                        text = StringTable.getString(118);
                    } else if (Config.isNetworkMode3()) {
                        text = StringTable.getString(190);
                    } else {
                        text = StringTable.getString(1027);
                    }
                } else if (state.equals("DISCREET")) {
                    text = StringTable.getString(1013);
                }
            }
        } else {
            text = StringTable.getString(1028);
        }
        return text;
    }

    /**
     * The array must hold one entry per used slot; it receives slot indices and the count is
     * returned. Swaps happen only on a strictly greater key, so equal contacts keep slot order.
     */
    public static final int collectSorted(int[] arr) {
        boolean b = Config.isEnabled((short) 13);
        int cnt = 0;
        int contCount = Config.getIntSetting((short) 18);
        for (int i = 0; i < contCount; i++) {
            if (names[i] != null) {
                arr[cnt] = i;
                cnt++;
            }
        }
        // Bubble sort: blocked contacts last, then by state (if enabled), then by detail
        for (int i = 0; cnt - 1 > i; i++) {
            boolean swapped = false;
            for (int j = 0; cnt - i - 1 > j; j++) {
                boolean swap = false;
                int k = arr[j];
                int m = arr[j + 1];
                boolean k0 = isBlocked(names[k]);
                boolean m0 = isBlocked(names[m]);
                if (k0 && !m0) {
                    swap = true;
                } else if (b && (!k0 || !m0)) {
                    if (b && !k0 && !m0) {
                        // Plain string order of the state codes puts AVAILABLE before DISCREET
                        // before NOT_AVAILABLE.
                        int diff = states[k].compareTo(states[m]);
                        if (diff > 0) {
                            swap = true;
                        } else if (diff == 0 && Config.compareIgnoreCase(
                            details[k], details[m]) > 0) {
                            swap = true;
                        }
                    }
                } else if (k0 == m0 && Config.compareIgnoreCase((details[k]),
                    details[m]) > 0) {
                    swap = true;
                }
                if (swap) {
                    arr[j] = m;
                    arr[j + 1] = k;
                    swapped = true;
                }
            }
            // A pass with no swaps means the array is sorted, so the remaining passes are skipped.
            if (!swapped) {
                break;
            }
        }
        return cnt;
    }

    public static final String getLabel(String clientType, boolean online) {
        // The codes are mapped only when online is true. Every other case yields string 12.
        if (!Config.isEmpty(clientType) && online) {
            if (clientType.equals("MP")) {
                return StringTable.getString(11);
            }
            if (clientType.equals("CO")) {
                return StringTable.getString(10);
            }
            if (clientType.equals("PD")) {
                return StringTable.getString(13);
            }
            if (clientType.equals("CL")) {
                return StringTable.getString(9);
            }
        }
        return StringTable.getString(12);
    }

    /**
     * Integer setting 116 picks the entries: 10 gives four, 2 and 1 give two each, and any other
     * value gives three.
     */
    public static final String[] getMenuItems() {
        String[] items = null;
        int type = Config.getIntSetting((short) 116);
        if (type == 10) {
            items = new String[] { StringTable.getString(1023),
                StringTable.getString(1024),
                StringTable.getString(190),
                StringTable.getString(1022) };
        } else if (type == 2) {
            items = new String[]
                { StringTable.getString(1023), StringTable.getString(1024) };
        } else if (type == 1) {
            items = new String[] { StringTable.getString(1023),
                StringTable.getString(1022) };
        } else {
            items = new String[] { StringTable.getString(1023),
                StringTable.getString(1024),
                StringTable.getString(1022) };
        }
        return items;
    }

    /**
     * An index outside the current menu returns string 12 rather than throwing.
     */
    public static final String getMenuItem(int i) {
        String[] items = getMenuItems();
        String val = StringTable.getString(12);
        if (i < items.length && i >= 0) {
            val = items[i];
        }
        return val;
    }

    /**
     * Blocked wins over everything, even for a name not in the list, and only the online flag
     * picks its variant. A name not in the list that is not blocked gets iconOffline.
     */
    public static final Image getIcon(String name) {
        Image img = iconOffline;
        boolean alert = false;
        int index = indexOf(name);
        if (isBlocked(name)) {
            if (index != -1 && online[index]) {
                img = iconBlockedOnline;
            } else {
                img = iconBlocked;
            }
            return img;
        }
        alert = isAlert(name);
        if (index != -1) {
            if (online[index]) {
                if (states[index].equals("AVAILABLE")) {
                    // The alert icon replaces the available, other-state and offline icons but
                    // never the discreet ones.
                    if (alert) {
                        img = iconAlert;
                    } else if (notes[index].startsWith("MP")) {
                        img = iconOnlineMobile;
                    } else {
                        img = iconOnline;
                    }
                } else if (!states[index].equals("DISCREET")) {
                    if (alert) {
                        img = iconAlert;
                    } else if (!Config.isNetworkMode4()
                        && !Config.isNetworkMode3()) {
                        img = iconOffline;
                    } else {
                        img = iconUnavailable;
                    }
                } else if (notes[index].startsWith("MP")) {
                    img = iconDiscreetMobile;
                } else {
                    img = iconDiscreet;
                }
            } else if (alert) {
                img = iconAlert;
            } else {
                img = iconOffline;
            }
        }
        return img;
    }
}
