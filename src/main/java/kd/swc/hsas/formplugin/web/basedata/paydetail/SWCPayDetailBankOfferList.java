/*
 * Drives the bank-offer actions of a pay-detail list: exporting selected details to bank offer
 * files, marking exported offers invalid, and opening the template and log lists. Operations are
 * intercepted in beforeDoOperation, where the selection is filtered into eligible rows, the real
 * operation is always cancelled, and modal dialogs are opened instead. Each dialog reports back
 * through closedCallBack or confirmCallBack under a callback id, and that id picks the next step.
 * The eligible ids travel between steps in the page cache under "ids". Export locks those rows and
 * hands them to BankOfferExportService. Invalidation ends in a second, real operation whose result
 * afterDoOperation summarises.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin;
import kd.sdk.swc.hsas.common.events.paydetail.BankOfferFilterEventArgs;
import kd.swc.hsas.business.agencypay.PayDetailLockHelper;
import kd.swc.hsas.business.bankoffer.BankOfferExportService;
import kd.swc.hsas.business.bankoffer.DefaultPayDetailBankOfferExtPlugin;
import kd.swc.hsas.common.dto.BankOfferSelectTplDTO;
import kd.swc.hsas.common.enums.AgencyPayStateEnum;
import kd.swc.hsas.common.enums.BankOfferEnum;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 银行报盘列表
 */

public final class SWCPayDetailBankOfferList extends SWCDataBaseList {
    /** 操作关键字 */
    private static final String BANK_OFFER = "donothing_bankoffer";
    /**
     * Both this key and BANK_OFFER run the same eligibility check; they differ only in which
     * selection dialog opens afterwards.
     */
    private static final String BANK_OFFERMUL = "donothing_bankoffermul";
    private static final String BANK_OFFER_INVALID = "donothing_bankoffer_invalid";
    private static final String BANK_OFFER_LOG = "donothing_openlog";
    private static final String BANK_OFFER_TPL = "donothing_opentpl";
    /**
     * The batch operation that really invalidates offers; it is only invoked from
     * operationInvalidData, after the user has confirmed and given a reason.
     */
    private static final String OP_BANK_OFFER_INVALID = "batch_bankoffer_invalid";
    /** 字符串常量 */
    private static final String CALLBACKID_BANKOFFERINVALIDREASON = "callbackid_bankofferinvalidreason";
    private static final String CALLBACKID_BANKOFFERSELECT = "callbackid_bankofferselect";
    private static final String CALLBACKID_BANKOFFERSECOND = "callbackid_bankoffersecond";

    /**
     * Callback ids are what closedCallBack and confirmCallBack switch on, so each must stay
     * distinct and match the openForm or showConfirm call that registers it.
     */
    private static final String CALLBACKID_BANKOFFERSECONDMUL = "callbackid_bankoffersecondMul";

    private static final String CALLBACKID_BANKOFFEREXPORT = "callbackid_bankofferexport";

    private static final String CALLBACKID_BANKOFFERINVALIDSECOND = "callbackid_bankofferinvalidsecond";

    private static final String BANKOFFERNUM = "bankOfferNum";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Every case relies on the event source being a FormOperate; the selected primary keys are
        // read before the switch even for keys that don't use them.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        ListSelectedRowCollection coll = args.getListSelectedData();
        Object[] ids = coll.getPrimaryKeyValues();
        switch (operateKey) {
            case BANK_OFFER:
            case BANK_OFFERMUL:
                // 选中的数量
                int totalNum = ids.length;
                // 符合报盘条件的数据集合
                DynamicObjectCollection bankOfferCol = getBankOfferColByIds(ids);
                // The distinct bank categories of the eligible rows' paying banks are collected so
                // later dialogs can be limited to those categories.
                Set<Long> bankOfferColIds = bankOfferCol.stream().map(bankOffer -> bankOffer.getLong("agentpaybank.bank_cate"))
                    .collect(Collectors.toSet());
                // 校验成功数量（可导出的数量）
                int enableNum = bankOfferCol.size();
                // openConfirmForm always cancels the platform operation; all further work happens
                // in dialogs and their callbacks.
                openConfirmForm(totalNum, enableNum, args, bankOfferColIds);
                List<String> list = bankOfferCol.stream().map(bankOffer -> bankOffer.getString("id")).collect(Collectors.toList());
                // Only the eligible ids are cached, joined by commas; operationExportData reads
                // them back after the template is chosen, so this key must be written before any
                // export can start.
                getView().getPageCache().put("ids", String.join(",", list));
                break;
            case BANK_OFFER_INVALID:
                // 校验报盘失效的数量
                int enableInvalidNum = getBankOfferInvalidCountByIds(ids);
                // checkInvalidValue cancels the operation in every case, so invalidation itself
                // only runs later through OP_BANK_OFFER_INVALID.
                checkInvalidValue(enableInvalidNum, args);
                break;
            case BANK_OFFER_TPL:
                // The permission check cancels the operation when permission is missing, and the
                // template list is then not opened.
                checkViewPermByUserId("hsas_bankoffertpl", args);
                if (args.isCancel()) {
                    break;
                }
                ListShowParameter show = new ListShowParameter();
                show.setBillFormId("hsas_bankoffertpl");
                show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // CalStepHelper.setPageDrawer is applied to the parameter before showForm so the
                // new tab is set up the same way as the log forms opened elsewhere.
                CalStepHelper.setPageDrawer(this.getView(), show);
                getView().showForm(show);
                break;
            case BANK_OFFER_LOG:
                checkViewPermByUserId("hsas_bankreportlog", args);
                if (args.isCancel()) {
                    break;
                }
                openExportLogForm("hsas_bankreportlog");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_BANK_OFFER_INVALID:
                OperationResult operationResult = args.getOperationResult();
                // The platform's own message is suppressed because openInvalidConfirmForm shows
                // either a success notice or a result form instead.
                operationResult.setShowMessage(false);
                int totalNum = operationResult.getBillCount();
                // Failures are counted as bill count minus successful ids; e.g. 5 bills with 3
                // successes gives 2 failures and opens the result form.
                int enableNum = operationResult.getSuccessPkIds().size();
                openInvalidConfirmForm(totalNum, enableNum);
                // The list is refreshed after invalidation so the changed statuses appear.
                getView().invokeOperation("refresh");
                break;
            case BANK_OFFER_INVALID:
                break;
            default:
                break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only clicks on the bank offer log number column are handled; other hyperlinks keep their
        // default behaviour.
        if (SWCStringUtils.equals("bankofferlog_number", args.getHyperLinkClickEvent().getFieldName())) {
            // The click is always cancelled; the log list opens only with view permission on it.
            args.setCancel(true);
            if (!SWCPermissionServiceHelper.hasViewPermission(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_bankreportlog")) {
                return;
            }
            IListView listView = (IListView) this.getView();
            // The focused row's primary key is a pay-detail id; it is matched against the
            // paydetail field of the record entries, not against a log id.
            Long logId = (Long) listView.getFocusRowPkId();

            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bankofferrrec");
            QFilter filter = new QFilter("entryentity.paydetail", "=", logId);
            DynamicObject[] dynamicObjects = helper.query("id", new QFilter[]{filter});
            // When no record refers to this pay detail, the user is told the data no longer exists
            // and no list is opened.
            if (dynamicObjects.length == 0) {
                String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
                getView().showErrorNotification(errorTips);
                return;
            }
            List<Long> logIds = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

            ListShowParameter show = new ListShowParameter();
            show.setBillFormId("hsas_bankreportlog");
            show.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The ids of all matching records are handed to the log list as a custom parameter so
            // it can open filtered to them.
            show.setCustomParam("defaultLogNumbers", logIds);
            CalStepHelper.setPageDrawer(this.getView(), show);
            getView().showForm(show);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
        case CALLBACKID_BANKOFFERSECOND:
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Every dialog returns a map with an "isOk" flag; a closed dialog or a false flag
            // stops the flow silently. A missing flag would fail on unboxing.
            if (returnData == null || !(Boolean) returnData.get("isOk")) {
                return;
            }
            Set<Long> bankOfferColIds = (Set<Long>) returnData.get("bankOfferColIds");
            // The single-template path: after the user accepts that some rows are excluded, the
            // template selection dialog opens with the eligible bank categories.
            openBankOfferSelectForm(bankOfferColIds);
            break;
        case CALLBACKID_BANKOFFERSECONDMUL:
            Map<String, Object> returnData2 = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData2 == null || !(Boolean) returnData2.get("isOk")) {
                return;
            }
            Set<Long> bankOfferColIds2 = (Set<Long>) returnData2.get("bankOfferColIds");
            // The multi-template path queries again and opens the multi-select dialog.
            openBankOfferSelectMulFormNew(bankOfferColIds2);
            break;
        case CALLBACKID_BANKOFFERINVALIDREASON:
            Map<String, Object> returnData1 = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData1 == null || !(Boolean) returnData1.get("isOk")) {
                return;
            }
            // The reason entered in the reason dialog is passed on to the batch invalidation
            // operation.
            operationInvalidData((String) returnData1.get("reason"));
            break;
        case CALLBACKID_BANKOFFERSELECT:
            Map<String, Object> returnData3 = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData3 == null || !(Boolean) returnData3.get("isOk")) {
                return;
            }
            List<BankOfferSelectTplDTO> selectBankList = (List<BankOfferSelectTplDTO>) returnData3.get("bankOfferData");
            // The templates chosen in the selection dialog drive the export of the cached ids.
            operationExportData(selectBankList);
            break;
        case CALLBACKID_BANKOFFEREXPORT:
            // Closing the export progress dialog refreshes the list so new offer statuses appear.
            getView().invokeOperation("refresh");
            break;
        default:
            break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        switch (callBackId) {
            case CALLBACKID_BANKOFFERINVALIDSECOND:
                // Only a Yes answer to the repeat-payment warning goes on to ask for an
                // invalidation reason; any other result ends the flow.
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    this.openForm(null, "hsas_bankofferinvareason", CALLBACKID_BANKOFFERINVALIDREASON);
                }
                break;
            default:
                break;
        }
    }

    private void checkViewPermByUserId(String entryName, BeforeDoOperationEventArgs args) {
        // Checks view permission on the given entity for the fixed app id; the operation is
        // cancelled only when args is not null.
        boolean permFlag = SWCPermissionServiceHelper.hasViewPermission(this.getCheckRightAppId("/UHMBBGZQ65X"), entryName);
        if(!permFlag && args != null ){
            args.setCancel(true);
        }
    }

    private void operationExportData(List<BankOfferSelectTplDTO> selectBankList) {
        String ids = (String)this.getView().getPageCache().get("ids");
        // Reads back the ids cached in beforeDoOperation, so it must run after that step.
        List<Long> needLockIds = Arrays.stream(ids.split(",")).map(Long::parseLong).collect(Collectors.toList());
        String operate = "donothing_bankoffer";
        // The request trace id serves as the lock owner, and it is passed with the operation key
        // to the export service along with the lock failures.
        String lockUuid = RequestContext.get().getTraceId();
        Map<Long, String> lockFailAndMsgMap =  PayDetailLockHelper.lockData(lockUuid, operate, needLockIds);
        // Rows that could not be locked are dropped from the export list and kept, with their
        // messages, in lockFailAndMsgMap for the service.
        lockFailAndMsgMap.forEach((key, value) -> {
            needLockIds.remove(key);
        });
        // 符合导出条件的数据集合
        DynamicObjectCollection bankOfferCol = getBankOfferColByIds(needLockIds.toArray());
        String recordId = UUID.randomUUID().toString();
        this.getView().getPageCache().put("recordId", recordId);
        // The progress total counts exportable rows plus lock failures; e.g. 10 cached ids with 2
        // lock failures and 8 still eligible give 10.
        int totalNum = bankOfferCol.size() + lockFailAndMsgMap.size();
        Map<String, Object> map = new HashMap<>(16);
        map.put("totalNum", String.valueOf(totalNum));
        map.put("recordId", recordId);
        // The progress dialog is opened before the service call and gets the same recordId, which
        // the service also receives.
        this.openForm(map, "hsas_exportbankprogress", CALLBACKID_BANKOFFEREXPORT);
        BankOfferExportService service = new BankOfferExportService();
        List<Long> idList = bankOfferCol.stream().map(data-> data.getLong("id")).collect(Collectors.toList());
        // Locked rows that are no longer eligible are released here; the service releases the rest.
        needLockIds.removeAll(idList);
        PayDetailLockHelper.unlockData(lockUuid, operate, needLockIds);
        service.checkPayDetailByBankOfferTpl(idList, selectBankList, recordId, this.getView(), map, lockFailAndMsgMap, operate, lockUuid);
    }

    private void operationInvalidData(String invalidReason) {
        OperateOption operateOption = OperateOption.create();
        // The reason rides on the operation option as a variable so the batch operation receives
        // it.
        operateOption.setVariableValue("invalidReason", invalidReason);
        this.getView().invokeOperation(OP_BANK_OFFER_INVALID, operateOption);
    }

    private int getBankOfferInvalidCountByIds(Object[] ids) {
        // 报盘失效时校验逻辑
        QFilter filter = new QFilter("id", "in", ids);
        filter.and(new QFilter("paystate", QCP.not_equals, PayStateEnum.PAID.getCode()));
        filter.and(new QFilter("bankofferstatus", QCP.equals, BankOfferEnum.EXPORTED.getCode()));

        QFilter abandonedFilter = new QFilter("abandonedstatus", QCP.equals, false);
        // A null abandoned status counts as not abandoned, which the export filter in
        // getBankOfferColByIds does not allow.
        abandonedFilter.or(new QFilter("abandonedstatus", QCP.is_null, null));
        filter.and(abandonedFilter);

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        return helper.count(new QFilter[]{filter});
    }

    private void checkInvalidValue(int enableNum, BeforeDoOperationEventArgs args) {
        // With no eligible row the user gets the rule text and nothing more happens.
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.
                    loadKDString("报盘失效失败，只能失效“付款状态”不为“已付款”，“银行报盘状态”为“已导出”，并且“未废弃”的明细。", "SWCPayDetailBankOfferList_1","swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        this.getView().showConfirm(
                ResManager.loadKDString("请确认明细在报盘文件中均未付款，避免重复支付。报盘失效后，可对明细再次导出报盘或对接出纳付款。确定继续？","SWCPayDetailBankOfferList_5", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACKID_BANKOFFERINVALIDSECOND));
        // The operation is cancelled after the confirm is shown; the actual work resumes in
        // confirmCallBack with CALLBACKID_BANKOFFERINVALIDSECOND.
        args.setCancel(true);
    }

    private void openInvalidConfirmForm(int totalNum, int enableNum) {
        int unEnableNum = totalNum - enableNum;
        // A full success gets a plain notification; any failure opens the detailed result form
        // instead.
        if (0 == unEnableNum){
            this.getView().showSuccessNotification(ResManager.loadKDString("报盘失效成功。", "SWCPayDetailBankOfferList_2", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        openInvalidResultForm(totalNum, enableNum, unEnableNum);
    }

    private DynamicObjectCollection getBankOfferColByIds(Object[] ids) {
        // The default pay-state conditions are built first and offered to the extension point, so
        // an extension plugin may change which details count as eligible.
        BankOfferFilterEventArgs filterEvent = getBankOfferFilterEvent();
        QFilter payStateFilter = getPayStateFilter(filterEvent);
        List<QFilter> filterList = Lists.newArrayListWithExpectedSize(10);
        // getPayStateFilter returns null when no condition is left, in which case only the fixed
        // conditions below apply.
        if(payStateFilter != null){
            filterList.add(payStateFilter);
        }
        QFilter filter = new QFilter("id", "in", ids);
        // Fixed conditions no extension can change: selected ids, an allowed offer status, not
        // abandoned, and no account-change bill.
        filter.and(new QFilter("bankofferstatus", "in", BankOfferEnum.getBankOfferArray()));
        filter.and(new QFilter("abandonedstatus", QCP.equals, false));
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);
        // 需要银行卡过滤
        QFilter bankCardFilter = new QFilter("ismustbankcard", QCP.equals, true);
        bankCardFilter.and(new QFilter("perbankcard.id", QCP.not_equals, 0L));
        bankCardFilter.or(new QFilter("ismustbankcard", QCP.equals, false));
        filter.and(bankCardFilter);
        filterList.add(filter);
        // 符合条件的报盘明细
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        // Only id and the paying bank with its bank category are loaded; the callers need nothing
        // more.
        return helper.queryOriginalCollection("id,agentpaybank,agentpaybank.bank_cate", filterList.toArray(new QFilter[]{}));
    }

    /**
     * 		paystate = PayStateEnum.UNPAY.getCode() and paysubjecthis.cashintergrationsys.id = 0 and (onholdstatus = OnHoldStatusEnum.STATUS_RELEASE.getCode() OR onholdstatus == " ")
     * 	 			and	   agencypaystate = AgencyPayStateEnum.NOT_GENERATE.getCode()
     */
    private BankOfferFilterEventArgs getBankOfferFilterEvent() {
        // Default eligibility: unpaid, pay subject without a cash integration system, on-hold
        // status released or a single blank, and no agency payment generated.
        QFilter payStateFilter = new QFilter("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        QFilter paySubjectFilter = new QFilter("paysubjecthis.cashintergrationsys.id", QCP.equals, 0L);
        QFilter onHoldFilter = new QFilter("onholdstatus", QCP.equals, String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()));
        onHoldFilter.or(new QFilter("onholdstatus", QCP.equals, " "));
        QFilter agencyFilter = new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode());
        // Keying each filter by its property lets an extension replace or remove the condition for
        // a given field.
        Map<String, QFilter> fieldFilterMap = new HashMap<>(16);
        fieldFilterMap.put(payStateFilter.getProperty(), payStateFilter);
        fieldFilterMap.put(paySubjectFilter.getProperty(), paySubjectFilter);
        fieldFilterMap.put(onHoldFilter.getProperty(), onHoldFilter);
        fieldFilterMap.put(agencyFilter.getProperty(), agencyFilter);
        BankOfferFilterEventArgs filterEvent = new BankOfferFilterEventArgs(fieldFilterMap);
        // The event is handed to the extension point before it is returned, so any changes it
        // makes are already in place.
        beforeBankOfferFilter(filterEvent);
        return filterEvent;
    }

    public static QFilter getPayStateFilter(BankOfferFilterEventArgs filterEvent) {
        if (filterEvent == null) {
            return null;
        }
        Map<String, QFilter> fieldFilterMap = filterEvent.getFieldFilterMap();
        QFilter extFilter = null;
        // All entries are joined with AND except the pay-subject condition, which is always
        // skipped; e.g. with the four defaults the result is paystate, on-hold and agency state.
        if(!CollectionUtils.isEmpty(fieldFilterMap)) {
            for(Map.Entry<String, QFilter> filterEntry : fieldFilterMap.entrySet()) {
                if (StringUtils.equals(filterEntry.getKey(), "paysubjecthis.cashintergrationsys.id")) {
                    continue;
                }
                // The first entry becomes the base filter and later ones are and-ed onto it; map
                // iteration order does not change the meaning.
                extFilter = (extFilter == null) ? filterEntry.getValue() : extFilter.and(filterEntry.getValue());
            }
        }
        // 付款失败状态默认可报盘
        QFilter presetFilterForPayFail = new QFilter("paystate", QCP.equals, PayStateEnum.PAYFAIL.getCode());
        // Failed payments that are released or blank on hold are offered as a second way in,
        // independent of the other conditions.
        presetFilterForPayFail.and("onholdstatus", "in", new String[]{String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode()), " "});
        QFilter stateFilter;
        // When the event enables this, pay-fail rows are or-ed in; otherwise the result is just
        // the and-ed map filters, possibly null.
        if (filterEvent.isPayFailEffect()) {
            stateFilter = (extFilter == null) ? presetFilterForPayFail : extFilter.or(presetFilterForPayFail);
        } else {
            stateFilter = extFilter;
        }
        return stateFilter;
    }

    private void beforeBankOfferFilter(BankOfferFilterEventArgs event) {

        // A proxy is built over the extension interface with the default implementation as
        // fallback.
        HRPluginProxy<IPayDetailBankOfferExtPlugin> hrPluginProxy = HRPlugInProxyFactory
            .create(new DefaultPayDetailBankOfferExtPlugin(), IPayDetailBankOfferExtPlugin.class,
                "kd.sdk.swc.hsas.business.extpoint.paydetail.IPayDetailBankOfferExtPlugin",
                null);

        // callReplaceIfPresent runs the extension's beforeBankOfferFilter on the shared event; the
        // lambda returns null because only the event's side effects matter.
        hrPluginProxy.callReplaceIfPresent(extPlugin ->{
            ((IPayDetailBankOfferExtPlugin)extPlugin).beforeBankOfferFilter(event);
            return null;
        });

    }

    private void openConfirmForm(int totalNum, int enableNum, BeforeDoOperationEventArgs args, Set<Long> bankOfferColIds) {
        // With no eligible row, the full list of export conditions is shown and the operation is
        // cancelled.
        if (0 == enableNum) {
            this.getView().showErrorNotification(ResManager.
                            loadKDString("银行报盘失败。明细需要满足以下所有条件，才可生成银行报盘：①付款状态为“待付款”且不在付款流程中，或付款状态为“付款失败”；②银行报盘状态为“未导出”或“已失效”；③停缓发状态为空或“解”；④银行卡变更状态为空或“审批不通过”；⑤是否废弃为“否”；⑥银行卡信息完整。",
                    "SWCPayDetailBankOfferList_0", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        int unEnableNum =  totalNum - enableNum;
        String operateKey = ((FormOperate)args.getSource()).getOperateKey();
        // Some rows ineligible: a second confirm form shows the counts first, and its callback
        // resumes the same path the operation key would have taken.
        if(unEnableNum > 0){
            openSecondConfirmForm(totalNum, enableNum, unEnableNum, operateKey, bankOfferColIds);
            args.setCancel(true);
            return;
        }
        // All rows eligible: the selection dialog that matches the operation key opens at once.
        if ("donothing_bankoffer".equals(operateKey)){
            openBankOfferSelectForm(bankOfferColIds);
        }
        if("donothing_bankoffermul".equals(operateKey)){
            openBankOfferSelectMulFormNew(bankOfferColIds);
        }
        args.setCancel(true);
    }

    private void openSecondConfirmForm(int totalNum, int enableNum, int unEnableNum, String operateKey, Set<Long> bankOfferColIds) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("totalNum", totalNum);
        map.put("enableNum", enableNum);
        map.put("unEnableNum", unEnableNum);
        map.put("agentpaybankIds", bankOfferColIds);
        // Only BANK_OFFER maps to the single-template callback; any other key, including
        // BANK_OFFERMUL, gets the multi-template one.
        String callBackId = operateKey.equals(BANK_OFFER) ? CALLBACKID_BANKOFFERSECOND : CALLBACKID_BANKOFFERSECONDMUL;
        this.openForm(map, "hsas_bankoffersecconfim", callBackId);
    }

    private void openBankOfferSelectForm(Set<Long> bankOfferColIds) {
        // The dialog receives the set under "bankOfferColIds" inside the customMap parameter that
        // openForm adds.
        Map<String, Set<Long>> map = Maps.newHashMapWithExpectedSize(16);
        map.put("bankOfferColIds", bankOfferColIds);
        this.openForm(map, "hsas_bankofferselconfim", CALLBACKID_BANKOFFERSELECT);
    }

    private void openBankOfferSelectMulForm() {
        this.openForm(null, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    private void openBankOfferSelectMulFormNew(Set<Long> bankOfferColIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        QFilter filter = getBankQFilter();
        // The query ignores the selected rows: it finds every detail in these bank categories that
        // passes getBankQFilter.
        QFilter idFilter = new QFilter("agentpaybank.bank_cate", "in", bankOfferColIds);
        DynamicObject[] payDetailArr = helper.query("id,approvebill,agentpaybank,agentpaybank.id,agentpaybank.bank_cate,agentpaybank.bank_cate.id", new QFilter[]{filter, idFilter});
        Map<String, Set<Long>> map = Maps.newHashMapWithExpectedSize(16);
        // The dialog gets the distinct bank category ids of the details found, which can be fewer
        // than the categories passed in.
        Set<Long> agentpaybankIds = Arrays.stream(payDetailArr).map(payDetail -> payDetail.getLong("agentpaybank.bank_cate.id")).collect(Collectors.toSet());
        map.put("agentpaybankIds", agentpaybankIds);
        this.openForm(map, "hsas_bankoffermulconfim", CALLBACKID_BANKOFFERSELECT);
    }

    public static QFilter getBankQFilter() {
        // Unlike the extensible filter, this one is fixed and excludes failed payments: unpaid, no
        // agency payment generated, offer not exported or invalidated, not abandoned.
        QFilter filter = new QFilter("paystate", QCP.equals, PayStateEnum.UNPAY.getCode());
        QFilter agencyStateFilter = new QFilter("agencypaystate", QCP.equals, AgencyPayStateEnum.NOT_GENERATE.getCode());
        filter.and(agencyStateFilter);
        QFilter bankofferstatus = new QFilter("bankofferstatus", "in",
                new String[] {String.valueOf(BankOfferEnum.UNDEXPORT.getCode()),String.valueOf(BankOfferEnum.INVALIDED.getCode())});
        filter.and(bankofferstatus);
        QFilter abandonFilter = new QFilter("abandonedstatus", QCP.not_equals, true);
        filter.and(abandonFilter);
        QFilter paySubjectFilter = new QFilter("paysubjecthis.cashintergrationsys.id", QCP.equals, 0L);
        filter.and(paySubjectFilter);
        // Null, a single blank, and released all count as not on hold here.
        QFilter onHoldFilter = new QFilter("onholdstatus", "in", new String[]{null,  " ",String.valueOf(OnHoldStatusEnum.STATUS_RELEASE.getCode())});
        filter.and(onHoldFilter);
        // Rows tied to an account-change bill are left out, as in getBankOfferColByIds.
        QFilter modifyBillFilter = new QFilter("acctmodifybill", "=", 0L);
        filter.and(modifyBillFilter);
        QFilter isNeedBankCardQFilter = new QFilter("ismustbankcard", "=", true);
        isNeedBankCardQFilter.and("perbankcard.id", "!=", 0L);
        return filter;
    }

    private void openInvalidResultForm(int totalNum, int enableNum, int unEnableNum) {
        String title = ResManager.loadKDString("共{0}条发放明细，{1}条报盘失效成功，{2}条失败。","SWCPayDetailBankOfferList_3", "swc-hsas-formplugin", new Object[0]);
        // The message template's three placeholders get total, successful and failed counts, e.g.
        // 5, 3 and 2.
        title = MessageFormat.format(title, totalNum,enableNum, unEnableNum);
        String failMsg = ResManager.loadKDString("只可对付款状态不为“已付款”、银行报盘状态为“已导出”、“未废弃”的明细操作报盘失效。","SWCPayDetailBankOfferList_4", "swc-hsas-formplugin", new Object[0]);
        // The result form shows the title and the single rule message built above.
        FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title, Collections.singletonList(failMsg));
        this.getView().showForm(parameters);
    }

    /**
     * Every modal dialog in this list opens through here; an empty or null map sends no custom
     * parameter, and a null callback id registers no close callback.
     */
    private void openForm(Map map,String formId,String callBackId){
        FormShowParameter para = new FormShowParameter();
        para.setFormId(formId);
        para.getOpenStyle().setShowType(ShowType.Modal);
        // The callback is created on every call even though it is attached only when an id is
        // given.
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackId);
        if(map != null && !map.isEmpty()){
            para.setCustomParam("customMap", map);
        }
        if(callBackId != null){
            para.setCloseCallBack(closeCallBack);
        }
        this.getView().showForm(para);
    }

    private void openExportLogForm(String formId) {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillFormId(formId);
        // The log list opens in the generic list form with the log entity as its bill form.
        showParameter.setFormId("bos_list");
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }
}
