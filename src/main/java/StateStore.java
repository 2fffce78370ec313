import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Keeps the player's progress (current level, stars, levels won, total and last score) as the one
 * record of a MIDP RecordStore.
 */
public class StateStore {

    static final String STORE_NAME = "progress";

    public static void saveState() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The write order is the record format: five ints, 20 bytes. loadState reads them in
            // the same order.
            out.writeInt(Controller.currentLevel);
            out.writeInt(Controller.stars);
            out.writeInt(Controller.levelsWon);
            out.writeInt(Controller.totalScore);
            out.writeInt(Controller.lastScore);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // The first record added to a new store gets id 1, so the progress always stays in
            // record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(record, 0, record.length);
            } else {
                store.setRecord(1, record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Progress that cannot be stored is kept for this run only.
        }
    }

    /** Reads the stored progress, if any, into the Controller. */
    static void loadState() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store means no saved progress, and the Controller keeps its current values.
            byte[] record = store.getNumRecords() == 0 ? null : store.getRecord(1);
            store.closeRecordStore();
            if (record == null) {
                return;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            Controller.currentLevel = in.readInt();
            Controller.stars = in.readInt();
            Controller.levelsWon = in.readInt();
            Controller.totalScore = in.readInt();
            // A short record still sets the fields read before it ran out. A 12-byte record sets
            // level, stars and levels won and leaves both scores.
            Controller.lastScore = in.readInt();
        } catch (Exception e) {
            // With no readable progress the game starts from the beginning.
        }
    }
}
