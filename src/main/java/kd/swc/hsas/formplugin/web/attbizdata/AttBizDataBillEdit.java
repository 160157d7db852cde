/*
 * Drives the edit form for an attendance business data bill. It narrows lookup choices and keeps
 * the person, employee, assignment and admin-org fields in step. It shows only the value input
 * that matches the chosen item's data type, with matching decimal precision. Changing the item or
 * the currency after values are entered goes through a confirm dialog: the callback either applies
 * the change or restores the previous id carried as the dialog's custom value. Precision is pushed
 * both to the client editor metadata and to the model value, which is rounded half-up.
 */
package kd.swc.hsas.formplugin.web.attbizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 考勤业务数据单据编辑插件
 */
public final class AttBizDataBillEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {

    /**
     * 数据来源与使用详情面板Key
     */
    private static final String KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL = "datasoucepanelap";
    /**
     * 考勤项目类型-明细
     */
    public static final String ATTITEMTYPE_DETAIL = "0";

    /**
     * Registers this plugin as the lookup-open listener for the five lookup fields, so that
     * beforeF7Select below receives their events; a lookup field not listed here never reaches
     * that switch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit adminOrg = this.getView().getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        BasedataEdit employee = this.getView().getControl("employee");
        employee.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
        BasedataEdit attBizItem = this.getView().getControl("attbizitem");
        attBizItem.addBeforeF7SelectListener(this);
        BasedataEdit person = this.getView().getControl("personfield");
        person.addBeforeF7SelectListener(this);
    }

    /**
     * Runs after the model is bound to the view. It marks required fields, builds the detail
     * panel, sets whether admin org is editable and lays out the value fields for the current
     * item.
     */
    @Override
    public void afterBindData(EventObject event) {
        // 人员为必填项
        BasedataEdit person = this.getView().getControl("personfield");
        person.setMustInput(true);
        BasedataEdit employee = this.getView().getControl("employee");
        employee.setMustInput(true);
        // 设置数据来源与使用详情面板的显示
        setDataSouceAndUseDetailPanel();
        // 设置变动管理组织字段是否可以编辑
        setAdminOrgEnable();
        // 设置值字段的显示与必录
        setValueFieldByAttBizItem();
        // 变动管理组织字段必录
        BasedataEdit control = this.getView().getControl("adminorg");
        control.setMustInput(true);
        // The changed flag is reset only after all the steps above, because they write model
        // values (clearing adminorg, copying stored values into input fields) that would otherwise
        // make a freshly opened bill look edited.
        this.getModel().setDataChanged(false);
        // 已审核单据隐藏修改按钮
        if (SWCStringUtils.equals("F", (String) this.getModel().getValue("billstatus"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify"});
        }
    }

    /**
     * Only save and submit get the isListOp variable; every other operation passes through with
     * just the base class handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
                // 保存、提交时标识为非列表操作
                formOperate.getOption().setVariableValue("isListOp", Boolean.FALSE.toString());
                break;
            default:
                break;
        }

    }

    /**
     * Panel visibility follows the bill status rule used in setDataSouceAndUseDetailPanel: shown
     * after a successful audit, hidden after a successful unaudit; a failed operation leaves it as
     * it was.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (operateKey) {
            case "audit":
                if (operationResult.isSuccess()) {
                    // updateView only redraws the panel; its grid rows are built solely by
                    // setDataSouceAndUseDetailPanel, which this file calls from afterBindData.
                    getView().updateView(KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                    getView().setVisible(Boolean.TRUE, new String[]{KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL});
                }
                break;
            case "unaudit":
                if (operationResult.isSuccess()) {
                    getView().updateView(KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL);
                    getView().setVisible(Boolean.FALSE, new String[]{KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL});
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles three fields and reads only the first change-set entry. An item change is ignored
     * when the new value is null, a currency change is always passed on, and a person change
     * rewrites the linked ids and then rechecks whether admin org is editable.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, "attbizitem")) {
            DynamicObject oldValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // 清空界面值字段
                changeAttBizItem(oldValue, newValue);
            }
        } else if (SWCStringUtils.equals(fieldKey, "currency")) {
            DynamicObject oldCurrencyValue = (DynamicObject) e.getChangeSet()[0].getOldValue();
            DynamicObject newCurrencyValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            changeCurrency(oldCurrencyValue, newCurrencyValue);
        } else if (SWCStringUtils.equals(fieldKey, "personfield")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // Clearing the person clears the three linked ids; setAdminOrgEnable then finds no
            // employee and locks admin org.
            if (newValue == null) {
                // 同时清空任职ID、人员ID、管理组织ID，
                getModel().setValue("empposorgrel", null);
                getModel().setValue("employee", null);
                getModel().setValue("adminorg", null);
                setAdminOrgEnable();
            } else if (newValue instanceof DynamicObject) {
                // The selected person record carries its own id plus employee.id and adminorg.id.
                // For example, record 100 with employee 200 and admin org 300 sets
                // empposorgrel=100, employee=200 and adminorg=300. setAdminOrgEnable then unlocks
                // admin org and writes the assignment id back to personfield.
                DynamicObject newEmpPosOrgRel = (DynamicObject) newValue;
                Long newEmpPosOrgRelId = newEmpPosOrgRel.getLong("id");
                Long newEmployeeId = newEmpPosOrgRel.getLong("employee.id");
                Long adminOrgId = newEmpPosOrgRel.getLong("adminorg.id");
                // 给任职ID、人员ID、管理组织ID同步赋值
                getModel().setValue("empposorgrel", newEmpPosOrgRelId);
                getModel().setValue("employee", newEmployeeId);
                getModel().setValue("adminorg", adminOrgId);
                setAdminOrgEnable();
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            // The currency lookup is limited to the ids in the chosen item's currency collection,
            // read through fbasedataid_id. With no item, or an item listing no currencies, no
            // filter is added and every currency is offered.
            case "currency": {
                DynamicObject bizItem = this.getModel().getDataEntity().getDynamicObject("attbizitem");
                Set<Long> currencyIdSet = new HashSet<>(16);
                if (!SWCObjectUtils.isEmpty(bizItem)) {
                    DynamicObjectCollection currencyColl = bizItem.getDynamicObjectCollection("currency");
                    for(DynamicObject currency : currencyColl){
                        currencyIdSet.add(currency.getLong("fbasedataid_id"));
                    }
                }
                if (currencyIdSet.size() > 0) {
                    QFilter filter = new QFilter("id", "in", currencyIdSet);
                    beforeF7SelectEvent.getCustomQFilters().add(filter);
                }
                break;
            }
            // Admin org never opens its own lookup. It cancels it, stores a one-shot "1" flag
            // under the page cache key adminorg and clicks the person field, so the person lookup
            // opens instead, narrowed to the current employee's records.
            case "adminorg": {
                beforeF7SelectEvent.setCancel(true);
                //任职组织是否过滤人员的标识
                getView().getPageCache().put("adminorg", "1");
                //绑定选人控件，弹出选人界面
                BasedataEdit personField = (BasedataEdit) this.getControl("personfield");
                personField.click();
                break;
            }
            // The permission set is looked up for the current user and the bill's entity type
            // name. The filter always requires iscurrentdata = 1; it also restricts admin org to
            // that set when the helper returns one, and a null set adds no org restriction.
            case "personfield": {
                String dyTypeName = this.getModel().getDataEntity().getDynamicObjectType().getName();
                // 设置权限控制，有权限操作才可看到数据
                Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(Long.valueOf(RequestContext.get().getCurrUserId()),
                        getCheckRightAppId("/UHMBBGZQ65X"), dyTypeName, "47150e89000000ac", "adminorg");
                QFilter filter = new QFilter("iscurrentdata", "=", "1");
                if (adminOrgIdSet != null) {
                    filter.and(new QFilter("adminorg.id", "in", adminOrgIdSet));
                }
                //如果点了任职组织按钮，只能选对应的人员
                if("1".equals(getView().getPageCache().get("adminorg"))){
                    filter.and(new QFilter("employee", "=", ( (DynamicObject) this.getModel().getValue("employee") ).getLong("id")));
                }
                // The flag is removed after every person lookup, so a later direct click on the
                // person field gets the list without the employee restriction.
                getView().getPageCache().remove("adminorg");
                beforeF7SelectEvent.getCustomQFilters().add(filter);
                break;
            }
            // The item filter is built by the helper from the checked app id, the form's entity id
            // and the permission item.
            case "attbizitem":
                beforeF7SelectEvent.getCustomQFilters().add(new AttBizDataListHelper()
                        .getAttBizDataBizItemFilter(getCheckRightAppId("/UHMBBGZQ65X"), this.getView().getEntityId(), "47150e89000000ac"));
                break;
            default:
                break;
        }

    }

    /**
     * Handles a dialog closed with action id adminorg. The first selected row's primary key is
     * taken as an assignment id, its admin org is read from hrpi_empposorgrel, and both values are
     * written. An empty selection changes nothing, and any rows after the first are ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(actionId, "adminorg")) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if (CollectionUtils.isNotEmpty(returnData)) {
                Long empPosOrgRelId = (Long) returnData.get(0).getPrimaryKeyValue();
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hrpi_empposorgrel");
                DynamicObject empPosOrgRel = helper.queryOriginalOne("adminorg.id", empPosOrgRelId);
                getModel().setValue("adminorg", empPosOrgRel.getLong("adminorg.id"));
                getModel().setValue("empposorgrel", empPosOrgRelId);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Callback ids match the listener ids created in changeAttBizItem ("attbizitem") and
        // changeCurrency ("currency").
        switch (callBackId) {
            case "attbizitem":
                // 确认切换后清空数据，并设置项目的数据精度
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    DynamicObject attBizItem = (DynamicObject) this.getModel().getValue("attbizitem");
                    if (attBizItem != null) {
                        initFiledVisibleByDataType(attBizItem.getLong("datatype.id"));
                    }
                    // 清空界面上值字段
                    clearFiledValue();
                    // 设置数据精度
                    if (attBizItem != null) {
                        setDecimalFieldScale(attBizItem);
                    }
                } else {
                    // On cancel, the old item id comes back as the string passed to showConfirm.
                    // It is restored between beginInit and endInit so the restore is not handled
                    // as a new user change that would reopen the dialog; the whole view is then
                    // redrawn.
                    String oldBizItemIdStr = (String) messageBoxClosedEvent.getCustomVaule();
                    if (SWCStringUtils.isNotEmpty(oldBizItemIdStr)) {
                        Long oldBizItemId = Long.valueOf(oldBizItemIdStr);
                        // 回滚为原数据
                        this.getModel().beginInit();
                        this.getModel().setValue("attbizitem", oldBizItemId);
                        this.getModel().endInit();
                        this.getView().updateView();
                    }
                }
                break;
            case "currency":
                currencyChangeConfirmEvent(messageBoxClosedEvent.getResult(), messageBoxClosedEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 币种切换
     *
     * @param result
     * @param messageBoxClosedEvent
     */
    private void currencyChangeConfirmEvent(MessageBoxResult result, MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes the new currency is already in the model, and its amtprecision rounds the entered
        // amount, but only when an item is chosen. On any other result the previous currency is
        // restored silently. When there was no previous currency, no custom value was sent, the id
        // stays null and currency is cleared.
        if (MessageBoxResult.Yes.equals(result)) {
            DynamicObject bizItem = (DynamicObject)this.getModel().getValue("attbizitem");
            DynamicObject currencyObj = (DynamicObject)this.getModel().getValue("currency");
            if (!SWCObjectUtils.isEmpty(bizItem)) {
                // 设置输入值字段的金额精度
                initAmountValue(currencyObj);
            }
        } else {
            String oldCurrencyIdStr = (String) messageBoxClosedEvent.getCustomVaule();
            Long oldCurrencuId = null;
            if (SWCStringUtils.isNotEmpty(oldCurrencyIdStr)) {
                oldCurrencuId = Long.valueOf(oldCurrencyIdStr);
            }
            this.getModel().beginInit();
            this.getModel().setValue("currency", oldCurrencuId);
            this.getModel().endInit();
            this.getView().updateView();
        }

    }

    /**
     * 设置数据来源与使用详情
     */
    private void setDataSouceAndUseDetailPanel() {
        // The panel is shown only for status F (audited) or C; any other status hides it and skips
        // the query.
        String billStatus = (String) this.getModel().getValue("billstatus");
        if (!"F".equals(billStatus) && !"C".equals(billStatus)) {
            getView().setVisible(Boolean.FALSE, new String[]{KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL});
            return;
        }
        //设置使用详情面板可见
        getView().setVisible(Boolean.TRUE, new String[]{KEY_DATA_SOURCE_AND_USE_DETAIL_PANEL});

        // 先查询使用详情
        DynamicObject dataEntity = getModel().getDataEntity();
        // Relations are read from hsas_calattbizdatarel, or from hsas_calattbsdetailrel when the
        // item's attitemtype is "0". Both are matched on attbizdataid equal to this bill's id and
        // return caltask and salaryfile ids.
        String attItemType = dataEntity.getString("attbizitem.attitemtype");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calattbizdatarel");
        if (ATTITEMTYPE_DETAIL.equals(attItemType)) {
            helper.setEntityName("hsas_calattbsdetailrel");
        }
        DynamicObjectCollection calRels = helper.queryOriginalCollection("caltask.id,salaryfile.id",
                new QFilter[]{new QFilter("attbizdataid", "=", this.getModel().getValue("id"))});
        // The grid is emptied before refilling so repeated calls never duplicate rows. Rows are
        // then added in one batch inside beginInit/endInit, one per relation; for example, two
        // relations give two rows, each holding a task id and a salary file id.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("entryentity");
        TableValueSetter setter = new TableValueSetter();
        setter.addField("caltask");
        setter.addField("salaryfile");
        for (DynamicObject calRel : calRels) {
            setter.addRow(new Object[]{
                    calRel.getLong("caltask.id"),
                    calRel.getLong("salaryfile.id")
            });
        }
        model.beginInit();
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        getView().updateView("entryentity");
    }


    /**
     * 设置变动管理组织可编辑
     */
    private void setAdminOrgEnable() {
        // 人员未录入时，变动管理组织不可编辑；录入后可编辑
        DynamicObject employee = (DynamicObject) getModel().getValue("employee");
        // With no employee, admin org is also cleared and locked, so it cannot hold an org without
        // a person. With an employee, it is unlocked and the assignment id is copied to
        // personfield; an empty assignment leaves personfield untouched.
        if (employee == null) {
            getModel().setValue("adminorg", null);
            getView().setEnable(Boolean.FALSE, new String[]{"adminorg"});
            return;
        }
        getView().setEnable(Boolean.TRUE, new String[]{"adminorg"});

        // 将任职同步到人员字段上
        DynamicObject empPosOrgRel = (DynamicObject) getModel().getValue("empposorgrel");
        if (empPosOrgRel != null) {
            getModel().setValue("personfield", empPosOrgRel.getLong("id"));
        }
    }

    /**
     * 根据当前项目的类型，显示不同的值字段，并且设置其必录性。 整数、小数都使用同一个字段，确保数据一致性
     */
    private void setValueFieldByAttBizItem() {
        DynamicObject attBizItem = (DynamicObject) getModel().getValue("attbizitem");
        // 项目为空时，只显示文本值
        if (attBizItem == null) {
            getView().setVisible(Boolean.FALSE,
                    new String[]{"currency", "inputdecimalvalue", "inputdatevalue"});
            getView().setVisible(Boolean.TRUE, new String[]{"inputtextvalue"});
            FieldEdit textValueEdit = getView().getControl("inputtextvalue");
            textValueEdit.setMustInput(true);

            return;
        }
        // 小数精度
        setDecimalFieldScale(attBizItem);
        initFiledVisibleByDataType(attBizItem.getLong("datatype.id"));
    }

    /**
     * 根据数据类型，初始化当前值字段
     * 
     * @param dataTypeId
     */
    private void initFiledVisibleByDataType(long dataTypeId) {
        // 1、先隐藏所有字段
        getView().setVisible(Boolean.FALSE,
                new String[]{"currency", "inputtextvalue", "inputdatevalue", "inputdecimalvalue",
                        "datalength", "earliestdate", "lastdate", "maxvalue", "minvalue",
                        "scalelimit", "bizitemgrpentcur"});
        FieldEdit currencyEdit = getView().getControl("currency");
        currencyEdit.setMustInput(false);
        FieldEdit textValueEdit = getView().getControl("inputtextvalue");
        textValueEdit.setMustInput(false);
        FieldEdit dateValueEdit = getView().getControl("inputdatevalue");
        dateValueEdit.setMustInput(false);
        FieldEdit decimalValueEdit = getView().getControl("inputdecimalvalue");
        decimalValueEdit.setMustInput(false);
        // 2、根据数据类型，设置可见字段。判断文本型
        if (1030L == dataTypeId) {
            getView().setVisible(Boolean.TRUE, new String[]{"inputtextvalue", "datalength"});
            textValueEdit.setMustInput(true);
            getModel().setValue("inputtextvalue", getModel().getValue("textvalue"));
        } else if (1050L == dataTypeId) {
            // 日期型
            getView().setVisible(Boolean.TRUE, new String[]{"inputdatevalue", "earliestdate", "lastdate"});
            dateValueEdit.setMustInput(true);
            getModel().setValue("inputdatevalue", getModel().getValue("datevalue"));
        } else if (1010L == dataTypeId) {
            // 整数、小数统一用一个字段，以保证数据一致性。展示整数的时候限制精度即可。
            getView().setVisible(Boolean.TRUE,
                    new String[]{"inputdecimalvalue", "maxvalue", "minvalue", "scalelimit"});
            decimalValueEdit.setMustInput(true);
            getModel().setValue("inputdecimalvalue", getModel().getValue("decimalvalue"));
        } else if (1020L == dataTypeId) {
            // 金额型
            getView().setVisible(Boolean.TRUE,
                    new String[]{"inputdecimalvalue", "currency", "bizitemgrpentcur"});
            // The amount branch copies amountvalue in and then lets the currency's amtprecision
            // replace the item's scale; with no currency selected, the scale set from scalelimit
            // stays.
            getModel().setValue("inputdecimalvalue", getModel().getValue("amountvalue"));
            currencyEdit.setMustInput(true);
            decimalValueEdit.setMustInput(true);
            DynamicObject currencyObj = (DynamicObject) getModel().getValue("currency");
            initAmountValue(currencyObj);
        }
    }

    /**
     * When a previous item existed and any value field holds data, the switch waits on a confirm
     * dialog carrying the old item id, and confirmCallBack then clears or restores. Otherwise, as
     * on a first pick or a bill with nothing entered, the new type's layout and precision apply at
     * once.
     */
    private void changeAttBizItem(DynamicObject oldValue, DynamicObject newValue) {
        boolean isNeedClear = checkNeedClear();
        long dataTypeId = newValue.getLong("datatype.id");
        // 已有旧项目且已录入值时，确认后再清空
        if (oldValue != null && isNeedClear) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("attbizitem",
                    this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager
                    .loadKDString("切换后，将清空已填写的值等相关信息。是否切换？", "AttBizDataBillEdit_0", "swc-hsas-formplugin",
                            new Object[0]);
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null,
                    String.valueOf(oldValue.getLong("id")));
            return;
        }
        initFiledVisibleByDataType(dataTypeId);
        setDecimalFieldScale(newValue);
    }

    /**
     * True if any of currency, text, decimal or date input holds something. Text counts only when
     * it is non-empty, so an empty string does not trigger the dialog.
     */
    private boolean checkNeedClear() {
        return getModel().getValue("currency") != null
                || SWCStringUtils.isNotEmpty((String) getModel().getValue("inputtextvalue"))
                || getModel().getValue("inputdecimalvalue") != null
                || getModel().getValue("inputdatevalue") != null;
    }

    /**
     * Acts only on types 1010 and 1020. It pushes the item's scale to the client and server sides
     * of inputdecimalvalue, empties that input and refreshes the min/max display.
     */
    private void setDecimalFieldScale(DynamicObject attBizItem) {
        long dataTypeId = attBizItem.getLong("datatype.id");
        // 精度
        int scale = getScale(attBizItem);
        if (1010L == dataTypeId || 1020L == dataTypeId) {
            setClientFieldScale("inputdecimalvalue", scale);
            setServerFieldScale("inputdecimalvalue", scale);
            getModel().setValue("inputdecimalvalue", null);
            // 设置最大值和最小值的小数精度
            setMaxValueAndMinValue(attBizItem);
        }
    }

    /**
     * 获取精度
     * 
     * @param attBizItem
     * @return
     */
    private int getScale(DynamicObject attBizItem) {
        // scalelimit is parsed as an int, so "2" gives scale 2; a missing value gives 10, and
        // non-numeric text makes Integer.parseInt throw NumberFormatException.
        String scalelimit = attBizItem.getString("scalelimit");
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);

        }
        return scale;
    }

    /**
     * 前端设置字段的精度。
     * 
     * @param key
     *            字段key
     * @param scale
     *            精度
     */
    private void setClientFieldScale(String key, int scale) {
        // Sends editor metadata under the control's item key, where sc is the scale and pc is
        // scale plus 13. For example, scale 2 gives sc 2 and pc 15. Only the client editor
        // changes; the model value is handled by setServerFieldScale.
        Map<String, Object> editorProps = new HashMap<>();
        editorProps.put("sc", scale);
        editorProps.put("pc", 13 + scale);
        Map<String, Object> ctrlProps = new HashMap<>();
        ctrlProps.put("item", editorProps);
        getView().updateControlMetadata(key, ctrlProps);
    }

    /**
     * 服务器端修改值，达到小数精度的控制。
     * 
     * @param key
     * @param scale
     */
    private void setServerFieldScale(String key, int scale) {
        // Rounds the current model value half-up to the scale, so 1.235 at scale 2 becomes 1.24; a
        // null value stays null.
        BigDecimal oldValue = (BigDecimal) getModel().getValue(key);
        if (oldValue != null) {
            BigDecimal newValue = oldValue.setScale(scale, RoundingMode.HALF_UP);
            getModel().setValue(key, newValue);
        }

    }

    /**
     * 设置项目的最大值和最小值的精度
     *
     * @param attBizItem
     */
    private void setMaxValueAndMinValue(DynamicObject attBizItem) {
        // Only type 1010 items get limits. Each limit is rounded half-up to scalelimit, using the
        // same default of 10 as getScale, and written as a plain string with no exponent form. For
        // example, a max of 99.5 at scale 0 shows "100". A limit the item flags as null clears its
        // field instead.
        if (attBizItem.getLong("datatype.id") != 1010L) {
            return;
        }
        BigDecimal maxVal = attBizItem.getBigDecimal("maxvalue");
        BigDecimal minVal = attBizItem.getBigDecimal("minvalue");
        boolean isMaxValNull = attBizItem.getBoolean("ismaxvalnull");
        boolean isMinValNull = attBizItem.getBoolean("isminvalnull");
        Object scalelimit = attBizItem.get("scalelimit");
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(String.valueOf(scalelimit));
        }
        if (!isMinValNull) {

            getModel().setValue("minvalue", minVal.setScale(scale, RoundingMode.HALF_UP).toPlainString());
        }else{
            getModel().setValue("minvalue", null);
        }
        if (!isMaxValNull) {
            getModel().setValue("maxvalue",maxVal.setScale(scale,RoundingMode.HALF_UP).toPlainString());
        }else{
            getModel().setValue("maxvalue", null);
        }

    }

    /**
     * 清空界面上的值相关字段
     */
    private void clearFiledValue() {
        // All four inputs, including currency, are cleared inside beginInit/endInit so the
        // clearing is not handled as user edits by propertyChanged; the whole view is then
        // redrawn.
        this.getModel().beginInit();
        this.getModel().setValue("inputtextvalue", null);
        this.getModel().setValue("inputdatevalue", null);
        this.getModel().setValue("inputdecimalvalue", null);
        this.getModel().setValue("currency", null);
        this.getModel().endInit();
        this.getView().updateView();
    }

    /**
     * 只有金额类型才会切换币种
     * @param oldCurrencyValue
     * @param newCurrencyValue
     */
    private void changeCurrency(DynamicObject oldCurrencyValue, DynamicObject newCurrencyValue) {

        // With no amount entered, the new currency's precision applies at once, provided an item
        // is chosen. With an amount, a confirm dialog asks first. The old currency id travels as
        // the custom value when there was one; otherwise the dialog carries none, and cancelling
        // clears currency.
        BigDecimal decimalVal = (BigDecimal) this.getModel().getValue("inputdecimalvalue");
        if (decimalVal == null) {
            DynamicObject attBizItem = (DynamicObject)this.getModel().getValue("attbizitem");
            if (!SWCObjectUtils.isEmpty(attBizItem)) {
                // 设置金额精度
                initAmountValue(newCurrencyValue);
            }
            return;
        }
        // 已录入金额时，提醒是否确定切换币种
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("currency", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager
                .loadKDString("切换币种后将自动根据币种精度四舍五入，确定切换吗？", "AttBizDataBillEdit_2", "swc-hsas-formplugin", new Object[0]);
        if (!SWCObjectUtils.isEmpty(oldCurrencyValue)) {
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks, null,
                    String.valueOf(oldCurrencyValue.getLong("id")));
        } else {
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 初始化金额数据
     * @param currency
     */
    private void initAmountValue(DynamicObject currency) {
        // Does nothing without a currency. Otherwise amtprecision becomes the client scale and the
        // current amount is rounded half-up, so 12.345 at precision 2 becomes 12.35.
        if (SWCObjectUtils.isEmpty(currency)) {
            return;
        }
        int scale = currency.getInt("amtprecision");
        setClientFieldScale("inputdecimalvalue", scale);
        // 设置服务器端精度
        BigDecimal value = (BigDecimal) getModel().getValue("inputdecimalvalue");
        if (value != null) {
            getModel().setValue("inputdecimalvalue", value.setScale(scale, RoundingMode.HALF_UP));
        }
    }

}
