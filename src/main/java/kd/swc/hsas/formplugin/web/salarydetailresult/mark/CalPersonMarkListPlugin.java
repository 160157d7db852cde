/*
 * Lists the marks recorded for one calculation person and lets the user delete selected marks.
 * Before binding, it loads every mark of the calculation task passed in and keeps only those of
 * the given calculation person, filling the entry grid with reason, time and mark id. The delete
 * operation is always cancelled in beforeDoOperation after several checks: rows must exist, rows
 * must be selected, and the user must hold data-rule permission on the person. It then asks for
 * confirmation, and only a Yes in confirmCallBack deletes the rows from the grid and from storage
 * and writes an operation log entry.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 标记列表
 */
public final class CalPersonMarkListPlugin extends SWCDataBaseEdit {

    private static final String MARK_LIST_ENTRY = "marklistentry";
    private static final String DEL_MARK = "donothing_delmark";
    /**
     * Ties the confirmation dialog opened by delMarkCheck to the handling in confirmCallBack.
     */
    private static final String DEL_MARK_CALL_BACK = "delMarkCallBack";

    @Override
    public void beforeBindData(EventObject e) {
        loadMarkInfoToEntry();
    }

    /**
     * 操作前检查
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, DEL_MARK)) {
            delMarkCheck(args);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Closing the dialog with anything other than Yes leaves the marks untouched.
        if (SWCStringUtils.equals(callBackId, DEL_MARK_CALL_BACK) && MessageBoxResult.Yes.equals(result)) {
            delSelectedMarkInfo();
            MultiLangEnumBridge enumBridge = new MultiLangEnumBridge(
                    "删除标记成功", "CalPersonMarkListPlugin_5",
                    "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(getView(), DEL_MARK, "", enumBridge);

        }
    }

    /**
     * Mark ids are collected before deleteEntryRows because deleting shifts row indexes, so
     * reading afterwards would pick the wrong rows or run past the end. For selected rows [0, 2],
     * the ids of rows 0 and 2 are captured first, then both rows are removed and the ids are
     * passed with the person id to the helper for deletion from storage.
     */
    private void delSelectedMarkInfo() {
        EntryGrid grid = getView().getControl(MARK_LIST_ENTRY);
        int[] selectRows = grid.getSelectRows();
        int size = selectRows.length;
        if (size == 0) {
            return;
        }

        DynamicObjectCollection markList = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        if (markList == null) {
            return;
        }

        // 获取选中行的标记ID
        long[] markIds = new long[size];
        for (int i = 0; i < size; i++) {
            int index = selectRows[i];
            DynamicObject markObj = (DynamicObject) markList.get(index);
            markIds[i] = markObj.getLong("markid");
        }

        // 删除列表数据
        getModel().deleteEntryRows(MARK_LIST_ENTRY, selectRows);
        // Casting to the primitive long requires the caller to have passed calPersonId.
        long calPersonId = (Long) getView().getFormShowParameter().getCustomParam("calPersonId");

        SalaryDetailResultMarkListHelper helper = new SalaryDetailResultMarkListHelper();
        helper.delCalPersonMarkInfo(markIds, calPersonId);

        getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "CalPersonMarkListPlugin_3", "swc-hsas-formplugin"));
    }

    private void delMarkCheck(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection markColl = this.getModel().getEntryEntity(MARK_LIST_ENTRY);
        if (markColl == null || markColl.size() == 0) {
            // 没有数据，提示退出。
            getView().showTipNotification(ResManager.loadKDString("暂无数据，无法执行该操作。", "CalPersonMarkListPlugin_0",
                    "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        // 直接检查是否选行
        EntryGrid grid = getView().getControl(MARK_LIST_ENTRY);
        int[] selectRows = grid.getSelectRows();
        int size = selectRows.length;
        if (size == 0) {
            // 未选择行
            args.setCancel(true);
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "CalPersonMarkListPlugin_1", "swc-hsas-formplugin"));
            return;
        }

        // 数据规则权限检查
        boolean checkResult = markOperationCheck(args);
        if (!checkResult) {
            return;
        }

        // 前端对话框提示 删除标记后无法恢复，请确认是否删除标记
        args.setCancel(true);
        // 弹出确认对话框
        getView().showConfirm(ResManager.loadKDString("删除标记后无法恢复，请确认是否删除标记。",
                "CalPersonMarkListPlugin_2",
                "swc-hsas-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DEL_MARK_CALL_BACK));
    }

    /**
     * The check is made against the cancel-mark operation key rather than the delete key. On
     * failure, an error naming the calculation-person entity is shown and the operation is
     * cancelled.
     */
    private boolean markOperationCheck(BeforeDoOperationEventArgs args) {
        String entityName = EntityMetadataCache.getDataEntityType("hsas_calperson").getDisplayName().getLocaleValue();
        Long calPersonId = (Long) getView().getFormShowParameter().getCustomParam("calPersonId");

        boolean checkResult = checkDataPermission(calPersonId, "donothing_cancelmark", this.getCheckRightAppId("/UHMBBGZQ65X"));
        if (!checkResult) {
            // 校验维度不通过
            String msg = String.format(Locale.ROOT,
                    ResManager.loadKDString("不能取消标记。您没有“%1$s”“取消标记”的数据规则权限，请联系管理员。",
                            "CalPersonMarkListPlugin_8", "swc-hsas-formplugin"),
                    entityName);
            getView().showErrorNotification(msg);
            args.setCancel(true);
            return false;
        }
        return true;

    }

    /**
     * 检查用户当前单据是否符合维度条件
     */
    private boolean checkDataPermission(Long calPersonId, String opKey, String appId) {
        // Combines an id filter with the user's data-rule filters and passes only when exactly one
        // calculation person matches, meaning the person exists and falls inside the user's rules.
        QFilter filter = new QFilter("id", "in", calPersonId);
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilterByOpKey(appId, "hsas_calperson", opKey);
        if (authorizedDataRuleQFilter == null) {
            //无任何权限
            filter.and(new QFilter("1", "!=", 1));
        } else {
            authorizedDataRuleQFilter.forEach(filter::and);
        }
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        int count = calPersonHelper.count(filter.toArray());
        if (count != 1) {
            return false;
        }
        return true;
    }

    /**
     * 加载已标记信息到标记列表
     *
     */
    private void loadMarkInfoToEntry() {
        // Both ids must be passed by the caller; if either is missing, the grid keeps its existing
        // rows.
        Long calTaskId = (Long) getView().getFormShowParameter().getCustomParam("calTaskId");
        if (calTaskId == null) {
            return;
        }
        Long calPersonId = (Long) getView().getFormShowParameter().getCustomParam("calPersonId");
        if (calPersonId == null) {
            return;
        }

        SalaryDetailResultMarkListHelper markHelper = new SalaryDetailResultMarkListHelper();
        // 获取整个核算任务下全部人员的标记信息
        Map<Long, List<DynamicObject>> allCalPersonMarkMap = markHelper.getAllCalPersonMarkInfoByCalTaskId(calTaskId);
        if (allCalPersonMarkMap == null || allCalPersonMarkMap.size() == 0) {
            return;
        }

        // Marks are fetched for the whole task and then narrowed to this person; if the person has
        // none, the grid is left as it was and is not cleared.
        List<DynamicObject> markList = allCalPersonMarkMap.get(calPersonId);
        if (markList == null || markList.size() == 0) {
            return;
        }

        getModel().deleteEntryData(MARK_LIST_ENTRY);

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit enclose the batch fill so the rows are added as initialization;
        // updateView then refreshes the grid, since it is not redrawn automatically.
        model.beginInit();

        // 获取各值
        String markReason;
        Date markTime;
        long markId;

        TableValueSetter vs = new TableValueSetter();
        vs.addField("markreason");
        vs.addField("marktime");
        // The field order here must match the argument order of addRow below; marktime is taken
        // from the mark's createtime, and markid from its id.
        vs.addField("markid");
        for (DynamicObject dataObj : markList) {
            markReason = dataObj.getString("markreason");
            markTime = dataObj.getDate("createtime");
            markId = dataObj.getLong("id");

            vs.addRow(markReason, markTime, markId);
        }
        model.batchCreateNewEntryRow(MARK_LIST_ENTRY, vs);

        model.endInit();
        getView().updateView(MARK_LIST_ENTRY);
    }
}
