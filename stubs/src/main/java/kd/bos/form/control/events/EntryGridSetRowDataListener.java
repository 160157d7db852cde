// Stand-in for the platform's listener of values pasted into an entry grid.
package kd.bos.form.control.events;

public interface EntryGridSetRowDataListener {
    void entryGridSetRowData(EntryGridSetRowDataEvent e);
}
