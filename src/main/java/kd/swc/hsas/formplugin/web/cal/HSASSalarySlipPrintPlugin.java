/*
 * Intercepts the salary-slip print operation on the calculation-person list, checks the request,
 * and opens a modal print-scheme picker instead of letting the operation run directly.
 * beforeDoOperation first checks the task's post-calculation scheme and reads two cached system
 * parameters: a threshold for printing with no selection, and a hard maximum. It then collects ids
 * either from the selected rows or from a permission-filtered query over the task. Next it runs
 * the print operation server-side to learn which ids pass, and hands only those to
 * showSelectPrintForm, which builds the dialog parameters. Every method reads the task id from the
 * view's custom parameter payrolltaskdataid.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;

/**
 * 打印工资条插件
 */
public final class HSASSalarySlipPrintPlugin extends SWCDataBaseList {

    private static final Log LOGGER = LogFactory.getLog(HSASSalarySlipPrintPlugin.class);

    private static final HRBaseServiceHelper HSAS_CALPERSON_HELPER = new HRBaseServiceHelper("hsas_calperson");
    /**
     * Operation key used for three things: the interception check, the server-side executeOperate
     * call, and the permission operation given to the dialog.
     */
    private static final String KEY_PRINTSALARYSLIP = CalPersonOperationEnum.OP_PRINTSALARYSLIP.getOperationKey();
    /**
     * Fallback for the per-print maximum when SWC_HSAS_CALPERSON_OP_PRINT_MAX_LIMIT is absent or
     * not an integer.
     */
    private static final int PRINT_MAX_LIMIT_DEFAULT = 2000;
    /**
     * Fallback for the no-selection threshold. With both defaults, a full print of 600 rows is
     * refused by this threshold before the 2000 maximum is ever consulted.
     */
    private static final int CALPERSON_OP_PRINT_THRESHOLD_DEFAULT = 500;
    /** 参数key-工资条打印-未选中行时全量打印数量阈值*/
    private static final String SYS_PARAM_CALPERSON_OP_PRINT_THRESHOLD = "SWC_HSAS_CALPERSON_OP_PRINT_THRESHOLD";
    /** 参数key-工资条打印-一次最多可打印数据行数*/
    private static final String SYS_PARAM_PRINT_MAX_LIMIT = "SWC_HSAS_CALPERSON_OP_PRINT_MAX_LIMIT";

    /**
     * Passed to the print dialog as its type parameter.
     */
    private static final String printType = "printPreview";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String opKey = operate.getOperateKey();
        // Any other operation passes through untouched; only the salary-slip print key is
        // intercepted.
        if(HRStringUtils.equals(KEY_PRINTSALARYSLIP, opKey)){
            Object calTaskId = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            // The cast assumes the custom parameter holds a Long. A null or non-positive id skips
            // the scheme check, and a full print then finds zero rows.
            if (calTaskId != null && (Long) calTaskId > 0L) {

                // 校验核算任务的核算后处理类型
                SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
                DynamicObject schemeAfterCalObj = sceneService.getAfterCalObjByTask((Long) calTaskId);
                if (schemeAfterCalObj != null) {
                    Long schemeAfterCalId = schemeAfterCalObj.getLong("id");
                    // 校验：核算后处理为非薪资发放，不支持工资条相关操作
                    if (! (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) == 0)) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                            "该核算任务的核算后处理类型为非薪资发放，不支持进行发放及工资条相关操作。",
                            "CalPayrollTaskSalarySlipList_9", "swc-hsas-formplugin",
                            schemeAfterCalObj.getString("number")));
                        // Cancelling keeps the platform from running the operation itself.
                        args.setCancel(true);
                        return;
                    }
                }
            }

            ListSelectedRowCollection listSelectedRowCollection = ((IListView)this.getView()).getSelectedRows();
            int actualSelectThreshold = getPrintSelectThreshold();
            int printMaxLimit = this.getPrintMaxLimit();
            // From here on the original operation is always cancelled. Printing proceeds only
            // through the explicit executeOperate call and the dialog, so each early return below
            // simply ends with a message.
            args.setCancel(true);
            int totalCount;
            Object[] allIds;
            // No selection means print everything the user may see for the task. With the
            // defaults, 450 rows pass both the threshold (500) and the maximum (2000), while 501
            // rows get the choose-data hint.
            if (listSelectedRowCollection == null || listSelectedRowCollection.isEmpty()) {
                totalCount = (int)this.getCalPersonTotalCount();
                if (totalCount > actualSelectThreshold) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("数据量较大，请选择要执行的数据。",
                                    "HSASSalarySlipPrintPlugin_4", "swc-hsas-formplugin"));
                    return;
                }
                // Reachable only when the threshold is configured above the maximum, e.g.
                // threshold 3000, maximum 2000 and 2500 rows.
                if (totalCount > printMaxLimit) {
                    this.getView()
                            .showMessage(
                                    MessageFormat
                                            .format(
                                                    ResManager.loadKDString("打印失败：最多可打印{0}条数据。",
                                                            "HSASSalarySlipPrintPlugin_1",
                                                            "swc-hsas-formplugin"),
                                                    printMaxLimit));
                    return;
                }
                // Ids come from the same filters as the count, so allIds.length equals totalCount
                // unless the data changed between the two queries.
                allIds = this.getAllCalPersonIds(calTaskId);
                LOGGER.info(
                        "[HSASSalarySlipPrintPlugin] no selection, totalCount={}, allIds.length={}",
                        totalCount, allIds.length);
            } else {
                // Selected rows skip the threshold and are checked only against the maximum.
                if (listSelectedRowCollection.size() > printMaxLimit) {
                    this.getView()
                            .showMessage(
                                    MessageFormat
                                            .format(
                                                    ResManager.loadKDString("打印失败：最多可打印{0}条数据。",
                                                            "HSASSalarySlipPrintPlugin_1",
                                                            "swc-hsas-formplugin"),
                                                    printMaxLimit));
                    return;
                }
                allIds = listSelectedRowCollection.getPrimaryKeyValues();
                totalCount = listSelectedRowCollection.size();
                LOGGER.info("[HSASSalarySlipPrintPlugin] selected, totalCount={}, allIds.length={}",
                        totalCount, allIds.length);
            }

            // Empty when the task id is missing or the filtered query found nothing.
            if (allIds.length == 0) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("打印失败：未找到符合条件的数据，请选择权限内的审核和审批阶段数据进行打印。",
                                        "HSASSalarySlipPrintPlugin_2", "swc-hsas-formplugin"));
                return;
            }
            OperateOption option = OperateOption.create();
            // Runs the print operation server-side over all ids so that its validation decides
            // which rows are printable. The result's success ids, not allIds, are what reach the
            // dialog.
            OperationResult opResult = OperationServiceHelper
                    .executeOperate(KEY_PRINTSALARYSLIP, "hsas_calperson", allIds, option);
            List<Object> successPkIds = opResult.getSuccessPkIds();
            if (!opResult.getAllErrorOrValidateInfo().isEmpty()) {
                LOGGER.warn(
                        "[HSASSalarySlipPrintPlugin] executeOperate has errors: successSize={}, billCount={}, errors={}",
                        successPkIds.size(), opResult.getBillCount(),
                        opResult.getAllErrorOrValidateInfo());
            } else {
                LOGGER.info(
                        "[HSASSalarySlipPrintPlugin] executeOperate result: successSize={}, billCount={}",
                        successPkIds.size(), opResult.getBillCount());
            }
            // Errors alone don't stop printing; only an empty success list does. For example, 10
            // selected with 3 failing still opens the dialog for the other 7.
            if (successPkIds.isEmpty()) {
                this.getView()
                        .showErrorNotification(
                                ResManager.loadKDString("打印失败：未找到符合条件的数据，请选择权限内的审核和审批阶段数据进行打印。",
                                        "HSASSalarySlipPrintPlugin_2", "swc-hsas-formplugin"));
                return;
            }
            // totalCount is the requested count, shown next to the printable count in the dialog
            // text.
            this.showSelectPrintForm(totalCount, successPkIds);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only delegates to the base class; nothing runs after the print operation here.
        super.afterDoOperation(args);
    }

    /**
     * Re-checks the maximum against the requested count, then opens hsas_salslipprintselect
     * modally with the printable ids, the entity form id, permission identifiers and task context.
     * The limit is reloaded rather than passed in, so a parameter changed between the two reads
     * takes effect here.
     */
    private void showSelectPrintForm(int totalCount, List<Object> pkids) {
        // 二次校验最多可打印数量
        int printMaxLimit = this.getPrintMaxLimit();
        if (totalCount > printMaxLimit) {
            this.getView()
                    .showMessage(
                            MessageFormat
                                    .format(
                                            ResManager.loadKDString("打印失败：最多可打印{0}条数据。",
                                                    "HSASSalarySlipPrintPlugin_1",
                                                    "swc-hsas-formplugin"),
                                            printMaxLimit));
            return;
        }
        // 提示弹窗增加选中数量提示
        String text = MessageFormat.format(ResManager.loadKDString(
                "仅可对权限内审核和审批阶段的数据进行工资条打印。本次选中数据{0}条，可打印数据{1}条。请选择打印方案。",
                "HSASSalarySlipPrintPlugin_3", "swc-hsas-formplugin"), totalCount,
                pkids.size());
        // Mobile views take the entity type id from the form config instead of the list's bill
        // form id.
        String formId = ((IListView)this.getView()).getBillFormId();
        if (this.getView() instanceof IMobileView) {
            FormConfig fc = this.getView().getFormShowParameter().getFormConfig();
            formId = fc.getEntityTypeId();
        }
        FormShowParameter param = new FormShowParameter();
        param.getOpenStyle().setShowType(ShowType.Modal);
        param.setFormId("hsas_salslipprintselect");
        param.setCustomParam("formid", formId);
        // Only ids that passed executeOperate are sent, so the dialog never sees rows that failed
        // validation.
        param.setCustomParam("pkids", pkids);
        param.setCustomParam("type", printType);
        param.setCustomParam("showalltpl", Boolean.TRUE);
        param.setCustomParam("text", text);
        // The permission app, entity and operation let the dialog check rights for hsas_calperson
        // and the print key, using the same app id as the count and id queries.
        param.setCustomParam("permAppId", this.getCheckRightAppId("/UHMBBGZQ65X"));
        param.setCustomParam("permEntityNumber", "hsas_calperson");
        param.setCustomParam("permOperateNumber", KEY_PRINTSALARYSLIP);
        // The task id is sent both as a top-level parameter and inside extParam.
        Object calTaskId = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        param.setCustomParam("calTaskId", calTaskId);
        // 扩展参数
        Map<String, Object> map = new HashMap<>(16);
        map.put("calTaskId", calTaskId);
        map.put("calruleVid", this.getView().getFormShowParameter().getCustomParam("calRuleVId"));
        map.put("payrollGroupVid", getView().getFormShowParameter().getCustomParam("payrollgroupv"));
        param.setCustomParam("extParam", map);
        this.getView().showForm(param);
    }

    /**
     * 获取未选中行时全量打印数量阈值
     *
     * @return 全量打印数量阈值
     */
    private int getPrintSelectThreshold() {
        // Loads only this key from the cached custom system parameters. A missing key yields the
        // default of 500, and a value such as "abc" fails parsing and falls back to 500 too. A
        // zero or negative value parses normally, so any non-empty full print exceeds it.
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_CALPERSON_OP_PRINT_THRESHOLD);
        Map<String, String> systemParam =
                SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String thresholdStr = MapUtils.getString(systemParam,
                SYS_PARAM_CALPERSON_OP_PRINT_THRESHOLD,
                String.valueOf(CALPERSON_OP_PRINT_THRESHOLD_DEFAULT));
        try {
            return Integer.parseInt(thresholdStr);
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid system param {}={}, use default {}", SYS_PARAM_CALPERSON_OP_PRINT_THRESHOLD,
                    thresholdStr, CALPERSON_OP_PRINT_THRESHOLD_DEFAULT);
            return CALPERSON_OP_PRINT_THRESHOLD_DEFAULT;
        }
    }

    /**
     * 获取最多可打印数据数量
     *
     * @return 最多可打印数据数量
     */
    private int getPrintMaxLimit() {
        // Same lookup as the threshold. A missing or unparsable value gives 2000, and a value of 0
        // refuses every print, including the re-check in showSelectPrintForm.
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_PRINT_MAX_LIMIT);
        Map<String, String> systemParam =
                SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String limitStr =
                MapUtils.getString(systemParam, SYS_PARAM_PRINT_MAX_LIMIT,
                        String.valueOf(PRINT_MAX_LIMIT_DEFAULT));
        try {
            return Integer.parseInt(limitStr);
        } catch (NumberFormatException e) {
            LOGGER.warn("Invalid system param {}={}, use default {}", SYS_PARAM_PRINT_MAX_LIMIT,
                    limitStr, PRINT_MAX_LIMIT_DEFAULT);
            return PRINT_MAX_LIMIT_DEFAULT;
        }
    }

    /**
     * 全量打印时的数据量
     *
     * @return 符合权限条件的数据总量
     */
    private long getCalPersonTotalCount() {
        // Reads the task id itself rather than taking it as a parameter, unlike
        // getAllCalPersonIds.
        Object calTaskId = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        if (calTaskId != null && (Long) calTaskId > 0L) {
            // Filters come from CalPersonListHelper using the view, the task id and the print
            // operation's permission, so the count covers only rows the user may print.
            QFilter[] filters = CalPersonListHelper.buildCalPersonQueryFilters(this.getView(),
                    (Long) calTaskId, null, CalPersonOperationEnum.OP_PRINTSALARYSLIP.getPermission(),
                    this.getCheckRightAppId("/UHMBBGZQ65X"));
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            return helper.count(filters);
        } else {
            return 0L;
        }
    }

    /**
     * 获取全量打印时的数据Id
     *
     * @return 全量打印时的数据Id
     */
    private Object[] getAllCalPersonIds(Object calTaskId) {
        if (calTaskId != null && (Long) calTaskId > 0L) {
            QFilter[] filters = CalPersonListHelper.buildCalPersonQueryFilters(this.getView(),
                    (Long) calTaskId, null, CalPersonOperationEnum.OP_PRINTSALARYSLIP.getPermission(),
                    this.getCheckRightAppId("/UHMBBGZQ65X"));
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
            // Fetches only the id column and collects each row's primary key in query order.
            DynamicObject[] rows = helper.query("id", filters);
            List<Object> ids = new ArrayList<>(rows.length);
            for (DynamicObject row : rows) {
                ids.add(row.getPkValue());
            }
            return ids.toArray();
        } else {
            // Matches the zero count returned for the same missing task id, which
            // beforeDoOperation then reports as no data found.
            return new Object[0];
        }
    }
}
