// Stand-in for the platform's event before entry rows are deleted: a plug-in may cancel it.
package kd.bos.entity.datamodel.events;

import kd.bos.form.events.CancelableEventArgs;

public class BeforeDeleteRowEventArgs extends CancelableEventArgs {
    private static final long serialVersionUID = 1L;
    private final String entryKey;
    private final int[] rowIndexs;

    public BeforeDeleteRowEventArgs(Object source, String entryKey, int[] rowIndexs) {
        super(source);
        this.entryKey = entryKey;
        this.rowIndexs = rowIndexs;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public int[] getRowIndexs() {
        return rowIndexs;
    }
}
