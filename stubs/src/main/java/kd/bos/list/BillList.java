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

    public String getEntityId() {
        return entityId != null ? entityId : getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    /** The bill form is the one of the list view the control belongs to. */
    public void setBillFormId(String billFormId) {
        if (entityId == null) {
            entityId = billFormId;
        }
    }

    /** The entity type of the rows the list shows. */
    public kd.bos.entity.EntityType getEntityType() {
        return kd.bos.host.Store.type(getEntityId());
    }

    /** The filters and order the list shows its rows with. */
    public kd.bos.entity.filter.FilterParameter generalFilterParameter() {
        kd.bos.mvc.list.ListView list = (kd.bos.mvc.list.ListView) view;
        return new kd.bos.entity.filter.FilterParameter(new java.util.ArrayList<>(list.getFilters()), list.getOrderBy());
    }
}
