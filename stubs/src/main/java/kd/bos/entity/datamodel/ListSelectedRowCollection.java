// Stand-in for the platform's selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Each getter copies one field of every row, in list order, into a new array.
 */
public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getPrimaryKeyValue();
        }
        return keys;
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getEntryPrimaryKeyValue();
        }
        return keys;
    }

    public String[] getBillNos() {
        String[] nos = new String[size()];
        for (int i = 0; i < size(); i++) {
            nos[i] = get(i).getBillNo();
        }
        return nos;
    }
}
