// Stand-in for the platform's bill list control: the rows and selection of its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        view.refresh();
    }

    public String getBillFormId() {
        return list().getBillFormId();
    }
    /** Number of rows the list shows with its current filters. */
    public int queryBillDataCount() {
        return ((kd.bos.mvc.list.ListView) view).getRows().size();
    }
}
