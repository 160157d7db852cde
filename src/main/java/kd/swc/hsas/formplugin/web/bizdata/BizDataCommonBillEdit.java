/*
 * Drives a bill edit form whose value input depends on the data type of the chosen business item:
 * text, date, measurement or amount. Form events for binding, property change, F7 lookup, field
 * post-back and save all route into helpers. These helpers toggle field visibility and must-input
 * flags, set decimal precision on the client control and in the model, and refill the min/max
 * fields from the item. Changing the item or currency while values are filled opens a confirm
 * dialog. Its callback either applies the change or restores the previous id carried in the
 * dialog's custom value, writing it inside beginInit/endInit.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 业务数据通用单据编辑插件
 */
public final class BizDataCommonBillEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, ClickListener {

    /**
     * Callback ids for the two confirm dialogs; confirmCallBack compares against the same literal
     * strings, so the two must stay equal.
     */
    private static final String CHANGE_BIZ_ITEM = "changeBizItem";
    private static final String CHANGE_CURRENCY = "changeCurrency";
    /**
     * Flex panel and entry holding the item's extended properties; bizItemChangeEvent always shows
     * or hides the panel together with filling or deleting the entry rows.
     */
    private static final String BIZITEMPROP_FLEX = "bizpropflex";
    private static final String BIZITEMPROP_ENTRY = "recurbizpropentry";


    /**
     * Registers this plugin as the F7 listener of both lookups so that beforeF7Select can narrow
     * their lists.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bizItem = this.getView().getControl("bizitem");
        bizItem.addBeforeF7SelectListener(this);
        BasedataEdit currency = this.getView().getControl("currency");
        currency.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        // A new bill has no business item yet, so the text value is the input shown and required
        // by default, and frequency stays hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"frequency"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"datavalue", "minvalue", "maxvalue","datalength","earliestdate","lastdate","scalelimit"});
        // 默认文本类型
        FieldEdit textValueEdit = (FieldEdit)this.getView().getControl("datavalue");
        textValueEdit.setMustInput(true);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Bar and bill status are set first; a new bill (id 0) skips this step inside the method.
        this.initBarAndFiledsStatus();
        //获取当前单据的业务项
        DynamicObject bizItem = (DynamicObject)getModel().getValue("bizitem");
        // Without an item no data type is known, so the typed value fields stay hidden and only
        // the text value is required.
        if (bizItem == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"currency", "datevalue", "decimalvalue"});
            // 默认文本类型
            FieldEdit textValueEdit = (FieldEdit)this.getView().getControl("datavalue");
            textValueEdit.setMustInput(true);
            return;
        }
        // The item's data type id picks the branch in every helper below: 1030 text, 1050 date,
        // 1010 measurement, 1020 amount.
        long dataTypeId = bizItem.getLong("datatype.id");
        //获取币种
        DynamicObject currency = (DynamicObject)getModel().getValue("currency");
        //初始化页面字段赋值
        this.initFiledValue(bizItem, dataTypeId, currency);
        //初始化字段是否显示及其它属性
        this.initFiledVisibleByDataType(dataTypeId);
        //设置最大值、最小值
        this.setMaxValueAndMinValue(bizItem);
        // initFiledValue and setMaxValueAndMinValue write into the model while loading, so the
        // flag is reset here; otherwise a bill just opened would count as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate)args.getSource();
        // Only save is intercepted: both option variables are set to "false" for the save
        // operation, then saveCheck may cancel it.
        String operateKey = source.getOperateKey();
        switch (operateKey){
            case "save":
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                source.getOption().setVariableValue("isListOp", Boolean.FALSE.toString());
                saveCheck(args);
                break;
            default:
                break;
        }
    }

    /**
     * 保存时校验
     * 金额类型 的值 不能取 0.00
     * @param args
     */
    private void saveCheck(BeforeDoOperationEventArgs args) {
        // The data type is read through the item reference; when there is no item the check is
        // skipped and save proceeds.
        DynamicObject dataTypeObj = getModel().getDataEntity().getDynamicObject("bizitem.datatype");
        if (SWCObjectUtils.isEmpty(dataTypeObj)){
            return;
        }
        long dataTypeId = dataTypeObj.getLong("id");
        // Only measurement (1010) and amount (1020) values are checked.
        boolean isDecimal = dataTypeId == 1010L ||
                dataTypeId == 1020L;
        if (isDecimal){
            Object val = getModel().getDataEntity().get("decimalvalue");
            // compareTo ignores scale, so 0, 0.00 and 0.0000000000 all cancel the save. A null or
            // non-BigDecimal value passes this check.
            if (val instanceof BigDecimal &&
                    ((BigDecimal) val).compareTo((BigDecimal.ZERO))==0){
                args.setCancel(true);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The lookup's property name decides which filter setF7Filter builds.
        String fieldKey = event.getProperty().getName();
        ListShowParameter param = (ListShowParameter)event.getFormShowParameter();
        this.setF7Filter(fieldKey, param, event);
    }

    private void setF7Filter(String fieldKey, ListShowParameter param, BeforeF7SelectEvent event) {
        List<QFilter> filterList = new ArrayList(10);
        QFilter filter = null;
        DynamicObject bizItem;
        switch(fieldKey) {
            case "currency":
                // Currency choices are limited to the currencies configured on the selected item,
                // collected from the fbasedataid_id of each row of its currency collection.
                bizItem = this.getModel().getDataEntity().getDynamicObject("bizitem");
                Set<Long> currencyIdSet = new HashSet(16);
                if (!SWCObjectUtils.isEmpty(bizItem)) {
                    DynamicObjectCollection currencyColl = bizItem.getDynamicObjectCollection("currency");
                    for (DynamicObject currency : currencyColl){
                        currencyIdSet.add(currency.getLong("fbasedataid_id"));
                    }
                }
                // With no item or an empty currency collection no filter is built, and the
                // currency list stays unrestricted.
                if (currencyIdSet.size()>0){
                    filter = new QFilter("id", "in", currencyIdSet);
                }
                break;
            case "bizitem":
                // The item lookup gets a custom parameter and a classification filter straight on
                // the event; it leaves filterList empty, so the code below does not touch it.
                event.getFormShowParameter().setCustomParam("filterLeftTree", "1");
                event.addCustomQFilter(new QFilter("classification", "!=", "1"));
                break;
            default:
                break;
        }
        if (filter != null) {
            filterList.add(filter);
            //如果原来界面设置也存在过滤条件，需要拼接原来的过滤条件
            if (!CollectionUtils.isEmpty(param.getListFilterParameter().getQFilters())){
                filterList.addAll(param.getListFilterParameter().getQFilters());
            }
        }
        if (filterList != null) {
            if (filterList.size() > 0){
                param.getListFilterParameter().setQFilters(filterList);
            }
        }
    }

    /**
     * 界面按钮和字段状态
     */
    private void initBarAndFiledsStatus() {
        // Decides the bill status and delete button for saved bills only.
        DynamicObject dataEntity = getModel().getDataEntity();
        //新增时现有操作按钮和字段状态无需处理
        if (dataEntity.getLong("id") == 0){
            return;
        }
        // 判断是否允许编辑或删除
        Boolean enableModifyOrDelete = BizDataHelper.isEnableModifyOrDelete(dataEntity);
        BillOperationStatus status = enableModifyOrDelete ? BillOperationStatus.EDIT : BillOperationStatus.VIEW;
        //引用过业务数据则不允许直接删除
        this.getView().setVisible(enableModifyOrDelete,new String[]{"bar_delete"});
        ((IBillView)this.getView()).setBillStatus(status);
    }

    /**
     * 金额字段填报时校验整数部分不超过13位，小数部分不超过10位
     * @param e
     */
    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        String fieldKey = e.getKey();
        // Only the decimal value field is validated before it reaches the model.
        if (SWCStringUtils.equals("decimalvalue",fieldKey)){
            Object val = e.getValue();
            if (val != null){
                boolean limitFlag = false;
                if (val instanceof BigDecimal){
                    // toPlainString avoids exponent form. For example, 1E+14 becomes
                    // "100000000000000", which has 15 integer digits and is rejected.
                    limitFlag = !this.checkValueFormate(((BigDecimal) val).toPlainString());
                }else if (val instanceof String){
                    limitFlag = !this.checkValueFormate((String) val);
                    // An empty string fails checkValueFormate, but it is a cleared field rather
                    // than a bad format, so the rejection is reverted.
                    if (limitFlag && !SWCStringUtils.isNotEmpty((String) val)){
                        limitFlag = false;
                    }
                }

                // A rejected input cancels the post-back, blanks the model value, refreshes the
                // control and shows the error. For example, "12345678901234.5" has 14 integer
                // digits.
                if (limitFlag){
                    e.setCancel(true);
                    getModel().setValue("decimalvalue", null);
                    this.getView().updateView("decimalvalue");
                    this.getView().showErrorNotification(ResManager.loadKDString(
                            "值的格式不正确，要求整数部分不能大于13位，小数部分不能大于10位。","BizDataBillEdit_5",
                            "swc-hsas-formplugin",new Object[0]));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // Dispatches on the changed field's key; each handler reads the first entry of the change
        // set.
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "datavalue":
                this.dataValueChangeEvent(event);
                break;
            case "bizitem":
                //业务值
                DynamicObject oldValue = (DynamicObject)event.getChangeSet()[0].getOldValue();
                DynamicObject newValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
                // Clearing the item (new value null) triggers nothing here; only a newly selected
                // item goes through changeBizItem.
                if (newValue != null){
                    this.changeBizItem(oldValue, newValue);
                }
                break;
            case "currency":
                //币种
                DynamicObject oldCurrencyValue = (DynamicObject)event.getChangeSet()[0].getOldValue();
                DynamicObject newCurrencyValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
                // Both values may be null; changeCurrency handles an empty previous currency.
                this.changeCurrency(oldCurrencyValue, newCurrencyValue);
                break;
            case "empposorgrel":
                this.empPosOrgRelChangeEvent(event);
                break;
            default:
                break;
        }
    }

    private void empPosOrgRelChangeEvent(PropertyChangedArgs event) {
        // A selected employee-position-org relation fills employee, assignment and admin org from
        // its own references; clearing it clears all three.
        DynamicObject newValue = (DynamicObject)event.getChangeSet()[0].getNewValue();
        if (SWCObjectUtils.isEmpty(newValue)){
            getModel().setValue("employee", null);
            getModel().setValue("assignment",null);
            getModel().setValue("adminorg",null);
            return;
        }
        // 设置人员信息
        getModel().setValue("employee",newValue.getLong("employee.id"));
        getModel().setValue("assignment",newValue.getLong("assignment.id"));
        getModel().setValue("adminorg",newValue.getLong("adminorg.id"));
    }


    /**
     * Confirm call back.
     *
     * @param messageBoxClosedEvent message event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // The callback id tells which confirm closed; the custom value carries the id to restore
        // on cancel.
        if (SWCStringUtils.equals(callBackId, "changeBizItem")) {
            if (MessageBoxResult.Yes.equals(result)) {
                // On Yes all value fields, currency included, are cleared, and then visibility,
                // scale and min/max are reapplied for the new item.
                this.clearFiledValue();
                DynamicObject bizItem = (DynamicObject)getModel().getValue("bizitem");
                if (bizItem != null) {
                    this.initFiledVisibleByDataType(bizItem.getLong("datatype.id"));
                    this.setDecimalFieldScale(bizItem);
                    this.setMaxValueAndMinValue(bizItem);
                }
            } else {
                //恢复业务项
                String oldBizItemIdStr = messageBoxClosedEvent.getCustomVaule();
                if (SWCStringUtils.isNotEmpty(oldBizItemIdStr)){
                    Long oldBizItemId = Long.valueOf(oldBizItemIdStr);
                    getModel().beginInit();
                    getModel().setValue("bizitem", oldBizItemId);
                    getModel().endInit();
                    this.getView().updateView();
                }

                //修改了业务项取消之后，需要同步 业务项扩展属性
                String entityName = ((BillView)this.getView()).getFormId();
                // Only the hsas_recurbizdata form carries the extended property entry, so only
                // there is it rebuilt from the restored item.
                if (SWCStringUtils.equals("hsas_recurbizdata",entityName)){
                    DynamicObject bizItemObj = getModel().getDataEntity().getDynamicObject("bizitem");
                    bizItemChangeEvent(bizItemObj);
                }
            }
        } else if (SWCStringUtils.equals(callBackId, "changeCurrency")) {
            this.currencyChangeConfirmEvent(result,messageBoxClosedEvent);
        }
    }

    private boolean checkValueFormate(String dataValue) {
        // Counts characters only and does not check that they are digits. Null or empty returns
        // false, which the caller treats as a failure.
        if (dataValue == null || dataValue.isEmpty()) {
            return false;
        }

        // 去掉负号（如果有）
        String str = dataValue.startsWith("-") ? dataValue.substring(1) : dataValue;
        // 按小数点分割，limit=-1表示保留末尾空字符串（如“123.”分割后为["123", ""]）
        String[] parts = str.split("\\.", -1);

        // 必须是 0 个或 1 个小数点（即 parts 长度为 1 或 2）
        if (parts.length > 2) {
            return false;
        }

        String intPart = parts[0];
        String decPart = parts.length == 2 ? parts[1] : "";

        // 校验整数部分：不超过 13 位
        if (intPart.length() > 13) {
            return false;
        }

        // 校验小数部分：不超过 10 位
        if (decPart.length() > 10) {
            return false;
        }

        return true;
    }

    private void currencyChangeConfirmEvent(MessageBoxResult result, MessageBoxClosedEvent messageBoxClosedEvent) {
        // On Yes, the decimal value is recomputed from the stored text value, rounded to the new
        // currency's precision.
        if (MessageBoxResult.Yes.equals(result)){
            DynamicObject bizItem = (DynamicObject)getModel().getValue("bizitem");
            DynamicObject currencyObj = (DynamicObject)getModel().getValue("currency");
            if (!SWCObjectUtils.isEmpty(bizItem)){
                long dataTypeId = bizItem.getLong("datatype.id");
                this.initFiledValue(bizItem, dataTypeId, currencyObj);
            }
        }else {
            // On cancel the previous currency id is restored. When the dialog carried no id, the
            // currency is set back to null.
            String oldCurrencyIdStr = messageBoxClosedEvent.getCustomVaule();
            Long oldCurrencuId = null;
            if (SWCStringUtils.isNotEmpty(oldCurrencyIdStr)){
                oldCurrencuId = Long.valueOf(oldCurrencyIdStr);
            }
            getModel().beginInit();
            getModel().setValue("currency", oldCurrencuId);
            getModel().endInit();
            this.getView().updateView();
        }
    }

    // 业务项变更,初始化业务项扩展属性信息
    private void bizItemChangeEvent(DynamicObject bizItemObj) {
        // No item, or an item without extended properties, hides the panel and deletes every entry
        // row.
        if (SWCObjectUtils.isEmpty(bizItemObj)){
            getView().setVisible(false,new String[]{BIZITEMPROP_FLEX});
            getModel().deleteEntryData(BIZITEMPROP_ENTRY);
            return;
        }
        boolean isExtProp = bizItemObj.getBoolean("isextprop");
        if (isExtProp){
            getView().setVisible(true,new String[]{BIZITEMPROP_FLEX});
            long bizItemId = bizItemObj.getLong("id");
            loadBizItemPropEntry(bizItemId);
        }else {
            getView().setVisible(false,new String[]{BIZITEMPROP_FLEX});
            getModel().deleteEntryData(BIZITEMPROP_ENTRY);
        }
    }

    /**
     * 加载业务项属性明细 bizitemproperty
     * @param bizItemId 业务项id
     */
    private void loadBizItemPropEntry(long bizItemId) {
        // The page cache entry propValMap maps a property id, as a string, to its value for this
        // page.
        SWCPageCache cache = new SWCPageCache(getView());
        Map<String, String> cachePropMap = cache.get("propValMap", Map.class);
        BizDataHelper helper = new BizDataHelper();
        DynamicObjectCollection bizItemEntryColl = helper.getBizItemPropInfo(bizItemId);
        // When the item has no property rows, the method returns before deleting, so existing
        // entry rows remain.
        if (SWCObjectUtils.isEmpty(bizItemEntryColl)){
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("bizitemprop", new Object[0]);
        setter.addField("propdatavalue", new Object[0]);
        for (DynamicObject bizItemEntryObj : bizItemEntryColl){
            DynamicObject bizItemPropObj = bizItemEntryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)){
                continue;
            }
            long bizItemPropId = bizItemPropObj.getLong("id");
            // With a cache map, a property that has a cached value is always kept. One without a
            // value is kept only when its status is "C" and enable is "1".
            if (cachePropMap!=null){
                String propVal = cachePropMap.get(String.valueOf(bizItemPropId));
                if (SWCStringUtils.isEmpty(propVal)){
                    // 只加载启用的业务项属性
                    String status = bizItemPropObj.getString("status");
                    String enable = bizItemPropObj.getString("enable");
                    if (!SWCStringUtils.equals(status,"C") || !SWCStringUtils.equals(enable,"1")){
                        continue;
                    }
                }
                setter.addRow(new Object[]{bizItemPropId, propVal});
            }else {
                // Without a cache map every property row is added with no value and no status
                // filter.
                setter.addRow(new Object[]{bizItemPropId, null});
            }
        }
        // Existing rows are deleted before the batch insert, so the entry is replaced rather than
        // appended; all of this runs inside beginInit/endInit.
        model.deleteEntryData(BIZITEMPROP_ENTRY);
        model.batchCreateNewEntryRow(BIZITEMPROP_ENTRY,setter);
        getView().updateView(BIZITEMPROP_ENTRY);
        model.endInit();
    }

    private void clearFiledValue() {
        // Values are cleared under init so the currency reset does not reach changeCurrency, and
        // then the whole view is refreshed.
        getModel().beginInit();
        getModel().setValue("datavalue", null);
        getModel().setValue("datevalue", null);
        getModel().setValue("decimalvalue", null);
        getModel().setValue("currency", null);
        getModel().setValue("frequency",null);
        getModel().endInit();
        this.getView().updateView();
    }

    private void dataValueChangeEvent(PropertyChangedArgs event) {
        String newVal = (String)event.getChangeSet()[0].getNewValue();
        // Strips leading and trailing blanks from the text value; a null value is left alone.
        if (newVal != null){
            this.getModel().setValue("datavalue", newVal.trim());
        }
    }

    private void changeBizItem(DynamicObject oldValue, DynamicObject newValue) {
        // The confirm opens only when a previous item existed and some value is filled. The old id
        // travels as the dialog's custom value for a possible restore.
        boolean isNeedClear = this.checkNeedClear();
        long dataTypeId = newValue.getLong("datatype.id");
        if (oldValue != null && isNeedClear){
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeBizItem", this);
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("切换后，将清空已填写的值。是否切换？"
                    , "BizDataBillEdit_2"
                    , "swc-hsas-formplugin"
                    , new Object[0]
            );
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks,null,String.valueOf(oldValue.getLong("id")));
        }else {
            // With nothing to lose, the new item's visibility, precision and min/max apply at once
            // without asking.
            this.initFiledVisibleByDataType(dataTypeId);
            this.setDecimalFieldScale(newValue);
            this.setMaxValueAndMinValue(newValue);
        }
    }

    /**
     * 启用了最大最小值 初始化页面最大最小值文本框的值
     * @param bizItem
     */
    private void setMaxValueAndMinValue(DynamicObject bizItem) {
        // Each flag decides on its own whether the item's bound is shown. A false flag needs the
        // matching BigDecimal to be present, because it is written with toPlainString (for
        // example, 1E+3 becomes "1000").
        BigDecimal maxVal = bizItem.getBigDecimal("maxvalue");
        BigDecimal minVal = bizItem.getBigDecimal("minvalue");
        boolean isMaxValNull = bizItem.getBoolean("ismaxvalnull");
        boolean isMinValNull = bizItem.getBoolean("isminvalnull");
        if (!isMinValNull) {
            getModel().setValue("minvalue", minVal.toPlainString());
        }else {
            getModel().setValue("minvalue", null);
        }
        if (!isMaxValNull){
            getModel().setValue("maxvalue", maxVal.toPlainString());
        }else {
            getModel().setValue("maxvalue", null);
        }
    }

    /**
     * 对金额、计量值做精度处理
     * @param bizItem
     */
    private void setDecimalFieldScale(DynamicObject bizItem) {
        //获取业务项的数据类型
        long dataTypeId = bizItem.getLong("datatype.id");
        // Only measurement and amount types get a precision. The control precision is set, the
        // current value is rounded, and decimalvalue ends up empty.
        int scale = this.getScale(bizItem);
        if (1010L == dataTypeId || 1020L == dataTypeId) {
            this.setClientFieldScale("decimalvalue", scale);
            this.setServerFieldScale("decimalvalue", scale);
            getModel().setValue("decimalvalue", null);
        }
    }

    private void setServerFieldScale(String key, int scale) {
        // Rounds an existing value HALF_UP to the new scale; for example, 2.345 at scale 2 becomes
        // 2.35. A null value is left unchanged.
        BigDecimal oldValue = (BigDecimal)getModel().getValue(key);
        if (oldValue != null) {
            BigDecimal newValue = oldValue.setScale(scale, RoundingMode.HALF_UP);
            getModel().setValue(key, newValue);
        }
    }

    /**
     * 设置控件精度
     *
     * @param key   字段key
     * @param scale 精度
     */
    private void setClientFieldScale(String key, int scale) {
        Map<String, Object> editorProps = new HashMap();
        // The "sc" key nested under "item" sets the control's display precision only; the model
        // value is not changed here.
        editorProps.put("sc", scale);
        Map<String, Object> ctrlProps = new HashMap();
        ctrlProps.put("item", editorProps);
        this.getView().updateControlMetadata(key, ctrlProps);
    }

    private int getScale(DynamicObject bizItem) {
        //业务项设置的精度，未设置时默认10位
        String scalelimit = bizItem.getString("scalelimit");
        // When the item sets no scale limit, 10 decimal places are used. A non-numeric scalelimit
        // makes parseInt throw NumberFormatException.
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }


    /**
     * 根据数据类型，决定是否隐藏字段
     * 数据类型id
     */
    private void initFiledVisibleByDataType(long dataTypeId) {
        //隐藏所有字段
        this.getView().setVisible(Boolean.FALSE, new String[]{"currency", "datavalue", "datevalue", "decimalvalue"
                ,"datalength","earliestdate","lastdate"
                ,"maxvalue"
                ,"minvalue","currency","scalelimit","bizitemgrpentcur","frequency"});
        // All value fields were hidden above, and every must-input flag is reset here first, so
        // switching types leaves no stale required field. An unknown type id leaves them all
        // hidden and optional.
        FieldEdit currencyEdit = (FieldEdit)this.getView().getControl("currency");
        currencyEdit.setMustInput(false);
        // 默认文本类型
        FieldEdit textValueEdit = (FieldEdit)this.getView().getControl("datavalue");
        textValueEdit.setMustInput(false);
        FieldEdit dateValueEdit = (FieldEdit)this.getView().getControl("datevalue");
        dateValueEdit.setMustInput(false);
        FieldEdit decimalValueEdit = (FieldEdit)this.getView().getControl("decimalvalue");
        decimalValueEdit.setMustInput(false);
        // Each branch shows and requires only the fields of its own type.
        if (1030L == dataTypeId) {
            //文本类型
            this.getView().setVisible(Boolean.TRUE, new String[]{"datavalue","datalength"});
            textValueEdit.setMustInput(true);
        } else if (1050L == dataTypeId) {
            //日期类型
            this.getView().setVisible(Boolean.TRUE,new String[]{"datevalue","earliestdate","lastdate"});
            dateValueEdit.setMustInput(true);
        } else if (1010L == dataTypeId) {
            //计量类型
            this.getView().setVisible(Boolean.TRUE, new String[]{"decimalvalue",
                    "maxvalue","minvalue","scalelimit","frequency"});
            decimalValueEdit.setMustInput(true);
        } else if (1020L == dataTypeId) {
            //金额类型
            this.getView().setVisible(Boolean.TRUE, new String[]{"decimalvalue","currency"
                    ,"bizitemgrpentcur","frequency"});
            // The amount type is the only one that also requires a currency, because its precision
            // comes from the currency.
            currencyEdit.setMustInput(true);
            decimalValueEdit.setMustInput(true);
        }
    }

    private boolean checkNeedClear() {
        // Any of a currency, a non-empty text value, a date or a decimal value counts as filled
        // input that a new item would discard.
        return getModel().getValue("currency") != null ||
                SWCStringUtils.isNotEmpty((String)getModel().getValue("datavalue")) ||
                getModel().getValue("datevalue") != null ||
                getModel().getValue("decimalvalue") != null;
    }


    private void changeCurrency(DynamicObject oldCurrencyValue, DynamicObject newCurrencyValue) {
        // With no amount entered there is nothing to round, so the new currency's precision is
        // applied without asking.
        BigDecimal decimalVal = (BigDecimal) getModel().getValue("decimalvalue");
        if (decimalVal == null){
            // 原来没有填写金额类型
            DynamicObject bizItem = (DynamicObject) getModel().getValue("bizitem");
            if (!SWCObjectUtils.isEmpty(bizItem)) {
                long dataTypeId = bizItem.getLong("datatype.id");
                this.initFiledValue(bizItem, dataTypeId, newCurrencyValue);
            }
            return;
        }

        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeCurrency", this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("切换币种后将自动根据币种精度四舍五入，请确认是否继续。"
                , "BizDataBillEdit_4"
                , "swc-hsas-formplugin"
                , new Object[0]
        );
        // The old currency id is passed for a restore on cancel. Without one, the dialog carries
        // no custom value and cancel resets the currency to null.
        if (!SWCObjectUtils.isEmpty(oldCurrencyValue)){
            this.getView().showConfirm(msg, null, options, ConfirmTypes.Default, confirmCallBacks,null,String.valueOf(oldCurrencyValue.getLong("id")));
        }else {
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * 初始化页面字段值
     */
    private void initFiledValue(DynamicObject bizItem, long dataTypeId, DynamicObject currency) {
        // The stored text value is the source from which the typed fields are filled; the text
        // type (1030) needs no conversion.
        String strValue = (String)getModel().getValue("datavalue");
        if (1050L == dataTypeId) {
            //日期类型
            if (SWCStringUtils.isNotEmpty(strValue)) {
                BizDataHelper bizDataHelper = new BizDataHelper();
                // The date is parsed from the text value by BizDataHelper.getDateValue.
                Object dataValue = bizDataHelper.getDateValue(strValue);
                getModel().setValue("datevalue", dataValue);
            }
        } else if (1010L == dataTypeId) {
            int scale = this.getScale(bizItem);
            this.setClientFieldScale("decimalvalue", scale);
            //计量类型
            if (SWCStringUtils.isNotEmpty(strValue)) {
                // A non-numeric text value makes the BigDecimal constructor throw
                // NumberFormatException.
                BigDecimal value = new BigDecimal(strValue).setScale(scale, RoundingMode.HALF_UP);
                getModel().setValue("decimalvalue", value);
            }
        } else if (1020L == dataTypeId) {
            //金额类型
            if (SWCObjectUtils.isEmpty(currency)) {
                return;
            }
            // The currency's amtprecision is the scale. For example, "12.345" with precision 2
            // becomes 12.35 under HALF_UP.
            int scale = currency.getInt("amtprecision");
            this.setClientFieldScale("decimalvalue", scale);
            if (SWCStringUtils.isNotEmpty(strValue)) {
                BigDecimal value = new BigDecimal(strValue).setScale(scale, RoundingMode.HALF_UP);
                getModel().setValue("decimalvalue", value);
            }
        }
    }

}
