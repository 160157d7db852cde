// Product helper for salary-file sub-table history lists and pages: checks before a history record is
// changed, its edit lock holder and the show parameter of its edit page.
package kd.swc.hsas.business.salaryfile;

import java.io.IOException;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.mutex.DataMutex;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class SalaryFileSubTableServiceHelper {

    private static final String PROJECT = "swc-hsas-business";
    private static final String APP_ID = "/UHMBBGZQ65X";
    /** Permission item "modify". */
    private static final String PERM_MODIFY = "4715a0df000000ac";

    private SalaryFileSubTableServiceHelper() {
    }

    /** The current-version entity of a history page: "hsas_paysettinghis_m" gives "hsas_paysetting". */
    public static String getCurrEntity(String entityId) {
        int index = entityId == null ? -1 : entityId.lastIndexOf("his");
        return index > 0 ? entityId.substring(0, index) : entityId;
    }

    /** Something must be selected and the user must may modify the entity; otherwise the operation is cancelled. */
    public static boolean verifyPermAndIsSelected(BeforeDoOperationEventArgs args, IFormView view,
        ListSelectedRowCollection selectIds, String entity) {
        if (selectIds == null || selectIds.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileSubTableServiceHelper_0", PROJECT));
            args.setCancel(true);
            return false;
        }
        if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), APP_ID, entity, PERM_MODIFY)) {
            view.showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                ResManager.loadKDString("修改", "SalaryFileSubTableServiceHelper_1", PROJECT)));
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /** A missing record, or one deleted (-2) or discarded (-1), cannot be changed. */
    public static boolean verifyHisDataStatus(BeforeDoOperationEventArgs args, IFormView view, DynamicObject record) {
        String message = null;
        if (record == null) {
            message = ResManager.loadKDString("数据已不存在，请刷新后重试。", "SalaryFileSubTableServiceHelper_2", PROJECT);
        } else if ("-2".equals(record.getString("datastatus")) || "-1".equals(record.getString("datastatus"))) {
            message = ResManager.loadKDString("已删除或已失效的数据不能修改。", "SalaryFileSubTableServiceHelper_3", PROJECT);
        }
        if (message != null) {
            view.showTipNotification(message);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    /** User id of whoever holds the "modify" lock on the record, or null. */
    public static String getDataMutexLockUserId(String pkId, String entityId) {
        String curEntity = getCurrEntity(entityId);
        String groupId = MutexHelper.getMutexGroupId(curEntity, "modify");
        try (DataMutex dataMutex = DataMutex.create()) {
            Map<String, String> lockInfo = dataMutex.getLockInfo(pkId, groupId, curEntity);
            return lockInfo == null ? null : lockInfo.get("userid");
        } catch (IOException e) {
            return null;
        }
    }

    /** Edit page of a history record, carrying its salary file and employee for the preview and the tab title. */
    public static BaseShowParameter getBaseShowParameter(String pkId, String formId, DynamicObject record) {
        if (record == null) {
            return null;
        }
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(Long.valueOf(pkId));
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        DynamicObject salaryFile = record.getDynamicObject("salaryfile");
        if (salaryFile != null) {
            parameter.setCustomParam("salaryfileId", String.valueOf(salaryFile.getLong("id")));
            parameter.setCustomParam("employeeId", String.valueOf(salaryFile.getLong("employee.id")));
            parameter.setCustomParam("salaryfile.employee.name", salaryFile.getString("employee.name"));
        }
        return parameter;
    }
}
