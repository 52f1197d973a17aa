/*
 * Stores one setting per record of an RMS record store, using the record id directly as the index.
 * open must come first, because it opens the store that every get and set uses. Each setter
 * serialises a single value with DataOutputStream and write stores it, adding empty records until
 * that id exists. The getters read the value back, returning 0, false or null for an empty,
 * missing or unreadable record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.rms.RecordStore;

/**
 * One RMS record store of settings, a value per record (record id = index). A store never written holds
 * exactly one empty record after open(), which is how PlayerDataStore tells "no saved data"; the first
 * write fills the records 1..n, so a written store holds more than one.
 */
public class RecordStoreWrapper {
    private final String name;
    RecordStore store;
    /**
     * The index count given to open; the first write grows the store to cover records 1 up to this
     * size.
     */
    private int size;

    public RecordStoreWrapper(String name) {
        this.name = name;
    }

    /** Opens (creating it if needed) the store for the indexes below n. */
    public boolean open(int n) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
            if (store.getNumRecords() == 0) {
                // RMS record ids start at 1, so this empty record gets id 1.
                store.addRecord(new byte[0], 0, 0);
            }
            size = n;
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private DataInputStream read(int index) {
        try {
            byte[] data = store.getRecord(index);
            // An empty record means the setting was never written, so the getters return their
            // default.
            return data == null || data.length == 0 ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            // An id beyond the store also ends here, so it reads as unset.
            return null;
        }
    }

    private void write(int index, ByteArrayOutputStream bytes) {
        try {
            // Adds empty records until every id from 1 to max(size, index) exists. For example,
            // size 10 on a fresh store adds records 2 to 10.
            while (store.getNextRecordID() <= Math.max(size, index + 1)) {
                store.addRecord(new byte[0], 0, 0);
            }
            byte[] data = bytes.toByteArray();
            store.setRecord(index, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getInt(int index) {
        try {
            DataInputStream in = read(index);
            // A record written as another type can run short and throw, which also gives 0.
            return in == null ? 0 : in.readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public long getLong(int index) {
        try {
            DataInputStream in = read(index);
            return in == null ? 0L : in.readLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    public boolean getBoolean(int index) {
        try {
            DataInputStream in = read(index);
            return in != null && in.readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    public char[] getChars(int index) {
        try {
            DataInputStream in = read(index);
            // Returns null when the record is unset or unreadable, not an empty array.
            return in == null ? null : in.readUTF().toCharArray();
        } catch (Exception e) {
            return null;
        }
    }

    public void setInt(int index, int value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(value);
        } catch (Exception e) {
        }
        write(index, bytes);
    }

    public void setLong(int index, long value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeLong(value);
        } catch (Exception e) {
        }
        write(index, bytes);
    }

    public void setBoolean(int index, boolean value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeBoolean(value);
        } catch (Exception e) {
        }
        write(index, bytes);
    }

    public void setChars(int index, char[] value) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            // A null value or text too long for writeUTF throws here, so an empty record is
            // written and getChars returns null for it.
            new DataOutputStream(bytes).writeUTF(new String(value));
        } catch (Exception e) {
        }
        write(index, bytes);
    }
}
