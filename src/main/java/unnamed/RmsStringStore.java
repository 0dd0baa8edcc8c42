/*
 * Keeps named lists of strings in one MIDP record store. Record 1 is an index holding the key,
 * record id and timestamp of every list. open() loads the index into three parallel vectors, and
 * saveIndex() rewrites it after each change. Each public method opens the store, works on it and
 * closes it again through maybeClose(). Writes trim a list to its newest entries within
 * maxRecordSize. When the store would pass maxStoreSize, the lists with the oldest timestamps are
 * evicted, and touch() renews a list's timestamp. All public methods are synchronized because the
 * index vectors and the scratch fields overflowBytes, oldestTime and lastEntrySize are shared
 * between calls.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStringStore {

    /**
     * Name used both to open and to delete the record store.
     */
    private String storeName;
    /**
     * When false, a list longer than maxRecordSize is rejected outright and evictOldest() removes
     * nothing.
     */
    private boolean evictAllowed;
    private int maxStoreSize;
    private int maxRecordSize;
    /**
     * Non-null only while the store is open; open() returns at once when it is set.
     */
    private RecordStore recordStore;
    /**
     * recordIds, keys and timestamps are parallel, so position i of each describes the same list.
     * Every add or remove changes all three together.
     */
    private Vector recordIds;
    private Vector keys;
    private Vector timestamps;
    /**
     * Amount evictOldest() must free. writeRecord() and writeIndex() set it before their writes
     * can fail for lack of space.
     */
    private int overflowBytes;
    /**
     * Set by readRecord() to the key's index timestamp when its record reads correctly, and to
     * Long.MAX_VALUE otherwise, so an unreadable list is never picked for eviction.
     */
    private long oldestTime;
    /**
     * Set by readRecord() to the total character count of the list it read, which eviction adds to
     * its freed total.
     */
    private int lastEntrySize;

    /**
     * -1 means unlimited. maxStoreSize is compared with the store's byte size in writeRecord() and
     * freeBytes(). maxRecordSize limits the total character count of one key's entries.
     */
    public RmsStringStore(String storeName, int maxStoreSize, int maxRecordSize, boolean evictAllowed) {
        this.storeName = storeName;
        this.maxStoreSize = maxStoreSize == -1 ? Integer.MAX_VALUE : maxStoreSize;
        this.maxRecordSize = maxRecordSize == -1 ? Integer.MAX_VALUE : maxRecordSize;
        this.evictAllowed = evictAllowed;
    }

    public synchronized void closeStore() {
        if (this.recordStore != null) {
            try {
                // A failed close is ignored and the handle still dropped, so the next open()
                // reopens the store and reloads the index.
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            this.recordStore = null;
        }
    }

    public synchronized boolean deleteStore() {
        boolean ok = true;
        closeStore();
        try {
            // A store that does not exist counts as deleted; any other failure returns false.
            RecordStore.deleteRecordStore(this.storeName);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
            ok = false;
        }
        return ok;
    }

    public synchronized String[] getKeys() {
        if (open()) {
            int count = this.keys.size();
            String[] result = new String[count];
            // The keys are returned as a copy in index order, so the caller cannot change the
            // index.
            this.keys.copyInto(result);
            maybeClose(0);
            return result;
        }
        return new String[0];
    }

    public synchronized boolean remove(String key) {
        boolean ok = false;
        if (open()) {
            // The index is saved only when a list was actually removed.
            if (removeEntry(key)) ok = saveIndex();
            maybeClose(3);
        }
        return ok;
    }

    public synchronized boolean rename(String from, String to) {
        boolean ok = false;
        if (open()) {
            int idx = this.keys.indexOf(from);
            // Succeeds only if from exists and to is not taken, which keeps keys unique. The
            // record and the timestamp are left as they were.
            if (idx != -1 && this.keys.indexOf(to) == -1) {
                this.keys.setElementAt(to, idx);
                saveIndex();
                ok = true;
            }
            maybeClose(2);
        }
        return ok;
    }

    public synchronized boolean put(String key, String[] entries) {
        boolean ok = false;
        if (open()) {
            // New entries go after the stored ones, and the combined list is then trimmed and
            // written.
            ok = appendEntries(key, entries);
            maybeClose(2);
        }
        return ok;
    }

    public synchronized boolean putOne(String key, String entry) {
        String[] entries = new String[1];
        entries[0] = entry;
        return put(key, entries);
    }

    public synchronized boolean save(String key, String[] entries) {
        // Replaces the whole list instead of appending to it.
        boolean ok = false;
        if (open()) {
            // Passing the total minus 64 as oldSize makes the quota test read getSize() + 64 >
            // maxStoreSize when nothing is trimmed. With 100 characters, oldSize is 36 and 100 - 36
            // leaves the 64.
            ok = writeRecord(key, entries, totalLength(entries) - 64);
            maybeClose(2);
        }
        return ok;
    }

    public synchronized String[] getList(String key) {
        if (open()) {
            // An unknown key or a bad record gives an empty array, never null.
            String[] result = readRecord(key);
            maybeClose(1);
            return result;
        }
        return new String[0];
    }

    public synchronized boolean touch(String key) {
        boolean ok = false;
        if (open()) {
            int idx = this.keys.indexOf(key);
            if (idx != -1) {
                // A newer timestamp moves the list to the back of the eviction order.
                this.timestamps.setElementAt(new Long(System.currentTimeMillis()), idx);
                ok = saveIndex();
            }
            maybeClose(2);
        }
        return ok;
    }

    public synchronized int getFreeSpace() {
        int free = 0;
        if (open()) {
            // freeBytes() closes the store itself.
            free = freeBytes();
        }
        return free;
    }

    public synchronized int getSize(String key) {
        int size = 0;
        if (open()) {
            try {
                int idx = this.keys.indexOf(key);
                if (idx != -1) {
                    int recordId = getRecordId(this.recordIds, idx);
                    // Size in bytes of the stored record, markers included, rather than its
                    // character count. An unknown key or an error gives 0.
                    size = this.recordStore.getRecordSize(recordId);
                }
                maybeClose(1);
            } catch (RecordStoreException e) {
            }
        }
        return size;
    }

    public synchronized boolean contains(String key) {
        boolean found = false;
        if (open()) {
            int idx = this.keys.indexOf(key);
            found = idx != -1;
            maybeClose(0);
        }
        return found;
    }

    private boolean open() {
        if (this.recordStore != null) {
            return true;
        }
        boolean ok = false;
        // Up to three tries. Each failed read deletes the whole store, so the next try creates it
        // empty and writes a fresh index.
        int attempts = 3;
        while (attempts > 0) {
            try {
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
                this.recordIds = new Vector(16);
                this.keys = new Vector(16);
                this.timestamps = new Vector(16);
                // A new store first gets an empty index as record 1, and the result of that write
                // is returned.
                if (this.recordStore.getNumRecords() == 0) {
                    return saveIndex();
                }
                byte[] data = this.recordStore.getRecord(1);
                if (data != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        // The index must start with 23217 and end with 11242; any other layout
                        // counts as corrupt.
                        if (23217 == dis.readShort()) {
                            int count = dis.readShort();
                            for (int i = 0; i < count; i++) {
                                this.keys.addElement(dis.readUTF());
                                this.recordIds.addElement(new Integer(dis.readInt()));
                                this.timestamps.addElement(new Long(dis.readLong()));
                            }
                            ok = 11242 == dis.readShort();
                        }
                    } finally {
                        closeQuietly(dis);
                    }
                }
                if (ok) {
                    return ok;
                }
            } catch (RecordStoreException e) {
            } catch (IOException e) {
            }
            // A corrupt or unreadable index drops the store together with all its lists.
            deleteStore();
            attempts--;
        }
        return ok;
    }

    private void maybeClose(int closeLevel) {
        // Every caller passes 0 to 3, so each call closes the store.
        if (closeLevel >= 0) closeStore();
    }

    private String[] readRecord(String key) {
        String[] result = null;
        lastEntrySize = 0;
        boolean ok = false;
        // Both values are reset before reading, so evictOldest() never sees values left over from
        // a previous key.
        oldestTime = Long.MAX_VALUE;
        int recordId = findRecordId(key);
        if (recordId != -1) {
            try {
                byte[] data = this.recordStore.getRecord(recordId);
                if (data != null) {
                    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                    try {
                        // A record must start with 32494 and end with 4007; otherwise an empty
                        // array is returned.
                        if (32494 == dis.readShort()) {
                            oldestTime = getTimestamp(key);
                            int count = dis.readShort();
                            result = new String[count];
                            for (int i = 0; i < count; i++) {
                                result[i] = dis.readUTF();
                                lastEntrySize += result[i].length();
                            }
                            ok = 4007 == dis.readShort();
                        }
                    } finally {
                        closeQuietly(dis);
                    }
                }
            } catch (Exception e) {
            }
        }
        if (ok) {
            return result;
        }
        return new String[0];
    }

    private boolean appendEntries(String key, String[] newEntries) {
        boolean ok = false;
        String[] old = readRecord(key);
        // The old character count becomes oldSize, so the quota test only charges the growth. With
        // 50 old and 80 merged characters, the test reads getSize() + 80 - 50.
        int oldRecordSize = totalLength(old);
        String[] merged = new String[old.length + newEntries.length];
        if (old.length > 0) System.arraycopy(old, 0, merged, 0, old.length);
        System.arraycopy(newEntries, 0, merged, old.length, newEntries.length);
        ok = writeRecord(key, merged, oldRecordSize);
        return ok;
    }

    private boolean writeRecord(String key, String[] entries, int oldSize) {
        boolean ok = false;
        boolean fits = false;
        int estimatedSize = 0;
        int startIndex = 0;
        // Walks from the newest, last entry backwards, and drops the first entry that passes
        // maxRecordSize along with all older ones. With a limit of 10 and lengths 4, 5, 3, the
        // sums run 3, 8, 13, so startIndex is 1 and 8 characters are kept.
        for (int i = entries.length - 1; i >= 0; i--) {
            estimatedSize += entries[i].length();
            if (estimatedSize > maxRecordSize) {
                if (!evictAllowed) return false;
                startIndex = i + 1;
                estimatedSize -= entries[i].length();
                break;
            }
        }
        int attempts = 3;
        while (attempts > 0) {
            try {
                // The quota test runs only on the first try, because fits records that it has been
                // made. An overflow sets overflowBytes and throws, so handleError() evicts old
                // lists before the next try.
                if (!fits && (this.recordStore.getSize() + estimatedSize) - oldSize > maxStoreSize) {
                    this.overflowBytes = estimatedSize - oldSize;
                    fits = true;
                    throw new RecordStoreFullException();
                }
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                dos.writeShort(32494);
                int count = entries.length;
                dos.writeShort(count - startIndex);
                for (int i2 = startIndex; i2 < count; i2++) {
                    dos.writeUTF(entries[i2]);
                }
                dos.writeShort(4007);
                byte[] data = flushAndGet(dos, bos);
                this.overflowBytes = data.length - oldSize;
                int recordId = findRecordId(key);
                // A new key gets a record and new index entries. An existing key keeps its record
                // id and gets a fresh timestamp.
                if (recordId == -1) {
                    recordId = this.recordStore.addRecord(data, 0, data.length);
                    this.keys.addElement(key);
                    this.recordIds.addElement(new Integer(recordId));
                    this.timestamps.addElement(new Long(System.currentTimeMillis()));
                } else {
                    this.recordStore.setRecord(recordId, data, 0, data.length);
                    int idx = this.keys.indexOf(key);
                    if (idx != -1) {
                        this.timestamps.setElementAt(new Long(System.currentTimeMillis()), idx);
                    }
                }
                ok = true;
                break;
            } catch (Exception e) {
                attempts = handleError(e, attempts, key);
            }
        }
        // The index is written even when every attempt failed, and the result is true only if both
        // the record and the index were written.
        ok = saveIndex() && ok;
        return ok;
    }

    private boolean removeEntry(String key) {
        boolean ok = false;
        try {
            int idx = this.keys.indexOf(key);
            if (idx != -1) {
                int recordId = getRecordId(this.recordIds, idx);
                // Index entries go first and the record after. The caller still has to save the
                // index.
                this.keys.removeElementAt(idx);
                this.recordIds.removeElementAt(idx);
                this.timestamps.removeElementAt(idx);
                this.recordStore.deleteRecord(recordId);
                ok = true;
            }
        } catch (Exception e) {
        }
        return ok;
    }

    private int freeBytes() {
        int free = 0;
        try {
            // 64 bytes are kept in reserve. With a limit of 10000 and a store of 9000 bytes, 936
            // is reported.
            free = (this.maxStoreSize - this.recordStore.getSize()) - 64;
            maybeClose(1);
        } catch (RecordStoreNotOpenException e) {
        }
        return free;
    }

    private int findRecordId(String key) {
        int idx = this.keys.indexOf(key);
        // Gives -1 when the key is not in the index.
        return idx != -1 ? getRecordId(this.recordIds, idx) : idx;
    }

    public synchronized long getTimestamp(String key) {
        // A new instance reads the index first.
        if (this.keys == null && open()) maybeClose(1);
        int idx = this.keys.indexOf(key);
        long time = 0;
        // An unknown key gives 0.
        if (idx != -1) time = ((Long) this.timestamps.elementAt(idx)).longValue();
        return time;
    }

    private int handleError(Exception e, int attempts, String fallbackKey) {
        attempts--;
        // A full store evicts old lists other than fallbackKey. A bad record id reopens the store,
        // and if that fails, returning 0 stops the caller's retries. Any other error just uses up
        // one try.
        if (e instanceof RecordStoreFullException) {
            evictOldest(fallbackKey);
        } else if (e instanceof InvalidRecordIDException) {
            closeStore();
            if (!open()) return 0;
        }
        return attempts;
    }

    private boolean evictOldest(String excludeKey) {
        boolean ok = false;
        boolean changed = false;
        if (this.evictAllowed) {
            // freed grows by each removed list's character count plus 64 per pass. With
            // overflowBytes 200 and removed lists of 100 and 30 characters, it runs 100, 164, 194,
            // 258, so two lists go. With no candidates left, only the 64 steps remain and the loop
            // still ends.
            for (int freed = 0; freed < this.overflowBytes; freed += 64) {
                long oldest = Long.MAX_VALUE;
                String oldestKey = null;
                int freedAmount = 0;
                // Each pass reads every other list to get its timestamp and picks the oldest one.
                for (int i = 0; i < this.keys.size(); i++) {
                    String key = (String) this.keys.elementAt(i);
                    if (!key.equals(excludeKey)) {
                        readRecord(key);
                        if (this.oldestTime < oldest) {
                            oldest = this.oldestTime;
                            oldestKey = key;
                            freedAmount = this.lastEntrySize;
                        }
                    }
                }
                if (oldestKey != null) {
                    if (removeEntry(oldestKey)) {
                        freed += freedAmount;
                        changed = true;
                    }
                }
            }
            // The store is reopened so the vectors are reloaded from the index just saved.
            if (changed && saveIndex()) {
                closeStore();
                ok = open();
            }
        }
        return ok;
    }

    private boolean saveIndex() {
        int attempts = 3;
        while (attempts > 0) {
            try {
                writeIndex();
                return true;
            } catch (Exception e) {
                // Passing null spares no list when eviction is needed to fit the index.
                attempts = handleError(e, attempts, null);
            }
        }
        return false;
    }

    private void writeIndex() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        int size = this.keys.size();
        dos.writeShort(23217);
        dos.writeShort(size);
        for (int i = 0; i < size; i++) {
            dos.writeUTF((String) this.keys.elementAt(i));
            dos.writeInt(getRecordId(this.recordIds, i));
            dos.writeLong(((Long) this.timestamps.elementAt(i)).longValue());
        }
        dos.writeShort(11242);
        byte[] data = flushAndGet(dos, bos);
        // The index's own size is what eviction must free if this write fails for lack of space.
        this.overflowBytes = data.length;
        // The index must be record 1. If addRecord returns another id, the exception makes
        // handleError() reopen the store.
        if (this.recordStore.getNumRecords() == 0) {
            int idx = this.recordStore.addRecord(data, 0, data.length);
            if (idx != 1) {
                throw new InvalidRecordIDException("idx != MASTER_RECORD_ID");
            }
        } else {
            this.recordStore.setRecord(1, data, 0, data.length);
        }
    }

    private int getRecordId(Vector ids, int index) {
        return ((Integer) ids.elementAt(index)).intValue();
    }

    private void closeQuietly(DataInputStream in) {
        try {
            if (in != null) in.close();
        } catch (IOException e) {
        }
    }

    private void closeQuietly(DataOutputStream out) {
        try {
            if (out != null) out.close();
        } catch (IOException e) {
        }
    }

    private byte[] flushAndGet(DataOutputStream out, ByteArrayOutputStream bos) {
        byte[] data = null;
        try {
            // Flush errors are ignored, and the bytes buffered so far are returned.
            out.flush();
        } catch (IOException e) {
        }
        data = bos.toByteArray();
        closeQuietly(out);
        return data;
    }

    private int totalLength(String[] entries) {
        int total = 0;
        // Counts characters, not bytes; an empty array gives 0.
        for (int i = entries.length - 1; i >= 0; i--) {
            total += entries[i].length();
        }
        return total;
    }
}
