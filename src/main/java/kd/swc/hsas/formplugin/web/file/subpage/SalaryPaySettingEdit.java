/*
 * Backs the pay-setting page of a salary file, where each entry row sets how one salary item is
 * paid: by proportion or fixed amount, in which currency, by which pay subject and pay type, and
 * to which bank card. Platform events drive everything. initialize and propertyChanged keep each
 * row's editable cells and dependent values consistent, and every user edit writes a manual-modify
 * flag into the page cache. The three save operations first run checkData, which may cancel and
 * ask for confirmation before re-invoking with an "ignore" option, then copy the cached flag into
 * the operation options. "Generate by rule" builds a new setting through UpdateCoverStrategy,
 * previews it in a modal, and on close rewrites the entry grid in one batch.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.common.constants.PaySalaryAccountConstants;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;

/**
 * desc: 薪资档案-发放设置编辑页
 */
public final class SalaryPaySettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Written to only when closing the data mutex in removeMutexLock throws.
     */
    private Log log = LogFactory.getLog(SalaryPaySettingEdit.class);

    private static final String PERSON_NAME = "personName";
    private static final String SOCAIRELTYPE = "socialreltypeid";
    private static final String RECEIVER_NAME = "receivername";
    private static final String PAY_TYPE = "paytype";
    private static final String PAY_SUBJECT = "paysubject";
    private static final String BANK_ACCOUNT = "bankaccount";
    private static final String PERBANKCARD = "perbankcard";

    /**
     * Display-only column; afterBindData fills it with the linked salary item's name, or with the
     * free-text item mark when the row has no linked item.
     */
    private static final String SALARY_ITEM_SHOW = "salaryitemshow";
    private static final String PAY_WAY = "paymentway";
    private static final String PAY_RATE = "payrate";
    private static final String PAY_AMOUNT = "payamount";
    private static final String CURRENCY = "currency";
    /**
     * One key with three roles: the page-cache entry written by setDataChange, the operate-option
     * variable passed on save, and the data-entity boolean read to show the "manuallylab" label.
     */
    private static final String ISMANUALLYMODIFY = "ismanuallymodify";
    /** 自动 */
    private static final String AUTOMATICALLY = "1";
    /** 自定义 */
    private static final String CUSTOMIZE = "0";
    /** 不限 */
    private static final String UNLIMITED = "0";
    /** 通过银行 */
    private static final String PAY_TYPE_BY_BANK = "1";
    /** 主账号 */
    private static final String IS_MAIN_ACCOUNT = "1";
    /** 比例 */
    private static final String PAY_BY_PROPORTION = "0";
    /** 金额 */
    private static final String PAY_BY_AMOUNY = "1";
    /** 校验币别 */
    private static final String CHECK_CURRENCY = "0";
    private static final String ACCOUNT_CURRENCY = "2";

    /** 指定币别 */
    private static final String DESIGNATED_CURRENCY = "1";

    private static final String MODIFY_AFTER_AUDIT = "modifyafteraudit";

    /**
     * Operation key that, like newentry and selectbankcard, marks the page as manually modified in
     * beforeDoOperation.
     */
    private static final String DELETE_ENTRY = "deleteentry";

    /**
     * Toolbar item key handled in itemClick; it starts the rule-based generation after a
     * permission check.
     */
    private static final String RED_RAW = "redraw";

    /**
     * Permission item id passed to SWCPermissionServiceHelper.hasPerm together with this view's
     * entity id.
     */
    private static final String RED_RAW_ID = "0ZCPQTAXK3F7";

    /**
     * Operation key; after it succeeds, afterDoOperation opens the employee's bank-card list.
     */
    private static final String SELECTBANKCARD = "selectbankcard";
    /**
     * Close-callback action id for the bank-card list; the same text is also the entity queried by
     * getPerBankCard.
     */
    private static final String KEY_HRPI_PER_BANK_CARD = "hsbs_perbankcard";
    /**
     * Confirm-callback id for the "other items not set" question raised by checkData.
     */
    private static final String CALL_BACK_CHECK_DATA = "call_back_check_data";
    /**
     * Close-callback id for the rule preview form opened by selectPaySettingConfig.
     */
    private static final String CALL_BACK_CREATE_RULE = "call_back_create_rule";
    /**
     * Custom-parameter key under which the salary file's employee id is passed to the bank-card
     * list.
     */
    private static final String KEY_EMPLOYEE_ID = "employee.id";

    private static final String KEY_NEWENTRY = "donothing_newentry";

    /** 历史版本记录 */
    private static final String OP_HISVERSIONINFO = "donothing_hisversioninfo";

    /**
     * Registers listeners on both toolbars so RED_RAW reaches itemClick. The F7 listener on the
     * pay subject field lets beforeF7Select filter its list, and the click listener on the sample
     * label lets beforeClick react to it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"advcontoolbarap1"});
        this.addItemClickListeners(new String[]{"advtoolbar"});
        BasedataEdit basedataEdit = this.getView().getControl(PAY_SUBJECT);
        basedataEdit.addBeforeF7SelectListener(this);
        Label viewSample = this.getView().getControl("viewsample");
        viewSample.addClickListener(this);
    }
    /**
     * Only the "viewsample" label is handled; it opens the sample form modally, and every other
     * source passes through to the parent class.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if ("viewsample".equals(key)) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("hsas_paysettingtp");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * The package-data listener runs as each entry cell is rendered, so per-row visibility and
     * editability are recomputed on every refresh, not only when a value changes.
     */
    @Override
    public void initialize() {
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addPackageDataListener(pkEvent -> {
            Object source = pkEvent.getSource();
            // The action column on rows whose pay category is not in NEEDBANKCARDIDS gets all its
            // items hidden, so a bank card can be picked only for categories that need one.
            if (source instanceof OperationColumn && "operationcolumnap".equalsIgnoreCase(((OperationColumn)source).getKey())) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) pkEvent.getFormatValue();
                Long payKindId = pkEvent.getRowData().getLong("paytype.paycategory.id");
                for (OperationColItem operationColItem : operationColItems){
                    if(!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payKindId)){
                        operationColItem.setVisible(false);
                    }
                }
            }
            // The row's seq is 1-based while setEnable takes a 0-based row index. For example, seq
            // 3 enables or disables the cell of row index 2.
            if (source instanceof DecimalEdit) {
                String payWay = pkEvent.getRowData().getString("paymentway");
                int seq = pkEvent.getRowData().getInt("seq");
                if (PAY_AMOUNT.equals(((DecimalEdit)source).getKey())) {
                    // Payment way "0" (proportion) locks the amount cell and unlocks the rate
                    // cell. Any other value, including "1" or an empty one, does the reverse in
                    // the branch below.
                    if (CUSTOMIZE.equals(payWay)){
                        ((DecimalEdit)source).setEnable("", false, seq - 1);
                    } else {
                        ((DecimalEdit)source).setEnable("", true, seq - 1);
                    }
                }
                if (PAY_RATE.equals(((DecimalEdit)source).getKey())) {
                    if (CUSTOMIZE.equals(payWay)){
                        ((DecimalEdit)source).setEnable("", true, seq - 1);
                    } else {
                        ((DecimalEdit)source).setEnable("", false, seq - 1);
                    }
                }
            }
        });
    }

    /**
     * Runs after the record is bound. It fills display-only values and then clears the dirty flag
     * so that opening the page alone never counts as an unsaved change.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // When the caller asked for modify mode, both the view and its show parameter are put in
        // EDIT status, and the parameter is re-cached so later requests of this page keep that
        // status.
        Boolean ismodify = (Boolean) this.getView().getFormShowParameter().getCustomParam("ismodify");
        if(ismodify != null && ismodify){
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
            this.getView().cacheFormShowParameter();
        }

        // Fills the display column row by row. Each setValue sits inside beginInit/endInit so it
        // does not raise propertyChanged, which would otherwise mark the page as manually
        // modified.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        for(int index = 0; index < entryentity.size() ; index++){
            DynamicObject dynamicObject = entryentity.get(index);
            String salaryItemMark = dynamicObject.getString("salaryItemMark");
            String salaryItemShow;
            // A salary item id of 0 means the row has no linked item. For example, a row with only
            // a mark shows that mark, while a linked row shows the item's name.
            if(dynamicObject.getLong("salaryitem.id") == 0){
                salaryItemShow = salaryItemMark;
            } else {
                salaryItemShow = dynamicObject.getString("salaryitem.name");
            }
            this.getModel().beginInit();
            this.getModel().setValue(SALARY_ITEM_SHOW, salaryItemShow, index);
            this.getModel().endInit();
        }
        // One refresh of the grid after the loop instead of one per row.
        this.getView().updateView("entryentity");

        // The "manuallylab" label mirrors the stored manual-modify flag of the record.
        boolean mannualModify = this.getModel().getDataEntity().getBoolean(ISMANUALLYMODIFY);
        this.getView().setVisible(mannualModify, new String[]{"manuallylab"});
        this.getModel().setDataChanged(false);
    }

    /**
     * Only RED_RAW is handled. The current user must hold the generate permission, otherwise an
     * error notice built from the "按规则生成" action name is shown and nothing is generated.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        switch (evt.getItemKey()) {
            case RED_RAW:
                long userId = RequestContext.get().getCurrUserId();
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, getCheckRightAppId("/UHMBBGZQ65X"), this.getView().getEntityId(), RED_RAW_ID);
                if (permFlag) {
                    selectPaySettingConfig();
                } else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper
                        .getNoPermTips(ResManager.loadKDString("按规则生成", "SalaryPaySettingEdit_17", "swc-hsas-formplugin", new Object[0])));
                }
                break;
            default:
                break;
        }

    }


    /**
     * Hooks the three save operation keys (save, saveafteraudit, formsave) and the row-editing
     * operations (newentry, selectbankcard, deleteentry).
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if(SWCStringUtils.equals(operateKey, "save")
            || SWCStringUtils.equals(operateKey, "saveafteraudit")
            || SWCStringUtils.equals("formsave", operateKey)){
            // The "ignore" variable is set to "1" only by confirmCallBack when it re-invokes the
            // save after the user confirms, so the check runs once per save attempt.
            String ignore = (String) operate.getOption().getVariableValue("ignore", null);
            if(SWCStringUtils.isEmpty(ignore)){
                checkData(args, operateKey);
            }
            // Runs even when checkData has just cancelled the operation, so the re-invoked save
            // also carries the flag.
            setChange(operate.getOption());
        }
        if(SWCStringUtils.equals(operateKey, "newentry")
            || SWCStringUtils.equals(operateKey, SELECTBANKCARD)
            || SWCStringUtils.equals(operateKey, DELETE_ENTRY)){
            // Adding, deleting or picking a bank card for a row counts as a manual change, the
            // same as editing a field.
            this.setDataChange(Boolean.TRUE);
        }
    }

    /**
     * Reacts after an operation completes: it defaults new rows, reports the save outcome, and
     * opens the follow-up forms for the bank-card and history operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        // 新增行 设置默认币别
        if(SWCStringUtils.equals(opKey, "newentry")){
            // A new row is appended at the end, so the last row (size - 1) is the one to default;
            // with zero rows nothing is done.
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            if(size > 0){
                DynamicObject dynamicObjects = entryEntity.get(size - 1);
                DynamicObject payType = dynamicObjects.getDynamicObject(PAY_TYPE);
                if(payType == null){
                    this.getModel().setValue(PAY_TYPE, null, size - 1);
                }
                // 获取当前薪资档案币别
                String salaryFileId = (String) this.getView().getFormShowParameter().getCustomParam("salaryfileId");
                // The new row's currency defaults to the currency of the salary file whose id the
                // caller passed as "salaryfileId".
                Long defaultCurrencyId = SWCSalaryFileServiceHelper.getCurrencyId(salaryFileId);
                this.getModel().setValue(CURRENCY, defaultCurrencyId, size - 1);
            }
        }
        if(SWCStringUtils.equals(opKey, "save")
            || SWCStringUtils.equals(opKey, "saveafteraudit")
            || SWCStringUtils.equals(opKey, "formsave")){
            OperationResult operationResult = args.getOperationResult();
            if (null != operationResult) {
                // On a failed save, only the "hsas_paysetting" entity gets its status field set
                // back to "A".
                if (!operationResult.isSuccess()) {
                    String name = this.getModel().getDataEntityType().getName();
                    if("hsas_paysetting".equals(name)){
                        this.getModel().setValue("status", "A");
                    }

                } else {
                    // 获取未维护银行卡信息的字段，保存成功时，要提示
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                    List<String> errorList = new ArrayList<>(10);
                    for (int index = 0; index < entryEntity.size(); index ++ ) {
                        DynamicObject entryData = entryEntity.get(index);
                        long payCategoryId = entryData.getLong("paytype.paycategory.id");
                        long perBankCardId = entryData.getLong("perbankcard.id");
                        if (PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(payCategoryId) && perBankCardId == 0L) {
                            errorList.add(String.format(Locale.ROOT,
                                ResManager.loadKDString("“薪资发放设置” 第%s行：未维护银行卡信息，将无法进行薪资发放，请及时更新。", "SalaryPaySettingEdit_18", "swc-hsas-formplugin", new Object[0]),
                                String.valueOf(index + 1)));
                        }
                    }
                    // Without warnings, the platform's own success handling is left alone and no
                    // result form is shown.
                    if(errorList.isEmpty()){
                        return;
                    }
                    String title = ResManager.loadKDString("保存成功", "SalaryPaySettingEdit_19", "swc-hsas-formplugin", new Object[0]);
                    // Shows the warnings in an operation-result form titled "保存成功", because the
                    // save itself did succeed.
                    FormShowParameter parameters = SWCShowFormServiceHelper.getOperationResultParameter(null, title, errorList);
                    getView().showForm(parameters);
                }
            }
        }
        if(SWCStringUtils.equals(opKey, SELECTBANKCARD)){
            showPersonBankForm();
        }
        // 历史版本记录
        if(SWCStringUtils.equals(opKey, OP_HISVERSIONINFO)){
            showSalaryPaySettingHis();
        }
    }

    /**
     * 查看实发的历史版本记录
     */
    private void showSalaryPaySettingHis() {
        // Opens the multi-side salary file page on the history tab in a new main tab. The page id
        // is this page's id plus a fixed suffix, so every open from the same page uses the same
        // id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryfilemultiside");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setHasRight(true);
        showParameter.setCustomParam("currentRelatePage", "hsas_paysetting_his");
        String pageId = getView().getPageId() + "showSalaryPaySettingHis";
        showParameter.setPageId(pageId);
        getView().showForm(showParameter);
    }

    /**
     * Releases the "modify" data lock held on this record's id under this view's entity; closing
     * the mutex runs in finally, and a failed close is only logged.
     */
    private void removeMutexLock() {
        String entityId = this.getView().getEntityId();
        String pkId = this.getModel().getDataEntity().getString("id");
        // 锁
        DataMutex dataMutex = DataMutex.create();
        try {
            dataMutex.release(pkId, entityId, "modify");
        } finally {
            try {
                dataMutex.close();
            } catch (IOException e) {
                log.error("removeMutexLock error");
            }
        }
    }

    /**
     * Dispatches on the action id given when each child form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        switch (actionId) {
            case KEY_HRPI_PER_BANK_CARD:
                // Null return data means the bank-card list was closed without a selection, and
                // the row is left unchanged.
                ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) event.getReturnData();
                if(selectedRows != null){
                    setRowValue(selectedRows);
                }
                break;
            case CALL_BACK_CREATE_RULE:
                @SuppressWarnings("unchecked")
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                // A null map means the rule preview was closed without returning anything. Only a
                // true "isOk" applies the returned rows, which arrive as a JSON array string under
                // "data" together with "payRuleId".
                if (returnData == null) {
                    return;
                }
                if ((Boolean) returnData.get("isOk")) {
                    List<PaySettingDTO> dataList = JSON.parseArray((String) returnData.get("data"), PaySettingDTO.class);
                    Long payRuleId = MapUtils.getLong(returnData, "payRuleId");
                    setDataToEntity(dataList, payRuleId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the answer to the checkData confirmation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case CALL_BACK_CHECK_DATA:
                // On Yes, the save whose key checkData stored in the page cache is invoked again
                // with "ignore" = "1", so beforeDoOperation skips the check this time; Cancel
                // leaves the save cancelled.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    OperateOption operation = OperateOption.create();
                    operation.setVariableValue("ignore", "1");
                    this.getView().invokeOperation((String) this.getView().getPageCache().get("operateKey"), operation);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Only the first ChangeSet entry is read, so the handlers below act on a single changed row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];

        // Every field change except "status" counts as a manual edit, because status is set by
        // code (for example after a failed save).
        if(!"status".equals(fieldKey)){
            this.setDataChange(Boolean.TRUE);
        }

        switch (fieldKey) {
            case PAY_TYPE:
                this.setEntryFieldEnable(changeData);
                break;
            case PAY_WAY:
                this.dealPayWayChange(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Narrows the pay subject list before it opens, using the country and org ids the caller
     * passed as custom parameters.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String control = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();

        switch (control) {
            case PAY_SUBJECT:
                String countryId = (String) this.getView().getFormShowParameter().getCustomParam("country");
                String orgId = (String) this.getView().getFormShowParameter().getCustomParam("org");
                QFilter qFilter;
                // Without a country the filter "1 != 1" matches no record, so the list opens empty
                // instead of showing subjects of every country.
                if(SWCStringUtils.isEmpty(countryId)){
                    qFilter = new QFilter("1", "!=", 1);
                } else {
                    qFilter = new QFilter("country.id", "=", Long.parseLong(countryId));
                }
                // With an org id, the platform's base-data visibility filter for "hsbs_paysubject"
                // under that org is AND-ed onto the country filter.
                if(SWCStringUtils.isNotEmpty(orgId)){
                    Long orgIdLong = Long.parseLong(orgId);
                    QFilter qFilter2 = BaseDataServiceHelper.getBaseDataFilter("hsbs_paysubject", orgIdLong);
                    qFilter.and(qFilter2);
                }
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * desc: 设置是否手动修改
     *
     * @param isChange boolean
     */
    private void setDataChange(Boolean isChange) {
        // Stored as the string "true" or "false", because the page cache keeps strings; setChange
        // reads it back unchanged.
        getView().getPageCache().put(ISMANUALLYMODIFY, isChange.toString());
    }

    /**
     * desc: 校验数据
     *
     * @param args       BeforeDoOperationEventArgs
     * @param operateKey String
     */
    private void checkData(BeforeDoOperationEventArgs args, String operateKey) {
        // Raises a confirmation only when there are rows and none of their item marks is in
        // NOTTARGET. An empty grid, or one with at least one such mark, saves without a question.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        boolean isAllTarget = entryEntity.stream().noneMatch(obj -> PaySalaryAccountConstants.NOTTARGET.contains(obj.getString("salaryitemmark")));
        if (!entryEntity.isEmpty() && isAllTarget) {
            String msg = ResManager.loadKDString("发放设置中未对“其他”实发项目进行设置，请确认该员工所有实发项都已设置。确定继续？", "SalaryPaySettingEdit_11", "swc-hsas-formplugin", new Object[0]);
            String title = "";
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SalaryPaySettingEdit_16", "swc-hsas-formplugin", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "SalaryPaySettingEdit_15", "swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CALL_BACK_CHECK_DATA);
            getView().showConfirm(msg, title, options, ConfirmTypes.Save, listener, btnNameMaps);
            // The current save is cancelled here and retried from confirmCallBack; the key is
            // cached so the same save variant (save, saveafteraudit or formsave) is retried.
            args.setCancel(true);
            getView().getPageCache().put("operateKey", operateKey);
        }
    }

    /**
     * desc: 设置是否手动修改
     *
     * @param option OperateOption
     */
    private void setChange(OperateOption option) {
        // Passes the cached manual-modify string to the save operation under the same key, so the
        // server side receives the page's own edit flag.
        option.setVariableValue(ISMANUALLYMODIFY, (String) getView().getPageCache().get(ISMANUALLYMODIFY));
    }

    /**
     * desc: 初始化提示内容
     */
    private void initTips() {
        // Asks the "hrcs" service for prompt ids and texts for this entity and the "hintap"
        // control, passing the current record as context.
        Map<Long, String> promptMap = (Map<Long, String>) SWCMServiceUtils
            .invokeHRMPService("hrcs", "IHRCSService", "queryPromptIdAndContent", new Object[]{this.getModel().getDataEntityType().getName(), "hintap", this.getModel().getDataEntity()});
        Boolean isShow = Boolean.FALSE;
        Hint hintAp = this.getControl("hintap");
        // The hint is made visible only if the control exists and at least one prompt has
        // non-empty text; otherwise it stays hidden.
        if (hintAp != null) {
            for (Map.Entry<Long, String> entry : promptMap.entrySet()) {
                Long key = entry.getKey();
                String value = entry.getValue();
                if (SWCStringUtils.isNotEmpty(value)) {
                    hintAp.setContent(key, value);
                    isShow = Boolean.TRUE;
                }
            }
        }
        this.getView().setVisible(isShow, new String[]{"hintap"});

        boolean mannualModify = this.getModel().getDataEntity().getBoolean(ISMANUALLYMODIFY);
        this.getView().setVisible(mannualModify, new String[]{"manuallylab"});
    }

    private void showPersonBankForm() {
        // Opens the employee bank-card list; setRowValue later reads only the first selected row.
        ListShowParameter perBankCardshowParameter = ShowFormHelper.createShowListForm("hsbs_perbankcard_f7add", false);
        perBankCardshowParameter.setCloseCallBack(new CloseCallBack(this, KEY_HRPI_PER_BANK_CARD));
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long employeeId = (Long) dataEntity.getLong("salaryfile.employee.id");

        // 对银行卡的过滤增加 非删除 + 当前历史版本 + 员工过滤
        List<QFilter> qFilters = perBankCardshowParameter.getListFilterParameter().getQFilters();
        // Three conditions are ANDed into one filter: not deleted, current history version only,
        // and cards of this salary file's employee.
        QFilter isDeleteFilter = new QFilter("isdelete", "=", "0");
        isDeleteFilter.and(BaseDataHisHelper.getHisCurrFilter());
        isDeleteFilter.and(new QFilter("employee.id", "=", employeeId));
        qFilters.add(isDeleteFilter);
        // The list filter is rebuilt from the combined QFilter list so the added filter replaces
        // the default list parameter.
        ListFilterParameter listFilterParameter = new ListFilterParameter(qFilters, null);
        perBankCardshowParameter.setListFilterParameter(listFilterParameter);

        perBankCardshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        perBankCardshowParameter.setCaption(ResManager.loadKDString("银行卡", "SalaryPaySettingEdit_14", "swc-hsas-formplugin", new Object[0]));
        // 设置是否有标题
        perBankCardshowParameter.setShowTitle(false);
        // 员工id
        perBankCardshowParameter.setCustomParam(KEY_EMPLOYEE_ID, employeeId);
        // The employee id and an "isUpdate" false flag are passed to the list as custom
        // parameters.
        perBankCardshowParameter.setCustomParam("isUpdate", Boolean.FALSE);
        this.getView().showForm(perBankCardshowParameter);
    }

    /**
     * desc: 获取员工获取固定银行卡信息
     *
     * @param selectedRows ListSelectedRowCollection
     */
    private void setRowValue(ListSelectedRowCollection selectedRows) {
        // Only the first selected row is used. The grid is refreshed afterwards because the value
        // is set inside an init block.
        ListSelectedRow selectedRow = selectedRows.get(0);
        if(selectedRow != null){
            this.getModel().beginInit();
            // The stored value is the card record's "sourcevid", looked up by the selected primary
            // key, not the selected id itself.
            this.getModel().setValue(PERBANKCARD, getPerBankCard(selectedRow.getPrimaryKeyValue()).getLong("sourcevid"));
            this.getModel().endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Queries only the "sourcevid" property of the card record with the given id.
     */
    private DynamicObject getPerBankCard(Object id) {
        SWCDataServiceHelper sdsh = new SWCDataServiceHelper("hsbs_perbankcard");
        QFilter qFilter = new QFilter("id", "=", id);
        return sdsh.queryOne("sourcevid", new QFilter[]{qFilter});
    }


    /**
     * desc: 查看发放配置信息
     */
    private void selectPaySettingConfig() {
        // 所属国家
        String countryStr = (String) this.getView().getFormShowParameter().getCustomParam("country");
        if (SWCStringUtils.isEmpty(countryStr)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("所属国家为空，无法按规则生成。", "SalaryPaySettingEdit_20", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Long countryId = Long.parseLong(countryStr);
        // 发放配置信息 + 档案信息
        DynamicObject paySetting = getPaySetting();
        // getPaySetting returns the stored record, or a copy of the unsaved page data with no pay
        // rule, so generation also works before a first save.
        Long salaryFileId = paySetting.getLong("salaryfile.id");

        // The salary file is re-read because it may have been deleted since the page opened; in
        // that case a tip is shown and nothing is generated.
        DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(salaryFileId);
        if (salaryFile == null) {
            this.getView().showTipNotification(
                ResManager.loadKDString("档案已不存在，可能被其他人删除了。", "ItemGroupConfigEdit_7", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // The file's payroll group decides both the calculation currency and, further down, the
        // set of salary items.
        Long groupId = salaryFile.getLong("payrollgroup.id");
        // 算薪币别
        DynamicObject calCurrency = PaySalarySettingHelper.getSalaryFileCalCurrency(groupId);

        //发放设置规则信息
        DynamicObject paySettingRule = PaySalarySettingHelper.getAuditAndEnableData(Long.valueOf(salaryFile.getLong("org.id")), countryId);

        //员工银行卡信息
        Long employeeId = salaryFile.getLong("employee.id");
        List<DynamicObject> perBankCardList = PaySalarySettingHelper.queryBankCardAllInfoByEmployeeId(employeeId);

        //根据人员范围查询 人员的档案id
        Map<Long, PersonRangeDTO> personFileInfo = new HashMap<>(16);
        // Fills personFileInfo keyed by salary file id; a file outside every person range has no
        // entry, so personRangeDTO is then null.
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(paySettingRule, Collections.singletonList(salaryFileId), personFileInfo);
        PersonRangeDTO personRangeDTO = personFileInfo.get(salaryFileId);

        // The DTO carries everything the cover strategy needs and is built in UPDATE_COVER mode.
        UpdatePaySettingDTO updatePaySetting = new UpdatePaySettingDTO(Boolean.FALSE, salaryFile, paySetting,
            UpdatePaySettingEnum.UPDATE_COVER, paySettingRule, perBankCardList, calCurrency);
        updatePaySetting.setPersonRange(personRangeDTO);

        // 获取薪资项目
        Set<Long> groupIdSet = new HashSet<>(16);
        groupIdSet.add(groupId);
        // Only the salary items of this file's payroll group are handed to the strategy.
        updatePaySetting.setSalaryItem(PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIdSet).get(groupId));
        // The observer collects the strategy's errors. Only the first one is shown, and an empty
        // UpdateErrorResult stands in when there are none.
        ErrorResultObserver observer = new ErrorResultObserver();

        UpdateCoverStrategy updateCover = new UpdateCoverStrategy(observer);

        // Returns whether a new setting was produced; the rebuilt setting is then read back from
        // updatePaySetting.
        boolean isUpdate = updateCover.strategyMethod(updatePaySetting);
        List<UpdateErrorResult> errorList = observer.getErrorList();
        UpdateErrorResult result = new UpdateErrorResult();
        if(!errorList.isEmpty()){
            result = errorList.get(0);
        }
        if (isUpdate) {
            DynamicObject newPaySetting = updatePaySetting.getPaySetting();
            DynamicObject[] updatePaySettings = new DynamicObject[]{newPaySetting};
            //更新发放设置数据
            PaySalarySettingHelper.invokeAfterRulePaySetting(updatePaySettings, errorList);
            // An Error-level first result stops the flow with an error notice. Lower levels only
            // show a tip, and the preview still opens.
            if(result.getErrorLevel() != null && ErrorLevel.Error == result.getErrorLevel()){
                this.getView().showErrorNotification(result.getErrorReason());
                return;
            }
            if(!errorList.isEmpty()){
                this.getView().showTipNotification(result.getErrorReason());
            }

            if(updatePaySettings.length != 1){
                this.getView().showErrorNotification("num is error");
                return;
            }
            DynamicObject newPaySetting1 = updatePaySettings[0];
            // 发放规则id
            Long payRuleId = newPaySetting1.getLong("payrule.id");
            // 发放配置
            DynamicObjectCollection collection = newPaySetting1.getDynamicObjectCollection("entryentity");
            // The rows are turned into PaySettingDTOs and sent as one JSON string, because custom
            // parameters carry them as a string and closedCallBack parses them back with
            // JSON.parseArray.
            List<PaySettingDTO> paySettingDataList = PaySalarySettingHelper.createPaySettingData(collection);
            FormShowParameter show = new FormShowParameter();
            show.setFormId("hsas_paysettingbyrule");
            show.setCloseCallBack(new CloseCallBack(this, CALL_BACK_CREATE_RULE));
            show.setCustomParam("data", JSON.toJSONString(paySettingDataList));
            show.setCustomParam("payRuleId", payRuleId);
            show.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(show);
        }else {
            this.getView().showErrorNotification(result.getErrorReason());
        }
    }

    /**
     * desc: 获取发放配置信息 + 档案信息
     *
     * @return DynamicObject
     */
    private DynamicObject getPaySetting(){
        // 发放配置信息 + 档案信息
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paysetting");
        // Loads every selectable property of "hsas_paysetting" for the record whose id the page
        // currently holds.
        String selectProperties = SWCEntityServiceHelper.getSelectProperties("hsas_paysetting");
        QFilter filter = new QFilter("id", "=", this.getModel().getValue("id"));
        DynamicObject paySetting = helper.queryOne(selectProperties, new QFilter[]{filter});

        if(paySetting == null){
            // No stored record (a page not yet saved) gives an empty object filled from the model,
            // with "payrule" cleared so the rule is chosen anew.
            paySetting = helper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(this.getModel().getDataEntity(), paySetting);
            paySetting.set("payrule", null);
        }
        return paySetting;
    }

    /**
     * desc: 构建tableValueSetter
     *
     * @param vs TableValueSetter
     */
    private void createTableSetter(TableValueSetter vs) {
        // The column order here must match the order in which setDataToEntity adds row values. For
        // example, the first three columns receive the salary name, the item mark and the item id.
        vs.addField(SALARY_ITEM_SHOW, new Object[0]);
        vs.addField("salaryitemmark", new Object[0]);
        vs.addField("salaryitem", new Object[0]);

        vs.addField(CURRENCY, new Object[0]);
        vs.addField(PAY_WAY, new Object[0]);
        vs.addField(PAY_RATE, new Object[0]);
        vs.addField(PAY_AMOUNT, new Object[0]);
        vs.addField(PAY_SUBJECT, new Object[0]);

        vs.addField(PAY_TYPE, new Object[0]);
        vs.addField("perbankcard", new Object[0]);
    }

    /**
     * Replaces the whole entry grid with rule-generated rows and records the rule id.
     */
    private void setDataToEntity(List<PaySettingDTO> dataList, Long payRuleId) {
        TableValueSetter vs = new TableValueSetter(new String[0]);
        createTableSetter(vs);

        // Extension-field columns are taken from the first DTO only, so every row is written with
        // that one key set; an empty list gives no extension columns.
        Map<String, Object> sampleExtFields = (!dataList.isEmpty() && dataList.get(0).getExtFields() != null)
            ? dataList.get(0).getExtFields()
            : Collections.emptyMap();

        List<String> extFieldNames = new ArrayList<>(sampleExtFields.keySet());
        DynamicObjectType entryType = PaySalarySettingHelper.getEntryDynamicObjectType(this.getView().getEntityId(), "entryentity");

        // Extension columns are added after the fixed ones, which matches the order in which
        // addExtFieldRowValues appends their values to each row.
        PaySalarySettingHelper.addExtFieldColumns(vs, extFieldNames, entryType);

        for (PaySettingDTO data : dataList) {
            List<Object> rowValues = new ArrayList<>();

            rowValues.add(data.getSalaryName());
            rowValues.add(data.getSalaryItem());
            rowValues.add(data.getSalaryItemId());

            rowValues.add(data.getPayCurrencyId());
            rowValues.add(data.getPaymentWay());
            rowValues.add(data.getPayScale());
            rowValues.add(data.getPayAmount());
            rowValues.add(data.getPaySubjectId());

            rowValues.add(data.getPayType());
            rowValues.add(data.getPerBankCardId());

            PaySalarySettingHelper.addExtFieldRowValues(rowValues, data.getExtFields(), extFieldNames, entryType);

            vs.addRow(rowValues.toArray());
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.setValue("payrule", payRuleId);
        // Existing rows are deleted before the batch insert, so the result is exactly the returned
        // list. Everything runs inside one init block, so no propertyChanged fires for the new
        // rows.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        model.endInit();
        // Generated rows do not count as a manual change, so the flag is reset after the rewrite.
        this.setDataChange(Boolean.FALSE);
        this.getView().updateView("payrule");
        this.getView().updateView("entryentity");
    }

    /**
     * desc: 设置分录行是否可编辑
     *
     * @param changeData ChangeData
     */
    private void setEntryFieldEnable(ChangeData changeData) {
        Object payTypeObj = changeData.getNewValue();
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // The affected row is the grid's focused row on the client; -1 means no row is focused.
        int index = proxy.getEntryState("entryentity").getFocusRow();
        // 发放方式非空
        if (null != payTypeObj) {
            if(-1 == index){
                return;
            }
            // A pay type whose category does not need a bank card clears the card on that row, so
            // no card stays attached to, for example, a cash payment row.
            if (!PaySalaryAccountConstants.NEEDBANKCARDIDS.contains(((DynamicObject) payTypeObj).getLong("paycategory.id"))) {
                this.getModel().setValue(PERBANKCARD, null, index);
            }
        }
        this.getView().updateView("entryentity", index);
    }

    /**
     * desc: 处理支付方式变更
     *
     * @param changeData ChangeData
     */
    private void dealPayWayChange(ChangeData changeData) {
        // A change to an empty value is ignored; otherwise the row update runs inside an init
        // block so the values set here raise no further change events.
        Object payWayNew = changeData.getNewValue();
        // 支付方式非空
        if (null != payWayNew) {
            this.getModel().beginInit();
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            int index = proxy.getEntryState("entryentity").getFocusRow();
            // Without a focused row, the init block is still closed and the whole grid refreshed
            // before returning.
            if(-1 == index){
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                return;
            }
            // Switching to "0" (proportion) clears the row's fixed amount; the rate cell becomes
            // editable on the next render.
            if (CUSTOMIZE.equals(payWayNew)) {
                this.getModel().setValue(PAY_AMOUNT, null, index);
            } else if (AUTOMATICALLY.equals(payWayNew)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
                DynamicObject amountSetting = entryEntity.get(index);
                // Switching to "1" (amount) first checks for a proportion row of the same item. If
                // there is none, a copy is inserted just below with rate 100, amount 0 and no
                // card. For example, if index 1 switches, the new row lands at index 2 and takes
                // the remaining pay.
                if(!checkIsHavePayProportionSalaryItem(entryEntity, amountSetting)){
                    DynamicObject object = (DynamicObject) entryEntity.getDynamicObjectType().createInstance();
                    HRDynamicObjectUtils.copy(amountSetting, object);
                    // 按金额发放时 补一条按比例100%发放的记录
                    object.set(PAY_WAY, CUSTOMIZE);
                    object.set(PAY_AMOUNT, (long)0);
                    object.set(PAY_RATE, 100);
                    object.set(PERBANKCARD, null);
                    this.getModel().createNewEntryRow("entryentity", index + 1, object);
                }
                // The amount row keeps no rate, since initialize locks its rate cell.
                this.getModel().setValue(PAY_RATE, null, index);
            }
            this.getModel().endInit();
            this.getView().updateView("entryentity", index);
        }
    }

    /**
     * 判断是否已经存在按比例支付的数据
     *
     * @param entryEntity DynamicObjectCollection
     * @param amountSetting DynamicObject
     * @return 是否存在的判断
     */
    private boolean checkIsHavePayProportionSalaryItem(DynamicObjectCollection entryEntity, DynamicObject amountSetting) {
        // A row matches when its item mark text, its salary item id and a payment way of "0" all
        // agree. Rows without a linked item (id 0) therefore match only other unlinked rows with
        // the same mark.
        String salaryMark = amountSetting.getString("salaryitemmark");
        Long salaryItemId = amountSetting.getLong("salaryitem.id");
        Optional<DynamicObject> optional = entryEntity.stream()
            .filter(e -> SWCStringUtils.equals(salaryMark, e.getString("salaryitemmark"))
                && salaryItemId.equals(e.getLong("salaryitem.id"))
                && PAY_BY_PROPORTION.equals(e.getString(PAY_WAY))).findAny();
        return optional.isPresent();
    }
}
