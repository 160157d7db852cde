/*
 * Builds a form for trial-running one payroll formula: the items the formula depends on become
 * dynamic fields, the user fills or fetches their values, and a remote service evaluates the
 * formula on them. getItemDataMap queries the items once per uniqueKey and caches the item lists,
 * a key-to-type map, a property-relation map and output-currency data. The form-building hooks and
 * onGetControl all read that cache, so field keys, properties and controls share the same
 * lowercased codes. Changing the person or currency, or clearing, reopens the form with new custom
 * parameters; beforeClosed drops the cache entries.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.AmountField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.adjfetch.AdjFetchHelper;
import kd.swc.hsbp.business.exchangerate.ExchangeRateInfo;
import kd.swc.hsbp.business.exchangerate.helper.ExchangeRateHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 模拟计算公式插件
 */
public final class FormulaAnalogCalPlugin extends SWCBaseFormPlugin implements BeforeF7SelectListener {

    /**
     * Reload markers sent as the "reloadType" custom parameter by reloadPage; beforeBindData of
     * the reopened form compares against them to decide between the "data changed" tip and the
     * "reset succeeded" message.
     */
    private static final String PROP_CHANGE = "propChange";
    private static final String CLEAR_DATA = "clearData";
    private static Log logger = LogFactory.getLog(FormulaAnalogCalPlugin.class);

    /**
     * Joins an item code and a property code into one field key, e.g. "bs_a" and "p1" give
     * "bs_a_@_p1"; label keys end in "_@_prop", which click, onGetControl and
     * opeanBizItemPropValuePage match on. The characters are not regex metacharacters, so
     * String.split on it splits literally.
     */
    private static final String SPLITSTR = "_@_";

    /**
     * Lowercased field key mapped to its "dataTypeId", original-case "uniqueCode" and, for salary
     * items with an output currency, currency id, name, scale and rounding id. It is assigned only
     * in onGetControl, from the cached JSON; fetchData, analogCal, getSpItemDataMap, addFieldValue
     * and the property popup read it afterwards.
     */
    private Map<String, Map<String, String>> itemDataTypeMap;

    @Override
    public void registerListener(EventObject evt) {
        // Registering here is what routes F7 lookups on the person field to beforeF7Select, where
        // the selectable list gets its filter.
        BasedataEdit calPerson = getControl("calperson");
        calPerson.addBeforeF7SelectListener(this);
    }

    /**
     * 加载自定义表单段
     *
     * @param args 自定义表单段参数
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        // All four values come from the opener's custom parameters; formulaId and uniqueKey select
        // the cached item data, and a present person or currency decides how amount items are
        // built.
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        // The same person-or-currency test is repeated in itemFieldPropRegister and onGetControl;
        // all three must agree, otherwise an amount item would get an AmountField here but a
        // DecimalProp or DecimalEdit there and the control would not match its property.
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        // The runtime entity metadata of this form is handed to every AmountField that createPanel
        // builds.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_formulaanalogcal", MetaCategory.Entity), MetaCategory.Entity);
        // 计算公式逻辑中的薪资项目、支持项、取数项、累计器、项目属性
        Map<String, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        // Each group follows one pattern: createPanel returns null for a missing or empty list,
        // and only a built panel adds an entry whose "id" names the existing container on the form
        // and whose "items" are the generated controls.
        FlexPanelAp slFlexAp = createPanel("slflexap", "SL", itemDataMap.get("slItemList"), entityMetadata, isHasCurrency);
        Map<String, Object> mapHead = new HashMap<>(2);
        if (slFlexAp != null) {
            mapHead.put("id", "slflex");
            mapHead.put("items", slFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        FlexPanelAp spFlexAp = createPanel("spflexap", "SP", itemDataMap.get("spItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (spFlexAp != null) {
            mapHead.put("id", "spflex");
            mapHead.put("items", spFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        FlexPanelAp ftFlexAp = createPanel("ftflexap", "FT", itemDataMap.get("ftItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (ftFlexAp != null) {
            mapHead.put("id", "ftflex");
            mapHead.put("items", ftFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        FlexPanelAp sdFlexAp = createPanel("sdflexap", "SD", itemDataMap.get("sdItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (sdFlexAp != null) {
            mapHead.put("id", "sdflex");
            mapHead.put("items", sdFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        // Passing "FT" as the type here still yields a plain field layout, since createPanel only
        // treats "BS" and "SD" differently.
        FlexPanelAp acFlexAp = createPanel("acflexap", "FT", itemDataMap.get("acItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (acFlexAp != null) {
            mapHead.put("id", "acflex");
            mapHead.put("items", acFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        // Attribute-class business items go to their own tab container; they are laid out without
        // property labels because only "BS" and "SD" trigger addPropLable.
        FlexPanelAp attrBsFlexAp = createPanel("attbstabflexap", "ATTBS", itemDataMap.get("attBsItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (attrBsFlexAp != null) {
            mapHead.put("id", "attbstabflex");
            mapHead.put("items", attrBsFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

        FlexPanelAp bsFlexAp = createPanel("bstabflexap", "BS", itemDataMap.get("bsItemList"), entityMetadata, isHasCurrency);
        mapHead = new HashMap<>(2);
        if (bsFlexAp != null) {
            mapHead.put("id", "bstabflex");
            mapHead.put("items", bsFlexAp.createControl().get("items"));
            args.getItems().add(mapHead);
        }

    }

    /**
     * 创建业务项目的属性值面板
     *
     * @param itemPropList 属性列表
     * @param panel        面板
     * @param uniqueCode   项目编码
     */
    private void createItemPropPanel(List<Map<String, String>> itemPropList, FlexPanelAp panel, String uniqueCode) {
        // Every generated property field is hidden; its value is entered through the popup opened
        // from the item's label and written back by setItemPropValue into these keys.
        FieldAp fieldAp = null;
        String fieldKey = null;
        for (Map<String, String> tempMap : itemPropList) {
            // Key example: item "bs_a" with property code "P1" gives "bs_a_@_p1" after
            // lowercasing, the same form registerBsItemProp uses for the property name so control
            // and model line up.
            fieldKey = uniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            fieldKey = fieldKey.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            // dataTypeId is stored as a string in the property map; a missing value makes
            // parseLong throw.
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            fieldAp = new FieldAp();
            fieldAp.setId(fieldKey);
            fieldAp.setKey(fieldKey);
            fieldAp.setHidden(true);
            fieldAp.setName(new LocaleString(name));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期类型
                DateField field = new DateField();
                field.setKey(fieldKey);
                fieldAp.setField(field);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字类型
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(fieldKey);
                // Unlike createPanel, no scale is set on numeric property fields here; the scale
                // is carried on the DecimalProp registered by registerBsItemProp.
                decimalField.setPrecision(31);
                decimalField.setZeroShow(true);
                fieldAp.setField(decimalField);
            } else {
                // 其他都是文本类型
                TextField field = new TextField();
                field.setKey(fieldKey);
                fieldAp.setField(field);
            }

            panel.getItems().add(fieldAp);
        }
    }

    /**
     * 创建面板
     *
     * @param key            panel的key
     * @param itemType       项目类型
     * @param itemList       项目列表
     * @param entityMetadata 单据实体元数据
     * @param isHasCurrency  是否列表中存在带有币别的数据
     */
    private FlexPanelAp createPanel(String key, String itemType, List<Map<String, Object>> itemList, EntityMetadata entityMetadata, boolean isHasCurrency) {
        // Null or empty lists produce no panel, and loadCustomControlMetas then adds no entry for
        // that container.
        if (SWCListUtils.isEmpty(itemList)) {
            return null;
        }
        FlexPanelAp panel = new FlexPanelAp();
        panel.setKey(key);
        FieldAp fieldAp = null;
        // index counts fields from 1 in list order and every even one gets a left margin, giving a
        // two-column look: the first field has no margin, the second 70px, the third none, the
        // fourth 70px.
        int index = 1;
        // Set when the previous item added a property label, which sits after its field with a
        // negative left margin; the next even field then uses 60px instead of 70px.
        boolean preHasPro = false;
        String outputCurrency = null;
        for (Map<String, Object> tempMap : itemList) {
            String uniqueCode = (String) tempMap.get("uniqueCode");
            // Field keys are lowercased here and in itemFieldPropRegister, onGetControl and the
            // item-data builders, so every lookup by key must use the lowercase form.
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = (String) tempMap.get("name");
            // dataTypeId arrives as a string from the item builders; dataLength may be an Integer
            // or absent, and scale a string.
            long dataTypeId = Long.parseLong((String) tempMap.get("dataTypeId"));
            Integer dataLength = (Integer) tempMap.get("dataLength");
            outputCurrency = (String) tempMap.get("outputCurrency");
            String scale = (String) tempMap.get("scale");
            fieldAp = new FieldAp();
            fieldAp.setId(uniqueCode);
            fieldAp.setKey(uniqueCode);
            fieldAp.setName(new LocaleString(name));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期类型
                DateField field = new DateField();
                field.setKey(uniqueCode);
                fieldAp.setField(field);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字类型
                DecimalField decimalField = new DecimalField();
                decimalField.setKey(uniqueCode);
                decimalField.setPrecision(31);
                // Numeric items must carry a parseable "scale"; an absent one fails parseInt and
                // stops the whole form build.
                decimalField.setScale(Integer.parseInt(scale));
                decimalField.setZeroShow(true);
                fieldAp.setField(decimalField);
            } else // 金额类型
                if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                    // 没有币别时转成数字类型显示
                    if (isHasCurrency) {
                        // With a person or currency present, amounts become amount fields tied to
                        // a currency field; without one they fall back to a decimal field with
                        // scale 18 in the else branch.
                        AmountField amountField = new AmountField();
                        amountField.setKey(uniqueCode.toLowerCase());
                        amountField.setEntityMetadata(entityMetadata);
                        // A fixed default currency field id; it is replaced below when the item
                        // has its own output currency.
                        amountField.setCurrencyFieldId("nczM0PaOtBBhF2HR7c");
                        amountField.setZeroShow(true);
                        amountField.setPrecision(31);
                        amountField.setScale(18);
                        amountField.setAmountPrecisionType(2);
                        // Salary items with an output currency carry "outputFieldKey"
                        // (outputcurrency1, outputcurrency2, ...) assigned in handleSLItemData;
                        // FormulaUtils maps that key to the currency field id so the amount shows
                        // in the item's own currency.
                        if (SWCStringUtils.isNotEmpty(outputCurrency)) {
                            String outputFieldKey = (String) tempMap.get("outputFieldKey");
                            amountField.setCurrencyFieldId(FormulaUtils.getCurrencyFieldId(outputFieldKey));
                        }
                        fieldAp.setField(amountField);
                    } else {
                        DecimalField decimalField = new DecimalField();
                        decimalField.setKey(uniqueCode);
                        decimalField.setPrecision(31);
                        decimalField.setScale(18);
                        decimalField.setZeroShow(true);
                        fieldAp.setField(decimalField);
                    }
                } else {
                    // 其他都是文本类型
                    TextField field = new TextField();
                    field.setKey(uniqueCode);
                    // Items built without a length (business items can, support items always
                    // supply one) keep the text field's default maximum.
                    if (dataLength != null) {
                        field.setMaxLength(dataLength);
                    }
                    fieldAp.setField(field);
                }
            Style styleCss = null;
            // Default left gap for even-numbered fields; reduced below when the previous item
            // added a label.
            String marginLeft = "70px";
            if (preHasPro) {
                marginLeft = "60px";
            }
            if (index % 2 == 0) {
                styleCss = new Style();
                Margin margin = new Margin();
                margin.setLeft(marginLeft);
                styleCss.setMargin(margin);
            }
            if (styleCss != null) {
                fieldAp.setStyle(styleCss);
            }
            panel.getItems().add(fieldAp);

            // Reset on every item so only the immediately preceding item's label affects the next
            // margin.
            preHasPro = false;
            if ("BS".equals(itemType) || "SD".equals(itemType)) {
                preHasPro = addPropLable(tempMap, panel, uniqueCode);
            }
            index++;
        }
        return panel;
    }

    /**
     * 添加属性值标签
     *
     * @param tempMap    项目相关信息
     * @param panel      表单段
     * @param uniqueCode 项目编码
     * @return 添加结果
     */
    private boolean addPropLable(Map<String, Object> tempMap, FlexPanelAp panel, String uniqueCode) {
        // The list was built by handleItemPropData or handleSdItemPropData and comes back from the
        // cache as plain maps, hence the unchecked cast.
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) tempMap.get("itemPropList");
        if (itemPropList == null || itemPropList.isEmpty()) {
            return false;
        }
        // One clickable label per item with properties; it opens the property popup rather than
        // holding a value.
        LabelAp lableAp = new LabelAp();
        // Label key is "<lowercase code>_@_prop", e.g. "sd_001_@_prop"; click and onGetControl
        // recognise it only when the code starts with "bs" or "sd".
        lableAp.setKey(uniqueCode + SPLITSTR + "prop");
        lableAp.setClickable(true);
        Style styleCss = new Style();
        Margin margin = new Margin();
        margin.setTop("25px");
        // The negative left margin pulls the label back toward the field it belongs to; the 25px
        // top margin aligns it with the field input below the caption.
        margin.setLeft("-30px");
        styleCss.setMargin(margin);
        lableAp.setStyle(styleCss);
        lableAp.setForeColor("#5582F3");
        lableAp.setName(new LocaleString(ResManager.loadKDString("属性值", "FormulaAnalogCalPlugin_1",
                "swc-hsas-formplugin", new Object[0])));
        panel.getItems().add(lableAp);

        // Hidden property fields are added right after the label so values returned from the popup
        // have fields to land in.
        createItemPropPanel(itemPropList, panel, uniqueCode);
        return true;

    }

    /**
     * 设置数据模型
     *
     * @param args 事件参数
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs args) {
        // Properties are registered on a clone and the clone is returned through setNewEntityType,
        // so the original entity type is left unchanged.
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // Clone failure is wrapped as a KDException, ending the form load.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDException(e1, new ErrorCode("getEntityType", e1.getMessage()), new Object[0]);
        }
        // Reads the same formulaId and uniqueKey as loadCustomControlMetas, so the same cached
        // lists decide both the controls and their properties.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        // The cache may be filled by this call on first use; later hooks then read the JSON copy
        // instead of querying again.
        Map<String, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        // 薪资项目字段
        itemFieldPropRegister("SL", itemDataMap.get("slItemList"), newMainType);
        // 支持项字段
        itemFieldPropRegister("SP", itemDataMap.get("spItemList"), newMainType);
        // 取数项字段
        itemFieldPropRegister("FT", itemDataMap.get("ftItemList"), newMainType);
        // 累計器字段
        itemFieldPropRegister("AC", itemDataMap.get("acItemList"), newMainType);
        // 定调薪项目属性
        itemFieldPropRegister("SD", itemDataMap.get("sdItemList"), newMainType);
        // 属性类业务项目字段
        itemFieldPropRegister("ATTBS", itemDataMap.get("attBsItemList"), newMainType);
        // 业务项目字段
        itemFieldPropRegister("BS", itemDataMap.get("bsItemList"), newMainType);
        // Without this the form would have no model properties for the dynamic keys and setValue
        // or getValue on them would have nothing to bind to.
        args.setNewEntityType(newMainType);

    }

    /**
     * Registers one non-persisted property per item, named by its lowercased unique code; the type
     * choice mirrors createPanel so each generated control has a matching property. BS and SD
     * items also get one property per item property.
     */
    private void itemFieldPropRegister(String itemType, List<Map<String, Object>> itemList, MainEntityType newMainType) {
        if (SWCListUtils.isEmpty(itemList)) {
            return;
        }
        // Recomputes the currency flag per call from the show parameters; it must match the one in
        // loadCustomControlMetas and onGetControl.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        // True when either a person (whose task supplies a currency) or an explicit currency was
        // passed in.
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        String outputCurrency = null;
        for (Map<String, Object> tempMap : itemList) {
            String uniqueCode = (String) tempMap.get("uniqueCode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            String name = (String) tempMap.get("name");
            // Parsing fails if a builder left dataTypeId empty; all builders shown here always
            // fill it from the item's data type id.
            long dataTypeId = Long.parseLong((String) tempMap.get("dataTypeId"));
            Integer dataLength = (Integer) tempMap.get("dataLength");
            String scale = (String) tempMap.get("scale");
            outputCurrency = (String) tempMap.get("outputCurrency");
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期类型
                DateProp dateProp = new DateProp();
                dateProp.setName(uniqueCode);
                dateProp.setDisplayName(new LocaleString(name));
                // dbIgnore keeps these dynamic values out of persistence; enableNull lets an
                // untouched field stay null so it is omitted from the request maps.
                dateProp.setDbIgnore(true);
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // 数字类型
                DecimalProp decimalProp = new DecimalProp();
                decimalProp.setName(uniqueCode);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setZeroShow(true);
                decimalProp.setPrecision(31);
                // Numeric items must supply a parseable scale, same rule as in createPanel.
                decimalProp.setScale(Integer.parseInt(scale));
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // 金额类型，没有币别时转成数字类型
                if (isHasCurrency) {
                    // Scale 18 and precision 31 on amounts leave rounding to analogCal and
                    // dealExChangeRateData, which round to currency precision themselves.
                    AmountProp amountProp = new AmountProp();
                    amountProp.setName(uniqueCode);
                    amountProp.setDisplayName(new LocaleString(name));
                    amountProp.setDbIgnore(true);
                    amountProp.setZeroShow(true);
                    amountProp.setEnableNull(true);
                    amountProp.setPrecision(31);
                    amountProp.setScale(18);
                    // The control property links the amount to a currency field: "currency" by
                    // default, or the item's outputcurrencyN field when it has an output currency,
                    // matching the currency field chosen in createPanel.
                    amountProp.setControlPropName("currency");
                    if (SWCStringUtils.isNotEmpty(outputCurrency)) {
                        String outputFieldKey = (String) tempMap.get("outputFieldKey");
                        amountProp.setControlPropName(outputFieldKey);
                    }
                    newMainType.registerSimpleProperty(amountProp);
                } else {
                    // 数字类型
                    DecimalProp decimalProp = new DecimalProp();
                    decimalProp.setName(uniqueCode);
                    decimalProp.setDisplayName(new LocaleString(name));
                    decimalProp.setDbIgnore(true);
                    decimalProp.setZeroShow(true);
                    decimalProp.setPrecision(31);
                    decimalProp.setScale(18);
                    decimalProp.setEnableNull(true);
                    newMainType.registerSimpleProperty(decimalProp);
                }
            } else {
                // 其他都是文本类型
                TextProp textProp = new TextProp();
                textProp.setName(uniqueCode);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                textProp.setMaxLenth(dataLength);
                newMainType.registerSimpleProperty(textProp);
            }
            // Only BS and SD items carry itemPropList, so other types skip the extra property
            // registration.
            if ("BS".equals(itemType) || "SD".equals(itemType)) {
                registerBsItemProp(tempMap, newMainType, uniqueCode);
            }
        }
    }

    /**
     * 注册业务项目属性字段
     *
     * @param itemMap    业务项目相关信息
     * @param newMainType 注册字段用的实体
     * @param uniqueCode 业务项目的编码
     */
    private void registerBsItemProp(Map<String, Object> itemMap, MainEntityType newMainType, String uniqueCode) {
        // Property names are "<item code>_@_<property code>" lowercased; an item without
        // properties registers nothing extra.
        List<Map<String, String>> itemPropList = (List<Map<String, String>>) itemMap.get("itemPropList");
        if (itemPropList == null || itemPropList.isEmpty()) {
            return;
        }
        for (Map<String, String> tempMap : itemPropList) {
            String fieldKey = uniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            fieldKey = fieldKey.toLowerCase(Locale.ROOT);
            String name = tempMap.get("name");
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                // 日期类型
                DateProp dateProp = new DateProp();
                dateProp.setName(fieldKey);
                dateProp.setDisplayName(new LocaleString(name));
                dateProp.setDbIgnore(true);
                dateProp.setEnableNull(true);
                newMainType.registerSimpleProperty(dateProp);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId() || dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // 数字类型
                DecimalProp decimalProp = new DecimalProp();
                // Amount-typed properties are registered as plain decimals, with no currency link,
                // unlike amount items.
                decimalProp.setName(fieldKey);
                decimalProp.setDisplayName(new LocaleString(name));
                decimalProp.setDbIgnore(true);
                decimalProp.setPrecision(31);
                // Property scale comes from the builder: "18" for standard-adjustment properties,
                // the property's scale limit for business item properties.
                decimalProp.setScale(Integer.parseInt(tempMap.get("scale")));
                decimalProp.setZeroShow(true);
                decimalProp.setEnableNull(true);
                newMainType.registerSimpleProperty(decimalProp);
            } else {
                // 其他都是文本类型
                TextProp textProp = new TextProp();
                textProp.setName(fieldKey);
                textProp.setDisplayName(new LocaleString(name));
                textProp.setDbIgnore(true);
                textProp.setEnableNull(true);
                // dataLength must parse as an integer; standard-adjustment properties always carry
                // "255".
                textProp.setMaxLenth(Integer.parseInt(tempMap.get("dataLength")));
                newMainType.registerSimpleProperty(textProp);
            }
        }
    }

    /**
     * 点击事件
     *
     * @param evt 事件参数
     */
    @Override
    public void click(EventObject evt) {
        // Only clickable labels reach here; the key test selects property labels of business and
        // standard-adjustment items, e.g. "bs_a_@_prop".
        String key = ((Control) evt.getSource()).getKey();
        // Other clickable controls are ignored.
        if (key != null && (key.startsWith("BS".toLowerCase(Locale.ROOT)) || key.startsWith("SD".toLowerCase(Locale.ROOT))) && key.endsWith("_@_prop")) {
            opeanBizItemPropValuePage(key);
        }
    }

    /**
     * 打开录入业务项目属性值页面
     *
     * @param key 点击的标签的key，格式：项目编码_@_prop
     */
    private void opeanBizItemPropValuePage(String key) {
        // keyArr[0] is the lowercased item code, since label keys were built from lowercased
        // codes.
        String[] keyArr = key.split(SPLITSTR);
        // 业务项目编码或定调薪项目编码
        String bizItemCode = keyArr[0];
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Map<String, List<Map<String, String>>> bsItemPropRelMap = getBsItemPropRelMap(uniqueKey);
        // Without the loaded type map or cached relations there is nothing to show, so the click
        // is ignored without a message.
        if (itemDataTypeMap == null || bsItemPropRelMap == null) {
            return;
        }
        // The type map is keyed by the lowercase code and returns the original-case code, which is
        // needed because the relation map is keyed by original case.
        Map<String, String> dataTypeMap = itemDataTypeMap.get(bizItemCode);
        if (dataTypeMap == null) {
            return;
        }
        // E.g. label "sd_001_@_prop" leads to key "sd_001", whose entry yields the stored original
        // code used for the relation lookup.
        String bizItemUniqueCode = dataTypeMap.get("uniqueCode");
        List<Map<String, String>> itemPropList = bsItemPropRelMap.get(bizItemUniqueCode);
        if (itemPropList == null || itemPropList.isEmpty()) {
            return;
        }
        // The property definitions travel to the popup as a JSON string custom parameter.
        String itemPropListStr = SerializationUtils.toJsonString(itemPropList);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_bsitempropvalue");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // Only standard-adjustment items get a specific caption; business items keep the popup
        // form's own caption.
        if (key.startsWith("sd_")) {
            parameter.setCaption(ResManager.loadKDString("定调薪项目属性", "FormulaAnalogCalPlugin_12", "swc-hsas-formplugin", new Object[0]));
        }
        parameter.setCustomParam("itemPropList", itemPropListStr);
        parameter.setCustomParam("bizItemUniqueCode", bizItemUniqueCode);
        // The action id equals the popup form id; closedCallBack dispatches on it to
        // setItemPropValue.
        parameter.setCloseCallBack(new CloseCallBack(this, "hsas_bsitempropvalue"));
        Object value = null;
        DynamicObject data = getModel().getDataEntity();
        // Current property values are passed under their lowercase field keys so the popup can
        // prefill them; null values are not passed.
        for (Map<String, String> tempMap : itemPropList) {
            String uniqueCode = bizItemUniqueCode + SPLITSTR + tempMap.get("uniqueCode");
            uniqueCode = uniqueCode.toLowerCase(Locale.ROOT);
            // Reading each value by type keeps getDate, getBigDecimal and getString consistent
            // with the property types registered for these keys.
            long dataTypeId = Long.parseLong(tempMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                value = data.getDate(uniqueCode);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId() || dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                value = data.getBigDecimal(uniqueCode);
            } else {
                value = data.getString(uniqueCode);
            }
            if (value != null) {
                parameter.setCustomParam(uniqueCode, value);
            }
        }
        // Modal popup; the form stays unchanged until the popup closes and returns values.
        getView().showForm(parameter);
    }

    /**
     * 获取动态平台的字段属性控件
     *
     * @param args 事件参数
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        // Called per control key; keys found in itemDataTypeMap get a typed field edit, and
        // property label keys get a clickable Label.
        String key = args.getKey();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        // Lazy load: the cached JSON is read once per plugin instance; if absent, getItemDataMap
        // rebuilds the cache and the read is repeated.
        if (itemDataTypeMap == null) {
            String itemDataKey = "formulaItemData_" + uniqueKey;
            ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
            String itemDataTypeStr = (String) appCache.get("itemDataTypeMap", String.class);
            // An empty string means no cached map yet for this uniqueKey, e.g. after beforeClosed
            // removed it.
            if (SWCStringUtils.isEmpty(itemDataTypeStr)) {
                getItemDataMap(formulaId, uniqueKey);
                itemDataTypeStr = (String) appCache.get("itemDataTypeMap", String.class);
            }
            // Assigns the shared field that all later value reading and fetching relies on.
            itemDataTypeMap = (Map<String, Map<String, String>>) SerializationUtils.fromJsonString(itemDataTypeStr, Map.class);
        }
        // Same currency decision as in loadCustomControlMetas and itemFieldPropRegister, so the
        // edit type matches the registered property.
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        boolean isHasCurrency = false;
        if (calPersonId != null || SWCStringUtils.isNotEmpty(currencyIdStr)) {
            isHasCurrency = true;
        }
        // Keys not in the map, such as the static fields of the form, get no custom control here
        // and keep the platform's default.
        Map<String, String> itemMap = itemDataTypeMap.get(key);
        if (itemMap != null) {
            long dataTypeId = Long.parseLong(itemMap.get("dataTypeId"));
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                FieldEdit dateEdit = new DateEdit();
                setFieldEditControl(key, args, dateEdit);
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                FieldEdit decimalEdit = new DecimalEdit();
                setFieldEditControl(key, args, decimalEdit);
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                FieldEdit decimalEdit = null;
                // Amount edit only when a currency is present; otherwise a decimal edit, matching
                // the DecimalProp registered in that case.
                if (isHasCurrency) {
                    decimalEdit = new AmountEdit();
                } else {
                    decimalEdit = new DecimalEdit();
                }
                setFieldEditControl(key, args, decimalEdit);
            } else {
                FieldEdit textEdit = new TextEdit();
                setFieldEditControl(key, args, textEdit);
            }
        }

        // Property labels are created as Label controls with this plugin as click listener;
        // without this the label clicks would not reach click.
        if (key != null && (key.startsWith("bs") || key.startsWith("sd")) && key.endsWith("_@_prop")) {
            Label label = new Label();
            label.setKey(key);
            label.setView(getView());
            // The listener is what routes the label's click events to this plugin's click handler.
            label.addClickListener(this);
            args.setControl(label);
        }

    }

    /**
     * 根据动态字段类型，设置对应的平台控件类型
     *
     * @param key  字段key
     * @param args 参数
     * @param edit 控件
     */
    private void setFieldEditControl(String key, OnGetControlArgs args, FieldEdit edit) {
        // Flat field with the lowercased key binds the edit straight to the dynamic property
        // registered in getEntityType.
        edit.setFlatField(true);
        edit.setKey(key);
        edit.setView(getView());
        // Lowercased again here so a mixed-case control key still binds to the lowercase property
        // name.
        edit.setFieldKey(key.toLowerCase());
        edit.setModel(getView().getModel());
        args.setControl(edit);
    }

    /**
     * 界面初始化
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeBindData(EventObject evt) {
        // Decides which groups are visible, seeds currency and exchange fields from the person or
        // currency parameters, picks the output currency, and shows the reload notification.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        Map<String, List<Map<String, Object>>> itemDataMap = getItemDataMap(formulaId, uniqueKey);
        // An empty map means no formulaId or no dependent items; all groups, result fields and the
        // fetch button are hidden and the no-parameter hint is shown.
        if (itemDataMap == null || itemDataMap.size() == 0) {
            // 没有动态字段，隐藏所有分组
            getView().setVisible(false, new String[]{"slflex", "spflex", "ftflex", "acflex", "bsflex", "fetchdata", "resultvalue", "failmsg", "amountvalue", "sdflex"});
            getView().setVisible(true, new String[]{"noparamflex"});
        } else {
            // Result, amount and failure fields start hidden; analogCal shows one of them once a
            // calculation has run.
            List<String> fileKeyList = new ArrayList<>(10);
            fileKeyList.add("noparamflex");
            fileKeyList.add("resultvalue");
            fileKeyList.add("failmsg");
            fileKeyList.add("amountvalue");
            // 根据数据，隐藏对应的分组
            List<Map<String, Object>> tempList = itemDataMap.get("slItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("slflex");
            }
            tempList = itemDataMap.get("spItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("spflex");
            }
            tempList = itemDataMap.get("ftItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("ftflex");
            }
            tempList = itemDataMap.get("acItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("acflex");
            }
            // 业务项目都为空时隐藏整个分组，否则按需隐藏 bsitemtab、attbsitemtab 标签页
            tempList = itemDataMap.get("bsItemList");
            List<Map<String, Object>> attBsItemList = itemDataMap.get("attBsItemList");
            // The business group disappears only when both business lists are empty; otherwise
            // only the tab whose list is empty is hidden.
            if (SWCListUtils.isEmpty(tempList) && SWCListUtils.isEmpty(attBsItemList)) {
                fileKeyList.add("bsflex");
            } else {
                // E.g. only attribute-class items present: bsflex stays, bsitemtab is hidden and
                // attbsitemtab shows.
                if (SWCListUtils.isEmpty(tempList)) {
                    fileKeyList.add("bsitemtab");
                }
                if (SWCListUtils.isEmpty(attBsItemList)) {
                    fileKeyList.add("attbsitemtab");
                }
            }
            tempList = itemDataMap.get("sdItemList");
            if (SWCListUtils.isEmpty(tempList)) {
                fileKeyList.add("sdflex");
            }
            // 薪资项目输出币别赋默认值
            setSalaryItemOutputCurrencyValue(uniqueKey);
            getView().setVisible(false, fileKeyList.toArray(new String[0]));
        }
        Long calPersonId = (Long) formShowParameter.getCustomParam("calPersonId");
        String currencyIdStr = (String) formShowParameter.getCustomParam("currencyId");
        // A person ties exchange table, date and currency to that person's task and locks those
        // fields; currencyIdStr is replaced so the output-currency fallback below uses the task's
        // currency.
        if (calPersonId != null) {
            Long calTaskId = (Long) formShowParameter.getCustomParam("calTaskId");
            // The unboxed task id assumes calTaskId was passed together with calPersonId, which
            // reloadPage always does.
            DynamicObject task = getTaskData(calTaskId);
            getModel().setValue("calperson", calPersonId);
            if (task != null) {
                // 核算名单
                getModel().setValue("exratetable", task.getLong("payrollgroupv.exratetable.id"));
                getModel().setValue("exratedate", task.getDate("exratedate"));
                getModel().setValue("currency", task.getLong("payrollgroupv.currency.id"));
                currencyIdStr = String.valueOf(task.getLong("payrollgroupv.currency.id"));
            }
            // Locked so the calculation uses the task's own currency settings.
            getView().setEnable(false, "exratetable", "exratedate", "currency");
        } else if (SWCStringUtils.isNotEmpty(currencyIdStr)) {
            // 核算币别
            getModel().setValue("currency", Long.parseLong(currencyIdStr));
        } else {
            // 核算名单、核算币别
            getView().setEnable(false, "exratetable", "exratedate");
        }
        // With neither person nor currency, the exchange fields are locked because there is no
        // calculation currency to convert from.
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        // Set by getItemDataMap when the formula's salary item has an output currency; that wins
        // over the person's or chosen currency.
        String resultOutputCurrencyId = (String) appCache.get("resultOutputCurrencyId", String.class);
        // 这里要优先取薪资项目的输出币别，取不到满足条件的情况再取核算名单、核算币别的值
        if (SWCStringUtils.isEmpty(resultOutputCurrencyId)) {
            // 计算结果输出币别
            resultOutputCurrencyId = currencyIdStr;
        }
        // E.g. no cached output currency and a task currency: the task currency becomes the result
        // output currency; with neither, the field stays empty.
        if (SWCStringUtils.isNotEmpty(resultOutputCurrencyId)) {
            getModel().setValue("outputCurrency", Long.parseLong(resultOutputCurrencyId));
        }

        // Both parameters are set by reloadPage on the previous instance of this form.
        String reloadType = (String) formShowParameter.getCustomParam("reloadType");
        Boolean dataChange = (Boolean) formShowParameter.getCustomParam("dataChange");
        // The change tip is shown only if the previous instance had entered values or a result, as
        // measured by checkDataIsChange.
        if (PROP_CHANGE.equals(reloadType) && dataChange != null && dataChange) {
            getView().showTipNotification(ResManager.loadKDString("数据发生变更，模拟取数结果与模拟计算结果已重置。", "FormulaAnalogCalPlugin_7", "swc-hsas-formplugin", new Object[0]));
        } else if (CLEAR_DATA.equals(reloadType)) {
            getView().showSuccessNotification(ResManager.loadKDString("重置数据成功。", "FormulaAnalogCalPlugin_0", "swc-hsas-formplugin", new Object[0]));
        }

    }

    /**
     * 给输出币别赋默认值
     *
     * @param uniqueKey 唯一后缀
     */
    private void setSalaryItemOutputCurrencyValue(String uniqueKey) {
        Map<String, String> outputCurrencyMap = FormulaUtils.getOutputCurrencyMap(uniqueKey);
        if (outputCurrencyMap == null || outputCurrencyMap.size() == 0) {
            return;
        }
        for (Entry<String, String> entry : outputCurrencyMap.entrySet()) {
            getModel().setValue(entry.getValue(), Long.parseLong(entry.getKey()));
        }
    }

    /**
     * 操作之前
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // analogcal is validated for currency data; fetchdata is blocked without a person because
        // fetching reads that person's task data.
        FormOperate operate = (FormOperate)args.getSource();
        // Cancelling here stops the operation, so afterDoOperation does not run analogCal or
        // fetchData for it.
        if ("analogcal".equals(operate.getOperateKey())) {
            checkIsEmpty(args);
        } else if ("fetchdata".equals(operate.getOperateKey())) {
            // The person's own task is needed by the fetch service call, which takes the task and
            // person ids.
            DynamicObject data = getModel().getDataEntity();
            DynamicObject calPerson = data.getDynamicObject("calperson");
            if (calPerson == null) {
                args.setCancel(true);
                getView().showErrorNotification(ResManager.loadKDString("模拟取数依赖核算名单获取相关数据，请维护“试算人员”后再试。", "FormulaAnalogCalPlugin_3",
                        "swc-hsas-formplugin",
                        new Object[0]));
            }
        }

    }

    /**
     * 检查数据是否缺失，有表达式存在币种换算，必须有核算币种、汇率表和汇率日期
     *
     * @param args 操作参数
     */
    private void checkIsEmpty(BeforeDoOperationEventArgs args) {
        // Two rules: a chosen currency always requires exchange table and date; and if any data
        // grade used by the formula converts currencies, all three must be set.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        DynamicObject data = getModel().getDataEntity();
        DynamicObject currency = data.getDynamicObject("currency");
        long exrateTableId = data.getLong("exratetable.id");
        Date exrateDate = data.getDate("exratedate");
        // exratetable.id reads as 0 when the table is empty, so zero means not filled.
        if (currency != null && (exrateTableId == 0L || exrateDate == null)) {
            getView().showErrorNotification(ResManager.loadKDString("尚未维护“汇率表”和“汇率日期”，请填写后重试。", "FormulaAnalogCalPlugin_10", "swc-hsas-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
        // Comma-separated data grade codes passed by the opener; without them the second rule is
        // skipped.
        String dataGradeCode = (String) formShowParameter.getCustomParam("dataGradeCode");
        if (SWCStringUtils.isEmpty(dataGradeCode)) {
            return;
        }
        DynamicObject calPerson = data.getDynamicObject("calperson");
        // A code list like "a,b" becomes an "in" filter over data grade unique codes.
        String[] itemArr = dataGradeCode.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_datagrade");
        QFilter filter = new QFilter("uniquecode", "in", itemArr);
        // Restricts to historical versions via the shared helper before date and status filters
        // are added.
        BaseDataHisHelper.addHisVerFilter(filter);
        // With a person, only versions overlapping the task period count: bsed not after the end
        // and bsled not before the start, e.g. task Jan 1 to Jan 31 matches a version valid Dec 15
        // to Jan 10.
        if (calPerson != null) {
            DynamicObject calTask = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,startdate,enddate", calPerson.getLong("caltask.id"));
            filter.and("bsed", "<=", calTask.getDate("enddate"));
            filter.and("bsled", ">=", calTask.getDate("startdate"));
        }
        filter.and("datastatus", "in", SWCHisBaseConstants.getValidStatus());

        String fields = "id,boid,number,conditionentryidentify,conditioncurrency,resultentryidentify,resultcurrency";
        // Sorting by boid then newest bsed puts the latest version of each grade first;
        // boidSet.add returns false for the older rows, which are skipped.
        DynamicObject[] dataList = helper.query(fields, new QFilter[] {filter}, "boid asc,bsed desc");
        boolean isHasCurrency = false;
        // 每个BOID只取第一条（最新版本）
        Set<Long> boidSet = new HashSet<>(16);
        // Stops scanning at the first condition or result entry that names a currency; only one
        // hit is needed.
        for (DynamicObject obj : dataList) {
            if (boidSet.add(obj.getLong("boid"))) {
                DynamicObjectCollection conditionList = obj.getDynamicObjectCollection("conditionentryidentify");
                for (DynamicObject condition : conditionList) {
                    if (condition.getDynamicObject("conditioncurrency") != null) {
                        isHasCurrency = true;
                        break;
                    }
                }
                // Breaks out of the row loop once a condition currency is found, skipping the
                // result entries and remaining grades.
                if (isHasCurrency) {
                    break;
                }
                DynamicObjectCollection resultList = obj.getDynamicObjectCollection("resultentryidentify");
                for (DynamicObject result : resultList) {
                    if (result.getDynamicObject("resultcurrency") != null) {
                        isHasCurrency = true;
                        break;
                    }
                }
                if (isHasCurrency) {
                    break;
                }
            }
        }
        // No currency in any grade: the calculation needs no conversion data, so nothing more is
        // required.
        if (!isHasCurrency) {
            return;
        }
        // Currency is checked again here because the first rule only applies when a currency is
        // already set.
        if (currency == null || exrateTableId == 0L || exrateDate == null) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("计算公式逻辑存在币种换算，请维护“核算币种”、“汇率表”、“汇率日期”后再试。",
                    "FormulaAnalogCalPlugin_2", "swc-hsas-formplugin",
                    new Object[0]));
        }
    }

    /**
     * 操作之后
     *
     * @param args 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only for operations not cancelled in beforeDoOperation.
        FormOperate operate = (FormOperate) args.getSource();
        if ("cleardata".equals(operate.getOperateKey())) {
            clearData();
        } else if ("analogcal".equals(operate.getOperateKey())) {
            // 模拟计算
            analogCal();
        } else if ("fetchdata".equals(operate.getOperateKey())) {
            // 模拟取数
            fetchData();
        }
    }

    /**
     * 字段值发生变化
     *
     * @param args 事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // The switch dispatches on the changed field's name; only person and currency trigger a
        // reload.
        String fieldKey = args.getProperty().getName();
        ChangeData[] changeSets = args.getChangeSet();
        // Person and currency are single header fields, so only the first change entry is used.
        ChangeData changeData = changeSets[0];
        switch (fieldKey) {
            case "calperson":
                DynamicObject calPerson = (DynamicObject) changeData.getNewValue();
                Long calPersonId = null;
                Long calTaskId = null;
                if (calPerson != null) {
                    calTaskId = calPerson.getLong("caltask.id");
                    calPersonId = calPerson.getLong("id");
                }
                // A cleared person reloads with no person or task; reloadPage drops any prior
                // currency parameter, so the currency then comes from the task.
                reloadPage(calPersonId, calTaskId, null, PROP_CHANGE);
                break;
            case "currency":
                DynamicObject currency = (DynamicObject) changeData.getNewValue();
                Long currencyId = null;
                if (currency != null) {
                    currencyId = currency.getLong("id");
                }
                // Changing the currency reloads without a person, because reloadPage removes the
                // old person and task ids.
                reloadPage(null, null, currencyId, PROP_CHANGE);
                break;
            default:
                return;
        }

    }

    /**
     * 查询本次核算任务数据
     *
     * @param calTaskId 核算任务ID
     * @return 核算任务数据
     */
    private DynamicObject getTaskData(long calTaskId) {
        // Reads the task's exchange date and its payroll group's exchange table and currency for
        // beforeBindData.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        return helper.queryOriginalOne("id,exratedate,payrollgroupv.exratetable.id,payrollgroupv.currency.id", calTaskId);
    }

    /**
     * 重新打开模拟取数页面
     *
     * @param calPersonId 核算人员ID
     * @param calTaskId   核算任务ID
     * @param currencyId  核算币种ID
     * @param reloadType  重新加载类别，propChange：属性发生改变，clearData：清空数据
     */
    private void reloadPage(Long calPersonId, Long calTaskId, Long currencyId, String reloadType) {
        // Reopens this form in place with the current custom parameters, replacing person, task,
        // currency and reload type; formulaId and uniqueKey carry over, so the cached item data is
        // reused.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_formulaanalogcal");
        // InCurrentForm replaces the current page instead of opening a new one, giving the effect
        // of a reset.
        parameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        // Removed from the current parameters first so stale values are not copied by putAll
        // below.
        formShowParameter.getCustomParams().remove("calPersonId");
        formShowParameter.getCustomParams().remove("calTaskId");
        formShowParameter.getCustomParams().remove("currencyId");
        formShowParameter.getCustomParams().remove("reloadType");
        // Copies the remaining parameters, such as formulaId, uniqueKey, resultCode and dataType,
        // that analogCal and checkIsEmpty read.
        parameter.getCustomParams().putAll(formShowParameter.getCustomParams());
        if (calPersonId != null) {
            parameter.setCustomParam("calPersonId", calPersonId);
            parameter.setCustomParam("calTaskId", calTaskId);
        }
        if (currencyId != null) {
            parameter.setCustomParam("currencyId", String.valueOf(currencyId));
        }
        parameter.setCustomParam("reloadType", reloadType);
        // Computed from the current model before it is replaced; the new form uses it to decide on
        // the change tip.
        parameter.setCustomParam("dataChange", checkDataIsChange());
        getView().showForm(parameter);
    }

    /**
     * 判断当前数据是否有改变
     *
     * @return true：数据进行了变动，false：数据没有变动
     */
    private boolean checkDataIsChange() {
        // Collects the current values as analogCal would, without currency conversion; any
        // non-null dynamic value, amount result or non-empty text result means changed.
        Map<String, Object> requestMap = new HashMap<>(16);
        boolean isChange = false;
        DynamicObject data = getModel().getDataEntity();
        try {
            // An empty type map means there are no dynamic fields to inspect, only the result
            // fields.
            if (!itemDataTypeMap.isEmpty()) {
                addFieldValue(data, requestMap, false);
            }
            // amountvalue and resultvalue hold the last calculation output, so a previous result
            // alone also counts as a change.
            BigDecimal amountVal = data.getBigDecimal("amountvalue");
            String resultVal = data.getString("resultvalue");
            // E.g. one date field filled and no result: requestMap has one entry, so the tip will
            // be shown after reload.
            if (!requestMap.isEmpty() || amountVal != null || SWCStringUtils.isNotEmpty(resultVal)) {
                isChange = true;
            }
        } catch (Exception ex) {
            // Any failure while reading values is treated as changed, so the reload shows the
            // reset tip.
            isChange = true;
            return isChange;
        }
        return isChange;
    }

    /**
     * 模拟取数
     */
    private void fetchData() {
        // The calculate button is disabled while fetching and re-enabled after a failure response
        // or success.
        getView().setEnable(false, "analogcal");
        DynamicObject data = getModel().getDataEntity();
        // beforeDoOperation guarantees a person here; the task id is read through the person's
        // task link.
        Long calPersonId = data.getLong("calperson.id");
        Long calTaskId = data.getLong("calperson.caltask.id");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        // 获取支持项的字段映射
        Map<String, Object> spItemDataMap = getSpItemDataMap();

        // The service "fetchItemData" of "IHSCSService" in "hscs" receives task, person, formula
        // and the entered support item values, and answers with success, message and data.
        try {
            Map<String, Object> responseMap =
                    (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "fetchItemData",
                            new Object[] {calTaskId, calPersonId, formulaId, spItemDataMap});
            // A failure response shows its message and re-enables calculation without touching any
            // field.
            if (!(Boolean) responseMap.get("success")) {
                getView().showErrorNotification((String) responseMap.get("message"));
                getView().setEnable(true, "analogcal");
                return;
            }
            // A missing data map is treated as empty, which sets every non-SL and non-SP field to
            // null below.
            Map<String, Object> resultMap = (Map<String, Object>) responseMap.get("data");
            if (resultMap == null) {
                resultMap = new HashMap<>(0);
            }
            // Every fetched value is written under its lowercase field key, taken from the result
            // map by original-case code; codes absent from the result clear the field.
            if (itemDataTypeMap != null) {
                for (Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
                    // 薪资项目和支持项不回填取数结果
                    String uniqueCode = entry.getValue().get("uniqueCode");
                    // Salary and support items stay as the user entered them; the check relies on
                    // their unique codes starting with "SL_" or "SP_" in upper case.
                    if (uniqueCode.startsWith("SL_") || uniqueCode.startsWith("SP_")) {
                        continue;
                    }
                    // Property keys like "BS_A_@_P1" do not start with those prefixes, so business
                    // and standard-adjustment properties are filled too.
                    getModel().setValue(entry.getKey(), resultMap.get(uniqueCode));
                }
            }
            getView().showSuccessNotification(ResManager.loadKDString("模拟取数成功。", "FormulaAnalogCalPlugin_4",
                    "swc-hsas-formplugin", new Object[0]));
        } catch (Exception ex) {
            logger.error("fetchData error", ex);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
        // Re-enabled on the normal path; an exception is rethrown from the catch with the full
        // stack trace as message.
        getView().setEnable(true, "analogcal");
    }

    /**
     * 模拟计算，计算的核心逻辑
     */
    private void analogCal() {
        // Disables fetch during calculation; each exit path below re-enables it except when an
        // exception is rethrown.
        getView().setEnable(false, "fetchdata");
        DynamicObject data = getModel().getDataEntity();
        DynamicObject currency = data.getDynamicObject("currency");
        Long exrateTableId = data.getLong("exratetable.id");
        Date exrateDate = data.getDate("exratedate");
        DynamicObject calPerson = data.getDynamicObject("calperson");
        // Request map sent to the service: one entry per entered dynamic value keyed by
        // original-case code, plus currency data, formula, person, task and exchange parameters
        // when present.
        Map<String, Object> requestMap = new HashMap<>(16);
        Integer amtPrecision = null;
        boolean isHasCurrencyFlag = false;
        // With a currency, its id, amount precision and name are sent and amount inputs are
        // converted into it; without one, 18 is used as the rounding precision for an amount
        // result.
        if (currency != null) {
            requestMap.put("currencyId", currency.getLong("id"));
            amtPrecision = currency.getInt("amtprecision");
            requestMap.put("amtPrecision", amtPrecision);
            requestMap.put("currencyName", currency.getString("name"));
            isHasCurrencyFlag = true;
        } else {
            // Matches the scale-18 decimal fields used for amounts when no currency is present.
            amtPrecision = 18;
        }
        try {
            // With a currency set, salary item amounts in another output currency are converted
            // into the calculation currency first; a missing rate throws from dealExchangeRate.
            if (!itemDataTypeMap.isEmpty()) {
                addFieldValue(data, requestMap, isHasCurrencyFlag);
            }
        } catch (Exception ex) {
            // A collection error is shown in the failure field before rethrowing, so the page
            // shows why no result exists.
            getView().setVisible(false, new String[] {"resultvalue", "amountvalue"});
            getView().setVisible(true, new String[] {"failmsg"});
            getModel().setValue("failmsg", ex.getMessage());
            getView().setEnable(true, "fetchdata");
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long formulaId = (Long) formShowParameter.getCustomParam("formulaId");
        requestMap.put("formulaId", formulaId);
        // Zero is sent when no person is selected; calTaskId is only sent when there is one.
        Long calPersonId = 0L;
        if (calPerson != null) {
            calPersonId = calPerson.getLong("id");
            long calTaskId = calPerson.getLong("caltask.id");
            requestMap.put("calTaskId", calTaskId);
        }
        // Always present in the request, unlike calTaskId, which appears only with a person.
        requestMap.put("calPersonId", calPersonId);
        if (exrateDate != null) {
            requestMap.put("exrateDate", exrateDate);
        }
        if (exrateTableId != 0L) {
            requestMap.put("exrateTableId", exrateTableId);
        }

        // resultCode names the entry of the response data holding the formula's result; dataType,
        // dataRound and dataPrecision describe how to present it.
        String resultCode = (String) formShowParameter.getCustomParam("resultCode");
        String dataTypeStr = (String) formShowParameter.getCustomParam("dataType");
        String dataRound = (String) formShowParameter.getCustomParam("dataRound");
        String dataPrecision = (String) formShowParameter.getCustomParam("dataPrecision");
        // Defaults are HALF_UP and scale 18 when the opener gave no rounding or precision id;
        // ItemDataUtils maps the ids otherwise.
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        if (SWCStringUtils.isNotEmpty(dataRound)) {
            roundingMode = ItemDataUtils.getRoundingMode(Long.parseLong(dataRound));
        }
        // The default scale 18 keeps up to eighteen decimal places for numeric results when no
        // precision id was given.
        int scale = 18;
        if (SWCStringUtils.isNotEmpty(dataPrecision)) {
            scale = ItemDataUtils.getScal(Long.parseLong(dataPrecision));
        }
        // dataType must be present; a missing value fails parseLong before the service is called.
        long dataTypeId = Long.parseLong(dataTypeStr);
        try {
            // "analogCal" of the same remote service takes the single request map and answers with
            // success, message and a data map.
            Map<String, Object> responseMap =
                    (Map<String, Object>) SWCMServiceUtils.invokeSWCService("hscs", "IHSCSService", "analogCal",
                            new Object[] {requestMap});
            // A failure response is shown in the failure field with a tip, not an exception, and
            // fetching is re-enabled.
            if (!(Boolean) responseMap.get("success")) {
                String message = (String) responseMap.get("message");
                getView().setVisible(false, new String[] {"resultvalue", "amountvalue"});
                getView().setVisible(true, new String[] {"failmsg"});
                getModel().setValue("failmsg", message);
                getView().setEnable(true, "fetchdata");
                getView().showTipNotification(
                        ResManager.loadKDString("模拟计算失败。", "FormulaAnalogCalPlugin_8",
                                "swc-hsas-formplugin", new Object[0]));
                return;
            }
            Map<String, Object> resultMap = (Map<String, Object>) responseMap.get("data");
            // A null result still counts as success and shows an empty text result.
            Object value = resultMap.get(resultCode);
            if (value == null) {
                getModel().setValue("resultvalue", "");
                getView().setVisible(true, new String[] {"resultvalue"});
                getView().setVisible(false, new String[] {"failmsg", "amountvalue"});
                getView().setEnable(true, "fetchdata");
                getView().showSuccessNotification(
                        ResManager.loadKDString("模拟计算成功。", "FormulaAnalogCalPlugin_9",
                                "swc-hsas-formplugin", new Object[0]));
                return;
            }

            // Each branch adds one field to show and one to hide, so exactly one of resultvalue or
            // amountvalue is visible afterwards, and the failure field is hidden.
            List<String> showList = new ArrayList<>(1);
            List<String> hideList = new ArrayList<>(1);
            hideList.add("failmsg");
            // The branch follows the formula's declared result type, and the returned value is
            // cast to match it.
            if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
                Date dateValue = (Date) value;
                // Dates are shown as text in the pattern yyyy-MM-dd.
                getModel().setValue("resultvalue", SWCDateTimeUtils.format(dateValue, "yyyy-MM-dd"));
                showList.add("resultvalue");
                hideList.add("amountvalue");
            } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
                // E.g. 2.345 with scale 2 and HALF_UP becomes 2.35, shown without exponent via
                // toPlainString.
                BigDecimal decimalValue = (BigDecimal) value;
                // 数字精度、舍入规则
                decimalValue = decimalValue.setScale(scale, roundingMode);
                getModel().setValue("resultvalue", decimalValue.toPlainString());
                showList.add("resultvalue");
                hideList.add("amountvalue");
            } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
                // Amounts are shown in the amount field only with a calculation currency;
                // otherwise they become rounded text.
                BigDecimal amountValue = (BigDecimal) value;
                // 有核算币别时按金额字段显示
                if (currency != null) {
                    // The output currency field is filled in beforeBindData from the formula's
                    // salary item or the calculation currency.
                    DynamicObject resultCurrency = data.getDynamicObject("outputcurrency");
                    if (resultCurrency != null) {
                        // 从核算币别换算到结果输出币别
                        amountValue = dealExchangeRate(currency.getLong("id"), resultCurrency.getLong("id"), exrateTableId, exrateDate,
                                currency.getString("name"), resultCurrency.getString("name"), amountValue);
                        // E.g. 14.285714285714285714 in an output currency with amount precision 2
                        // and HALF_UP becomes 14.29.
                        amountValue = amountValue.setScale(resultCurrency.getInt("amtprecision"), roundingMode);
                    }
                    // With no output currency the raw unconverted and unrounded amount is stored
                    // in the amount field.
                    getModel().setValue("amountvalue", amountValue);
                    showList.add("amountvalue");
                    hideList.add("resultvalue");
                } else {
                    // amtPrecision is 18 here, because this branch runs only without a calculation
                    // currency.
                    amountValue = amountValue.setScale(amtPrecision, roundingMode);
                    getModel().setValue("resultvalue", amountValue.toPlainString());
                    showList.add("resultvalue");
                    hideList.add("amountvalue");
                }
            } else {
                // Text and other types are shown via String.valueOf of the returned value.
                getModel().setValue("resultvalue", String.valueOf(value));
                showList.add("resultvalue");
                hideList.add("amountvalue");
            }

            // Visibility changes are applied after the value is set, so the shown field already
            // holds the new result.
            getView().setVisible(true, showList.toArray(new String[0]));
            getView().setVisible(false, hideList.toArray(new String[0]));
            getView().showSuccessNotification(ResManager.loadKDString("模拟计算成功。", "FormulaAnalogCalPlugin_9",
                    "swc-hsas-formplugin", new Object[0]));
        } catch (Exception ex) {
            // Any exception during the call or formatting, including a missing exchange rate, is
            // logged and shown in the failure field, then rethrown with the full stack trace.
            logger.error("analogCal error", ex);
            getView().setVisible(false, new String[] {"resultvalue", "amountvalue"});
            getView().setVisible(true, new String[] {"failmsg"});
            getModel().setValue("failmsg", ex.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(ex));
        }
        // Reached only on the normal result path; the early returns above re-enable fetching
        // themselves.
        getView().setEnable(true, "fetchdata");
    }

    /**
     * 获取支持项的相关配置
     *
     * @return 支持项相关配置
     */
    private Map<String, Object> getSpItemDataMap() {
        // Collects only support item values, keyed by original-case code, for the fetch call;
        // amounts are not converted because the currency flag is false.
        Map<String, Object> spItemDataMap = new HashMap<>(16);
        DynamicObject data = getModel().getDataEntity();
        // itemDataTypeMap must already be loaded by onGetControl; the loop reads it directly.
        for (Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
            // Support item keys start with "sp_" once lowercased, which is how they are told apart
            // from the other item types.
            if (!entry.getKey().startsWith("sp_")) {
                continue;
            }
            dealItemDataByType(entry, data, spItemDataMap, false);
        }
        return spItemDataMap;
    }

    /**
     * 将模拟取数、模拟计算用的参数加入到请求参数集合中
     *
     * @param data                 模拟计算的单据数据
     * @param requestMap           请求参数集合
     * @param isHasCurrencyPrecion 是否有核算币别
     */
    private void addFieldValue(DynamicObject data, Map<String, Object> requestMap, boolean isHasCurrencyPrecion) {
        // Covers every dynamic key, including property keys; null values are left out of the
        // request.
        for (Entry<String, Map<String, String>> entry : itemDataTypeMap.entrySet()) {
            dealItemDataByType(entry, data, requestMap, isHasCurrencyPrecion);
        }
    }

    /**
     * 根据字段类型处理数据
     *
     * @param entry                项目相关的数据
     * @param data                 模拟取数、模拟计算页面的数据
     * @param requestMap           处理结果集合
     * @param isHasCurrencyPrecion 是否有核算币别
     */
    private void dealItemDataByType(Entry<String, Map<String, String>> entry, DynamicObject data,
            Map<String, Object> requestMap, boolean isHasCurrencyPrecion) {
        // Reads the value under the lowercase field key and stores it under the original-case
        // unique code the service expects.
        Object value;
        // The same dataTypeId stored by the builders decides which getter is used, matching the
        // registered property type.
        long dataTypeId = Long.parseLong(entry.getValue().get("dataTypeId"));
        if (dataTypeId == DataTypeEnum.DATE.getDbId()) {
            // 日期类型
            value = data.getDate(entry.getKey());
        } else if (dataTypeId == DataTypeEnum.AMOUNT.getDbId()) {
            // 金额
            value = dealExChangeRateData(entry.getValue(), data, isHasCurrencyPrecion, entry.getKey());
        } else if (dataTypeId == DataTypeEnum.NUMBERIC.getDbId()) {
            // 数字类型
            value = data.getBigDecimal(entry.getKey());
        } else {
            value = data.getString(entry.getKey());
        }
        // Nulls are omitted rather than sent, so an empty field simply lacks its key in the
        // request.
        if (value != null) {
            requestMap.put(entry.getValue().get("uniqueCode"), value);
        }
    }

    /**
     * 金额字段从输出币别换算到核算币别
     *
     * @param itemInfoMap          项目相关信息
     * @param data                 计算页面数据
     * @param isHasCurrencyFlag    是否存在核算币别
     * @param fieldKey             字段Key
     * @return 处理结果
     */
    private BigDecimal dealExChangeRateData(Map<String, String> itemInfoMap, DynamicObject data, boolean isHasCurrencyFlag,
            String fieldKey) {
        // Only salary items with an output currency carry outputCurrencyId; other amounts are
        // returned as entered.
        String outputCurrencyId = itemInfoMap.get("outputCurrencyId");
        BigDecimal amountValue = data.getBigDecimal(fieldKey);
        // Conversion needs an output currency, a calculation currency and a value; e.g. with no
        // calculation currency the entered amount is sent unchanged.
        if (!SWCStringUtils.isEmpty(outputCurrencyId) && isHasCurrencyFlag && amountValue != null) {
            // 换算后按核算币别精度取整
            BigDecimal value = dealExchangeRate(Long.valueOf(outputCurrencyId), data.getLong("currency.id"),
                    data.getLong("exratetable.id"),
                    data.getDate("exratedate"), itemInfoMap.get("outputCurrencyName"),
                    data.getString("currency.name"), amountValue);
            // The converted value is rounded to the calculation currency's amount precision with
            // the item's own rounding rule from dataRoundId, e.g. 14.2857 with precision 2 and
            // HALF_UP becomes 14.29.
            value = value.setScale(data.getInt("currency.amtprecision"),
                    ItemDataUtils.getRoundingMode(Long.parseLong(itemInfoMap.get("dataRoundId"))));
            return value;
        }
        return amountValue;
    }

    /**
     * 汇率换算
     *
     * @param oriCurrencyId     原始币别ID
     * @param targetCurrencyId  目标币别ID
     * @param exratetableId     汇率表ID
     * @param exratedate        汇率日期
     * @param oriCurrencyName   原始币别名称
     * @param targetCurrencyName 目标币别名称
     * @param value             要换算的值
     * @return 换算结果
     */
    private BigDecimal dealExchangeRate(Long oriCurrencyId, Long targetCurrencyId, Long exratetableId, Date exratedate,
            String oriCurrencyName, String targetCurrencyName, BigDecimal value) {
        // Equal currencies need no rate lookup, and the value returns unscaled.
        if (Objects.equals(oriCurrencyId, targetCurrencyId)) {
            return value;
        }
        // The rate is looked up for the currency pair, exchange table and date; this is why
        // checkIsEmpty requires table and date.
        ExchangeRateInfo info = ExchangeRateHelper.getExchangeRateInfo(oriCurrencyId, targetCurrencyId, exratetableId,
                exratedate);
        // A missing rate ends the calculation with a message naming both currencies.
        if (null == info) {
            throw new KDBizException(ResManager.loadKDString("币种“{0}”与币种“{1}”未维护汇率值，请处理。",
                    "FormulaAnalogCalPlugin_11", "swc-hsas-formplugin", new Object[] {
                            oriCurrencyName,
                            targetCurrencyName}));
        }
        BigDecimal itemValue;
        // Quote type true divides by the rate at scale 18 with rounding mode 4, which is
        // BigDecimal's ROUND_HALF_UP constant; otherwise it multiplies: 100 with rate 7 gives
        // 14.285714285714285714 or 700.
        if (info.getQuoteType()) {
            // Division needs an explicit scale because a non-terminating quotient like 100/7 would
            // otherwise throw.
            itemValue = value.divide(info.getExchangeRate(), 18, 4);
        } else {
            // Multiplication keeps the combined scale of both operands; callers round afterwards.
            itemValue = value.multiply(info.getExchangeRate());
        }
        return itemValue;
    }

    /**
     * 清空数据，重新加载页面
     */
    private void clearData() {
        // Reopens with no person, task or currency; the cached item data under the same uniqueKey
        // is kept, so only entered values and results are reset.
        reloadPage(null, null, null, CLEAR_DATA);
    }

    /**
     * 解析缓存中的数据，得到业务项目（属性类）的属性值关系数据
     *
     * @param uniqueKey 唯一后缀
     * @return key:业务项目编码，value:关联的属性值信息
     */
    private Map<String, List<Map<String, String>>> getBsItemPropRelMap(String uniqueKey) {
        // Returns the original-case item code to property definitions map written by
        // getItemDataMap, or null when nothing is cached.
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        String bsItemPropRelMapStr = (String) appCache.get("itemPropRelMap", String.class);
        // An empty cache entry yields null, which opeanBizItemPropValuePage treats as "nothing to
        // show".
        if (SWCStringUtils.isEmpty(bsItemPropRelMapStr)) {
            return null;
        }
        return (Map<String, List<Map<String, String>>>) SerializationUtils.fromJsonString(bsItemPropRelMapStr,
                Map.class);
    }

    /**
     * 根据公式ID获取对应的薪资项目、支持项、取数项、累计器、业务项目、定调薪项目的相关数据
     *
     * @param formulaId 计算公式ID
     * @param uniqueKey 唯一后缀
     * @return 各类项目的相关数据
     */
    private Map<String, List<Map<String, Object>>> getItemDataMap(Long formulaId,
            String uniqueKey) {
        // Without a formula no data is built or cached, and callers see an empty map.
        if (formulaId == null) {
            return new HashMap<>(0);
        }
        // Result keys are slItemList, spItemList, ftItemList, acItemList, bsItemList,
        // attBsItemList and sdItemList; a key is present only when its list has entries, except
        // sdItemList.
        Map<String, List<Map<String, Object>>> itemDataMap = new HashMap<>(16);
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        // A cached JSON copy for this uniqueKey is returned directly, so the database is queried
        // once per uniqueKey until beforeClosed removes it.
        String itemDataStr = (String) appCache.get("itemDataMap", String.class);
        // After the JSON round trip the maps are plain deserialized maps rather than the originals
        // built below.
        if (SWCStringUtils.isNotEmpty(itemDataStr)) {
            itemDataMap = (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString(itemDataStr,
                    Map.class);
            return itemDataMap;
        }
        // The formula row holds the comma-separated dependency codes for each item kind.
        DynamicObject formulaData = getFormulaData(formulaId);
        // Local map shadows the field; it is only written to the cache here, and the field is
        // loaded from that cache in onGetControl.
        Map<String, Map<String, String>> itemDataTypeMap = new HashMap<>(16);
        // Filled by handleSLItemData as currency id to outputcurrencyN field key, reused for items
        // sharing a currency.
        Map<String, String> outputCurrencyMap = new HashMap<>(16);
        // 薪资项目
        List<Map<String, Object>> slItemList =
                handleSLItemData("hsbs_salaryitem", formulaData.getString("dependonsitem"), itemDataTypeMap,
                        outputCurrencyMap);

        // 支持项
        List<Map<String, Object>> spItemList =
                handleItemData("hsbs_supportitem", formulaData.getString("dependonspitem"), itemDataTypeMap);

        // 取数项
        List<Map<String, Object>> ftItemList =
                handleItemData("hsbs_fetchitem", formulaData.getString("dependonftitem"), itemDataTypeMap);

        // 累计器
        List<Map<String, Object>> acItemList =
                handleItemData("hsas_accumulator", formulaData.getString("dependonacc"), itemDataTypeMap);
        // Empty lists are not stored, so callers must handle an absent key as "no items".
        if (!SWCListUtils.isEmpty(slItemList)) {
            itemDataMap.put("slItemList", slItemList);
        }
        if (!SWCListUtils.isEmpty(spItemList)) {
            itemDataMap.put("spItemList", spItemList);
        }
        if (!SWCListUtils.isEmpty(ftItemList)) {
            itemDataMap.put("ftItemList", ftItemList);
        }
        if (!SWCListUtils.isEmpty(acItemList)) {
            itemDataMap.put("acItemList", acItemList);
        }

        // Collects original-case item code to property definitions for business and
        // standard-adjustment items; opeanBizItemPropValuePage reads it back from the cache.
        Map<String, List<Map<String, String>>> itemPropRelMap = new HashMap<>(16);
        // 业务项目
        handleBsItemData(formulaData, itemDataTypeMap, itemDataMap, itemPropRelMap);

        // 定调薪数据
        handleSdItemData(itemDataMap, itemDataTypeMap, formulaData, itemPropRelMap);

        // Cache key is "formulaItemData_" plus uniqueKey, shared by onGetControl, beforeBindData,
        // getBsItemPropRelMap and beforeClosed.
        appCache.put("itemDataMap", SerializationUtils.toJsonString(itemDataMap));
        appCache.put("itemDataTypeMap", SerializationUtils.toJsonString(itemDataTypeMap));
        appCache.put("itemPropRelMap", SerializationUtils.toJsonString(itemPropRelMap));
        // Cached only when the formula's salary item has an output currency; beforeBindData falls
        // back to the calculation currency otherwise.
        if (formulaData.getLong("salaryitem.outputcurrency.id") != 0L) {
            appCache.put("resultOutputCurrencyId", String.valueOf(formulaData.getLong("salaryitem.outputcurrency.id")));
        }
        // Stored as the map itself, unlike the JSON strings above.
        appCache.put("outputCurrencyMap", outputCurrencyMap);

        return itemDataMap;

    }

    /**
     * 处理定调薪项目的属性值配置
     *
     * @param adjPropStr   定调薪项目属性值字符串，格式：sd_001_@_sdp1,sd_002_@_sdp2,sd_001_@_sdp2,sd_002_@_sdp3
     * @param sdItemPropMap 定调薪项目属性值相关信息
     * @return key：定调薪项目的编码，value：关联的属性值编码
     */
    private Map<String, List<String>> dealSdItemProp(String adjPropStr,
            Map<String, DynamicObject> sdItemPropMap) {
        // Parses "item_@_prop" pairs into item code to property codes, e.g.
        // "sd_001_@_sdp1,sd_002_@_sdp2,sd_001_@_sdp2" gives {sd_001:[sdp1,sdp2], sd_002:[sdp2]},
        // and loads each distinct property once into sdItemPropMap.
        if (SWCStringUtils.isEmpty(adjPropStr)) {
            return new HashMap<>(0);
        }
        // 定调薪项目属性
        Set<String> sdItemPropSet = new HashSet<>(16);
        // Every comma-separated entry must contain the separator; an entry without it has no
        // second part and indexing propArr[1] throws.
        String[] sdpArr = adjPropStr.split(",");
        String[] propArr = null;
        Map<String, List<String>> sdItemRelMap = new HashMap<>(16);
        List<String> tempList = null;
        for (String sdp : sdpArr) {
            // Split on the literal "_@_"; part 0 is the item code and part 1 the property code.
            propArr = sdp.split(SPLITSTR);
            // Lists are created on first sight of an item code, so repeated codes append to the
            // same list.
            tempList = sdItemRelMap.get(propArr[0]);
            if (tempList == null) {
                tempList = new ArrayList<>(10);
                sdItemRelMap.put(propArr[0], tempList);
            }
            sdItemPropSet.add(propArr[1]);
            tempList.add(propArr[1]);
        }
        // The set keeps the query free of duplicate property codes.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_adjproperty");
        String fields = "id,name,uniquecode,adjproperty";
        QFilter filter = new QFilter("uniquecode", "in", sdItemPropSet);
        DynamicObjectCollection sdItemPropList =
                helper.queryOriginalCollection(fields, new QFilter[] {filter});
        // Properties are indexed by unique code; codes not found simply have no entry and are
        // skipped later.
        for (DynamicObject obj : sdItemPropList) {
            sdItemPropMap.put(obj.getString("uniquecode"), obj);
        }
        return sdItemRelMap;
    }

    /**
     * 处理定调薪数据
     *
     * @param itemDataMap     动态字段配置数据
     * @param itemDataTypeMap 动态字段类型信息
     * @param formulaObj      公式数据
     * @param itemPropRelMap  属性值项目关联的属性值相关数据
     */
    private void handleSdItemData(Map<String, List<Map<String, Object>>> itemDataMap,
            Map<String, Map<String, String>> itemDataTypeMap, DynamicObject formulaObj, Map<String, List<Map<String, String>>> itemPropRelMap) {
        // Builds the standard-adjustment item list, registers each item and its properties in the
        // type map, and records their property relations.
        String itemCodeStr = formulaObj.getString("dependonsditem");
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return;
        }
        Map<String, DynamicObject> sdItemPropMap = new HashMap<>(16);
        String adjPropStr = formulaObj.getString("dependonadjproperty");
        // Parses the formula's property pairs and fills sdItemPropMap as a side effect.
        Map<String, List<String>> sdItemRelMap = dealSdItemProp(adjPropStr, sdItemPropMap);
        // Maps each property's adjproperty value to a type code that DataTypeEnum.getDataType
        // turns into a data type.
        Map<String, String> dataTypeMap = (Map<String, String>) AdjFetchHelper.getPropertyClassMap().get("codeMap");
        // Items are loaded by their unique codes from the comma-separated dependency string.
        String[] itemCodeArr = itemCodeStr.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_standarditem");
        QFilter filter = new QFilter("uniquecode", "in", itemCodeArr);
        String fields = "id,name,uniquecode,datatype.id,datalength,dataprecision.scale";
        // Items are returned in query order, which becomes the field order on the panel.
        DynamicObjectCollection itemList =
                helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> itemInfoList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        // 定调薪项目信息
        Map<String, String> itemTypeMap = null;
        List<String> sdItemPropList = null;
        List<Map<String, String>> itemPropList = null;
        // Each item yields a display entry, a type entry under its lowercase code, and, if it has
        // properties, a relation entry under its original code.
        for (DynamicObject item : itemList) {
            tempMap = new HashMap<>(16);
            tempMap.put("id", String.valueOf(item.getLong("id")));
            tempMap.put("name", item.getString("name"));
            tempMap.put("uniqueCode", item.getString("uniquecode"));
            // Length and scale are stored for the text and numeric field builders.
            tempMap.put("dataLength", item.getInt("datalength"));
            tempMap.put("scale", String.valueOf(item.getInt("dataprecision.scale")));
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemInfoList.add(tempMap);
            itemTypeMap = new HashMap<>(2);
            itemTypeMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemTypeMap.put("uniqueCode", item.getString("uniquecode"));
            // Stored under the lowercase code so onGetControl and the value readers find it by
            // field key.
            itemDataTypeMap.put(item.getString("uniquecode").toLowerCase(Locale.ROOT), itemTypeMap);

            // Relations are keyed by original-case codes, matching the pairs parsed from the
            // formula.
            sdItemPropList = sdItemRelMap.get(item.getString("uniquecode"));
            // 处理定调薪所关联的属性值信息
            itemPropList =
                    handleSdItemPropData(sdItemPropList, dataTypeMap, sdItemPropMap, itemDataTypeMap, item);
            // Items without usable properties get no label and no popup.
            if (!SWCListUtils.isEmpty(itemPropList)) {
                tempMap.put("itemPropList", itemPropList);
                itemPropRelMap.put(item.getString("uniquecode"), itemPropList);
            }
        }
        // Stored even when empty, unlike the other lists, so the key may exist with no entries.
        itemDataMap.put("sdItemList", itemInfoList);
    }

    /**
     * 处理定调薪项目对应的属性值信息
     *
     * @param sdItemPropList  一个定调薪项目下的多个属性值的信息
     * @param dataTypeMap     属性类型映射集合
     * @param sdItemPropMap   所有属性值信息
     * @param itemDataTypeMap 用于承载的字段数据类型的集合
     * @param sdItem          定调薪项目
     * @return 关联并处理后的属性值
     */
    private List<Map<String, String>> handleSdItemPropData(List<String> sdItemPropList, Map<String, String> dataTypeMap,
            Map<String, DynamicObject> sdItemPropMap, Map<String, Map<String, String>> itemDataTypeMap, DynamicObject sdItem) {
        // Returns null for items without listed properties; otherwise one definition per property
        // that exists and has a known type.
        if (SWCListUtils.isEmpty(sdItemPropList)) {
            return null;
        }
        Map<String, String> tempMap = null;
        // 属性信息
        Map<String, String> propMap = null;
        String sdUniqueCode = sdItem.getString("uniquecode");
        List<Map<String, String>> itemPropList = new ArrayList<>(10);
        DynamicObject sdPropObj = null;
        String showType = null;
        DataTypeEnum itemType = null;
        for (String propCode : sdItemPropList) {
            // Property codes from the formula that were not found by the query are skipped.
            sdPropObj = sdItemPropMap.get(propCode);
            if (sdPropObj == null) {
                continue;
            }
            // Properties whose kind has no type mapping are skipped.
            showType = dataTypeMap.get(sdPropObj.getString("adjproperty"));
            if (SWCStringUtils.isEmpty(showType)) {
                continue;
            }
            // The mapped type code becomes a DataTypeEnum, whose database id is stored as the data
            // type.
            itemType = DataTypeEnum.getDataType(showType);
            // 整型按数字类型处理
            if (itemType == DataTypeEnum.INTEGER) {
                // Integer properties use the numeric field, property and edit paths, which only
                // check NUMBERIC.
                itemType = DataTypeEnum.NUMBERIC;
            }
            tempMap = new HashMap<>(16);
            tempMap.put("name", sdPropObj.getString("name"));
            tempMap.put("uniqueCode", propCode);
            // Fixed length 255 and scale 18 are used for every standard-adjustment property.
            tempMap.put("dataLength", "255");
            tempMap.put("scale", "18");
            tempMap.put("dataTypeId", String.valueOf(itemType.getDbId()));
            itemPropList.add(tempMap);

            // Key example: item "SD_001" and property "sdp1" give "SD_001_@_sdp1", stored in
            // lowercase to match the registered property name.
            String propKey = sdUniqueCode + SPLITSTR + propCode;
            propMap = new HashMap<>(2);
            propMap.put("dataTypeId", String.valueOf(itemType.getDbId()));
            propMap.put("uniqueCode", propKey);
            // This type entry lets onGetControl create the hidden property field's edit and lets
            // fetchData and analogCal read its value.
            itemDataTypeMap.put(propKey.toLowerCase(Locale.ROOT), propMap);
        }
        return itemPropList;
    }

    /**
     * 处理业务项目数据
     *
     * @param formulaData     计算公式数据
     * @param itemDataTypeMap 用于承载的字段数据类型的集合
     * @param itemDataMap     动态字段配置数据
     * @param itemPropRelMap  属性值项目关联的属性值相关数据
     */
    private void handleBsItemData(DynamicObject formulaData, Map<String, Map<String, String>> itemDataTypeMap,
            Map<String, List<Map<String, Object>>> itemDataMap, Map<String, List<Map<String, String>>> itemPropRelMap) {
        // Builds business item entries, split into attribute-class and normal lists, and collects
        // their selected properties.
        String bsItemStr = formulaData.getString("dependonbsitem");
        if (SWCStringUtils.isEmpty(bsItemStr)) {
            return;
        }
        String[] bsItemArr = bsItemStr.split(",");
        String bsItemPropStr = formulaData.getString("bsitemprop");
        List<String> bsItemPropList = null;
        // Only properties named in the formula's bsitemprop are kept; without any, every item's
        // property list ends up empty.
        if (SWCStringUtils.isNotEmpty(bsItemPropStr)) {
            String[] propArr = bsItemPropStr.split(",");
            bsItemPropList = Arrays.asList(propArr);
        } else {
            bsItemPropList = new ArrayList<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitem");
        QFilter filter = new QFilter("uniquecode", "in", bsItemArr);
        String fields =
                "id,name,uniquecode,classification,datatype,datalength,scalelimit,cycle,bizitempropentry,bizitemprop";
        // Items are returned in query order, which becomes the field order on their panels.
        DynamicObject[] bizItemList = helper.query(fields, new QFilter[] {filter});
        List<Map<String, Object>> attBsItemList = new ArrayList<>(10);
        List<Map<String, Object>> bsItemList = new ArrayList<>(10);
        List<Map<String, String>> itemPropList = null;
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        // Each item yields a display entry and a type entry keyed by its lowercased unique code.
        for (DynamicObject item : bizItemList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("uniqueCode", uniqueCode);
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("name", item.getString("name"));
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            // Scale is the item's scale limit as a string; numeric items need it to parse in
            // createPanel.
            tempMap.put("scale", item.getString("scalelimit"));
            tempMap.put("dataLength", item.getInt("datalength"));
            itemMap = new HashMap<>(2);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);

            // Properties are read only for items whose cycle is "1".
            if ("1".equals(item.getString("cycle"))) {
                itemPropList = handleItemPropData(item, itemDataTypeMap, bsItemPropList);
                if (itemPropList != null && !itemPropList.isEmpty()) {
                    itemPropRelMap.put(item.getString("uniquecode"), itemPropList);
                    tempMap.put("itemPropList", itemPropList);
                }
            }
            String classification = item.getString("classification");
            // Classification "1" sends the item to the attribute tab; any other value, including
            // empty, goes to the normal tab.
            if ("1".equals(classification)) {
                attBsItemList.add(tempMap);
            } else {
                bsItemList.add(tempMap);
            }
        }
        // Lists are stored only when non-empty, which beforeBindData uses to hide the matching
        // tabs.
        if (!SWCListUtils.isEmpty(attBsItemList)) {
            itemDataMap.put("attBsItemList", attBsItemList);
        }
        if (!SWCListUtils.isEmpty(bsItemList)) {
            itemDataMap.put("bsItemList", bsItemList);
        }
    }

    /**
     * 处理业务项目的属性值配置，只取表达式里设置的
     *
     * @param item            业务项目数据
     * @param itemDataTypeMap 动态字段类型信息
     * @param bsItemPropList  表达式里设置的属性值
     * @return 属性值配置信息
     */
    private List<Map<String, String>> handleItemPropData(DynamicObject item,
            Map<String, Map<String, String>> itemDataTypeMap, List<String> bsItemPropList) {
        // Returns null when the item has no property entries, and an empty list when none of them
        // is selected by the formula.
        DynamicObjectCollection entryList = item.getDynamicObjectCollection("bizitempropentry");
        if (entryList == null || entryList.isEmpty()) {
            return null;
        }
        String propUniqueCode = null;
        List<Map<String, String>> itemPropList = new ArrayList<>(10);
        Map<String, String> tempMap = null;
        Map<String, String> propMap = null;
        // Each selected property yields a definition for the popup and a type entry under
        // "<item>_@_<property>" in lowercase.
        for (DynamicObject entry : entryList) {
            propUniqueCode = entry.getString("bizitemprop.propuniquecode");
            // Entries whose property code is not listed in the formula are skipped.
            if (!bsItemPropList.contains(propUniqueCode)) {
                continue;
            }
            tempMap = new HashMap<>(16);
            tempMap.put("uniqueCode", propUniqueCode);
            tempMap.put("name", entry.getString("bizitemprop.name"));
            tempMap.put("dataTypeId", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            // The scale limit is read as a long and stored as a string; registerBsItemProp parses
            // it with parseInt.
            tempMap.put("scale", String.valueOf(entry.getLong("bizitemprop.scalelimit")));
            tempMap.put("dataLength", String.valueOf(entry.getInt("bizitemprop.datalength")));
            itemPropList.add(tempMap);

            // Uses the item's original-case code, so the key lowercases to the same value as the
            // field key built in createItemPropPanel.
            String propKey = item.getString("uniquecode") + SPLITSTR + propUniqueCode;
            propMap = new HashMap<>(2);
            propMap.put("dataTypeId", String.valueOf(entry.getLong("bizitemprop.datatype.id")));
            propMap.put("uniqueCode", propKey);
            itemDataTypeMap.put(propKey.toLowerCase(Locale.ROOT), propMap);
        }
        return itemPropList;
    }

    /**
     * 处理薪资项目数据，带输出币别的项目记录币别信息并分配输出币别字段
     *
     * @param entityId          实体ID
     * @param itemCodeStr       项目编码，逗号分隔
     * @param itemDataTypeMap   承载字段key的map
     * @param outputCurrencyMap 输出币别相关的key
     * @return 薪资项目数据
     */
    private List<Map<String, Object>> handleSLItemData(String entityId, String itemCodeStr,
            Map<String, Map<String, String>> itemDataTypeMap, Map<String, String> outputCurrencyMap) {
        // Like handleItemData but also reads output currency data and gives each distinct output
        // currency its own outputcurrencyN field key.
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return new ArrayList<>(0);
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter("uniquecode", "in", itemCodeArr);
        // Reads data type, scale, rounding id, length and output currency id, name and amount
        // precision.
        String fields = "id,name,uniquecode,datatype.id,dataprecision.scale,dataround.id,datalength,outputcurrency.id,outputcurrency.name,"
                + "outputcurrency.amtprecision";
        DynamicObjectCollection itemDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> itemInfoList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        Long outputCurrencyId = null;
        for (DynamicObject item : itemDataList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("uniqueCode", uniqueCode);
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            tempMap.put("scale", String.valueOf(item.getInt("dataprecision.scale")));
            tempMap.put("dataLength", item.getInt("datalength"));
            tempMap.put("name", item.getString("name"));

            // Zero means the item has no output currency, and then no currency data or field key
            // is added.
            outputCurrencyId = item.getLong("outputcurrency.id");
            itemInfoList.add(tempMap);
            itemMap = new HashMap<>(8);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            // Currency data goes into the type map too, because dealExChangeRateData converts
            // entered amounts with it.
            if (outputCurrencyId != 0L) {
                tempMap.put("outputCurrency", String.valueOf(outputCurrencyId));
                tempMap.put("outputCurrencyName", item.getString("outputcurrency.name"));
                itemMap.put("outputCurrencyId", String.valueOf(outputCurrencyId));
                itemMap.put("outputCurrencyName", item.getString("outputcurrency.name"));
                itemMap.put("outputCurrencyScale", String.valueOf(item.getInt("outputcurrency.amtprecision")));
                itemMap.put("dataRoundId", String.valueOf(item.getLong("dataround.id")));

                // Items sharing a currency reuse one key.
                String outputFieldKey = outputCurrencyMap.get(String.valueOf(outputCurrencyId));
                // The next free number is size plus one; it is used only when the currency is new.
                int index = outputCurrencyMap.size() + 1;
                // E.g. items with currencies 10, 20, 10 get outputcurrency1, outputcurrency2,
                // outputcurrency1.
                if (SWCStringUtils.isEmpty(outputFieldKey)) {
                    outputFieldKey = "outputcurrency" + index;
                    outputCurrencyMap.put(String.valueOf(outputCurrencyId), outputFieldKey);
                }
                tempMap.put("outputFieldKey", outputFieldKey);
            }
            // Registered in lowercase like every other field key.
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);
        }
        return itemInfoList;
    }

    /**
     * 处理支持项、取数项、累计器的数据
     *
     * @param entityId        实体
     * @param itemCodeStr     字符串编码
     * @param itemDataTypeMap 存储字段key的map
     * @return 后续要注册到form上的数据
     */
    private List<Map<String, Object>> handleItemData(String entityId, String itemCodeStr,
            Map<String, Map<String, String>> itemDataTypeMap) {
        // Shared builder for support items, fetch items and accumulators; each item becomes a
        // display entry and a lowercase type entry.
        if (SWCStringUtils.isEmpty(itemCodeStr)) {
            return new ArrayList<>(0);
        }
        String[] itemCodeArr = itemCodeStr.split(",");
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entityId);
        QFilter filter = new QFilter("uniquecode", "in", itemCodeArr);
        String fields = "id,name,uniquecode,datatype.id,dataprecision.scale";
        // Only entities whose data length is queried use the stored length; others get a fixed
        // 255.
        boolean isHasDataLength = false;
        // Support items carry their own data length.
        if ("hsbs_supportitem".equals(entityId)) {
            fields += ",datalength";
            isHasDataLength = true;
        } else if ("hsbs_salaryitem".equals(entityId)) {
            fields += ",datalength,outputcurrency.id";
            isHasDataLength = true;
        }
        DynamicObjectCollection itemDataList = helper.queryOriginalCollection(fields, new QFilter[] {filter});
        List<Map<String, Object>> itemInfoList = new ArrayList<>(10);
        Map<String, Object> tempMap = null;
        Map<String, String> itemMap = null;
        for (DynamicObject item : itemDataList) {
            tempMap = new HashMap<>(16);
            String uniqueCode = item.getString("uniquecode");
            tempMap.put("itemId", String.valueOf(item.getLong("id")));
            tempMap.put("uniqueCode", uniqueCode);
            tempMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            tempMap.put("scale", String.valueOf(item.getInt("dataprecision.scale")));
            if (isHasDataLength) {
                tempMap.put("dataLength", item.getInt("datalength"));
            } else {
                // Fetch items and accumulators are given 255 as their text length.
                tempMap.put("dataLength", 255);
            }
            tempMap.put("name", item.getString("name"));
            itemInfoList.add(tempMap);
            itemMap = new HashMap<>(2);
            itemMap.put("dataTypeId", String.valueOf(item.getLong("datatype.id")));
            itemMap.put("uniqueCode", uniqueCode);
            // Registered by lowercase code, the same key the panel and model use.
            itemDataTypeMap.put(uniqueCode.toLowerCase(Locale.ROOT), itemMap);
        }
        return itemInfoList;
    }

    /**
     * 根据公式id获取公式的相关数据
     *
     * @param formulaId 公式ID
     * @return 公式的相关数据
     */
    private DynamicObject getFormulaData(long formulaId) {
        // The dependency strings read here drive every item builder in getItemDataMap.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_formula");
        String fields =
                "id,name,salaryitem.id,salaryitem.outputcurrency.id,executeexp,dependonsitem,dependonbsitem,dependonspitem,dependonacc,dependonftitem,bsitemprop,dependonsditem,dependonadjproperty";
        return helper.queryOriginalOne(fields, formulaId);
    }

    /**
     * 关闭事件
     *
     * @param evt 事件参数
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Removes the five cached entries so a later open with the same uniqueKey rebuilds them
        // from the database.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String uniqueKey = (String) formShowParameter.getCustomParam("uniqueKey");
        String itemDataKey = "formulaItemData_" + uniqueKey;
        ISWCAppCache appCache = SWCAppCache.get(itemDataKey);
        // Each entry written by getItemDataMap is removed individually.
        appCache.remove("itemDataMap");
        appCache.remove("itemDataTypeMap");
        appCache.remove("itemPropRelMap");
        appCache.remove("outputCurrencyMap");
        appCache.remove("resultOutputCurrencyId");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // Only the person lookup is filtered; other F7 fields open unchanged.
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "calperson":
                checkAndAddCalPersonFilter(evt);
                break;
            default:
                return;
        }
    }

    /**
     * 弹窗返回
     *
     * @param evt 事件参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Only the property popup's callback is handled; other action ids are ignored.
        String actionId = evt.getActionId();
        Object returnData = evt.getReturnData();
        switch (actionId) {
            case "hsas_bsitempropvalue":
                setItemPropValue(returnData);
                break;
            default:
                return;
        }

    }

    /**
     * 给属性赋值
     *
     * @param returnData 返回的属性值的赋值数据
     */
    private void setItemPropValue(Object returnData) {
        // A closed popup without return data leaves the fields unchanged.
        if (returnData == null) {
            return;
        }
        // Returned keys are expected to be the lowercase property field keys, since each entry is
        // set into the model directly.
        Map<String, Object> resultMap = (Map<String, Object>) returnData;
        for (Entry<String, Object> entry : resultMap.entrySet()) {
            getModel().setValue(entry.getKey(), entry.getValue());
        }
    }

    /**
     * 给核算人员添加过滤条件，只能选择最近一年、有权限的核算名单
     *
     * @param evt 事件参数
     */
    private void checkAndAddCalPersonFilter(BeforeF7SelectEvent evt) {
        // Narrows selectable persons stage by stage: rule versions using the formula, their tasks,
        // the tasks ending within the last year, persons in those tasks, and persons whose salary
        // file the user may view; an empty stage cancels the lookup with a message.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long formulaBoId = (Long) formShowParameter.getCustomParam("formulaBoId");
        SWCDataServiceHelper ruleHelper = new SWCDataServiceHelper("hsas_calrule");
        // Matched on the formula's boid passed by the opener, with the history version filter
        // added.
        QFilter filter = new QFilter("calruleitementry.formula.id", "=", formulaBoId);
        BaseDataHisHelper.addHisVerFilter(filter);
        DynamicObjectCollection calRuleList = ruleHelper.queryOriginalCollection("id,number,calruleitementry.formula.id",
                new QFilter[] {filter});
        // The collected ids are rule version ids, matched against calrulev.id below.
        Set<Long> calRuleVIdSet = (Set<Long>) calRuleList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        if (calRuleVIdSet.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("不存在可用的核算名单，请创建使用该计算公式的薪资核算任务后重试。",
                    "FormulaAnalogCalPlugin_5", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Tasks of type "2" and retroactive tasks are excluded.
        QFilter taskFilter = new QFilter("calrulev.id", "in", calRuleVIdSet);
        taskFilter.and(new QFilter("tasktype", "!=", "2"));
        taskFilter.and(new QFilter("isretrotask", "=", false));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        // 查询任务数量
        int taskCount = helper.count(new QFilter[] {taskFilter});
        // Counting before the date filter separates "no task at all" from "no recent task", which
        // get different messages.
        if (taskCount == 0) {
            getView().showErrorNotification(ResManager.loadKDString("不存在可用的核算名单，请创建使用该计算公式的薪资核算任务后重试。",
                    "FormulaAnalogCalPlugin_5", "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // 最近一年
        Calendar nowDate = Calendar.getInstance();
        // Calendar field 1 is Calendar.YEAR, so this subtracts one year; a task that ended eleven
        // months ago passes, one that ended thirteen months ago does not.
        nowDate.add(1, -1);
        Date oneYearAgo = nowDate.getTime();
        // The date filter is added to the same task filter, keeping the rule and type conditions.
        taskFilter.and("enddate", ">=", oneYearAgo);
        DynamicObjectCollection taskList = helper.queryOriginalCollection("id", new QFilter[] {taskFilter});
        Set<Long> calTaskIdSet = new HashSet<>(16);
        for (DynamicObject obj : taskList) {
            calTaskIdSet.add(obj.getLong("id"));
        }
        if (calTaskIdSet.isEmpty()) {
            getView().showErrorNotification(ResManager.loadKDString("仅允许对最近一年的核算名单进行模拟计算，请创建薪资核算任务并添加核算名单后重试。",
                    "FormulaAnalogCalPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        // Persons must belong to one of the remaining tasks; a count of zero cancels with the same
        // message as no recent task.
        QFilter qFilter = new QFilter("caltask.id", "in", calTaskIdSet);
        int count = new SWCDataServiceHelper("hsas_calperson").count(new QFilter[] {qFilter});
        // Zero persons in the recent tasks cancels the lookup rather than showing an empty list.
        if (count == 0) {
            getView().showErrorNotification(ResManager.loadKDString("仅允许对最近一年的核算名单进行模拟计算，请创建薪资核算任务并添加核算名单后重试。",
                    "FormulaAnalogCalPlugin_6",
                    "swc-hsas-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }

        // Also restricts to salary files the user may view; an empty permitted set leaves the list
        // empty.
        qFilter.and(getHasPermsSalaryFileFilter());

        // The filter is added to the lookup list's own filters, so only these persons appear.
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        showParameter.getListFilterParameter().getQFilters().add(qFilter);

    }

    /**
     * 获取有查看权限的薪资档案数据，如果没有过滤条件，就加一个空数据的条件，使列表下拉的值为空
     *
     * @return 薪资档案数据
     */
    private QFilter getHasPermsSalaryFileFilter() {
        // Turns the user's data rules and permitted organizations on salary files into an id
        // filter for salaryfile.id.
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> qFilterList =
                SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(),
                        checkRightAppId, "hsas_salaryfile", "47150e89000000ac");
        // No data rules at all yields a condition that is never true, so the lookup lists nothing.
        if (qFilterList == null) {
            return new QFilter("1", "=", 2);
        }
        // Permitted organizations are checked only when the user lacks permission for all of them.
        HasPermOrgResult hasPermOrgResult =
                SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_salaryfile",
                        "47150e89000000ac");
        //基础过滤条件
        QFilter filter = new QFilter("status", "=", "C");
        // Adds the current-version history filter so only current salary file versions are
        // matched.
        BaseDataHisHelper.addHisCurrFilter(filter);
        for (QFilter temp : qFilterList) {
            filter.and(temp);
        }
        // A null result or full organization permission adds no organization condition.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            filter.and(new QFilter("org.id", "in", hasPermOrgResult.getHasPermOrgs()));
        }
        // Only enabled files count, on top of status "C".
        filter.and(new QFilter("enable", "=", "1"));
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        DynamicObjectCollection salaryFileList = helper.queryOriginalCollection("id", new QFilter[] {filter});
        // File ids are collected in the plugin and sent as an "in" list, so the list's query does
        // not have to repeat the permission rules.
        Set<Long> salaryFileIdSet =
                (Set<Long>) salaryFileList.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
        // Combined with the task filter in checkAndAddCalPersonFilter.
        return new QFilter("salaryfile.id", "in", salaryFileIdSet);
    }

}
