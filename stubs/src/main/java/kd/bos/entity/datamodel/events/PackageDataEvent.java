// Stand-in for the platform's event of packaging one list cell: the column (as source), the row,
// and the text the cell shows when a plug-in sets one.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient DynamicObject rowData;
    private Object formatValue;
    private boolean formatted;

    public PackageDataEvent(Object column, DynamicObject rowData) {
        super(column);
        this.rowData = rowData;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public void setFormatValue(Object formatValue) {
        this.formatValue = formatValue;
        this.formatted = true;
    }

    /** Host: whether a plug-in set the cell's text. */
    public boolean isFormatted() {
        return formatted;
    }
}
