/*
 * Drives the edit form of a salary-payment account configuration record, which holds default rules
 * in the "opentryentity" entry and special rules in the "specialentryentity" entry. Special rules
 * are edited in the modal form "hsas_payaccountusecfg". Each special row is also kept as a JSON
 * list in the page cache under "specialRuleList", where the list index equals the row index, and
 * the close callback reads the edited rule back by that index. Save, submit and confirmchange
 * first pass checkData, which can cancel the operation and ask for confirmation. Audit, enable and
 * disable look for a conflicting available record and open the "hsas_editauditconfirm" dialog.
 * Accepting either prompt re-invokes the same operation with the "ignoreCheck" and "afterconfirm"
 * options, so the checks do not run twice. A country change asks before it clears both rule
 * entries, and restores the previous country when refused.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.approve.ApproveSettingHelper;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.datachanged.BizChangedHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCJSONUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * desc: 薪资发放账户配置基础资料表单插件
 */
public final class PaySalaryAccountConfigPlugin extends PaySalaryAccountConfigBasePlugin {

    /**
     * Used only to note JSON conversion failures before they are rethrown as KDBizException.
     */
    private Log log = LogFactory.getLog(PaySalaryAccountConfigPlugin.class);
    /**
     * Both the model field key and the page-cache key that holds the previous country id, which is
     * needed to undo a refused country change.
     */
    private static final String COUNTRY = "country";
    /**
     * 动作标识
     */
    private static final String AUDIT = "audit";
    /**
     * These operation keys double as close-callback ids: showEditAuditConfirmForm registers the
     * operate key as the action id, which is why closedCallBack switches on the same strings.
     */
    private static final String DISABLE = "disable";
    private static final String ENABLE = "enable";
    private static final String SAVE = "save";
    private static final String CLOSE = "close";

    /**
     * 操作参数key
     */
    private static final String OPPARAM_AFTERCONFIRM = "afterconfirm";

    /**
     * 特殊规则分录
     */
    private static final String SPECIALENTITY = "specialentryentity";

    /**
     * 特殊规则-查看
     */
    private static final String VIEW = "donothing_view";

    /**
     * 特殊规则-检查数据
     */
    private static final String CHECK = "donothing_check";

    /**
     * Handled twice: beforeDoOperation blocks it when no country is chosen, and afterDoOperation
     * opens the special rule form with seq equal to the current row count, so that the rule is
     * appended.
     */
    private static final String ADDSPECIAL = "add_special";


    /**
     * 回调标识
     */
    private static final String CALL_BACK_COUNTRY = "call_back_country";
    private static final String CALL_SELECT_COUNTRY = "call_select_country";
    /**
     * Registered by getSpecialForm; the returned map carries "isOk" and the row index "seq".
     */
    private static final String CALL_BACK_SPECIAL = "call_back_special";
    /**
     * Callback of the checkData confirmation; the pending operate key is parked in the page cache
     * under "operateKey" until the answer arrives.
     */
    private static final String CALL_BACK_CHECK_DATA = "call_back_check_data";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //预加载默认规则以及特殊规则到页面缓存中
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        this.setLabelValue("labelap",
                ResManager.loadKDString("请确保每一行规则都能定位到唯一的银行卡,否则将影响薪资发放设置的自动生成。",
                        "PaySalaryAccountConfigPlugin_7", "swc-hsas-formplugin", new Object[0]));
        // Display fields and the special-rule cache are prepared only for VIEW, EDIT and ADDNEW;
        // any other status leaves them unset.
        switch (operationStatus) {
            // Inside this enum switch, VIEW and EDIT are OperationStatus constants, not this
            // class's VIEW string constant.
            case VIEW:
            case EDIT:
                // Must run before the special-rule cache is built, because both write display
                // values into the entry rows that updateView then sends.
                preloadDefaultRule();
                SWCPageCache cache = new SWCPageCache(this.getView());
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                this.getView().updateView("specialentryentity");
                break;

            case ADDNEW:
                preloadDefaultRule();
                // A new record gets a preset control strategy before binding.
                this.getModel().setValue("ctrlstrategy", "7");

                cache = new SWCPageCache(this.getView());
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                this.getView().updateView("specialentryentity");
                break;
            default:
                break;
        }
        //设置下拉框必填
        ((ComboEdit) this.getControl("opsalaryitemshow")).setMustInput(true);
        ((ComboEdit) this.getControl("oppaycurrencyshow")).setMustInput(true);
        // The preload steps write display values into entry rows; clearing the flag keeps those
        // writes from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // History-version pages show a snapshot, so its identity fields and country are locked.
        if (BaseDataHisHelper.isHisPage(this.getView())) {
            this.getView().setEnable(Boolean.FALSE, new String[] { "number", "name", COUNTRY });
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // The old country is captured here so that confirmCallBack can restore it if the user
        // refuses the change.
        Object oldObj = e.getChangeSet()[0].getOldValue();
        switch (fieldKey) {
            case COUNTRY:
                // With both rule entries empty there is nothing to lose, so the change is accepted
                // silently and no previous id is cached.
                if (this.getModel().getEntryEntity("opentryentity").isEmpty() && this.getModel()
                        .getEntryEntity("specialentryentity").isEmpty()) {
                    return;
                }
                // changeCountry only opens the confirmation; the answer arrives later in
                // confirmCallBack, by which time the old id below is already cached.
                changeCountry();
                String id = oldObj == null ? null : ((DynamicObject) oldObj).getString("id");
                this.getView().getPageCache().put(COUNTRY, id);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs beforeDoOperationEventArgs) {
        FormOperate operate = (FormOperate) beforeDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case SAVE:
            case "submit":
            case "confirmchange":
                // A missing "ignoreCheck" marks a first attempt; the callbacks set it to "1" when
                // they re-invoke the operation after the user confirms, which skips checkData.
                if (SWCStringUtils.isEmpty(operate.getOption().getVariableValue("ignoreCheck", null))) {
                    // checkData has already cancelled the operation and shown its own message, so
                    // the remaining checks are skipped.
                    if (!checkData(beforeDoOperationEventArgs, operateKey)) {
                        return;
                    }
                }
                // 修改的情况
                if ("confirmchange".equals(operateKey)) {
                    checkAuditAndEnableData(beforeDoOperationEventArgs);
                }
                // 不需要审核时的保存
                if (SAVE.equals(operateKey) && !HRBaseDataConfigUtil.getAudit("hsas_payaccountcfg")) {
                    checkAuditAndEnableData(beforeDoOperationEventArgs);
                }
                break;
            case AUDIT:
            case ENABLE:
                // 审核和启用操作
                checkAuditAndEnableData(beforeDoOperationEventArgs);
                break;
            case DISABLE:
                // 禁用操作
                checkDisableData(beforeDoOperationEventArgs);
                break;
            // Both row-adding paths need a country first, because the special rule form is opened
            // with the country id.
            case "newentry":
            case ADDSPECIAL:
                if (isNotSelectCountry()) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先维护国家/地区。",
                            "PaySalaryAccountConfigBasePlugin_0", "swc-hsas-formplugin", new Object[0]));
                    beforeDoOperationEventArgs.setCancel(true);
                }
                break;
            // VIEW and CHECK both open the special rule form on the focused row with isModify
            // true; only VIEW forces read-only status.
            case VIEW:
                //特殊规则-查看
                FormShowParameter showParameter = getSpecialForm();
                showParameter.setStatus(OperationStatus.VIEW);
                //分录所在行
                IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                // The focused row index is read from the client entry state and becomes the "seq"
                // that the callback uses to find the row again.
                int row = proxy.getEntryState("specialentryentity").getFocusRow();
                openSpecialRuleForm(showParameter, true, row);
                break;
            case CHECK:
                //特殊规则-检查数据
                showParameter = getSpecialForm();
                proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                row = proxy.getEntryState("specialentryentity").getFocusRow();
                openSpecialRuleForm(showParameter, true, row);
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case SAVE:
            case "submit":
            case "unsubmit":
            case DISABLE:
            case AUDIT:
            case ENABLE:
            case "confirmchange":
                // After unsubmit the bill status returns to EDIT, so the form can be edited again.
                if ("unsubmit".equals(operateKey)) {
                    ((BillShowParameter) this.getView().getFormShowParameter()).setBillStatus(BillOperationStatus.EDIT);
                }
                OperationResult operationResult = args.getOperationResult();
                RefObject<String> id = new RefObject<>();
                // An "id" option exists only when closedCallBack re-invoked the operation after
                // the replacement dialog returned an id. After success that id is passed to
                // PaySalarySettingHelper.disableBo as a one-element list.
                if (operationResult.isSuccess()) {
                    if (((FormOperate) args.getSource()).getOption().tryGetVariableValue("id", id)) {
                        PaySalarySettingHelper.disableBo(Collections.singletonList(Long.parseLong(id.getValue())));
                    }

                }
                this.getView().updateView("specialentryentity");
                break;
            case ADDSPECIAL:
                //特殊规则，新建
                FormShowParameter showParameter = getSpecialForm();
                // seq equals the row count, one past the last row; for example, with 3 rows seq is
                // 3, so setSpecialEntity appends a row instead of overwriting one.
                openSpecialRuleForm(showParameter, false,
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("specialentryentity").size());
                break;
            case "movesepentryup":
            case "movesepentrydown":
                // Moving rows changes their order, so the cache, which is indexed by row, is
                // rebuilt to stay aligned with the entry.
                SWCPageCache cache = new SWCPageCache(this.getView());
                cache.put("specialRuleList", preloadSpecialRuleToCache());
                break;
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case CALL_BACK_SPECIAL:
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                // A null return means the dialog closed without returning data, and nothing is
                // changed.
                if (returnData == null) {
                    return;
                }
                if ((Boolean) returnData.get("isOk")) {
                    // seq is the row the dialog was opened for. For a new rule it equals the row
                    // count, so the cached list must already hold that index when this runs, or
                    // get throws.
                    Integer seq = (Integer) returnData.get("seq");
                    SWCPageCache cache = new SWCPageCache(this.getView());
                    List<String> specialRuleList = cache.get("specialRuleList", ArrayList.class);
                    //赋值到对应分录中
                    try {
                        PaySalAccountConfigDTO dto =
                                (PaySalAccountConfigDTO) SWCJSONUtils
                                        .cast(specialRuleList.get(seq), PaySalAccountConfigDTO.class);
                        setSpecialEntity(seq, dto);
                    } catch (IOException e) {
                        log.info("JSON error");
                        throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
                    }
                }
                break;


            // These ids come from showEditAuditConfirmForm. When the replacement or disable dialog
            // returns isOk, the same operation is run again.
            case AUDIT:
            case ENABLE:
            case DISABLE:
            case SAVE:
            case "confirmchange":
                returnData = (Map<String, Object>) event.getReturnData();
                if (returnData == null) {
                    return;
                }
                if ((Boolean) returnData.get("isOk")) {
                    // 确认后再调用操作
                    OperateOption operateOption = OperateOption.create();
                    // "afterconfirm" makes checkAuditAndEnableData and checkDisableData skip, and
                    // "ignoreCheck" skips checkData; without both options the dialog would reopen
                    // on every retry.
                    operateOption.setVariableValue("afterconfirm", "true");
                    operateOption.setVariableValue("ignoreCheck", "1");
                    // 返回的对象
                    Object idObj = returnData.get("id");
                    // The id arrives as an untyped map value, so it is read through Number and
                    // converted to a long; when it is absent, no "id" option is sent and
                    // afterDoOperation disables nothing.
                    Long id = idObj != null ? ((Number) idObj).longValue() : null;
                    if (id != null) {
                        // 将返回的数据传递过去
                        operateOption.setVariableValue("id", String.valueOf(id));
                    }
                    this.getView().invokeOperation(actionId, operateOption);
                }
                break;
            case CALL_SELECT_COUNTRY:
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
                // The country is set between beginInit and endInit, so the programmatic set does
                // not go through propertyChanged and its clear-entries prompt; updateView then
                // sends the value to the client.
                getModel().beginInit();
                if (null != selectedRows && !selectedRows.isEmpty()) {
                    ListSelectedRow selectedRow = selectedRows.get(0);
                    this.getModel().setValue(COUNTRY, selectedRow.getPrimaryKeyValue());
                }
                getModel().endInit();
                this.getView().updateView(COUNTRY);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch (messageBoxClosedEvent.getCallBackId()) {
            case CALL_BACK_COUNTRY:
                // Yes wipes both rule entries. Any other answer puts back the country cached in
                // propertyChanged, again inside beginInit and endInit so that no new confirmation
                // is raised.
                if (messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
                    // 国家变更后，把分录数据清空
                    clearRuleEntry();
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue(COUNTRY, this.getView().getPageCache().get(COUNTRY));
                    this.getModel().endInit();
                    this.getView().updateView(COUNTRY);
                }
                break;
            case CALL_BACK_CHECK_DATA:
                // Re-runs the operation key stored by showSecondForm with "ignoreCheck" only; for
                // save or confirmchange the conflict check in checkAuditAndEnableData still runs.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operation = OperateOption.create();
                    operation.setVariableValue("ignoreCheck", "1");
                    this.getView().invokeOperation(this.getView().getPageCache().get("operateKey"), operation);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Lists the fields of the default and special rule entries, together with their data and
        // display companions.
        List<String> list = Arrays
                .asList("opsalaryitem", "opsalaryitemdata", "oppaycurrency", "oppaycurrencydata", "oppaysubject",
                        "oppaysubjectdata", "opbankpurpose", "opbankpurposedata", "oppayrollacrelation",
                        "oppayrollacrelationdata", "empscope", "rulecontent", "operationcolumnap", "salaryitem",
                        "salaryitemdata", "paycurrency", "paycurrencydata", "paymentway", "payscale", "payamount",
                        "paysubject", "paysubjectdata", "paytype", "bankpurpose", "bankpurposedata",
                        "payrollacrelation", "payrollacrelationdata");
        // The keys above are handed to BizChangedHelper with DELETE for the fully loaded data
        // entity.
        BizChangedHelper
                .operateBizChangedSet(this.getModel().getDataEntity(true), list, BizChangedHelper.OperateEnum.DELETE);
    }

    /**
     * 回调  设置特殊规则数据
     *
     * @param seq 分录所在行
     * @param dto 特殊规则对象
     */
    private void setSpecialEntity(int seq, PaySalAccountConfigDTO dto) {
        // getDataEntity(true) returns the entity with its entries loaded, so the special rows can
        // be counted and appended to.
        DynamicObjectCollection specialRuleCollection =
                this.getModel().getDataEntity(true).getDynamicObjectCollection(SPECIALENTITY);
        //规则内容
        String ruleContent = dto.getPayRuleDetailDTO().getRuleContent();
        //适用范围
        FilterCondition filterCondition =
                (FilterCondition) SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
        List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
        String showRuleData = ApproveSettingHelper
                .getConditionTxt(filterRow, ApproveSettingHelper.getPaySalaryAccountSpRuleMap());

        // 如果第seq行不存在，则新增特殊规则
        if (seq >= specialRuleCollection.size()) {
            DynamicObject newData = specialRuleCollection.addNew();
            newData.set("empscope", showRuleData);
            newData.set("rulecontent", ruleContent);
            PaySalarySettingHelper.setSpecialRuleDataToSubEntry(seq, dto, this.getView());
        } else {
            this.getModel().setValue("empscope", showRuleData, seq);
            this.getModel().setValue("rulecontent", ruleContent, seq);
            PaySalarySettingHelper.setSpecialRuleDataToSubEntry(seq, dto, this.getView());
        }
        // Only the touched row is refreshed on the client.
        this.getView().updateView(SPECIALENTITY, seq);
    }

    /**
     * 校验国家是否为空
     *
     * @return 国家是否为空
     */
    private boolean isNotSelectCountry() {
        // A null country reference means none has been chosen yet.
        return null == this.getModel().getDataEntity().getDynamicObject(COUNTRY);
    }

    /**
     * 清空规则分录的值
     */
    private void clearRuleEntry() {
        IDataModel dataModel = this.getModel();
        // deleteEntryData is reached through AbstractFormDataModel, so this cast assumes the form
        // model is of that type.
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        //清空规则分录
        model.deleteEntryData("opentryentity");
        //清空特殊规则分录
        model.deleteEntryData(SPECIALENTITY);
    }

    /**
     * 打开特殊规则表单
     *
     * @param showParameter 表单对象
     * @param isModify      是否查看、修改
     * @param seq           分录所在行
     */
    private void openSpecialRuleForm(FormShowParameter showParameter, boolean isModify, int seq) {
        // The child form receives the country, the use organisation, the target row and whether it
        // edits an existing rule.
        showParameter.setCustomParam("countryId", this.getModel().getDataEntity().getLong("country.id"));
        showParameter.setCustomParam("useOrgId", this.getModel().getDataEntity().getLong("useorg.id"));
        showParameter.setCustomParam("seq", seq);
        showParameter.setCustomParam("isModify", isModify);
        this.getView().showForm(showParameter);
    }

    /**
     * 生成特殊规则form表单对象
     *
     * @return 特殊规则form表单对象
     */
    private FormShowParameter getSpecialForm() {
        // Builds the modal special rule form with the CALL_BACK_SPECIAL callback; callers decide
        // its status and custom parameters.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCloseCallBack(new CloseCallBack(this, CALL_BACK_SPECIAL));
        parameter.setFormId("hsas_payaccountusecfg");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /**
     * 业务校验规则
     */
    private boolean checkData(BeforeDoOperationEventArgs args, String operateKey) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("opentryentity");
        DynamicObjectCollection specialEntity = getModel().getEntryEntity("specialentryentity");
        // With both entries empty the operation is cancelled with a tip and no confirmation. With
        // default rows present but none covering a NOTTARGET item, or with only special rows, a
        // confirmation is shown and the operation is cancelled until the user answers. True is
        // returned only when no prompt was needed.
        boolean isEmpty =
                ((entryEntity == null || entryEntity.isEmpty()) && (specialEntity == null || specialEntity.isEmpty()));
        if (isEmpty) {
            this.getView().showTipNotification(ResManager.loadKDString("请设置发放规则。",
                    "PaySalaryAccountConfigPlugin_6", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return false;
        }
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // noneMatch is true when no default row's "opsalaryitem" is in
            // PaySalaryAccountConstants.NOTTARGET. For example, two rows whose items are both
            // outside that set trigger the prompt; the non-empty guard keeps an empty stream from
            // doing so.
            boolean isAllTarget = entryEntity.stream()
                    .noneMatch(obj -> PaySalaryAccountConstants.NOTTARGET.contains(obj.getString("opsalaryitem")));
            // 如果默认规则中没有"其他"
            if (isAllTarget) {
                String msg = ResManager.loadKDString("默认规则设置中未对“其他”实发项目进行设置。请确认所有实发项目都已设置，避免遗漏。确定继续？",
                        "PaySalaryAccountConfigPlugin_11", "swc-hsas-formplugin", new Object[0]);
                showSecondForm(msg, operateKey);
                args.setCancel(true);
                return false;
            }
        } else {
            String msg = ResManager
                    .loadKDString("未设置默认规则，请确保特殊规则已包含所有人员。确定继续？",
                            "PaySalaryAccountConfigPlugin_10", "swc-hsas-formplugin", new Object[0]);
            showSecondForm(msg, operateKey);
            args.setCancel(true);
            return false;
        }
        return true;
    }

    private void showSecondForm(String msg, String operateKey) {
        // Maps each MessageBoxResult value to its button caption; 16 is only the initial capacity.
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "PaySalaryAccountConfigPlugin_9", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "PaySalaryAccountConfigPlugin_8", "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_CHECK_DATA);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
        // Stored after showConfirm returns; the dialog answers later, so CALL_BACK_CHECK_DATA
        // reads the key when it fires.
        this.getView().getPageCache().put("operateKey", operateKey);
    }

    /**
     * 切换国家/地区确认提醒
     */
    private void changeCountry() {
        String msg = ResManager
                .loadKDString("切换后将清空已配置的默认规则和特殊规则，确定继续？",
                        "PaySubjectEdit_BLUE_3", "swc-hsbs-formplugin", new Object[0]);
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "PaySalaryAccountConfigPlugin_9", "swc-hsas-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "PaySalaryAccountConfigPlugin_8", "swc-hsas-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_COUNTRY);
        // The answer is handled in confirmCallBack under CALL_BACK_COUNTRY.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, listener, btnNameMaps);
    }

    /**
     * 审核和启用操作校验
     *
     * @param args 操作校验参数
     */
    private void checkAuditAndEnableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        // The option exists only on a re-invocation after the user accepted the dialog, so the
        // lookup runs at most once per attempt.
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            // 未经确认时才校验
            if (this.checkSelectData(operate.getOperateKey())) {
                Long useOrgId = getModel().getDataEntity().getLong("useorg.id");
                Long countryId = getModel().getDataEntity().getLong("country.id");
                String number = getModel().getDataEntity().getString("number");
                // The lookup finds another record that is audited ("C"), enabled ("1"), visible to
                // the same use organisation, in the same country, with a different number, and in
                // the current history version. If one is found, the dialog names its organisation
                // and country and the operation waits.
                QFilter statusFilter = new QFilter("status", "=", "C");
                QFilter enableFilter = new QFilter("enable", "=", "1");
                // 使用组织过滤
                QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("hsas_payaccountcfg", useOrgId);
                orgFilter.and(new QFilter("country.id", "=", countryId));
                QFilter idFilter = new QFilter("number", "!=", number);
                QFilter hisCurrFilter = BaseDataHisHelper.getHisCurrFilter();
                QFilter[] filters = {statusFilter, enableFilter, orgFilter, idFilter, hisCurrFilter};
                DynamicObject auditData = PaySalarySettingHelper.getAuditAndEnableData(filters);

                if (auditData != null) {
                    // 弹框
                    showEditAuditConfirmForm(auditData, operate.getOperateKey());
                    args.setCancel(true);
                }
            }
        }
    }


    /**
     * 禁用操作校验
     *
     * @param args 操作校验参数
     */
    private void checkDisableData(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        RefObject<String> afterConfirm = new RefObject<>();
        if (!operate.getOption().tryGetVariableValue(OPPARAM_AFTERCONFIRM, afterConfirm)) {
            // Disabling an audited and enabled record prompts a warning naming this record's own
            // organisation and country; any other state disables without a prompt.
            DynamicObject data = getModel().getDataEntity();
            if ("C".equals(data.get("status")) && "1".equals(data.get("enable"))) {
                // 弹框
                showEditAuditConfirmForm(data, operate.getOperateKey());
                args.setCancel(true);
            }
        }
    }


    /**
     * 判断选中数据是否合法
     *
     * @return 是否合法
     */
    private boolean checkSelectData(String operateKey) {
        // Audit is allowed only from status "B" with enable "1", and enable only from "C" with
        // enable "0". Save and confirmchange always pass, and any other key returns false.
        boolean isLegal = false;
        String status = getModel().getDataEntity().getString("status");
        String enable = getModel().getDataEntity().getString("enable");
        switch (operateKey) {
            case "audit":
                if ("B".equals(status) && "1".equals(enable)) {
                    // 状态是B暂存，且启用,才可以审核
                    isLegal = true;
                }
                break;
            case "enable":
                if ("C".equals(status) && "0".equals(enable)) {
                    // 状态是C已审核，且禁用,才可以启用
                    isLegal = true;
                }
                break;
            case "confirmchange":
            case SAVE:
                isLegal = true;
                break;
            default:
                break;
        }
        return isLegal;
    }

    /**
     * 弹出替换确认框
     *
     * @param auditData 数据
     * @param actionId  操作标识
     */
    private void showEditAuditConfirmForm(DynamicObject auditData, String actionId) {
        // 要显示的页面
        FormShowParameter parameters = new FormShowParameter();
        parameters.setFormId("hsas_editauditconfirm");
        // 弹出页面
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        // 设置关闭回调
        parameters.setCloseCallBack(new CloseCallBack(this, actionId));
        // 文字描述
        String context;
        // For disable the dialog gets no id, so afterDoOperation disables nothing extra. Other
        // actions pass the conflicting record's id, which the dialog may return for disabling
        // after the operation succeeds.
        if (StringUtils.equals(DISABLE, actionId)) {
            context = ResManager
                    .loadKDString("当前数据可用，若禁用成功，“{0}”({1})下将无可用配置。是否继续？",
                            "PaySalaryAccountConfigList_2", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.FALSE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
        } else {
            context = ResManager
                    .loadKDString("{0}（{1}）：下存在可用数据，是否替换？",
                            "PaySalaryAccountConfigList_1", "swc-hsas-formplugin", new Object[0]);
            parameters.setCustomParam("isFtitle", Boolean.TRUE);
            parameters.setCustomParam("isRadioField", Boolean.FALSE);
            parameters.setCustomParam("id", auditData.getLong("id"));
        }
        // {0} is filled with the record's use organisation name and {1} with its country name; for
        // disable this is the current record, otherwise the conflicting one.
        context = MessageFormat.format(context, auditData.getString("useorg.name"), auditData.getString("country.name"));

        parameters.setCustomParam("context", context);
        this.getView().showForm(parameters);
    }

    private void setLabelValue(String fieldKey, String value) {
        Label label = this.getControl(fieldKey);
        // An empty text leaves the label's designed caption unchanged.
        if (!SWCStringUtils.isEmpty(value)) {
            label.setText(value);
        }
    }

    /**
     * Each special row has its "rulecontent" parsed, its "empscope" text refreshed, and its
     * sub-entry turned into a PaySalAccountConfigDTO serialized as JSON. List position equals row
     * position, which closedCallBack relies on when it reads index seq.
     */
    private List<String> preloadSpecialRuleToCache() {
        DynamicObjectCollection specialRuleEntity = this.getModel().getEntryEntity("specialentryentity");
        List<String> specialRuleList = new ArrayList(10);
        for (DynamicObject specialRule : specialRuleEntity) {
            //规则内容
            String ruleContent = specialRule.getString("rulecontent");
            //适用范围
            FilterCondition filterCondition =
                    (FilterCondition) SerializationUtils.fromJsonString(ruleContent, FilterCondition.class);
            List<SimpleFilterRow> filterRow = filterCondition.getFilterRow();
            String showRuleData = ApproveSettingHelper
                    .getConditionTxt(filterRow, ApproveSettingHelper.getPaySalaryAccountSpRuleMap());
            specialRule.set("empscope", showRuleData);
            DynamicObjectCollection subEntryEntity = specialRule.getDynamicObjectCollection("subentryentity");
            PaySalAccountConfigDTO paySalAccountConfigDTO =
                    PaySalarySettingHelper.getSpecialRuleDataToCache(subEntryEntity, ruleContent);
            try {
                specialRuleList.add(SWCJSONUtils.toString(paySalAccountConfigDTO));
            } catch (IOException e) {
                // A serialization failure aborts loading with the full stack trace as the business
                // error message.
                log.info("JSON ERROR");
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
        }
        return specialRuleList;
    }

    /**
     * Five field groups follow one pattern: a stored mark, a "data" basedata reference and a
     * "show" display field. A reference id of 0 means no basedata is linked, so the mark itself is
     * shown; any other id shows that basedata's name.
     */
    private void preloadDefaultRule() {
        DynamicObjectCollection defaultRuleEntity = this.getModel().getEntryEntity("opentryentity");
        //预加载基础数据和非基础数据
        for (DynamicObject defaultRule : defaultRuleEntity) {

            String salaryItemMark = defaultRule.getString("opsalaryitem");
            String salaryItemShow = defaultRule.getLong("opsalaryitemdata.id") == 0 ?
                    salaryItemMark :
                    defaultRule.getString("opsalaryitemdata.name");
            defaultRule.set("opsalaryitemshow", salaryItemShow);

            String payCurrencyMark = defaultRule.getString("oppaycurrency");
            String payCurrencyShow = defaultRule.getLong("oppaycurrencydata.id") == 0 ?
                    payCurrencyMark :
                    defaultRule.getString("oppaycurrencydata.name");
            defaultRule.set("oppaycurrencyshow", payCurrencyShow);

            String bankPurposeMark = defaultRule.getString("opbankpurpose");
            String bankPurposeShow = defaultRule.getLong("opbankpurposedata.id") == 0 ?
                    bankPurposeMark :
                    defaultRule.getString("opbankpurposedata.name");
            defaultRule.set("opbankpurposeshow", bankPurposeShow);

            String relationMark = defaultRule.getString("oppayrollacrelation");
            String relationShow = defaultRule.getLong("oppayrollacrelationdata.id") == 0 ?
                    relationMark :
                    defaultRule.getString("oppayrollacrelationdata.name");
            defaultRule.set("oppayrollacrelationshow", relationShow);

            String paysubjectMark = defaultRule.getString("oppaysubject");
            String paysubjectShow = defaultRule.getLong("oppaysubjectdata.id") == 0 ?
                    paysubjectMark :
                    defaultRule.getString("oppaysubjectdata.name");
            defaultRule.set("oppaysubjectshow", paysubjectShow);
        }
        // Sends the recomputed display fields of all default rows to the client.
        this.getView().updateView("opentryentity");
    }
}
