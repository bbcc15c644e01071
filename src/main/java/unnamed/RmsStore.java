/*
 * Stores small values (booleans, big-endian ints, int arrays and raw bytes) as record 1 of a MIDP
 * record store, one store per instance. Reads and writes go through readRecordAt and
 * writeRecordAt. When no store is held they open one by name, do one operation and close it, so
 * after a successful read or write isOpen returns false. Typed helpers share one static buffer, so
 * calls must not overlap.
 */
package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class RmsStore
{
    /**
     * Numeric suffix of the store name used by reads and writes; stays 0 for instances made by
     * open.
     */
    private int recordId;
    private RecordStore store;
    /**
     * Scratch space for the typed helpers; a record over 1024 bytes read into it sets error.
     */
    private static byte[] buffer;
    /**
     * Set when the last read or write failed; cleared at the start of each one.
     */
    public boolean error;

    static 
    {
        RmsStore.buffer = new byte[1024];
    }

    /**
     * Never returns null; if opening fails the instance holds no store, isOpen returns false and
     * error stays false.
     */
    public static RmsStore open(final String name, final boolean create) {
        return new RmsStore(name, create);
    }

    public static boolean delete(final String name) {
        boolean success = true;
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreNotFoundException e) {
            // RecordStoreNotFoundException is a subclass of RecordStoreException, so a missing
            // store and any other failure both return false.
            success = false;
        }
        catch (RecordStoreException e) {
            success = false;
        }
        return success;
    }

    private RmsStore(final String name, final boolean create) {
        this.recordId = 0;
        this.store = null;
        this.error = false;
        this.openStore(name, create);
    }

    /**
     * Holds no store; the first read or write opens the store named by MathUtil.getStoreName()
     * followed by recordId, e.g. recordId 3 appends "3".
     */
    public RmsStore(final int recordId) {
        this.store = null;
        this.error = false;
        this.recordId = recordId;
    }

    private void openStore(final String name, final boolean create) {
        this.store = null;
        try {
            this.store = RecordStore.openRecordStore(name, create);
        }
        catch (RecordStoreFullException e) {}
        catch (RecordStoreNotFoundException e) {}
        catch (RecordStoreException e) {}
    }

    public final boolean close() {
        boolean success = true;
        try {
            if (this.store != null) {
                this.store.closeRecordStore();
                this.store = null;
            }
        }
        catch (RecordStoreNotOpenException e) {
            success = false;
        }
        catch (RecordStoreException e) {
            success = false;
        }
        return success;
    }

    public final boolean isOpen() {
        return this.store != null;
    }

    public final boolean readBoolean(final int index) {
        this.readRecordAt(index, RmsStore.buffer, 0);
        // Only a stored first byte of 1 reads as true; a failed read gives false.
        return !this.error && RmsStore.buffer[0] == 1;
    }

    public final void writeBoolean(final int index, final boolean value) {
        RmsStore.buffer[0] = (byte)(value ? 1 : 0);
        this.writeRecordAt(index, RmsStore.buffer, 0, 1);
    }

    public final int readInt(final int index) {
        final int length = this.readRecordAt(index, RmsStore.buffer, 0);
        int value = 0;
        if (!this.error && length == 4) {
            // Big-endian decode: bytes 00 00 01 02 give 258. A failure or any length other than 4
            // gives 0.
            value = ((RmsStore.buffer[0] & 0xFF) << 24 | (RmsStore.buffer[1] & 0xFF) << 16 | (RmsStore.buffer[2] & 0xFF) << 8 | (RmsStore.buffer[3] & 0xFF));
        }
        return value;
    }

    public final void writeInt(final int index, final int value) {
        // Most significant byte first, so 258 is stored as 00 00 01 02, the layout readInt and
        // readInts decode.
        RmsStore.buffer[0] = (byte)(value >> 24 & 0xFF);
        RmsStore.buffer[1] = (byte)(value >> 16 & 0xFF);
        RmsStore.buffer[2] = (byte)(value >> 8 & 0xFF);
        RmsStore.buffer[3] = (byte)(value & 0xFF);
        this.writeRecordAt(index, RmsStore.buffer, 0, 4);
    }

    public final int readBytes(final int index, final byte[] data) {
        // Returns the record length in bytes, or 0 when opening or reading fails; if data is
        // smaller than the record, error is set.
        return this.readRecordAt(index, data, 0);
    }

    public final void writeBytes(final int index, final byte[] data, final int length) {
        this.writeRecordAt(index, data, 0, length);
    }

    public final int readInts(final int index, final int[] values) {
        final int length = this.readRecordAt(index, RmsStore.buffer, 0);
        // Each 4-byte group fills one slot, so a 12-byte record fills values[0] to values[2].
        for (int i = 0; i < length; i += 4) {
            values[i / 4] = (((RmsStore.buffer[i + 0] & 0xFF) << 24) | ((RmsStore.buffer[i + 1] & 0xFF) << 16) | ((RmsStore.buffer[i + 2] & 0xFF) << 8) | (RmsStore.buffer[i + 3] & 0xFF));
        }
        return length;
    }

    public final void writeInts(final int index, final int[] values, final int count) {
        for (int i = 0; i < count; ++i) {
            RmsStore.buffer[i * 4 + 0] = (byte)(values[i] >> 24 & 0xFF);
            RmsStore.buffer[i * 4 + 1] = (byte)(values[i] >> 16 & 0xFF);
            RmsStore.buffer[i * 4 + 2] = (byte)(values[i] >> 8 & 0xFF);
            RmsStore.buffer[i * 4 + 3] = (byte)(values[i] & 0xFF);
        }
        // The record is 4 * count bytes long, e.g. 3 ints write 12 bytes.
        this.writeRecordAt(index, RmsStore.buffer, 0, 4 * count);
    }

    // Reads record 1 of the store named by the prefix plus recordId, then closes the store.
    private int readRecordAt(final int index, final byte[] data, final int offset) {
        int record = 0;
        this.error = false;
        try {
            // A store already held, such as one from open, is read as it is rather than reopened
            // by name.
            if (this.store == null) {
                this.store = RecordStore.openRecordStore(new StringBuffer().append(MathUtil.getStoreName()).append(String.valueOf(this.recordId)).toString(), false);
            }
            if (this.store != null) {
                // Record ID 1 is the first record added to a newly created store, which
                // writeRecordAt sets up by deleting and recreating the store.
                record = this.store.getRecord(1, data, offset);
                this.store.closeRecordStore();
                this.store = null;
            }
        }
        catch (RecordStoreNotOpenException e) {
            this.error = true;
        }
        catch (InvalidRecordIDException e) {
            this.error = true;
        }
        catch (RecordStoreException e) {
            this.error = true;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            this.error = true;
        }
        return record;
    }

    // Replaces the store's content with a single record, recreating the store when it already holds data.
    private void writeRecordAt(final int index, final byte[] data, final int offset, final int length) {
        this.error = false;
        try {
            final String string = new StringBuffer().append(MathUtil.getStoreName()).append(String.valueOf(this.recordId)).toString();
            // An empty held store takes the record directly without being deleted.
            if (this.store != null && this.store.getNumRecords() == 0) {
                this.store.addRecord(data, offset, length);
                this.store.closeRecordStore();
                this.store = null;
            }
            else {
                try {
                    if (this.store != null) {
                        this.store.closeRecordStore();
                        this.store = null;
                    }
                    // Deleting drops old records so that the new record is read back as ID 1; any
                    // failure here, such as a missing store, is ignored.
                    RecordStore.deleteRecordStore(string);
                }
                catch (Throwable t) {}
                // With create set to true, the store is made again after the delete, or made for
                // the first time.
                this.store = RecordStore.openRecordStore(string, true);
                this.store.addRecord(data, offset, length);
                this.store.closeRecordStore();
                this.store = null;
            }
        }
        catch (RecordStoreNotOpenException e) {
            this.error = true;
        }
        catch (InvalidRecordIDException e) {
            this.error = true;
        }
        catch (RecordStoreFullException e) {
            this.error = true;
        }
        catch (SecurityException e) {
            this.error = true;
        }
        catch (RecordStoreException e) {
            this.error = true;
        }
    }
}
