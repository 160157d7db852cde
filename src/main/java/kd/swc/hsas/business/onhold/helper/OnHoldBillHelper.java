// Product helper for on-hold (stop / defer pay) bills: keeps them pointing at the current version of
// their salary file.
package kd.swc.hsas.business.onhold.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import java.text.MessageFormat;
import java.util.Date;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

public final class OnHoldBillHelper {

    private OnHoldBillHelper() {
    }

    /** On-hold bills of the files with these bo ids get "salaryfilev" set to the file's current version. */
    public static void updateOnHoldDataBySalaryFileBoId(List<Long> boIds) {
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        SWCDataServiceHelper billHelper = new SWCDataServiceHelper("hsas_onholdbill");
        for (Long boId : boIds) {
            DynamicObject current = fileHelper.queryOne("id", new QFilter[] {
                new QFilter("boid", "=", boId).and(new QFilter("iscurrentversion", "=", Boolean.TRUE))});
            if (current == null) {
                continue;
            }
            DynamicObject[] bills = billHelper.query("id,salaryfile,salaryfilev",
                new QFilter[] {new QFilter("salaryfile.id", "=", boId)});
            for (DynamicObject bill : bills) {
                bill.set("salaryfilev", current.getLong("id"));
            }
            if (bills.length > 0) {
                billHelper.update(bills);
            }
        }
    }

    /** The list plug-in whose closedCallBack and confirmCallBack continue release and stop-pay. */
    private static final String LIST_PLUGIN = "kd.swc.hsas.formplugin.web.onhold.OnHoldBillList";

    /** Form that asks for the actual release date (OnHoldActualReleaseDateBillPlugin). */
    private static final String RELEASE_DATE_FORM = "hsas_onholdactualreleasedate";

    public static DynamicObject queryOnHoldByPkId(Long pkId) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        return helper.queryOne("id,status,employee.id,employee.name,caltask.id,salaryfile.id", pkId);
    }

    /**
     * Opens the actual release date dialog for the selected bills, no earlier than the earliest
     * on-hold start date among them; its close callback donothing_release goes to the list.
     */
    public static void confirmRelPerson(IFormView view, List<Long> onHoldIds) {
        if (onHoldIds == null || onHoldIds.isEmpty()) {
            view.showErrorNotification(noSelectionMessage());
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_onholdbill");
        DynamicObject[] bills = helper.query("id,startdate", new QFilter[]{new QFilter("id", "in", onHoldIds)});
        Date earliest = null;
        for (DynamicObject bill : bills) {
            Date startDate = bill.getDate("startdate");
            if (startDate != null && (earliest == null || startDate.before(earliest))) {
                earliest = startDate;
            }
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(RELEASE_DATE_FORM);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (earliest != null) {
            showParameter.setCustomParam("earlistStartDate", SWCDateTimeUtils.format(earliest, "yyyy-MM-dd"));
        }
        showParameter.setCloseCallBack(new CloseCallBack(LIST_PLUGIN, "donothing_release"));
        view.showForm(showParameter);
    }

    /** Asks whether to stop pay for the selected bills; the answer goes to donothing_stoppay. */
    public static void confirmStopPerson(IFormView view, List<Long> onHoldIds) {
        if (onHoldIds == null || onHoldIds.isEmpty()) {
            view.showErrorNotification(noSelectionMessage());
            return;
        }
        String msg = MessageFormat.format(ResManager.loadKDString("终止发放后将不再发放所选{0}条停缓发数据的薪资，确认继续？",
            "OnHoldBillHelper_1", "swc-hsas-business", new Object[0]), onHoldIds.size());
        view.showConfirm(msg, MessageBoxOptions.YesNo, new ConfirmCallBackListener("donothing_stoppay"));
    }

    private static String noSelectionMessage() {
        return ResManager.loadKDString("请选择要执行的数据。", "OnHoldBillHelper_0", "swc-hsas-business", new Object[0]);
    }
}
