// Stand-in for the payroll library's page helper: the operation result page, whether a row still exists, and the edit page of a list's selected row.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import java.util.ArrayList;

public final class SWCShowFormServiceHelper {
    private SWCShowFormServiceHelper() {
    }

    /** The modal operation result page with its title and one line per failure. */
    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> failList) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("operateName", operateName);
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("failList", failList);
        return parameter;
    }

    /** Whether the row of the entity still exists. */
    public static boolean isExists(Object pkId, String entity) {
        return Store.find(entity, pkId) != null;
    }

    /** The edit page of the list's first selected row, in a new tab. */
    public static BaseShowParameter getBaseShowParameter(IListView listView) {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(listView.getBillFormId());
        ListSelectedRowCollection rows = listView.getSelectedRows();
        parameter.setPkId(rows == null || rows.isEmpty() ? listView.getFocusRowPkId() : rows.get(0).getPrimaryKeyValue());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return parameter;
    }

    /** The state a bill opens in for its bill status: saved A edits, submitted B, audited C. */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String billStatus) {
        if ("A".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.EDIT;
        }
        if ("B".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.SUBMIT;
        }
        return "C".equals(billStatus) ? kd.bos.bill.BillOperationStatus.AUDIT : kd.bos.bill.BillOperationStatus.VIEW;
    }
}
