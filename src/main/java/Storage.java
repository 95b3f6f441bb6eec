/*
 * Reads and writes byte streams kept as record 1 of a named record store, one stream at a time
 * through static fields. openInput loads the whole record into memory and closes the store at
 * once. openOutput buffers writes in memory, and only closeStream saves them. Each open must be
 * followed by closeStream, because a second openOutput first drops the earlier buffer.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

// Each store holds one record: the bytes last written to it
public class Storage {
    private static DataInputStream input;
    private static ByteArrayOutputStream output;
    private static String outputName;

    public static DataInputStream openInput(String name) throws Exception {
        // With false, a missing store throws instead of being created, and callers take that as no
        // saved data.
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            input = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        } finally {
            store.closeRecordStore();
        }
        return input;
    }

    public static DataOutputStream openOutput(String name) {
        output = new ByteArrayOutputStream();
        outputName = name;
        return new DataOutputStream(output);
    }

    public static void closeStream() throws Exception {
        if (input != null) {
            input.close();
            input = null;
        }
        if (output != null) {
            byte[] data = output.toByteArray();
            output = null;
            // The store is created if needed. Its first record is added when it is empty,
            // otherwise record 1 is replaced.
            RecordStore store = RecordStore.openRecordStore(outputName, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
        }
    }
}
