/*
 * Keeps up to five scores per table number, best first, in a Hashtable that is filled from storage
 * on first use. submit inserts the first element of values into the table's list and writes the
 * whole list back. The stored layout is a count byte followed by that many ints, which scores
 * reads back the same way.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

// The best five values of each table, kept in the record store "Scores<table>"
public class HighScores {
    private Hashtable tables = new Hashtable();

    public void submit(int table, int[] values, String name) {
        int[] best = scores(table);
        // The list grows by one until it reaches five. After that, a new score pushes out the
        // lowest, or is itself dropped if it ranks last.
        int[] kept = new int[Math.min(5, best.length + 1)];
        int rank = 0;
        // The rank falls after every equal or better score, so ties keep older entries ahead. With
        // 90 and 70 stored, a new 70 gets rank 2.
        while (rank < best.length && best[rank] >= values[0]) {
            rank++;
        }
        for (int i = 0; i < kept.length; i++) {
            kept[i] = i < rank ? best[i] : i == rank ? values[0] : best[i - 1];
        }
        tables.put(new Integer(table), kept);
        try {
            DataOutputStream out = Storage.openOutput("Scores" + table);
            out.writeByte(kept.length);
            for (int i = 0; i < kept.length; i++) {
                out.writeInt(kept[i]);
            }
            Storage.closeStream();
        } catch (Exception ex) {
        }
    }

    // The table's values, best first
    int[] scores(int table) {
        int[] best = (int[]) tables.get(new Integer(table));
        if (best == null) {
            try {
                DataInputStream in = Storage.openInput("Scores" + table);
                best = new int[in.readByte()];
                for (int i = 0; i < best.length; i++) {
                    best[i] = in.readInt();
                }
                Storage.closeStream();
            } catch (Exception ex) {
                // A missing or unreadable store counts as an empty table. That empty array is
                // cached, so storage is not read again for this table.
                best = new int[0];
            }
            tables.put(new Integer(table), best);
        }
        return best;
    }
}
