import javax.microedition.rms.RecordStore;

/**
 * The settings and the saved game, kept as one record of the phone's record store. Bytes 0..9
 * of saveData are the header; the saved game follows from byte 10 in saveGame's layout.
 */
public final class GameState {
    static int level = 1;
    static int maxReachedLevel = 1;
    static boolean soundEnabled;
    static boolean sfxOn = true;
    static boolean hintsOn;
    static int saveSlotUsed;
    static int savedLevel;
    // The largest level, 1, has 24 x 24 cells: packed cell by cell its floor takes 1156 bytes,
    // which still fit after the 777 bytes of units, view, kill counts and weapons.
    static byte[] saveData = new byte[2048];
    static ResourceReader resources = new ResourceReader();

    private static final String STORE_NAME = "game";

    /**
     * Puts the settings into the header and writes the whole buffer to the record store. A store
     * that can't be written leaves the game as it is.
     */
    static final void writeSave() {
        // Each value is cut to one signed byte, and loadSave reads it back unchanged only within
        // -128..127. Bytes 5 to 7 are not written here and keep what the buffer held.
        saveData[0] = (byte) level;
        saveData[1] = (byte) maxReachedLevel;
        saveData[2] = (byte) (soundEnabled ? 1 : 0);
        saveData[3] = (byte) (sfxOn ? 1 : 0);
        saveData[4] = (byte) (hintsOn ? 1 : 0);
        saveData[8] = (byte) saveSlotUsed;
        saveData[9] = (byte) savedLevel;
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The store keeps a single record with id 1. The first write adds it and every later
            // write replaces it.
            if (store.getNumRecords() == 0) {
                store.addRecord(saveData, 0, saveData.length);
            } else {
                store.setRecord(1, saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Reads the record back into saveData and the settings from its header; with no record yet
     * the defaults stay.
     */
    static final void loadSave() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                byte[] record = store.getRecord(1);
                // A shorter record overwrites only its own length, and the rest of saveData keeps
                // what it held. A longer one is cut to the 2048 bytes.
                System.arraycopy(record, 0, saveData, 0, Math.min(record.length, saveData.length));
                level = saveData[0];
                maxReachedLevel = saveData[1];
                soundEnabled = saveData[2] != 0;
                sfxOn = saveData[3] != 0;
                hintsOn = saveData[4] != 0;
                saveSlotUsed = saveData[8];
                savedLevel = saveData[9];
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Run-length code of the floor map: pairs of a count (1..255) and a value. A count of 0 ends
     * the data, so the zero padding after it reads as nothing.
     */
    static final byte[] pack(byte[] data) {
        // This is the worst case, where no two neighbours are equal: 5 bytes all different give 5
        // pairs, 10 bytes. Empty input gives an empty result.
        byte[] packed = new byte[data.length * 2];
        int pos = 0;
        int index = 0;
        while (index < data.length) {
            int count = 1;
            // A count stops at 255 so that it fits one unsigned byte. A run of 600 equal bytes
            // becomes the pairs 255, 255 and 90.
            while (index + count < data.length && data[index + count] == data[index] && count < 255) {
                count++;
            }
            packed[pos] = (byte) count;
            packed[pos + 1] = data[index];
            pos += 2;
            index += count;
        }
        byte[] result = new byte[pos];
        System.arraycopy(packed, 0, result, 0, pos);
        return result;
    }

    static final byte[] unpack(byte[] packed) {
        int length = 0;
        int pos = 0;
        // The first pass only sizes the output. It stops at a zero count or where no full pair
        // remains, so a trailing odd byte is ignored.
        for (; pos + 1 < packed.length && packed[pos] != 0; pos += 2) {
            // The mask reads a count as 0..255 rather than a negative byte: 200 is stored as -56
            // and counts as 200.
            length += packed[pos] & 255;
        }
        byte[] data = new byte[length];
        int index = 0;
        for (int k = 0; k < pos; k += 2) {
            for (int count = packed[k] & 255; count > 0; count--) {
                data[index] = packed[k + 1];
                index++;
            }
        }
        return data;
    }
}
