// Stand-in for the platform's list-columns event: plug-ins may change the columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public void addListColumn(IListColumn column) {
        listColumns.add(column);
    }

    /** Replaces the list's columns with these, in this order. */
    public void setListColumns(List<IListColumn> columns) {
        List<IListColumn> copy = new java.util.ArrayList<>(columns);
        listColumns.clear();
        listColumns.addAll(copy);
    }

    /** The column of a list field, or null. */
    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn c : listColumns) {
            if (listFieldKey.equals(c.getListFieldKey())) {
                return c;
            }
        }
        return null;
    }
}
