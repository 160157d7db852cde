/*
 * Drives a popup entry grid where each row is a pay detail whose bank card is being changed, and
 * turns confirmed rows into bank account modify bills. Rows are built from the pay detail ids
 * passed in by the caller; the user then sets each row's modify way and auditor, one row at a time
 * or in batch. Each row's bank card fields can be replaced from an employee bank card list. The
 * page cache links these steps: "first"+payDetailId holds a row's original card fields and
 * "last"+payDetailId the newly chosen ones. "hsbs_perbankcard_f7add" holds the row being edited,
 * and VALID_PAY_DETAIL_ID_SET holds the ids kept between the "makesure" check and the user's
 * confirmation. Bill generation locks the pay details, drops ineligible or unlockable ones, groups
 * rows by modify way and auditor, and reports the outcome to the parent before closing.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.events.paydetail.BankAccountModifyFilterEventArgs;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.modifybankaccount.helper.BankAccountModifyHelper;
import kd.swc.hsas.business.modifybankaccount.view.SetCommonViewProperties;
import kd.swc.hsbp.business.coderule.CodeRuleHelper;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCGridUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 银行卡变更信息列表F7
 *
 */
public final class SWCBankAccountModifyF7ListPlugin extends SWCDataBaseList implements SetCommonViewProperties {
    /**
     * Callback id of the confirmation shown by checkModifyInfo; confirmCallBack only generates
     * bills when the closed box carries this id.
     */
    private static final String GEN_MODIFY_BILL_CONFIRM_KEY = "genBankAccountModifyBillConfirmKey";
    /**
     * Page cache key, and the JSON property inside its value, under which checkModifyInfo stores
     * every pay detail id for genBankAccountModifyBillList to read after the confirmation round
     * trip.
     */
    private static final String VALID_PAY_DETAIL_ID_SET = "validPayDetailIdSet";
    public static final Log logger = LogFactory.getLog(SWCBankAccountModifyF7ListPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The "batchoperate" button needs a click listener so that its operation reaches
        // beforeDoOperation, which opens the batch auditor input popup.
        this.addClickListeners("batchoperate");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller passes the pay detail ids through custom params; with none, the grid is left
        // empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams == null || customParams.size() == 0) {
            return;
        }
        // Read as an int count of excluded pay details, so when custom params are present this
        // entry must be there as an integer.
        int invalidPkIdSize = (int) customParams.get("failedPkIdSet");
        JSONArray jsonArray = (JSONArray) customParams.get("successPkIdSet");
        // Elements must already be Long values, because each one is cast directly.
        Set<Long> validPayDetailPkIdSet = jsonArray.stream().map(pkId -> (Long) pkId).collect(Collectors.toSet());
        if (invalidPkIdSize > 0) {
            String errMsg = ResManager.loadKDString("共处理{0}条发放明细，{1}条已在付款流程中，或已进行停缓发，或已在进行银行卡变更，或已废弃，或不需要银行卡信息，已为您自动排除。",
                "SWCBankAccountModifyF7ListPlugin_0", "swc-hsas-formplugin");
            // The total is the kept ids plus the excluded count; for example, 5 kept and 2
            // excluded produce a message with 7 processed and 2 excluded.
            errMsg = MessageFormat.format(errMsg, new Object[] {validPayDetailPkIdSet.size() + invalidPkIdSize, invalidPkIdSize});
            this.getView().showTipNotification(errMsg);
        }
        // 将发放明细的相关信息写入到表格中
        DynamicObject[] payDetailInfoArr = BankAccountModifyHelper.getPayDetailInfoArr(validPayDetailPkIdSet);
        // No loadable pay details means no rows, so model initialisation is skipped entirely.
        if (payDetailInfoArr == null || payDetailInfoArr.length == 0) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are created between beginInit and endInit so that filling the grid does not fire
        // propertyChanged, which would otherwise reset auditors and card fields for every new row.
        model.beginInit();
        // 往表格中设置值，创建明细
        this.createBankAccountEntity(payDetailInfoArr);
        this.getView().scrollIntoView("auditor");
        model.endInit();
        // 更新视图
        this.getView().updateView("paydetail");
    }

    @Override
    public void initialize() {
        // 根据变更依据来设置操作列的可见与否
        setOperationColumnVisibleOrNot();
    }

    /**
     * Registers a per-cell formatter for the "operationcolumnap" column and decides, row by row,
     * which of its action links are shown. Only rows with modify way "3" show any links. On those
     * rows the "history" link appears only after a new card was chosen, meaning a "last" snapshot
     * is cached; the other links always show. Rows with any other modify way hide every link.
     */
    private void setOperationColumnVisibleOrNot() {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            // Package-data events fire for every cell, so other columns and other operation
            // columns are ignored.
            if (pkEvent.getSource() instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn) pkEvent.getSource()).getKey())) {
                DynamicObject rowData = (DynamicObject) pkEvent.getRowData();
                String modifyWay = rowData.getString("acctmodifyway");
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                String payDetailId = rowData.getString("paydetail.id");
                String lastCacheJsonStr = this.getView().getPageCache().get("last" + payDetailId);
                for (OperationColItem item : operationColItems) {
                    if ("3".equals(modifyWay)) {
                        item.setVisible("history".equals(item.getOperationKey()) && lastCacheJsonStr == null ? false : true);
                    } else {
                        item.setVisible(false);
                    }
                }
            }
        });
    }

    /**
     * 变更了变更依据，则统一根据变更依据来改变颜色、审核人、银行卡信息
     *
     * @param e changeData
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 变更依据改变
        if ("acctmodifyway".equals(e.getProperty().getName())) {
            // Auditors and card fields are rewritten first; the recolouring and grid refresh that
            // follow then work on the updated row values.
            resetBankAccountInfoAndAuditor(e.getChangeSet());
            setFontColorForModifiedRows();
            this.getView().updateView("entryentity", 0);
        }
    }

    /**
     * 变更了变更依据后，审核人和银行卡信息也需做变更：
     * 1.变更依据为1（员工变更），则银行卡信息恢复为原始值，审核人为员工本人对应的用户
     * 2.变更依据为2，则银行卡信息恢复为原始值，审核人清空
     * 3.变更依据为3（自定义变更），则银行卡信息为变更后的值，审核人为当前用户
     * @param changeDataArr
     */
    private void resetBankAccountInfoAndAuditor(ChangeData[] changeDataArr) {
        if (changeDataArr == null || changeDataArr.length == 0) {
            return;
        }
        // Employee ids of all changed rows are collected so their users can be resolved in one
        // lookup instead of one per row.
        List<Long> employeeIds = Arrays.stream(changeDataArr)
            .map(obj -> obj.getDataEntity().getLong("salaryfilehis.employee.id")).collect(Collectors.toList());
        // The map goes from employee id to user id; setCurrAuditor uses it only for rows with
        // modify way "1".
        Map<Long, Long> employeeIdUserIdMap = EmployeeHelper.getUserIdMapByEmployeeIds(employeeIds);
        for (ChangeData changeData : changeDataArr) {
            DynamicObject dynamicObject = changeData.getDataEntity();
            // 设置审核人
            setCurrAuditor(dynamicObject, changeData.getRowIndex(), employeeIdUserIdMap);
            // 重置银行卡信息
            String modifyWay = dynamicObject.getString("acctmodifyway");
            // The pay detail id is the suffix of the row's "first"/"last" cache keys.
            long payDetailId = dynamicObject.getLong("paydetail.id");
            reSetBankCardInfo(changeData.getRowIndex(), modifyWay, payDetailId);
        }
    }

    /**
     * 根据变更依据来重置银行卡信息
     * @param rowIndex
     * @param modifyWay
     * @param payDetailId
     */
    private void reSetBankCardInfo(int rowIndex, String modifyWay, long payDetailId) {
        // Sets a row's five card fields from one of its two cached snapshots. Modify way "3" takes
        // the newly chosen card from the "last" snapshot. Any other way restores the original card
        // from the "first" snapshot and repaints the card cells in #333333. A null modify way
        // leaves the row untouched.
        if (modifyWay == null) {
            return;
        }
        IPageCache pageCache = this.getView().getPageCache();
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        String firstCacheJsonStr = pageCache.get("first" + payDetailId);
        String lastCacheJsonStr = pageCache.get("last" + payDetailId);
        // Both snapshots exist only after a card was chosen for this row; until then the row still
        // holds its original values and nothing needs restoring.
        if (lastCacheJsonStr == null || firstCacheJsonStr == null) {
            return;
        }
        if ("3".equals(modifyWay)) {
            // The snapshot keys are the entry field names receivername, payrollacrel, bankaccount,
            // bebank and perbankcard, so each value is written straight to the column of the same
            // name.
            JSON.parseObject(lastCacheJsonStr).forEach((key, val) -> this.getModel().setValue(key, val, rowIndex));
        } else {
            JSON.parseObject(firstCacheJsonStr).forEach((key, val) -> this.getModel().setValue(key, val, rowIndex));
            // This repaints with #333333, a colour setFontColorForModifiedRows never applies, so a
            // row that had its card cells painted #26B175 loses that colouring when it leaves
            // modify way "3".
            BANK_ACCOUNT_PROS.forEach(proKey -> SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, proKey, "#333333"));
        }
    }

    /**
     * 设置当前行的审核人：变更依据为自定义变更时为当前用户，为员工变更时为员工本人对应的用户，为2时清空
     * @param dynamicObject
     * @param rowIndex
     */
    private void setCurrAuditor(DynamicObject dynamicObject, int rowIndex, Map<Long, Long> employeeIdUserIdMap) {
        // Writes the row's auditor according to its modify way. Way "3" takes the current request
        // user. Way "1" takes the user that employeeIdUserIdMap maps the row's employee to, or
        // null when that employee has no mapping. Way "2" clears the auditor. Any other value
        // keeps the auditor unchanged but still refreshes the cell.
        String modifyWay = dynamicObject.getString("acctmodifyway");
        if ("3".equals(modifyWay)) {
            this.getModel().setValue("auditor", RequestContext.get().getCurrUserId(), rowIndex);
        } else if ("1".equals(modifyWay)) {
            Long employeeId = dynamicObject.getLong("salaryfilehis.employee.id");
            if (employeeIdUserIdMap != null) {
                employeeId = employeeIdUserIdMap.get(employeeId);
            }
            this.getModel().setValue("auditor", employeeId, rowIndex);
        } else if ("2".equals(modifyWay)) {
            this.getModel().setValue("auditor", null, rowIndex);
        }
        this.getView().updateView("auditor", rowIndex);
    }

    /**
     * 若变更依据是自定义变更且银行卡信息已变更，则相关银行卡信息字体变更为绿色
     */
    private void setFontColorForModifiedRows() {
        // Scans the whole grid rather than one row, because batch changes and card picks can
        // affect any number of rows.
        IPageCache pageCache = this.getView().getPageCache();
        IClientViewProxy clientService = this.getView().getService(IClientViewProxy.class);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int rowIndex = 0; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject dynamicObject = entryEntity.get(rowIndex);
            String modifyWay = dynamicObject.getString("acctmodifyway");
            long payDetailId = dynamicObject.getLong("paydetail.id");
            String firstCacheJsonStr = pageCache.get("first" + payDetailId);
            String lastCacheJsonStr = pageCache.get("last" + payDetailId);
            // A row is painted only when it is custom-changed and a card was actually picked; rows
            // that fail the test are not repainted here, so reSetBankCardInfo has to restore their
            // colour.
            boolean needModifyColor = firstCacheJsonStr != null && lastCacheJsonStr != null && "3".equals(modifyWay);
            if (needModifyColor) {
                for (String bankAccountPro : BANK_ACCOUNT_PROS) {
                    SWCGridUtils.setGridStyle(clientService, "entryentity", rowIndex, bankAccountPro, "#26B175");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // These operation keys only open popups; the popups' results come back through
        // closedCallBack.
        switch (operateKey) {
            // 变更：跳出F7来进行操作
            case "modify":
                // 打开银行卡信息列表
                openBankAccountView();
                break;
            case "history":
                openBankAccountHistoryView();
                break;
            case "batchoperate":
                openBatchInputF7();
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "makesure":
                // The "makesure" result is handled after the operation has run, so that its
                // validation outcome is known before the confirmation box is shown.
                checkModifyInfo(args);
                break;
            case "deleteentry":
                // Once deleting entry rows leaves nothing to process, the popup closes itself.
                closeViewIfNoValidRow();
                break;
            default:
        }
    }

    private void closeViewIfNoValidRow() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() == 0) {
            this.getView().close();
        }
    }

    /**
     * 检测修改信息是否有效：自定义变更的行需已变更银行卡信息，校验通过后缓存所有发放明细id并弹出确认框
     * @param args
     */
    private void checkModifyInfo(AfterDoOperationEventArgs args) {
        // A failed operation gets a summary; a successful one then requires every row with modify
        // way "3" to have a "last" snapshot. Example: if rows with seq 2 and 5 use way "3" and no
        // card was picked for them, errSeqList is ["2","5"] and no confirmation appears.
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        if (!operationResult.isSuccess()) {
            showOperationResultMulti(operationResult);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        IPageCache pageCache = this.getView().getPageCache();
        List<String> errSeqList = new ArrayList<>(10);
        // Every row's pay detail id is collected regardless of modify way; rows are filtered for
        // eligibility only after the user confirms.
        Set<Long> allPayDetailIdSet = new HashSet<>(16);
        for (DynamicObject entryRowEntity : entryEntity) {
            long payDetailId = entryRowEntity.getLong("paydetail.id");
            allPayDetailIdSet.add(payDetailId);
            if ("3".equals(entryRowEntity.getString("acctmodifyway"))) {
                String lastModifyInfoJsonStr = pageCache.get("last" + payDetailId);
                if (lastModifyInfoJsonStr == null) {
                    errSeqList.add(entryRowEntity.getInt("seq") + "");
                }
            }
        }
        // 弹出错误提示信息
        if (errSeqList.size() > 0) {
            showBankCardInfoOperationResult(errSeqList);
            return;
        }
        // An empty grid has nothing to generate, so the parent is told "successfully" straight
        // away.
        if (allPayDetailIdSet.size() == 0) {
            this.getView().returnDataToParent("successfully");
            this.getView().close();
            return;
        }
        JSONObject validPayDetailIdJSON = new JSONObject();
        validPayDetailIdJSON.put(VALID_PAY_DETAIL_ID_SET, allPayDetailIdSet);
        // The page cache holds strings, so the id set is stored as JSON and parsed back in
        // genBankAccountModifyBillList.
        this.getView().getPageCache().put(VALID_PAY_DETAIL_ID_SET, validPayDetailIdJSON.toJSONString());
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(GEN_MODIFY_BILL_CONFIRM_KEY, this);
        String tipMsg = ResManager.loadKDString("系统将向员工本人和指定处理人发送银行卡变更的待办任务；对于直接变更的银行卡信息，将直接审批通过，并应用变更后的银行卡信息重新生成发放明细并废弃原有明细。确定继续？",
            "SWCBankAccountModifyF7ListPlugin_2", "swc-hsas-formplugin");
        this.getView().showConfirm(tipMsg, MessageBoxOptions.OKCancel, confirmCallBacks);
    }

    /**
     * 展示操作结果
     * @param operationResult
     */
    private void showOperationResultMulti(OperationResult operationResult) {
        // Builds a summary form when validation failed on more than one row. Failing rows are
        // counted by distinct row index from the validate errors, so several errors on one row
        // count once.
        String format = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。",
            "SWCBankAccountModifyF7ListPlugin_7", "swc-hsas-formplugin");
        Set<Integer> failSizeSet = new HashSet<>(16);
        Optional.ofNullable(operationResult).map(OperationResult::getValidateResult).map(ValidateResultCollection::getValidateErrors)
                .ifPresent(
                        validateErrorList -> validateErrorList.stream().filter(validateError -> validateError.getAllErrorInfo() != null).forEach(validateError
                                -> validateError.getAllErrorInfo().forEach(errorInfo -> failSizeSet.add(errorInfo.getRowIndex()))));
        // With zero or one failing row this returns early, leaving the operation result to show
        // its own message.
        if (failSizeSet.size() <= 1) {
            return;
        }
        // Turning off the operation's own message keeps the user from seeing both the platform
        // message and the summary form.
        operationResult.setShowMessage(false);
        int totalSize = this.getModel().getEntryEntity("entryentity").size();
        // Example: 10 rows with failures on 3 distinct row indexes give the title values 10, 7 and
        // 3.
        String title = MessageFormat.format(format, new Object[]{totalSize, totalSize - failSizeSet.size(), failSizeSet.size()});
        String operateName = ResManager.loadKDString("确定", "SWCBankAccountModifyF7ListPlugin_8", "swc-hsas-formplugin");
        List<String> failMsgList = new ArrayList<>(10);
        List<IOperateInfo> errorInfoList = operationResult.getAllErrorOrValidateInfo();
        for(IOperateInfo iOperateInfo : errorInfoList){
            failMsgList.add(iOperateInfo.getMessage());
        }
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName,
                title, failMsgList);
        this.getView().showForm(parameters);
    }

    /**
     * Reports rows with modify way "3" that still lack a new card, identified by their seq values.
     * One such row gets a plain error notification. Several rows get a result form with one
     * message per seq and a success/failure count over the whole grid.
     */
    private void showBankCardInfoOperationResult(List<String> errSeqList) {
        String detailErrMsg = ResManager.loadKDString("第%s行：请先更正银行卡信息。",
            "SWCBankAccountModifyF7ListPlugin_1", "swc-hsas-formplugin");
        if (errSeqList.size() == 1) {
            this.getView().showErrorNotification(String.format(Locale.ROOT, detailErrMsg, errSeqList.get(0)));
        } else {
            int totalSize = this.getModel().getEntryEntity("entryentity").size();
            String format = ResManager.loadKDString("共{0}条数据，校验成功{1}条，失败{2}条。",
                "SWCBankAccountModifyF7ListPlugin_7", "swc-hsas-formplugin");
            List<String> failMsgList = new ArrayList<>(10);
            for (String seq : errSeqList) {
                failMsgList.add(String.format(Locale.ROOT, detailErrMsg, seq));
            }
            String title = MessageFormat.format(format,
                new Object[] {totalSize, totalSize - errSeqList.size(), errSeqList.size()});
            String operateName = ResManager.loadKDString("确定", "SWCBankAccountModifyF7ListPlugin_8",
                "swc-hsas-formplugin");
            FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(operateName,
                title, failMsgList);
            this.getView().showForm(parameters);
        }
    }

    private Set<Long> getValidPayDetailIdList(Set<Long> allPayDetailIdSet) {
        // The filter event is prepared first and passed to the query, so the helper can narrow
        // which pay details still qualify.
        BankAccountModifyFilterEventArgs filterEvent = BankAccountModifyHelper.beforeBankAccountModifyFilterEvent();
        DynamicObject[] pkDyObjArr = BankAccountModifyHelper.queryValidPkIdList(allPayDetailIdSet, filterEvent);
        Set<Long> validPayDetailIdSet = new HashSet<>(16);
        // An empty or null result yields an empty set, so every row is then treated as invalid.
        if (pkDyObjArr == null || pkDyObjArr.length == 0) {
            return validPayDetailIdSet;
        }
        for (DynamicObject pkDyObj : pkDyObjArr) {
            // Only the "id" of each returned object is used.
            validPayDetailIdSet.add(pkDyObj.getLong("id"));
        }
        return validPayDetailIdSet;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Any other callback id, or a result other than Yes, leaves the grid as it is.
        if (GEN_MODIFY_BILL_CONFIRM_KEY.equals(messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            genBankAccountModifyBillList();
        }
    }


    private void genBankAccountModifyBillList() {
        IPageCache pageCache = this.getView().getPageCache();
        String validPayDetailIdJSONStr = pageCache.get(VALID_PAY_DETAIL_ID_SET);
        // Without the cached ids from checkModifyInfo there is nothing to generate.
        if (validPayDetailIdJSONStr == null) {
            return;
        }
        JSONArray validPayDetailIdJsonArr =
            (JSONArray) JSON.parseObject(validPayDetailIdJSONStr).get(VALID_PAY_DETAIL_ID_SET);
        // Each parsed id is cast directly to Long.
        Set<Long> allPayDetailIdSet = validPayDetailIdJsonArr.stream().map(id -> (Long) id).collect(Collectors.toSet());
        String traceId = RequestContext.get().getTraceId();
        // All ids are locked under this request's trace id and the "modifybankacct" key; the
        // returned map holds the ids that could not be locked, with their messages.
        Map<Long, String> lockFailIdMsgMap = PayDetailLockHelper.lockData(traceId, "modifybankacct",
            Lists.newArrayList(allPayDetailIdSet));
        // Eligibility is re-queried after confirmation, so pay details whose state changed while
        // the confirm box was open are left out.
        Set<Long> validPayDetailIdSet = new HashSet<>(16);
        String errorLevel = null;
        DynamicObjectCollection entryEntity = null;
        try {
            validPayDetailIdSet.addAll(getValidPayDetailIdList(allPayDetailIdSet));
            // Ids that failed to lock are removed before any work; they are then neither processed
            // nor unlocked by this request.
            validPayDetailIdSet.removeAll(lockFailIdMsgMap.keySet());
            entryEntity = this.getModel().getEntryEntity("entryentity");
            // Outer key from getModifyWay, inner key from getAuditorAndModifyWay. For example, a
            // row with auditor 100 and modify way "1" lands under "2" and then under "100,1".
            Map<String, Map<String, List<DynamicObject>>> entityGroup = entryEntity.stream()
                .filter(entry -> validPayDetailIdSet.contains(entry.getLong("paydetail.id")))
                .collect(Collectors.groupingBy(getModifyWay(), Collectors.groupingBy(getAuditorAndModifyWay())));

            // The helper also receives the page cache, which holds each row's snapshots, and
            // returns an error level string that is checked only after the locks are released.
            errorLevel = BankAccountModifyHelper.generateBankAccountModifyBill(entityGroup, this.getView().getPageCache());
        } catch (Exception exception) {
            logger.error("SWCBankAccountModifyF7ListPlugin.genBankAccountModifyBillList: ", exception);
            String codeRuleInfo = CodeRuleHelper.getCodeRuleExceptionInfo(exception);
            // Coding rule failures are shown as a notification and the method ends; every other
            // exception propagates.
            if (codeRuleInfo != null) {
                this.getView().showErrorNotification(codeRuleInfo);
                return;
            }
            // Rethrowing the Exception-typed variable compiles without a throws clause because the
            // try body can only throw unchecked exceptions.
            throw exception;
        } finally {
            // Unlocking in finally releases every id this request locked whether generation
            // succeeds, fails or returns early.
            Set<Long> lockedIdSet = new HashSet<>(allPayDetailIdSet);
            lockedIdSet.removeAll(lockFailIdMsgMap.keySet());
            PayDetailLockHelper.unlockData(traceId, "modifybankacct", Lists.newArrayList(lockedIdSet));
        }

        if ("system error".equals(errorLevel)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，请稍后再试或联系管理员。",
                "SWCBankAccountModifyF7ListPlugin_5", "swc-hsas-formplugin"));
            return;
        }
        if ("work flow generate error".equals(errorLevel)) {
            this.getView().showErrorNotification(ResManager.loadKDString("系统异常，提交工作流失败，请前往“银行卡变更单”列表手动提交。",
                "SWCBankAccountModifyF7ListPlugin_6", "swc-hsas-formplugin"));
            return;
        }
        // Some rows were dropped as ineligible or locked. Example: 8 rows with 6 valid ids return
        // {"allSize":8,"invalidSize":2} to the parent; otherwise "successfully" is returned.
        if (entryEntity.size() > validPayDetailIdSet.size()) {
            JSONObject returnData = new JSONObject();
            returnData.put("allSize", entryEntity.size());
            returnData.put("invalidSize", entryEntity.size() - validPayDetailIdSet.size());
            this.getView().returnDataToParent(returnData.toJSONString());
        } else {
            this.getView().returnDataToParent("successfully");
        }
        this.getView().close();
    }

    private Function<DynamicObject, String> getModifyWay() {
        // Only "3" keeps its own group; rows with every other modify way share the "2" group.
        return (entry -> "3".equals(entry.getString("acctmodifyway")) ? "3" : "2");
    }

    private Function<DynamicObject, String> getAuditorAndModifyWay() {
        // Joins the auditor id and the modify way with a comma, so rows are grouped only when both
        // values are equal.
        return (entry -> entry.getLong("auditor.id") + ","
            + entry.getString("acctmodifyway"));
    }

    /**
     * Passes every cached "last" snapshot to the operation as the option variable "lastCacheJson".
     * Selection uses contains, so any page cache key with "last" anywhere in it is included, keyed
     * by its full cache key.
     */
    private void TransmitCacheDataToOp(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        IPageCache pageCache = this.getView().getPageCache();
        JSONObject allLastBankInfoJson = new JSONObject();
        Map<String, String> allPageCache = pageCache.getAll();
        allPageCache.forEach((key, val) -> {
            if (key.contains("last")) {
                allLastBankInfoJson.put(key, val);
            }
        });
        formOperate.getOption().setVariableValue("lastCacheJson", allLastBankInfoJson.toJSONString());
    }

    /**
     * 关闭后回传值
     *
     * @param closedCallBackEvent 返回事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A popup closed without returning data changes nothing.
        if (returnData == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        // The action ids match the popup form names used when they were opened.
        switch (actionId) {
            case "hsas_auditorbatchinput":
                setModifyInfoForEntitySelectedRows(returnData);
                break;
            case "hsbs_perbankcard_f7add":
                updatePersonBankAccountInfo(returnData);
                break;
            default:
        }
    }

    /**
     * 批量设置审核人和变更依据，把变更依据和审核人赋值给所选行
     */
    private void openBatchInputF7() {
        // Batch input applies to the selected rows, so at least one must be selected before the
        // popup opens.
        int[] selectedRows = getEntitySelectedRows();
        if (!checkSelectedRowsValid(selectedRows)) {
            return;
        }
        openPopupOfF7Name("hsas_auditorbatchinput", this, null, true);
    }

    private int[] getEntitySelectedRows() {
        EntryGrid bankAccountModifyEntity = this.getControl("entryentity");
        return bankAccountModifyEntity.getSelectRows();
    }

    private boolean checkSelectedRowsValid(int[] selectedRows){
        if (selectedRows.length == 0) {
            String tipMsg = ResManager.loadKDString("请选择要执行的数据。", "SWCBankAccountModifyF7ListPlugin_3",
                "swc-hsas-formplugin");
            // The tip disappears after 2000 ms.
            this.getView().showTipNotification(tipMsg, 2000);
            return false;
        }
        return true;
    }

    /**
     * 打开人员银行卡列表(用于变更银行卡相关信息)
     */
    private void openBankAccountView() {
        // Works on the focused row, the row whose "modify" action was clicked. The row's original
        // card is snapshotted before the card list opens. Its employee id goes into customParams
        // so the list shows only that employee's cards.
        int currentRowIndex = this.getView().getService(IClientViewProxy.class).getEntryState("entryentity").getFocusRow();
        int acctmodifyway = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getInt("acctmodifyway");
        Map<String, Object> customParams = cacheFirstBankInfoForCurrRow(currentRowIndex);
        Long employeeId = this.getModel().getEntryRowEntity("entryentity", currentRowIndex).getLong("salaryfilehis.employee.id");
        customParams.put("employee.id", employeeId);
        customParams.put("isUpdate", Boolean.TRUE);
        customParams.put("acctmodifyway", acctmodifyway);
        logger.info("SWCBankAccountModifyF7ListPlugin.openBankAccountView: the employee id is {}", employeeId);
        openPopupListOfF7Name("hsbs_perbankcard_f7add", this, customParams);
    }

    /**
     * 设置弹出列表的过滤条件：人员银行卡列表按当前行员工过滤
     *
     * @param showParameter
     * @param mark
     * @param customParams 客户参数
     */
    public void setCustomParamForPopupList(ListShowParameter showParameter, String mark, Map<String, Object> customParams) {
        // Appends an equality filter on the employee id from customParams to the list's existing
        // filters, then installs them as a new filter parameter. Other popup marks are left
        // untouched.
        if ("hsbs_perbankcard_f7add".equals(mark)) {
            List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
            QFilter qFilter = new QFilter("employee.id", "=", customParams.get("employee.id"));
            qFilters.add(qFilter);
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
    }

    /**
     * Records which row is being edited and snapshots its original card fields into customParams.
     * The row index is stored under the popup's name so that updatePersonBankAccountInfo knows
     * which row to write back. The "first" snapshot is created only once per pay detail, so
     * picking a card again keeps the true original values that modify ways "1" and "2" restore.
     */
    private Map<String, Object> cacheFirstBankInfoForCurrRow(int currentRowIndex) {
        Map<String, Object> customParams = Maps.newHashMapWithExpectedSize(8);
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("hsbs_perbankcard_f7add", currentRowIndex + "");
        long payDetailId = getPayDetailId(currentRowIndex);
        customParams.put("paydetail", payDetailId);
        String firstCacheMark = "first" + payDetailId;
        String firstBankInfo = pageCache.get(firstCacheMark);
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        if (firstBankInfo != null) {
            customParams.put("first", firstBankInfo);
        } else {
            JSONObject bankInfoJson = new JSONObject();
            bankInfoJson.put("receivername", entryRowEntity.getString("receivername"));
            bankInfoJson.put("payrollacrel", entryRowEntity.get("payrollacrel.id"));
            bankInfoJson.put("bankaccount", entryRowEntity.getString("bankaccount"));
            bankInfoJson.put("bebank", entryRowEntity.get("bebank.id"));
            // The snapshot keys match the entry field names, which lets reSetBankCardInfo write
            // them back by name.
            bankInfoJson.put("perbankcard", entryRowEntity.get("perbankcard.id"));
            firstBankInfo = bankInfoJson.toJSONString();
            pageCache.put(firstCacheMark, firstBankInfo);
            customParams.put("first", firstBankInfo);
        }
        customParams.put("isCheckDuplicate", Boolean.TRUE);
        customParams.put("perBankCardVId", entryRowEntity.getString("perbankcard.id"));
        return customParams;
    }

    /**
     * Reads the pay detail id that suffixes a row's cache keys.
     */
    private long getPayDetailId(int currentRowIndex) {
        DynamicObject entryRowEntity = this.getModel().getEntryRowEntity("entryentity", currentRowIndex);
        return entryRowEntity.getLong("paydetail.id");
    }

    /**
     * The comparison popup gets the row's original and newly chosen card snapshots; a row where no
     * card has been picked yet opens nothing.
     */
    private void openBankAccountHistoryView() {
        int currentRowIndex = this.getView().getService(IClientViewProxy.class).getEntryState("entryentity").getFocusRow();
        IPageCache pageCache = this.getView().getPageCache();
        long payDetailId = getPayDetailId(currentRowIndex);
        String firstCacheJson = pageCache.get("first" + payDetailId);
        String lastCacheJson = pageCache.get("last" + payDetailId);
        if (firstCacheJson == null || lastCacheJson == null) {
            return;
        }
        Map<String, Object> customParamMap = Maps.newHashMapWithExpectedSize(2);
        customParamMap.put("first", firstCacheJson);
        customParamMap.put("last", lastCacheJson);
        openPopupOfF7Name("hsas_bankacctinfocompare", this, customParamMap, false);
    }

    /**
     * 将当前符合条件的发放明细Id写入到表格中
     * @param payDetailInfoArr
     */
    private void createBankAccountEntity(DynamicObject[] payDetailInfoArr) {
        // Builds one grid row per pay detail, in array order. The auditor defaults to the user
        // mapped to the row's employee, and percontact is 0 when the employee has no contact
        // record. TableValueSetter collects values by field and row index, and
        // batchCreateNewEntryRow then creates all rows at once.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        // 构造映射关系 Map<员工ID，用户ID>
        Map<Long, Long> salaryAndHrPersonMap = tranUserToHrEmployee(Arrays.asList(payDetailInfoArr));
        Map<Long, DynamicObject> perContactMap = BankAccountModifyHelper.getPerContactMapByEmployeeIds(new ArrayList<>(salaryAndHrPersonMap.keySet()));
        for (int i = 0; i < payDetailInfoArr.length; i++) {
            DynamicObject payDetailInfo = payDetailInfoArr[i];
            Long payDetailId = payDetailInfo.getLong("id");
            // The salary file reference may be empty, in which case the row's salaryfilehis is set
            // to null.
            Long salaryFileHisId = getPrimaryValue(payDetailInfo, "salaryfilehis");
            String receiverName = payDetailInfo.getString("perbankcard.username");
            String bankAccount = payDetailInfo.getString("perbankcard.bankcardnum");
            Long payRollAcrel = payDetailInfo.getLong("perbankcard.accountrelation.id");
            Long beRank = payDetailInfo.getLong("perbankcard.bankdeposit.id");
            Long perBankCard = payDetailInfo.getLong("perbankcard.id");
            Long employeeId = payDetailInfo.getLong("salaryfilehis.employee.id");
            DynamicObject perContact = perContactMap.get(employeeId);
            Long perContactId = perContact == null ? 0L : perContact.getLong("id");

            vs.set("auditor", salaryAndHrPersonMap.get(employeeId), i);
            vs.set("paydetail", payDetailId, i);
            vs.set("salaryfilehis", salaryFileHisId, i);
            vs.set("receivername", receiverName, i);
            vs.set("payrollacrel", payRollAcrel, i);
            vs.set("bebank", beRank, i);
            vs.set("bankaccount", bankAccount, i);
            vs.set("perbankcard", perBankCard, i);
            vs.set("percontact", perContactId, i);
        }
        model.batchCreateNewEntryRow("entryentity", vs);
    }

    /**
     * Returns the id of the referenced object, or null when payDetailInfo or the reference is
     * null.
     */
    private Long getPrimaryValue(DynamicObject payDetailInfo, String ctrlLable) {
        Long primaryVal = Optional.ofNullable(payDetailInfo).map(hisInfo -> hisInfo.getDynamicObject(ctrlLable))
            .map(info -> info.getLong("id")).orElse(null);
        return primaryVal;
    }

    /**
     * 将所选的银行卡信息回填到当前行
     * @param returnData
     */
    private void updatePersonBankAccountInfo(Object returnData) {
        // The cached row index is written when the card list opens; without it, the returned card
        // cannot be placed on a row.
        IPageCache pageCache = this.getView().getPageCache();
        String rowIndexStr = pageCache.get("hsbs_perbankcard_f7add");
        if (rowIndexStr == null) {
            return;
        }
        // The chosen card's primary key is taken from the list's returned selection; no selection
        // means no change.
        Long primaryKeyId = (Long)getPrimaryKeyValueOfFromList(returnData).orElse(null);
        if (primaryKeyId == null) {
            return;
        }
        int rowIndex = Integer.parseInt(rowIndexStr);
        long payDetailId = getPayDetailId(rowIndex);
        DynamicObject dynamicObject = BankAccountModifyHelper.queryPersonBankAccountInfo(primaryKeyId);
        String lastBankInfo = getCurrBankCardInfo(dynamicObject);
        // 缓存新变更信息
        this.getView().getPageCache().put("last" + payDetailId, lastBankInfo);
        JSONObject bankInfoJson = JSON.parseObject(lastBankInfo);
        // 相应值设置到当前行上；
        setCurrIndexVal(rowIndex, bankInfoJson);
        // 颜色设置；
        setFontColorForModifiedRows();
        this.getView().updateView("entryentity", rowIndex);
    }

    /**
     * Builds the "last" snapshot with the same keys as the "first" snapshot, mapped from the
     * card's own fields; the row's perbankcard is taken from the card's "sourcevid".
     */
    private String getCurrBankCardInfo(DynamicObject bankAccountInfo) {
        JSONObject currBankInfoJson = new JSONObject();
        currBankInfoJson.put("receivername", bankAccountInfo.getString("username"));
        currBankInfoJson.put("payrollacrel", bankAccountInfo.get("accountrelation.id"));
        currBankInfoJson.put("bankaccount", bankAccountInfo.getString("bankcardnum"));
        currBankInfoJson.put("bebank", bankAccountInfo.get("bankdeposit.id"));
        currBankInfoJson.put("perbankcard", bankAccountInfo.get("sourcevid"));
        return currBankInfoJson.toJSONString();
    }

    /**
     * Writes the snapshot's five card fields onto the given row.
     */
    private void setCurrIndexVal(int rowIndex, JSONObject bankInfoJson) {
        this.getModel().setValue("perbankcard", bankInfoJson.get("perbankcard"), rowIndex);
        this.getModel().setValue("receivername", bankInfoJson.get("receivername"), rowIndex);
        this.getModel().setValue("payrollacrel", bankInfoJson.get("payrollacrel"), rowIndex);
        this.getModel().setValue("bankaccount", bankInfoJson.get("bankaccount"), rowIndex);
        this.getModel().setValue("bebank", bankInfoJson.get("bebank"), rowIndex);
    }

    /***
     * 回传后给所选行赋值
     * @param returnData
     */
    private void setModifyInfoForEntitySelectedRows(Object returnData) {
        // Only a returned "status" of "B" is applied; any other status discards the input.
        Map<String, Object> returnMap = (Map<String, Object>)returnData;
        if (!"B".equals(returnMap.get("status"))) {
            return;
        }
        // With "status" removed, every remaining entry is an entry field key, so the map can be
        // written to the row field by field.
        returnMap.remove("status");
        // Map from each selected row index to the user mapped to that row's employee, used as the
        // auditor for modify way "1".
        Map<Integer, Long> selectRowInfo = getSelectRowAndRelativePersonId();
        IDataModel model = this.getModel();
        for (Map.Entry<Integer, Long> entry : selectRowInfo.entrySet()) {
            // 根据变更依据来设置审核人
            getAuditorIdByBankAccountModifyWay(returnMap, entry.getValue());
            returnMap.forEach((key, val) -> {
                if (val != null) {
                    // Values are set inside init so propertyChanged does not fire; the card reset
                    // that it would trigger is done explicitly just below.
                    model.beginInit();
                    model.setValue(key, val, entry.getKey());
                    model.endInit();
                    this.getView().updateView(key, entry.getKey());
                }
            });
            long payDetailId = getModel().getEntryRowEntity("entryentity", entry.getKey()).getLong("paydetail.id");
            // The batch-chosen modify way decides whether each row shows its original or its newly
            // chosen card.
            reSetBankCardInfo(entry.getKey(), (String)returnMap.get("acctmodifyway"), payDetailId);
        }
        setFontColorForModifiedRows();
        this.getView().updateView("entryentity", 0);
    }

    /**
     * 获取表格中所选行组成的映射：Map<行号，员工对应的用户ID>
     *
     * @return
     */
    private Map<Integer, Long> getSelectRowAndRelativePersonId() {
        // Resolves users in two passes: first row index to employee id, then one lookup from
        // employee id to user, joined back per row. Example: rows 0 and 3 with employees 11 and 12
        // become {0: user of 11, 3: user of 12}, or null where an employee has no user.
        EntryGrid bankAccountModifyEntity = this.getControl("entryentity");
        int[] selectRows = bankAccountModifyEntity.getSelectRows();
        // 选中行对应的人员 :Map<行号, 员工ID>
        Map<Integer, Long> selectRowAndSwcEmployeeMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        IDataModel model = this.getModel();
        List<DynamicObject> bankAccountModifyDys = new ArrayList<>(selectRows.length);
        for (int selectRow : selectRows) {
            DynamicObject bankAccountModifyDy = model.getEntryRowEntity("entryentity", selectRow);
            bankAccountModifyDys.add(bankAccountModifyDy);
            long salaryEmployeeId = bankAccountModifyDy.getLong("salaryfilehis.employee.id");
            selectRowAndSwcEmployeeMap.put(selectRow, salaryEmployeeId);
        }
        // 员工ID和用户ID之间的映射关系 Map<员工ID, 用户ID>
        Map<Long, Long> swcAndHrPersonMap = tranUserToHrEmployee(bankAccountModifyDys);
        // Map<行号, 用户ID>
        Map<Integer, Long> selectRowAndHrPersonMap = Maps.newHashMapWithExpectedSize(selectRows.length);
        for (int selectRow : selectRows) {
            Long salaryEmployeeId = selectRowAndSwcEmployeeMap.get(selectRow);
            selectRowAndHrPersonMap.put(selectRow, swcAndHrPersonMap.get(salaryEmployeeId));
        }
        return selectRowAndHrPersonMap;
    }

    /**
     * 根据变更依据来设置返回值中的审核人
     *
     * @param returnMap
     */
    private void getAuditorIdByBankAccountModifyWay(Map<String, Object> returnMap, Long userID) {
        // Sets "auditor" in returnMap for one row. Way "1" uses the row's employee user, way "2"
        // keeps the auditor entered in the batch popup, and way "3" uses the current user; any
        // other value sets null.
        Long auditorId = null;
        String bankAccountModifyWay = (String) returnMap.get("acctmodifyway");
        if ("1".equals(bankAccountModifyWay)) {
            // 员工变更的：操作人为员工本人对应的用户
            auditorId = userID;
        } else if ("2".equals(bankAccountModifyWay)) {
            // 操作人为指定操作人
            auditorId = (Long) returnMap.get("auditor");
        } else if ("3".equals(bankAccountModifyWay)) {
            // 自定义变更的：操作人为当前操作人
            auditorId = RequestContext.get().getCurrUserId();
        }
        returnMap.put("auditor", auditorId);
    }

    /**
     * 根据员工id查询对应的用户id
     *
     * @param payDetailDys 含员工信息的数据
     * @return Map<员工id, 用户id>
     */
    private Map<Long, Long> tranUserToHrEmployee(List<DynamicObject> payDetailDys) {
        // Returns a map from employee id to user id; an empty input, or no employee ids at all,
        // gives an empty map without calling EmployeeHelper.
        if (SWCListUtils.isEmpty(payDetailDys)) {
            return new HashMap<>(0);
        }
        // Collecting into a set removes duplicate employees before the lookup.
        Set<Long> salaryEmployeeIds = payDetailDys.stream().map(obj -> obj.getLong("salaryfilehis.employee.id")).collect(Collectors.toSet());
        if (salaryEmployeeIds.isEmpty()) {
            return new HashMap<>(0);
        }

        return EmployeeHelper.getUserIdMapByEmployeeIds(new ArrayList<>(salaryEmployeeIds));
    }
}
