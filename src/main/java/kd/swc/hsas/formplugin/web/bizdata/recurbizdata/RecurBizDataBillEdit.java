/*
 * Drives the edit form of a recurring business data bill, keeping its property entry
 * recurbizpropentry in step with the chosen bizitem. When the bill loads or bizitem changes,
 * bizItemChangeEvent either hides the property panel and clears the entry, or rebuilds the entry.
 * The rebuild uses the item's property definitions and keeps values already entered for the same
 * property id. It then fills min/max limits for numeric properties. Non-empty property values are
 * copied into the page cache under propValMap on load and after each edit of propdatavalue. Save
 * passes option variables to the operation, and a successful save refreshes the view.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.StringUtils;
import kd.sdk.hr.hbp.business.helper.timeline.TimelineServiceHelper;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 常规数据表单界面
 */
public final class RecurBizDataBillEdit extends SWCDataBaseEdit {
    /***薪酬项目属性分录面板标识**/
    private static final String BIZITEMPROP_FLEX = "bizpropflex";
    /***薪酬项目扩展属性分录标识**/
    private static final String BIZITEMPROP_ENTRY = "recurbizpropentry";
    /**
     * 数值型数据
     */
    private static final long NUMBERIC = 1010L;
    /**属性值标识**/
    private static final String PROP_DATAVALUE = "propdatavalue";

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // Both page-cache flags are written before binding, so they are already in place when data
        // is bound.
        this.getView().getPageCache().put("BOS.setRowDataByNumberDisable", "true");
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "true");
    }

    @Override
    public void afterBindData(EventObject event){
        // bizitem may be empty on a new bill; bizItemChangeEvent then hides the panel and clears
        // the entry.
        DynamicObject bizItemObj = this.getModel().getDataEntity().getDynamicObject("bizitem");
        bizItemChangeEvent(bizItemObj);

        if (this.getModel().getValue("enddate") == null) {
            // 如果没有录入结束日期，默认带出系统最大生效结束日期。
            this.getModel().setValue("enddate", TimelineServiceHelper.getSysMaxEffEndDate());
        }
        // 缓存属性值
        cachePropValue();
        // The entry rebuild and the enddate default above are changes made by code. Clearing the
        // changed flag stops a freshly opened bill from counting as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            case "bizitem":
                // Uses the first change set's new value. Clearing the field gives an empty value,
                // which hides the panel.
                DynamicObject newValue = (DynamicObject) event.getChangeSet()[0].getNewValue();
                bizItemChangeEvent(newValue);
                break;
            case PROP_DATAVALUE:
                //缓存属性值
                cachePropValue();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                long bizDataId = this.getModel().getDataEntity().getLong("id");
                // An id of 0 means the bill has never been saved, so isEditSave is set only when
                // saving an existing bill.
                if (bizDataId != 0) {
                    source.getOption().setVariableValue("isEditSave", Boolean.TRUE.toString());
                }
                //校验属性值
                source.getOption().setVariableValue("checkProp", Boolean.TRUE.toString());
                // 功能-导入标识 是否导入
                source.getOption().setVariableValue("isImport", Boolean.FALSE.toString());
                //是否为列表操作
                source.getOption().setVariableValue("isListOp",  Boolean.FALSE.toString());
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Returns when there is no result or no record saved successfully, so a failed save does
        // not refresh the form.
        if (args.getOperationResult() == null || args.getOperationResult().getSuccessPkIds().isEmpty()) {
            return;
        }

        String operateKey = args.getOperateKey();
        switch (operateKey) {
            // 保存操作
            case "save":
                // Reloads the form from the saved data after a successful save.
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;

        }
    }

    /**
     * 薪酬项目属性事件触发事件
     * @param bizItemObj
     */
    private void bizItemChangeEvent(DynamicObject bizItemObj){
        // With no item, the panel is hidden and all property rows are deleted, so no rows are left
        // over from a previous item.
        if (SWCObjectUtils.isEmpty(bizItemObj)) {
            this.getView().setVisible(Boolean.FALSE, BIZITEMPROP_FLEX);
            this.getModel().deleteEntryData(BIZITEMPROP_ENTRY);
            return;
        }
        // Only items flagged isextprop show properties. For other items the entry is emptied, as
        // in the empty case.
        boolean isExtProp = bizItemObj.getBoolean("isextprop");
        if (isExtProp) {
            this.getView().setVisible(Boolean.TRUE, BIZITEMPROP_FLEX);
            loadBizItemPropEntry( bizItemObj.getLong("id"));
        } else {
            this.getView().setVisible(Boolean.FALSE, BIZITEMPROP_FLEX);
            this.getModel().deleteEntryData(BIZITEMPROP_ENTRY);
        }

    }

    /**
     * 加载薪酬项目属性分录
     * @param bizItemId
     */
    private void loadBizItemPropEntry( long bizItemId) {
        //保存的数据
        DynamicObjectCollection bizItemPropEntry = this.getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        // Snapshots current values by property id before the entry is rebuilt, so they can be
        // reapplied to matching rows. If two rows share an id, the later row's value wins.
        Map<Long, String> cachePropMap = new HashMap<>(bizItemPropEntry.size());
        for (DynamicObject bizItemPropEntryObj : bizItemPropEntry) {
            long bizItemPropId = bizItemPropEntryObj.getLong("bizitemprop.id");
            String propValue = bizItemPropEntryObj.getString(PROP_DATAVALUE);
            cachePropMap.put(bizItemPropId, propValue);
        }
        //需要显示的
        BizDataHelper helper = new BizDataHelper();
        DynamicObjectCollection bizItemEntryColl = helper.getBizItemPropInfo( bizItemId);
        // When the item defines no properties, the entry is cleared and this returns, so no
        // min/max limits are set.
        if (SWCObjectUtils.isEmpty(bizItemEntryColl)) {
            this.getModel().deleteEntryData(BIZITEMPROP_ENTRY);
            return;
        }
        //从薪酬业务数据复制而来
        boolean isCopy = this.getView().getFormShowParameter().getCustomParams().containsKey("iscopy");

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Field order here must match the order of values passed to addRow: property first, then
        // value.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("bizitemprop");
        setter.addField(PROP_DATAVALUE);
        for (DynamicObject bizItemEntryObj : bizItemEntryColl) {
            DynamicObject bizItemPropObj = bizItemEntryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                continue;
            }
            long bizItemPropId = bizItemPropObj.getLong("id");
            String propVal = cachePropMap.get(bizItemPropId);
            // 原单有值时保留已禁用属性；复制时仍过滤禁用属性
            if (SWCStringUtils.isEmpty(propVal)) {
                // 属性值为空时：属性禁用则不展示
                String status = bizItemPropObj.getString("status");
                String enable = bizItemPropObj.getString("enable");
                if (!SWCStringUtils.equals(status, "C") || !SWCStringUtils.equals(enable, "1")) {
                    continue;
                }
            } else {
                if (isCopy) {
                    String status = bizItemPropObj.getString("status");
                    String enable = bizItemPropObj.getString("enable");
                    if (!SWCStringUtils.equals(status, "C") || !SWCStringUtils.equals(enable, "1")) {
                        continue;
                    }
                }
            }
            // propVal is null for properties with no previous value, which creates a row with an
            // empty value.
            setter.addRow(bizItemPropId, propVal);
        }
        // All existing rows are deleted and the kept ones recreated in one batch, so row order
        // follows the item's property order.
        model.deleteEntryData(BIZITEMPROP_ENTRY);
        model.batchCreateNewEntryRow(BIZITEMPROP_ENTRY, setter);
        this.getView().updateView(BIZITEMPROP_ENTRY);
        model.endInit();
        //设置数值型属性的最小/大值
        bizItemPropEntryInputValSet();

    }

    /**
     * 薪酬项目属性录入
     */
    private void bizItemPropEntryInputValSet() {
        DynamicObjectCollection entryColl = this.getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        if (entryColl == null || entryColl.size() == 0) {
            return;
        }
        int size = entryColl.size();
        // The loop index doubles as the row index passed to setValue for propminvalue and
        // propmaxvalue.
        for (int i = 0; i < size; i++) {
            DynamicObject entryObj = (DynamicObject) entryColl.get(i);
            DynamicObject bizItemPropObj = entryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(bizItemPropObj)) {
                continue;
            }
            DynamicObject dataType = bizItemPropObj.getDynamicObject("datatype");
            if (SWCObjectUtils.isEmpty(dataType)) {
                continue;
            }
            long dataTypeId = dataType.getLong("id");
            //数字类型
            if (NUMBERIC == dataTypeId) {
                String scaleLimit = bizItemPropObj.getString("scalelimit");
                BigDecimal maxVal = bizItemPropObj.getBigDecimal("maxvalue");
                BigDecimal minVal = bizItemPropObj.getBigDecimal("minvalue");
                String isMinValNull = bizItemPropObj.getString("isminvalnull");
                String isMaxValNull = bizItemPropObj.getString("ismaxvalnull");
                // Scale defaults to 10 when scalelimit is empty. Example: scalelimit "2" and
                // minvalue 1.005 give "1.01" with HALF_UP, and toPlainString keeps the text out of
                // exponent form.
                int scale = 10;
                if (StringUtils.isNotEmpty(scaleLimit)) {
                    scale = Integer.parseInt(scaleLimit);
                }
                // A flag of "1" means the property has no minimum, so the limit is cleared instead
                // of formatted. The maximum below follows the same rule.
                if (SWCStringUtils.equals(isMinValNull, "1")) {
                    this.getModel().setValue("propminvalue", null, i);
                } else {
                    this.getModel().setValue("propminvalue", minVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(), i);
                }
                if (SWCStringUtils.equals(isMaxValNull, "1")) {
                    this.getModel().setValue("propmaxvalue", null, i);
                } else {
                    this.getModel().setValue("propmaxvalue", maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(), i);
                }

            }
        }
    }

    /**
     * 缓存属性值
     */
    private void cachePropValue(){
        // Keys are property ids as strings, and only properties with a non-empty value are
        // included.
        Map<String, String> cachePropValMap = new HashMap<>(16);
        DynamicObjectCollection propEntryColl = this.getModel().getEntryEntity(BIZITEMPROP_ENTRY);
        for (DynamicObject propEntryObj : propEntryColl) {
            DynamicObject propObj = propEntryObj.getDynamicObject("bizitemprop");
            if (SWCObjectUtils.isEmpty(propObj)) {
                continue;
            }
            long propId = propObj.getLong("id");
            String propVal = propEntryObj.getString(PROP_DATAVALUE);
            if (SWCStringUtils.isNotEmpty(propVal)) {
                cachePropValMap.put(String.valueOf(propId), propVal);
            }
        }
        // When no property has a value, nothing is written, so any propValMap cached earlier stays
        // in the page cache.
        if (cachePropValMap.size() > 0) {
            SWCPageCache cache = new SWCPageCache(this.getView());
            cache.put("propValMap", cachePropValMap);
        }
    }

}
