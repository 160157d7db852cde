/*
 * Builds a dialog with one input field per property listed in the JSON "itemPropList" custom
 * parameter, then returns the entered values to the parent view when the user confirms. Each
 * property gets a key made from bizItemUniqueCode, "_@_" and its uniqueCode, lower-cased. The same
 * key is built in loadCustomControlMetas (layout), getEntityType (model property) and
 * resetItemPropDataTypeMap (type lookup), so the control, the property and the data type stay
 * linked. The data type id picks the kind of each one: DATE gives a date, NUMBERIC or AMOUNT gives
 * a decimal, and any other id gives text. itemPropDataTypeMap is built lazily, and onGetControl,
 * afterBindData and confirm all read it.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务项目属性值填写插件
 */
public final class BizItemPropValuePlugin extends AbstractFormPlugin {

    /**
     * Separator between the business item code and a property code in field keys; for example
     * "Item1" and "Rate" become "item1_@_rate" after lower-casing.
     */
    private static final String SPLITSTR = "_@_";
    /**
     * Field key to data type id. It stays null until the first onGetControl or afterBindData call
     * builds it, and confirm reads it without a null check.
     */
    private Map<String, Long> itemPropDataTypeMap;

    /*
     * 注册监听
     */
    @Override
    public void registerListener(EventObject evt) {
        // Only the close and confirm buttons get listeners; click tells them apart by key.
        Button close = (Button) this.getControl("close");
        close.addClickListener(this);
        Button confirm = (Button) this.getControl("confirm");
        confirm.addClickListener(this);
    }

    /**
     * 设置字段属性
     *
     * 自定义控件 元数据加载 itemPropList bizItemUniqueCode
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        String itemPropListStr = (String) formShowParameter.getCustomParam("itemPropList");
        // Without a property list no custom controls are added, so the dialog shows only its
        // static layout.
        if (SWCStringUtils.isEmpty(itemPropListStr)) {
            return;
        }
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        // Each entry holds string values for uniqueCode, name and dataTypeId, plus scale (decimal
        // types) or dataLength (text types).
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropListStr, List.class);
        Map<String, Object> mapHead = new HashMap<>(2);
        FlexPanelAp flexAp = createPanel("propflex", itemPropList, bizItemUniqueCode);
        // createPanel returns null for an empty list, and then nothing is added.
        if (flexAp != null) {
            mapHead.put("id", "flexpanelap");
            // Only the generated panel's items are kept and passed on under the id "flexpanelap",
            // not the temporary "propflex" panel itself.
            mapHead.put("items", flexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }
    }

    /*
     * 创建flexPanel 创建- 字段容器
     */
    private FlexPanelAp createPanel(String key, List<Map<String, String>> itemList, String bizItemUniqueCode) {
        if (SWCListUtils.isEmpty(itemList)) {
            return null;
        }
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(key);
        FieldAp fieldAp = null;
        for (Map<String, String> tempMap : itemList) {
            String uniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            // Locale.ROOT keeps lower-casing independent of the server locale, so this key matches
            // the ones built in itemFieldPropRegister and resetItemPropDataTypeMap.
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            // Long.parseLong throws NumberFormatException when dataTypeId is missing or not
            // numeric, which stops the whole layout load.
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            fieldAp = new FieldAp();
            // 同步设置id与key
            fieldAp.setId(uniqueCode);
            fieldAp.setKey(uniqueCode);
            fieldAp.setName(new LocaleString(name));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                DateField field = new DateField();
                field.setKey(uniqueCode);
                fieldAp.setField(field);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(uniqueCode);
                decimalField.setPrecision(31);
                decimalField.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalField.setZeroShow(true);
                fieldAp.setField(decimalField);
            } else {
                TextField field = new TextField();
                field.setKey(uniqueCode);
                // Text fields take their maximum length from "dataLength", which must parse as an
                // int.
                field.setMaxLength(Integer.parseInt(tempMap.get("dataLength")));
                fieldAp.setField(field);
            }
            panel.getItems().add(fieldAp);
        }
        return panel;
    }

    /**
     * 设置属性，注册模型属性
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        // The original type is cloned so that the extra properties are registered on a copy. If
        // there is no property list, the method returns before setNewEntityType and the original
        // type is used.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()));
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String itemPropListStr = (String) formShowParameter.getCustomParam("itemPropList");
        if (SWCStringUtils.isEmpty(itemPropListStr)) {
            return;
        }
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropListStr, List.class);
        // Registers one property per field under the same key, so the model can hold the values
        // the generated fields are bound to.
        itemFieldPropRegister(bizItemUniqueCode, itemPropList, newMainType);
        args.setNewEntityType(newMainType);
    }

    /**
     * 注册模型属性
     */
    private void itemFieldPropRegister(String bizItemUniqueCode, List<Map<String, String>> itemList,
                                       MainEntityType newMainType) {
        if (SWCListUtils.isEmpty(itemList)) {
            return;
        }
        for (Map<String, String> tempMap : itemList) {
            String uniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                DateProp dateProp = new DateProp();
                dateProp.setName(uniqueCode);
                dateProp.setDisplayName(new LocaleString(name));
                // dbIgnore keeps these properties out of persistence; their values live only in
                // the form model until confirm returns them.
                dateProp.setDbIgnore(true);
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(uniqueCode);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setPrecision(31);
                decimalProp.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalProp.setZeroShow(true);
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else {
                TextProp textProp = new TextProp();
                textProp.setName(uniqueCode);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                newMainType.registerSimpleProperty(textProp);
            }
        }
    }

    /**
     * 设置字段值
     */
    public void onGetControl(OnGetControlArgs args) {
        if (itemPropDataTypeMap == null) {
            resetItemPropDataTypeMap();
        }
        String key = args.getKey();
        // Keys that are not generated property fields, such as the buttons, are not in the map and
        // are left untouched.
        Long dataTypeId = itemPropDataTypeMap.get(key);
        if (dataTypeId == null) {
            return;
        }
        // The editor class must match the field kind created in createPanel so that it binds to
        // the right property type.
        if (dataTypeId.longValue() == DataTypeEnum.DATE.getDbId()) {
            FieldEdit dateEdit = new DateEdit();
            setFieldEditControl(key, args, dateEdit);
        } else if (dataTypeId.longValue() == DataTypeEnum.AMOUNT.getDbId()
                || dataTypeId.longValue() == DataTypeEnum.NUMBERIC.getDbId()) {
            FieldEdit decimalEdit = new DecimalEdit();
            setFieldEditControl(key, args, decimalEdit);
        } else {
            FieldEdit textEdit = new TextEdit();
            setFieldEditControl(key, args, textEdit);
        }
    }

    /*
     * 设置字段值 - 通用，创建的OnGetControlArgs的args
     */
    private void setFieldEditControl(String key, OnGetControlArgs args, FieldEdit edit) {
        edit.setFlatField(true);
        edit.setKey(key);
        edit.setView(this.getView());
        // The key is already lower-case, so the field key and the control key are the same string.
        edit.setFieldKey(key.toLowerCase());
        // The editor is bound to this view's model, which carries the properties registered in
        // getEntityType.
        edit.setModel(this.getView().getModel());
        args.setControl(edit);
    }

    /*
     * 重置itemPropDataTypeMap
     */
    private void resetItemPropDataTypeMap() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String itemPropListStr = (String) formShowParameter.getCustomParam("itemPropList");
        if (SWCStringUtils.isEmpty(itemPropListStr)) {
            // An empty map lets afterBindData and confirm loop over nothing instead of failing on
            // null.
            itemPropDataTypeMap = new HashMap<>();
            return;
        }
        Map<String, Long> dataTypeMap = new HashMap<>(16);
        String bizItemUniqueCode = (String) formShowParameter.getCustomParam("bizItemUniqueCode");
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) SerializationUtils
                .fromJsonString(itemPropListStr, List.class);
        for (Map<String, String> tempMap : itemPropList) {
            String uniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            // Duplicate uniqueCodes collapse into one key, and the last entry's dataTypeId wins.
            dataTypeMap.put(uniqueCode, dataTypeId);
        }
        itemPropDataTypeMap = dataTypeMap;
    }

    /**
     * 绑定数据
     */
    @Override
    public void afterBindData(EventObject evt) {
        if (itemPropDataTypeMap == null) {
            resetItemPropDataTypeMap();
        }
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Map<String, Object> customMap = parameter.getCustomParams();
        Object value = null;
        // Initial values come from custom parameters named by the full field key; for example a
        // parameter "item1_@_rate" = 5 fills that field and refreshes it on screen.
        for (String key : itemPropDataTypeMap.keySet()) {
            value = customMap.get(key);
            // Absent parameters leave the field at its empty default, which enableNull allows.
            if (value != null) {
                this.getModel().setValue(key, value);
                this.getView().updateView(key);
            }
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("close".equals(key)) {
            this.getView().close();
        } else if ("confirm".equals(key)) {
            confirm();
        }
    }

    /*
     * 确定事件
     */
    private void confirm() {
        // Each value is read with the getter for its type, giving a Date, a BigDecimal or a String
        // under its field key; an unfilled field gives whatever the getter returns for an empty
        // value.
        DynamicObject data = this.getModel().getDataEntity();
        Map<String, Object> result = new HashMap<>(16);
        for (Map.Entry<String, Long> entry : itemPropDataTypeMap.entrySet()) {
            if (entry.getValue().longValue() == DataTypeEnum.DATE.getDbId()) {
                result.put(entry.getKey(), data.getDate(entry.getKey()));
            } else if (entry.getValue().longValue() == DataTypeEnum.AMOUNT.getDbId()
                    || entry.getValue().longValue() == DataTypeEnum.NUMBERIC.getDbId()) {
                result.put(entry.getKey(), data.getBigDecimal(entry.getKey()));
            } else {
                result.put(entry.getKey(), data.getString(entry.getKey()));
            }
        }
        // Data is handed back before the view closes, so the parent receives it in its close
        // callback.
        this.getView().returnDataToParent(result);
        this.getView().close();
    }
}
