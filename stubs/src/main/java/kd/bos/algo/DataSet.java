// Stand-in for the platform's data set: rows read once, in order; copy gives an unread twin.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private boolean closed;

    public DataSet(List<Row> rows) {
        this.rows = new ArrayList<>(rows);
    }

    @Override
    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public DataSet copy() {
        return new DataSet(rows);
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }

    private int cursor;

    /** Whether a row is left to read. */
    public boolean hasNext() {
        return cursor < rows.size();
    }

    /** The next unread row. */
    public Row next() {
        return rows.get(cursor++);
    }
}
