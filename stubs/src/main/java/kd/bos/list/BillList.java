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

    private String entityId;
    private String billFormId;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The entity type of the list's rows: of the set entity, else of the bill form shown. */
    public kd.bos.entity.MainEntityType getEntityType() {
        String entity = entityId != null ? entityId : billFormId != null ? billFormId : list().getBillFormId();
        return kd.bos.host.Store.type(entity);
    }
}
