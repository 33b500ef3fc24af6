package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * The record store behind the saves. readInt(name, id) opens the store; the reads and writes
 * that follow use it until commit(). Record id n holds slot n: a byte as one byte, an int as four
 * bytes, big-endian. Errors are printed, reads then give 0 or an empty array.
 */
public final class World {

    private static RecordStore store;

    /** Opens the store name, creating it if needed, and reads record id as an int. */
    public static int readInt(String name, int id) {
        try {
            if (store == null) {
                store = RecordStore.openRecordStore(name, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return readInt(id);
    }

    public static byte[] readBytes(int id) {
        try {
            if (id < store.getNextRecordID()) {
                byte[] data = store.getRecord(id);
                if (data != null) {
                    return data;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    public static byte readByte(int id) {
        byte[] data = readBytes(id);
        return data.length < 1 ? 0 : data[0];
    }

    public static int readInt(int id) {
        byte[] data = readBytes(id);
        if (data.length < 4) {
            return 0;
        }
        return (data[0] & 255) << 24 | (data[1] & 255) << 16 | (data[2] & 255) << 8 | data[3] & 255;
    }

    /** Writes record id, adding empty records until it exists. */
    public static void store(byte[] data, int id) {
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void store(byte b, int id) {
        store(new byte[] { b }, id);
    }

    public static void storeInt(int value, int id) {
        store(new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value }, id);
    }

    public static void commit() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        store = null;
    }
}
