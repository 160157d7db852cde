// Stand-in for the platform's event after rows were added to an entry: the entry and the first new row.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.entity.property.EntryProp;

public class AfterAddRowEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final EntryProp entryProp;
    private final int insertRow;

    public AfterAddRowEventArgs(Object source, EntryProp entryProp, int insertRow) {
        super(source);
        this.entryProp = entryProp;
        this.insertRow = insertRow;
    }

    public EntryProp getEntryProp() {
        return entryProp;
    }

    public int getInsertRow() {
        return insertRow;
    }
}
