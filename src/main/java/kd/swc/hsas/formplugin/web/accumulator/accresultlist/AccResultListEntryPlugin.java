/*
 * Adds the accumulation-result columns to the "entryentity" entry grid at runtime, so that they
 * are never stored in the form's saved metadata. loadCustomControlMetas sends column layouts built
 * by createEntryAp to the client. getEntityType clones the entity type and registers matching
 * non-persisted properties through registDynamicProps. onGetControl builds a typed edit control
 * for each recognised key. beforeBindData adds the runtime field controls to the grid before data
 * is bound. Each column key is hard-coded in three places: the properties, the layout fields and
 * ROW_IDS. All three must stay in step, or a column shows without a property behind it, or the
 * reverse.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.Features;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累加结果动态列web端插件
 */
public final class AccResultListEntryPlugin extends SWCDataBaseEdit {

    /**
     * Entry key shared by the layout map, the entity-type lookup, the grid control and the entry
     * key of every created edit; all four must use the same value for the dynamic columns to bind.
     */
    private static final String KEY_ENTRYENTITY = "entryentity";

    /**
     * Resource project name passed to ResManager.loadKDString, so that every caption below is
     * looked up in this plugin's resource bundle.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * Keys for which onGetControl builds a control; any other key is left to default handling. A
     * new column needs its key here as well as in registDynamicProps and createEntryAp. The dotted
     * keys such as "employee.empnumber" are registered verbatim as simple property names, not
     * resolved as references.
     */
    private static final String[] ROW_IDS = new String[]{
            "employee.empnumber",//工号
            "salaryfile.number",// 档案编号
            "employee.name", // 姓名
            "acc.number",// 累加器编码
            "acc.name",// 累加器名称
            "instancenum", // 累加实例号
            "startdate",// 累加开始日期
            "enddate",// 累加结束日期
            "currency.name", // 币种
            "resultvalue", // 累加结果值
            "dimension1", // 累加子维度1
            "dimension2", // 累加子维度2
            "dimension3", // 累加子维度3
            "dimension4", // 累加子维度4
            "dimension5", // 累加子维度5
            "adjustamount", //调整值
            "adjustreason", //调整原因
            "reaccdimension" //重新累加依据
    };

    /**
     * Runs when custom control metadata is requested. The framework's default items are added
     * first, then one item describing the entry's columns is appended.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        // 查询并创建租户下的所有动态行
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_accresultlist", MetaCategory.Entity), MetaCategory.Entity);
        // The layout is rebuilt from the runtime metadata of hsas_accresultlist on every call;
        // nothing is cached between requests.
        EntryAp entryAp = createEntryAp(entityMetadata);
        // Initial capacity 16 is only a sizing hint; the map holds just the two entries put below.
        Map<String, Object> mapEntry = new HashMap<>(16);
        // The id must equal KEY_ENTRYENTITY so that the columns attach to the existing entry grid
        // rather than to some other control.
        mapEntry.put("id", KEY_ENTRYENTITY);
        // Only the "columns" part of the generated control map is sent, taken from the same
        // EntryAp that beforeBindData later turns into runtime controls.
        mapEntry.put("columns", entryAp.createControl().get("columns"));
        args.getItems().add(mapEntry);
    }

    /**
     * Supplies the model's entity type. The original is cloned so that the registered properties
     * change only the copy.
     */
    public void getEntityType(GetEntityTypeEventArgs args) {
        // 得到当前选择的元数据
        MainEntityType oldMainType = args.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The copy is the object that registDynamicProps later modifies.
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e) {
            // A clone failure is rethrown unchecked as a KDException with error code
            // "getEntityType" and the cause's message, which stops form opening.
            throw new KDException(e, new ErrorCode("getEntityType", e.getMessage()), new Object[0]);
        }
        // 动态绑定属性
        registDynamicProps(newMainType);
        // From here on the model uses the extended type, so values can be stored under the dynamic
        // keys in the entry rows.
        args.setNewEntityType(newMainType);
    }

    /**
     * Called whenever the view asks for a control by key. Keys outside ROW_IDS leave args
     * untouched, so framework-defined controls are unaffected.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {

        // For grid cells the key equals the field key, such as "resultvalue".
        String key = args.getKey();
        if (isDynamicRowId(key)) {
            // 动态行创建
            createGetControl(args, key);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        // 初始化分录，构建列
        EntryGrid entryGrid = (EntryGrid)this.getView().getControl(KEY_ENTRYENTITY);
        // getControls reads the metadata again and builds fresh runtime controls on every bind.
        List<Control> allControls = this.getControls();
        // A null or empty list returns early, leaving the grid's items unchanged.
        if (allControls == null || allControls.size() == 0) {
            return;
        }
        for (Control control : allControls) {
            // Controls built from metadata have no view; setting it before they join the grid lets
            // them reach the model.
            control.setView(this.getView());
            entryGrid.getItems().add(control);
        }
    }

    /**
     * Collects the runtime edit controls for the dynamic columns in the column order of
     * createEntryAp, with one control per EntryFieldAp.
     */
    private List<Control> getControls() {
        List<Control> allControls = new ArrayList<>(10);
        // 查询并创建租户下的所有动态行
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_accresultlist", MetaCategory.Entity), MetaCategory.Entity);
        EntryAp dynamicEntryAp = createEntryAp(entityMetadata);
        // buildRuntimeControl on an EntryAp yields a container whose items are the field edits;
        // the cast relies on that.
        List<Control> fieldEdits = ((Container)dynamicEntryAp.buildRuntimeControl()).getItems();
        // The items are copied into a new list, so later changes to the returned list do not touch
        // the container.
        for (Control fieldEdit : fieldEdits) {
            allControls.add(fieldEdit);
        }
        return allControls;
    }

    /**
     * 创建对应关键字所属控件
     */
    private void createGetControl(OnGetControlArgs args, String key) {

        // Dispatches on key to choose the editor type, grouped as in registDynamicProps: text
        // keys, the integer key, the two date keys and the two amount keys. A key matching no
        // branch returns without setting a control.
        if (SWCStringUtils.equals("employee.empnumber", key) || SWCStringUtils.equals("salaryfile.number", key) ||
                SWCStringUtils.equals("employee.name", key) || SWCStringUtils.equals("acc.number", key) ||
                SWCStringUtils.equals("acc.name", key) || SWCStringUtils.equals("currency.name", key) ||
                SWCStringUtils.equals("dimension1", key) || SWCStringUtils.equals("dimension2", key) ||
                SWCStringUtils.equals("dimension3", key) || SWCStringUtils.equals("dimension4", key) ||
                SWCStringUtils.equals("dimension5", key) || SWCStringUtils.equals("adjustreason", key) ||
                SWCStringUtils.equals("reaccdimension", key)) {
            // 文本
            createTextControl(args, key);
        } else if (SWCStringUtils.equals("instancenum", key)) {
            // 数字
            createIntegerControl(args, key);
        } else if (SWCStringUtils.equals("startdate", key) || SWCStringUtils.equals("enddate", key)) {
            // 日期
            createDateControl(args, key);
        } else if (SWCStringUtils.equals("resultvalue", key) || SWCStringUtils.equals("adjustamount", key)) {
            // 金额
            createBigDecimalControl(args, key);
        }
    }

    /**
     * 创建TextEdit类型控件
     */
    private void createTextControl(OnGetControlArgs args, String key) {
        // Text editor wired to the entry and the view model. The key is used unchanged as the
        // field key, so it must exactly match the name registered by createTextProperties.
        TextEdit textEdit = new TextEdit();
        textEdit.setKey(key);
        textEdit.setEntryKey(KEY_ENTRYENTITY);
        textEdit.setView(this.getView());
        textEdit.setFieldKey(key);
        textEdit.setModel(this.getView().getModel());
        args.setControl(textEdit);
    }

    /**
     * 创建IntegerEdit类型控件
     */
    private void createIntegerControl(OnGetControlArgs args, String key) {
        // Integer editor wired to the same entry and model as the other editors.
        IntegerEdit integerEdit = new IntegerEdit();
        integerEdit.setKey(key);
        integerEdit.setEntryKey(KEY_ENTRYENTITY);
        integerEdit.setView(this.getView());
        // The field key is lower-cased; for the all-lowercase keys used here the result is
        // unchanged, for example "instancenum" stays "instancenum".
        integerEdit.setFieldKey(key.toLowerCase());
        integerEdit.setModel(this.getView().getModel());
        args.setControl(integerEdit);
    }

    /**
     * 创建DateEdit类型控件
     */
    private void createDateControl(OnGetControlArgs args, String key) {
        // Date editor used for "startdate" and "enddate".
        DateEdit dateEdit = new DateEdit();
        dateEdit.setKey(key);
        dateEdit.setEntryKey(KEY_ENTRYENTITY);
        dateEdit.setView(this.getView());
        // "startdate".toLowerCase() is "startdate", so the field key matches the DateProp name
        // registered in registDynamicProps.
        dateEdit.setFieldKey(key.toLowerCase());
        dateEdit.setModel(this.getView().getModel());
        args.setControl(dateEdit);
    }

    /**
     * 创建DecimalEdit类型控件
     */
    private void createBigDecimalControl(OnGetControlArgs args, String key) {
        // Decimal editor used for "resultvalue" and "adjustamount", which are both registered with
        // scale 10.
        DecimalEdit decimalEdit = new DecimalEdit();
        decimalEdit.setKey(key);
        decimalEdit.setEntryKey(KEY_ENTRYENTITY);
        decimalEdit.setView(this.getView());
        decimalEdit.setFieldKey(key.toLowerCase());
        decimalEdit.setModel(this.getView().getModel());
        args.setControl(decimalEdit);
    }

    /**
     * 判断是否是动态属性
     */
    private boolean isDynamicRowId(String rowId) {
        // Linear scan over the short key list, returning on the first match; a repeated entry in
        // the list does not change the result.
        for (String id : ROW_IDS) {
            if (SWCStringUtils.equals(id, rowId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 把动态字段添加到原始元数据中
     */

    private void registDynamicProps(MainEntityType newMainType) {
        // All properties are added to the entry type named KEY_ENTRYENTITY in the cloned main
        // type, never to the header.
        EntryType entryType = (EntryType)newMainType.getAllEntities().get(KEY_ENTRYENTITY);
        String id = "employee.empnumber";
        // Each caption is loaded by resource key with the Chinese text as fallback. The same
        // resource keys are used in createEntryAp, so grid headers and property names agree.
        String name = ResManager.loadKDString("工号", "AccResultListEntryPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Length 50 and required; the account number and accumulator code are required too, while
        // name-like text fields are optional.
        createTextProperties(entryType, id, name, 50, true);
        id = "salaryfile.number";
        name =
                ResManager.loadKDString("档案编号", "AccResultListEntryPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 50, false);
        id = "employee.name";
        name = ResManager.loadKDString("姓名", "AccResultListEntryPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 50, false);
        id = "acc.number";
        name =
                ResManager.loadKDString("累加器编码", "AccResultListEntryPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 50, true);
        id = "acc.name";
        name =
                ResManager.loadKDString("累加器名称", "AccResultListEntryPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 50, false);
        id = "instancenum";
        name = ResManager.loadKDString("累加实例号", "AccResultListEntryPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // The integer property is required, which is set here instead of through a length or scale
        // argument.
        createIntegerProperties(entryType, id, name, true);
        id = "startdate";
        name =
                ResManager.loadKDString("累加开始日期", "AccResultListEntryPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Date properties take no length, scale or required flag; they are always nullable.
        createDateProperties(entryType, id, name);
        id = "enddate";
        name =
                ResManager.loadKDString("累加结束日期", "AccResultListEntryPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createDateProperties(entryType, id, name);
        id = "currency.name";
        name = ResManager.loadKDString("币种", "AccResultListEntryPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 50, false);
        id = "resultvalue";
        name = ResManager.loadKDString("累加结果值", "AccResultListEntryPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Scale 10 with the fixed precision 23 in createBigDecimalProperties leaves 23 - 10 = 13
        // digits before the decimal point.
        createBigDecimalProperties(entryType, id, name, 10, false);
        id = "dimension1";
        name =
                ResManager.loadKDString("累加子维度1", "AccResultListEntryPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // Sub-dimension texts allow 255 characters, against 50 for codes and names.
        createTextProperties(entryType, id, name, 255, false);
        id = "dimension2";
        name =
                ResManager.loadKDString("累加子维度2", "AccResultListEntryPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 255, false);
        id = "dimension3";
        name =
                ResManager.loadKDString("累加子维度3", "AccResultListEntryPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 255, false);
        id = "dimension4";
        name =
                ResManager.loadKDString("累加子维度4", "AccResultListEntryPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 255, false);
        id = "dimension5";
        name =
                ResManager.loadKDString("累加子维度5", "AccResultListEntryPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 255, false);
        id = "adjustamount";
        name =
                ResManager.loadKDString("调整值", "AccResultListEntryPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // The adjustment amount uses the same scale as the result value, but unlike it is
        // required.
        createBigDecimalProperties(entryType, id, name, 10, true);
        id = "adjustreason";
        name =
                ResManager.loadKDString("调整原因", "AccResultListEntryPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0]);
        // The adjustment reason is required, with a maximum length of 128 characters at the
        // property level.
        createTextProperties(entryType, id, name, 128, true);
        id = "reaccdimension";
        name = ResManager.loadKDString("重新累加依据", "AccResultListEntryPlugin_18", SWC_HSAS_FORMPLUGIN, new Object[0]);
        createTextProperties(entryType, id, name, 255, false);
    }

    /**
     * 创建文本属性
     */
    private void createTextProperties(EntryType entryType, String id, String name, int maxLength, boolean mustInput) {
        // The property name is the raw key, so it must equal the field key set on the matching
        // TextEdit and TextField.
        TextProp textProp = new TextProp();
        textProp.setName(id);
        textProp.setDisplayName(new LocaleString(name));
        // Default is the empty string, while null is still allowed by setEnableNull below.
        textProp.setDefaultValue("");
        // dbIgnore marks the property as having no database column; values live only in the form
        // model.
        textProp.setDbIgnore(true);
        textProp.setAlias(null);
        textProp.setMaxLenth(maxLength);
        textProp.setEnableNull(true);
        // Each property gets a freshly built Features object whose value is passed in, so no
        // feature settings are shared between properties.
        textProp.setFeatures(new Features().getValue());
        textProp.setMustInput(mustInput);
        // Registered as a simple property of the entry, so it becomes a field of every entry row.
        entryType.registerSimpleProperty(textProp);
    }

    /**
     * 创建数值型属性
     */
    private void createIntegerProperties(EntryType entryType, String id, String name, boolean mustInput) {
        // Integer property with scale 0 and no default value, so an empty cell stays null.
        IntegerProp prop = new IntegerProp();
        prop.setName(id);
        prop.setDisplayName(new LocaleString(name));
        // Names "integerfield" as the control property for this type.
        prop.setControlPropName("integerfield");
        prop.setDbIgnore(true);
        prop.setDefValue(null);
        prop.setEnableNull(true);
        prop.setScale(0);
        prop.setFeatures(new Features().getValue());
        prop.setMustInput(mustInput);
        entryType.registerSimpleProperty(prop);
    }

    /**
     * 创建日期型属性
     */
    private void createDateProperties(EntryType entryType, String id, String name) {
        // Date property with an empty alias, not null as in the text property, and with no
        // required flag.
        DateProp dateProp = new DateProp();
        dateProp.setName(id);
        dateProp.setDisplayName(new LocaleString(name));
        dateProp.setDbIgnore(true);
        dateProp.setAlias("");
        dateProp.setEnableNull(true);
        dateProp.setFeatures(new Features().getValue());
        entryType.registerSimpleProperty(dateProp);
    }

    /**
     * 创建价钱型属性
     */
    private void createBigDecimalProperties(EntryType entryType, String id, String name, int accuracy,
                                            boolean mustInput) {
        // Decimal property behind the amount columns; nullable and not mapped to a database
        // column.
        DecimalProp decimalProp = new DecimalProp();
        decimalProp.setName(id);
        decimalProp.setDisplayName(new LocaleString(name));
        decimalProp.setEnableNull(true);
        decimalProp.setDbIgnore(true);
        decimalProp.setAlias("");
        // Precision 23 matches createBigDecimalField, so the property and the displayed field
        // agree on total digits.
        decimalProp.setPrecision(23);
        decimalProp.setScale(accuracy);
        // A zero amount is shown as 0 rather than blank.
        decimalProp.setZeroShow(true);
        decimalProp.setFeatures(new Features().getValue());
        decimalProp.setMustInput(mustInput);
        entryType.registerSimpleProperty(decimalProp);
    }

    /**
     * 根据字段元数据创建表单动态属性
     */
    private EntryAp createEntryAp(EntityMetadata entityMetadata) {
        // Builds the entry layout whose item order sets the column order in the grid. Every key
        // and caption here mirrors registDynamicProps, so each column finds its registered
        // property.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(KEY_ENTRYENTITY);
        // 构建单据体字段
        EntryFieldAp fieldAp = new EntryFieldAp();
        String id = "employee.empnumber";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("工号", "AccResultListEntryPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // Layout length 50 matches the property length set for this key.
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "salaryfile.number";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("档案编号", "AccResultListEntryPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "employee.name";
        fieldAp.setKey(id);
        fieldAp.setName(
                new LocaleString(ResManager.loadKDString("姓名", "AccResultListEntryPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "acc.number";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加器编码", "AccResultListEntryPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "acc.name";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加器名称", "AccResultListEntryPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "instancenum";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加实例号", "AccResultListEntryPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // The integer field takes no length argument; createIntegerField ignores the passed
        // metadata.
        createIntegerField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "startdate";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加开始日期", "AccResultListEntryPlugin_6", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // Start and end dates use the same DateField setup and differ only in key and caption.
        createDateField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "enddate";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加结束日期", "AccResultListEntryPlugin_7", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createDateField(fieldAp, id, entityMetadata);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "currency.name";
        fieldAp.setKey(id);
        fieldAp.setName(
                new LocaleString(ResManager.loadKDString("币种", "AccResultListEntryPlugin_17", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 50);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "resultvalue";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加结果值", "AccResultListEntryPlugin_9", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // Scale 10 matches the DecimalProp registered for "resultvalue".
        createBigDecimalField(fieldAp, id, entityMetadata, 10);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "dimension1";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加子维度1", "AccResultListEntryPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "dimension2";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加子维度2", "AccResultListEntryPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "dimension3";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加子维度3", "AccResultListEntryPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "dimension4";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加子维度4", "AccResultListEntryPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "dimension5";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("累加子维度5", "AccResultListEntryPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "adjustamount";
        fieldAp.setKey(id);
        fieldAp.setName(
                new LocaleString(ResManager.loadKDString("调整值", "AccResultListEntryPlugin_15", SWC_HSAS_FORMPLUGIN, new Object[0])));
        createBigDecimalField(fieldAp, id, entityMetadata, 10);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "adjustreason";
        fieldAp.setKey(id);
        fieldAp.setName(
                new LocaleString(ResManager.loadKDString("调整原因", "AccResultListEntryPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // The display text field for the adjustment reason is built with maximum length 128.
        createTextField(fieldAp, id, entityMetadata, 128);
        entryAp.getItems().add(fieldAp);
        fieldAp = new EntryFieldAp();
        id = "reaccdimension";
        fieldAp.setKey(id);
        fieldAp.setName(new LocaleString(
                ResManager.loadKDString("重新累加依据", "AccResultListEntryPlugin_18", SWC_HSAS_FORMPLUGIN, new Object[0])));
        // Last column; anything appended after it appears at the right end of the grid.
        createTextField(fieldAp, id, entityMetadata, 255);
        entryAp.getItems().add(fieldAp);
        return entryAp;
    }

    /**
     * 创建文本字段 展示
     */
    private void createTextField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata, int maxLength) {
        // Display field for text columns; id and key are both the column key.
        TextField field = new TextField();
        field.setId(id);
        field.setKey(id);
        field.setEnableNull(true);
        // The tip shown on a locked empty field is set to an empty localized string.
        field.setLockedEmptyTip(new LocaleString(""));
        field.setMaxLength(maxLength);
        // Links the field to the hsas_accresultlist metadata read by the caller.
        field.setEntityMetadata(entityMetadata);
        field.setFeatures(new Features());
        fieldAp.setField(field);
    }

    /**
     * 创建数值类型字段 展示
     */
    private void createIntegerField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata) {
        // Integer display field with scale 0, matching IntegerProp; no entity metadata is
        // attached.
        IntegerField field = new IntegerField();
        field.setKey(id);
        field.setEnableNull(true);
        field.setScale(0);
        field.setFeatures(new Features());
        fieldAp.setField(field);
    }

    /**
     * 创建日期类型字段 展示
     */
    private void createDateField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata) {
        DateField dateField = new DateField();
        dateField.setKey(id);
        // No default date, so new rows show an empty cell.
        dateField.setDefValue(null);
        dateField.setEntityMetadata(entityMetadata);
        dateField.setEnableNull(true);
        dateField.setFeatures(new Features());
        fieldAp.setField(dateField);
    }

    /**
     * 创建价钱类型字段 展示
     */
    private void createBigDecimalField(EntryFieldAp fieldAp, String id, EntityMetadata entityMetadata, int accuracy) {
        // Display field for amount columns; scale comes from the caller, for example 10.
        DecimalField decimalField = new DecimalField();
        decimalField.setKey(id);
        decimalField.setEnableNull(true);
        decimalField.setScale(accuracy);
        // Precision is fixed at 23 for every amount column, the same as in
        // createBigDecimalProperties.
        decimalField.setPrecision(23);
        // Zero is displayed rather than blanked, matching the property setting.
        decimalField.setZeroShow(true);
        decimalField.setFeatures(new Features());
        fieldAp.setField(decimalField);
    }
}
