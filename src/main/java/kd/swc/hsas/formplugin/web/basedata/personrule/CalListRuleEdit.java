/*
 * Drives the edit form of a list rule whose conditions are kept as JSON in the rulecontent field
 * and edited through a custom control. The form queries field configurations, removes duplicates
 * and renames them, builds parameter trees, operator maps and localized text, then pushes all of
 * it to the control. The control calls back through customEvent to write content, open a base-data
 * picker or open the expression view, and picker results come back through closedCallBack, keyed
 * by action id plus condition index. Save-like operations and the pre-run check the JSON first.
 * Changing the area type or country while content exists asks for confirmation, and on Yes the
 * content is cleared.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.formplugin.web.HRBaseDataCommonEdit;
import kd.swc.hsas.business.callistrule.CalListRuleHelper;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.SWCBaseConstants;
import kd.swc.hsbp.common.enums.RuleParamTypeEnum;
import kd.swc.hsbp.common.util.RuleTypeOperatorsUtils;
import kd.swc.hsbp.common.util.RuleValidateUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.ConditionInfo;
import kd.swc.hsbp.common.vo.RuleConditionInfo;
import kd.swc.hsbp.common.vo.RuleValidateInfo;

/**
 * 名单规则编辑页面
 */
public final class CalListRuleEdit extends HRBaseDataCommonEdit {

    /**
     * Prefix of the picker close-callback id. openParamF7 appends the 1-based condition index, so
     * closedCallBack can strip the prefix and learn which row to fill; index "3" gives
     * "openConditionParamF7CallBack3".
     */
    private static final String OPEN_F7_CALLBACK = "openConditionParamF7CallBack";

    /**
     * Event the control raises when its conditions change; its args are the whole rule JSON, which
     * is written into rulecontent as is.
     */
    private static final String UPDATE_CONDITION_EVENT_NAME = "setValue";

    /**
     * Event asking for a base-data picker; its args JSON must carry entityNumber, index and
     * isMulti, all read by openParamF7.
     */
    private static final String OPEN_DYNAMIC_OBJECT_F7_EVENT_NAME = "openParamF7";

    /**
     * Event the control raises to ask for its full data payload again.
     */
    private static final String INIT_CONTROL_DATA_EVENT_NAME = "initConditionControlDataEvent";

    /**
     * Event that opens the read-only expression view after the current content is validated.
     */
    private static final String OPEN_EXPRESS_VIEW_EVENT_NAME = "openExpressView";

    /** 规则内容字段*/
    private static final String KEY_RULECONTENT = "rulecontent";

    /** 名单试运行操作按钮 */
    private static final String OP_PRERUN = "donothing_prerun";

    /**
     * Area type field key, also a case label in propertyChanged and showDataChangeConfirmPage, so
     * the switch labels and field name must stay equal.
     */
    private static final String FIELD_AREATYPE = "areatype";

    /**
     * Country field key; its ".id" is read for the tax check and passed to the pre-run preview.
     */
    private static final String FIELD_COUNTRY = "country";

    /**
     * Confirm callback id for an area type change, matched in confirmCallBack.
     */
    private static final String AREATYPE_CALLBACK = "areatypeCallBack";

    /**
     * Confirm callback id for a country change, matched in confirmCallBack.
     */
    private static final String COUNTRY_CALLBACK = "countryCallBack";

    /**
     * Adds the custom toolbar buttons before the base binding runs, locks org and number on the
     * history page, then loads the control and sets the status of the area type and country
     * fields.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        this.addBtn();
        super.afterBindData(eventObject);
        // 历史页面下组织和编码不可编辑
        if (BaseDataHisHelper.isHisPage(getView())) {
            getView().setEnable(Boolean.FALSE,
                "org", "number");
        }
        // Page state is derived from the bill status, so a submitted or audited rule opens
        // read-only in the control.
        this.initConditionControlDataEvent();

        // 初始化国家/地区类型、国家/地区的状态
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
    }

    /**
     * 增加退出按钮 和 试运行
     */
    private void addBtn() {
        // The guard key joins the request trace id with "_addBtn". Both afterBindData and
        // afterDoOperation call this method, so for any one trace id the toolbar is rebuilt at
        // most once and later calls skip the block.
        String traceId = RequestContext.get().getTraceId();
        String cache = this.getPageCache().get(traceId + "_addBtn");
        // An empty or absent cache entry means the buttons have not been built yet for this trace
        // id.
        if (SWCStringUtils.isEmpty(cache)) {
            Container toolBar = (Container)this.getView().getControl("tbmain");
            this.getView().setVisible(Boolean.FALSE, "tblclosehis");
            // Existing controls with these keys are removed before re-adding, so a rebuild never
            // leaves two pre-run or exit buttons. tblclosehis and bar_close are dropped and never
            // re-added.
            toolBar.deleteControls("tblclosehis", "prerun", "bar_close", "tblclosehisnew");
            List<Map<String, Object>> items = new ArrayList(10);
            BarItemAp preBtn = new BarItemAp();
            preBtn.setKey("prerun");
            preBtn.setName(new LocaleString(
                ResManager.loadKDString("名单试运行", "CalListRuleEdit_25", "swc-hsas-formplugin")));
            // Binding the pre-run operation key routes a click through beforeDoOperation, which
            // validates, and afterDoOperation, which opens the preview.
            preBtn.setOperationKey(CalListRuleEdit.OP_PRERUN);
            items.add(preBtn.createControl());
            BarItemAp closeBtn = new BarItemAp();
            closeBtn.setKey("tblclosehisnew");
            closeBtn
                .setName(new LocaleString(ResManager.loadKDString("退出", "CalListRuleEdit_24", "swc-hsas-formplugin")));
            closeBtn.setOperationKey("close");
            items.add(closeBtn.createControl());
            toolBar.addControls(items);
            // Any non-empty value marks the build as done for this trace id.
            this.getPageCache().put(traceId + "_addBtn", "1");
        }
    }

    /**
     * 设置自定义控件国际化信息
     * 
     * @return
     */
    private Map<String, String> getCusControlLangMap() {
        // The keys are the text ids the custom control looks up; the map is sent under "text" in
        // every full data payload, so renaming a key here breaks that label in the control.
        Map<String, String> langMap = new HashMap<>(16);
        langMap.put("conditionParamTh", ResManager.loadKDString("入参字段", "CalListRuleEdit_3", "swc-hsas-formplugin"));
        langMap.put("comparisonOptTh", ResManager.loadKDString("判断条件", "CalListRuleEdit_4", "swc-hsas-formplugin"));
        langMap.put("valueTypeTh", ResManager.loadKDString("比较值类型", "CalListRuleEdit_5", "swc-hsas-formplugin"));
        langMap.put("valueTh", ResManager.loadKDString("比较值", "CalListRuleEdit_6", "swc-hsas-formplugin"));
        langMap.put("param", ResManager.loadKDString("参数", "CalListRuleEdit_7", "swc-hsas-formplugin"));
        langMap.put("value", ResManager.loadKDString("值", "CalListRuleEdit_8", "swc-hsas-formplugin"));
        langMap.put("yes", ResManager.loadKDString("是", "CalListRuleEdit_9", "swc-hsas-formplugin"));
        langMap.put("no", ResManager.loadKDString("否", "CalListRuleEdit_10", "swc-hsas-formplugin"));
        langMap.put("addCondition", ResManager.loadKDString("添加条件", "CalListRuleEdit_11", "swc-hsas-formplugin"));
        langMap.put("expressTitle", ResManager.loadKDString("条件逻辑：", "CalListRuleEdit_12", "swc-hsas-formplugin"));
        langMap.put("and", ResManager.loadKDString("并且", "CalListRuleEdit_13", "swc-hsas-formplugin"));
        langMap.put("or", ResManager.loadKDString("或者", "CalListRuleEdit_14", "swc-hsas-formplugin"));
        langMap.put("FitAllCondition",
            ResManager.loadKDString("满足所有条件（并且）", "CalListRuleEdit_15", "swc-hsas-formplugin"));
        langMap.put("JustFitOne",
            ResManager.loadKDString("满足任意条件（或者）", "CalListRuleEdit_16", "swc-hsas-formplugin"));
        langMap.put("CustomCondition",
            ResManager.loadKDString("自定义逻辑", "CalListRuleEdit_17", "swc-hsas-formplugin"));
        langMap.put("noResults",
            ResManager.loadKDString("无可用的参数", "CalListRuleEdit_21", "swc-hsas-formplugin"));
        return langMap;
    }

    /**
     * Every control event first requires the area fields. When the check fails, a tip is shown and
     * the control is reloaded read-only, so no edit, picker or view request runs until a country
     * or region is set.
     */
    @Override
    public void customEvent(CustomEventArgs args) {
        String event = args.getEventName();
        String eventArgs = args.getEventArgs();

        if (!AreaHelper.checkArea(this.getModel().getDataEntity())) {
            this.getView().showTipNotification(ResManager
                .loadKDString("请先维护国家/地区。", "CalListRuleEdit_28", "swc-hsas-formplugin"));
            // Passes VIEW directly instead of the bill-status state, so the control stays
            // read-only even on an editable bill.
            this.initConditionControlDataEvent("VIEW");
            return;
        }
        // 字段变化
        if (UPDATE_CONDITION_EVENT_NAME.equals(event)) {
            // 更新规则内容
            this.getModel().setValue(CalListRuleEdit.KEY_RULECONTENT, eventArgs);
        }
        // 打开动态对象，列表选择控件
        else if (OPEN_DYNAMIC_OBJECT_F7_EVENT_NAME.equals(event)) {
            this.openParamF7(this, eventArgs, OPEN_F7_CALLBACK);
        } else if (OPEN_EXPRESS_VIEW_EVENT_NAME.equals(event)) {
            this.openExpressView();
        }
        // 初始化参数数据
        else if (INIT_CONTROL_DATA_EVENT_NAME.equals(event)) {
            this.initConditionControlDataEvent();
        }
    }

    /**
     * 打开表达式查看页面
     */
    public void openExpressView() {
        // Non-empty content must parse and pass expression validation before the view opens; on
        // failure the errors are shown and nothing opens. Empty content skips validation and opens
        // the view with that empty value.
        String value = (String)this.getModel().getValue(CalListRuleEdit.KEY_RULECONTENT);
        if (SWCStringUtils.isNotEmpty(value)) {
            RuleConditionInfo ruleConditionInfo = JSON.parseObject(value, RuleConditionInfo.class);
            RuleValidateInfo ruleValidateInfo = new RuleValidateInfo();
            RuleValidateUtil.validExpression(ruleConditionInfo, ruleValidateInfo);
            if (!ruleValidateInfo.isSuccess()) {
                this.showErrorMsg(ruleValidateInfo);
                return;
            }
        }
        FormShowParameter bill = new FormShowParameter();
        bill.setStatus(OperationStatus.VIEW);
        bill.setFormId("hsbp_ruleexpressview");
        bill.getOpenStyle().setShowType(ShowType.Modal);
        bill.setHasRight(true);
        // The raw JSON string is passed, not the parsed object, so the view parses it again.
        bill.setCustomParam("data", this.getModel().getValue(CalListRuleEdit.KEY_RULECONTENT));
        bill.getCustomParams().put("isIgnoreLicense", true);
        this.getView().showForm(bill);
    }

    /**
     * Exactly one message becomes a plain error notification. Any other count, including zero,
     * opens an operation-result form listing every message under a fixed title.
     */
    private void showErrorMsg(RuleValidateInfo ruleValidateInfo) {
        List<String> msgList = ruleValidateInfo.getMsgList();
        if (msgList.size() == 1) {
            this.getView().showErrorNotification(msgList.get(0));
        } else {
            FormShowParameter resultParameter =
                SWCShowFormServiceHelper.getOperationResultParameter(
                    ResManager.loadKDString("操作失败", "CalListRuleEdit_18", "swc-hsas-formplugin"),
                    ResManager.loadKDString("参数设置校验发现错误。", "CalListRuleEdit_19", "swc-hsas-formplugin"),
                    msgList);
            this.getView().showForm(resultParameter);
        }
    }

    /**
     * 构造条件表达式内容
     *
     * @param ruleContent
     * @return
     */
    protected Map<String, Object> getConditionExpress(String ruleContent) {
        // The control expects the expression under "value". Non-empty content is parsed and its
        // expression string returned; empty or null content gives "", so the control always
        // receives a string key.
        Map<String, Object> conditionExpress = new HashMap<>();
        if (SWCStringUtils.isNotEmpty(ruleContent)) {
            conditionExpress.put("value",
                JSON.parseObject(ruleContent, RuleConditionInfo.class).getConditionExpressStr());
        } else {
            conditionExpress.put("value", "");
        }
        return conditionExpress;
    }

    /**
     * 打开基础资料列表选择页面
     *
     * @param plugin
     * @param argsJson
     * @param actionId
     */
    private void openParamF7(AbstractFormPlugin plugin, String argsJson, String actionId) {
        // Reads entityNumber, index and isMulti from the control's JSON. entityNumber is split at
        // dots, with the first part as the entity and the second as its field; "a.b" opens the
        // base data behind field b of entity a. That field must be a base-data property.
        Map argsMap = SerializationUtils.fromJsonString(argsJson, Map.class);
        String entityNumber = argsMap.get("entityNumber").toString();
        String index = argsMap.get("index").toString();

        String[] entitys = entityNumber.split("\\.");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entitys[0]);
        BasedataProp property = (BasedataProp)type.getProperty(entitys[1]);
        String entityId = property.getBaseEntityId();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        DynamicProperty statusProperty = dataEntityType.getProperty("status");
        DynamicProperty enableProperty = dataEntityType.getProperty("enable");
        DynamicProperty iscurrentversionProperty = dataEntityType.getProperty("iscurrentversion");
        ListShowParameter fsp = ShowFormHelper.createShowListForm(entityId, false, 0, true);
        // Each filter is set only when the target base data declares that field, so entities
        // without status, enable or current-version fields open unfiltered on that point.
        if (statusProperty != null) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("status", "=", "C"));
        }
        if (enableProperty != null) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
        }
        if (iscurrentversionProperty != null) {
            fsp.getListFilterParameter().getQFilters().add(new QFilter("iscurrentversion", "=", true));
        }
        // The callback id carries the condition index, so several rows can open pickers and each
        // result returns to its own row.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId + index));
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // For multi-select the picker opens with the row's current ids already selected. index is
        // 1-based, so "1" reads the first condition, and a stored value of "101,102" preselects
        // two rows.
        boolean isMulti = Boolean.parseBoolean(argsMap.get("isMulti").toString());
        if (isMulti) {
            String ruleContent = this.getModel().getDataEntity().getString(KEY_RULECONTENT);
            if (SWCStringUtils.isNotEmpty(ruleContent)) {
                RuleConditionInfo ruleConditionInfo =
                    JSON.parseObject(ruleContent, RuleConditionInfo.class);
                List<ConditionInfo> conditionList = ruleConditionInfo.getConditionList();
                ConditionInfo conditionInfo = conditionList.get(Integer.parseInt(index) - 1);
                String value = conditionInfo.getValue();
                if (SWCStringUtils.isNotEmpty(value)) {
                    String[] idsStr = value.split(",");
                    fsp.setSelectedRows(idsStr);
                }
            }
            fsp.setMultiSelect(true);
        }
        // Organization fields take the show parameters their own property supplies, so their
        // picker keeps the org property's filtering instead of the generic one above.
        fsp.setShowTitle(false);
        // 如果是组织字段，则单独处理其过滤条件
        if (property instanceof OrgProp) {
            Map<String, Object> showFormCustomParams =
                ((OrgProp)property).getShowFormCustomParams();
            fsp.setCustomParams(showFormCustomParams);
        }
        plugin.getView().showForm(fsp);
    }

    /**
     * 初始化页面控件参数数据事件
     *
     */
    private void initConditionControlDataEvent() {
        // The state is VIEW for VIEW, SUBMIT and AUDIT bill statuses and EDIT for all others;
        // afterDoOperation repeats the same rule.
        BillShowParameter formShowParameter = (BillShowParameter)this.getView().getFormShowParameter();
        BillOperationStatus billStatus = formShowParameter.getBillStatus();
        String pageState = (billStatus == BillOperationStatus.VIEW
            || billStatus == BillOperationStatus.SUBMIT || billStatus == BillOperationStatus.AUDIT)
                ? "VIEW" : "EDIT";
        this.initConditionControlDataEvent(pageState);
    }

    /**
     * Builds and sends the full control payload. Content that parses to an object with an empty
     * condition list is treated as corrupt: an error is shown and nothing is sent. Empty content
     * parses to null and goes on, so a new rule still gets its blank control.
     */
    private void initConditionControlDataEvent(String pageState) {
        String ruleContent = this.getModel().getDataEntity().getString(KEY_RULECONTENT);
        RuleConditionInfo ruleConditionInfo = JSON.parseObject(ruleContent, RuleConditionInfo.class);
        if (ruleConditionInfo != null
            && SWCListUtils.isEmpty(ruleConditionInfo.getConditionList())) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("数据错误", "CalListRuleEdit_20", "swc-hsas-formplugin"));
            return;
        }
        // defaultRows 1 with showDeleteOnlyOneRow false gives the control one starting row that
        // cannot be deleted when alone.
        Map<String, Object> data = new HashMap(16);
        data.put("init", "true");
        data.put("value", ruleContent);
        data.put("comparisonOpt", this.getComparisonOperatorsMap());
        data.put("pageState", pageState);
        data.put("conditionExpress", this.getConditionExpress(ruleContent));
        data.put("hideButton", Boolean.FALSE);
        data.put("defaultRows", 1);
        data.put("showDeleteOnlyOneRow", Boolean.FALSE);

        // Field candidates come from the list-field configuration, limited to entries flagged for
        // rule use while editing.
        SWCDataServiceHelper fieldHelper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter filter = new QFilter("isusedbyrule", "=", Boolean.TRUE);
        // 查看状态下不过滤【用于名单规则】，比如：恢复发布页面，数据需要保持一致
        if (SWCStringUtils.equals("VIEW", pageState)) {
            // In VIEW state the always-true "1 = 1" filter loads every configuration, so a
            // condition that uses a field no longer flagged for rule use still shows its name.
            filter = new QFilter("1", "=", 1);
        }
        // 控制税务相关的基础参数的显示
        if (!isShowTaxBaseInfo()) {
            filter.and("perruleobj.number", "!=", "hsbs_employeetaxcn");
            filter.and("id", "not in",
                new long[] {2387944482453597184L, 2387943304298769408L});
        }
        DynamicObjectCollection configs = fieldHelper.queryOriginalCollection(
            "name,number,type,isusedbyrule,perruleobj.number,perruleobj.name",
            new QFilter[] {filter});
        // 按对象编码和字段编码去重
        configs = distinctConfigsByKey(configs);
        // 重置字段名称，使用当前对象中的字段名称
        this.resetFiledName(configs);
        // "param" is the tree grouped by object name used to pick a field; "valueParam" groups the
        // same fields by data type for the compare-value choice.
        data.put("param", CalListRuleEdit.getConfigFiledParam(configs));
        data.put("valueParam", CalListRuleEdit.getConfigFiledValueParam(configs));
        data.put("value", ruleContent);
        // 国际化信息
        data.put("text", this.getCusControlLangMap());
        data.put("timestamp", System.currentTimeMillis());
        // The current time is sent with each payload, as every other push in this class does.
        this.updateConditionData(data);
    }

    /**
     * 根据组合key去重
     * @param configs
     * @return
     */
    private DynamicObjectCollection distinctConfigsByKey(DynamicObjectCollection configs) {
        // The key is object number plus "." plus field number, and the first row for a key wins;
        // the linked map keeps query order. Two rows that both give "obj.f" keep only the earlier
        // one. Null or empty input is returned unchanged.
        if (configs == null || configs.isEmpty()) {
            return configs;
        }
        Map<String, DynamicObject> distinctMap = new LinkedHashMap<>();
        for (DynamicObject cfg : configs) {
            String key = cfg.getString("perruleobj.number") + "." + cfg.get("number");
            distinctMap.putIfAbsent(key, cfg);
        }
        DynamicObjectCollection result = new DynamicObjectCollection();
        result.addAll(distinctMap.values());
        return result;
    }

    /**
     * 控制参数列表中是否显示税务相关的字段
     * @return
     */
    private Boolean isShowTaxBaseInfo() {
        // 国家/地区为中国且未启用算税服务时才显示
        DynamicObject data = this.getModel().getDataEntity();
        // An unset country reads as id 0 and hides tax fields at once. Otherwise the fields show
        // only when tax calculation is not enabled for that country and the country is the China
        // constant; the tax status is queried before the country comparison.
        long countryId = data.getLong(FIELD_COUNTRY + ".id");
        if (countryId == 0L) {
            return Boolean.FALSE;
        }
        return !TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId)
            && countryId == SWCBaseConstants.COUNTRY_ID_CHINA.longValue();
    }

    /**
     * 重置字段名称
     * 
     * @param configs
     */
    private void resetFiledName(DynamicObjectCollection configs) {
        // Groups configurations by object number so each object's metadata is fetched once. Each
        // field's name is replaced by the display name of the property named by the part of its
        // number before the first dot; fields the metadata does not know keep their configured
        // name.
        if (configs == null || configs.isEmpty()) {
            return;
        }
        Map<String, List<DynamicObject>> configGrp = configs.stream()
            .collect(Collectors.groupingBy((config) -> config.getString("perruleobj.number")));
        for (Map.Entry<String, List<DynamicObject>> configEntry : configGrp.entrySet()) {
            String entityNumber = configEntry.getKey();
            List<DynamicObject> subConfigs = configEntry.getValue();
            MainEntityType dataEntityType =
                EntityMetadataCache.getDataEntityType(entityNumber);
            for (DynamicObject subConfig : subConfigs) {
                String key = subConfig.getString("number");
                // These four date fields of the payroll-task object keep their configured names
                // instead of the property display names.
                if (SWCStringUtils.equals(entityNumber, "hsas_calpayrolltask") && (
                    SWCStringUtils.equals(key, "startdate")
                        || SWCStringUtils.equals(key, "enddate")
                        || SWCStringUtils.equals(key, "taxstartdate")
                        || SWCStringUtils.equals(key, "taxenddate"))) {
                    continue;
                }
                String[] entitys = key.split("\\.");
                DynamicProperty property = dataEntityType.getProperty(entitys[0]);
                if (property != null) {
                    subConfig.set("name", property.getDisplayName());
                }
            }
        }
    }

    /**
     * 构造组件自定义属性
     *
     * @param cfgs
     * @return
     */
    private static List<Map<String, Object>> getConfigFiledParam(DynamicObjectCollection cfgs) {
        // The first pass finds the name of the hsas_personhr object. In the second pass, fields of
        // hsas_employee and hsas_pernontsprop are shown under that name, so all three appear in
        // one group. With no hsas_personhr row the name is "", and those fields land in a group
        // named "" with text starting ".".
        Map<String, MainEntityType> entityTypeMap = new HashMap<>(16);
        Map<String, List<Map<String, Object>>> groupList = new HashMap<>(16);
        // 人员对象的名称
        String personName = "";
        for (DynamicObject cfg : cfgs) {
            if (SWCStringUtils.equals(cfg.getString("perruleobj.number"), "hsas_personhr")) {
                personName = cfg.getString("perruleobj.name");
                break;
            }
        }
        for (DynamicObject cfg : cfgs) {
            // 数据类型：BOOLEAN,NUMBER,STRING,DATE,ENUM,DYNAMICOBJECT
            String type = cfg.getString("type");
            String objName = cfg.getString("perruleobj.name");
            String objNumber = cfg.getString("perruleobj.number");
            // 改为【人员】的分类
            if (SWCStringUtils.equals("hsas_employee", objNumber)
                || SWCStringUtils.equals("hsas_pernontsprop", objNumber)) {
                objName = personName;
            }
            Map<String, Object> map = new HashMap<>();
            // 入参字段的id为实体对象的字段key
            map.put("id", objNumber + "." + cfg.getString("number"));
            map.put("number", objNumber + "." + cfg.getString("number"));
            map.put("text", objName + '.' + cfg.getString("name"));
            map.put("name", objName + '.' + cfg.getString("name"));
            map.put("type", type);
            // Each type adds its own extras: BOOLEAN gets a yes/no list and ENUM gets the combo
            // items. DYNAMICOBJECT gets an admin-org marker when its base entity is the admin-org
            // form. ENUM fields with no property, and DYNAMICOBJECT fields that are not base data,
            // are skipped and never reach the tree.
            if (SWCStringUtils.equals(type, RuleParamTypeEnum.BOOLEAN.getValue())) {
                map.put("enumList", JSON.toJSONString(CalListRuleEdit.getBoolean()));
            } else if (SWCStringUtils.equals(type, RuleParamTypeEnum.ENUM.getValue())) {
                // Object metadata is cached per object number in entityTypeMap, so objects with
                // many fields are looked up once.
                MainEntityType entityType = entityTypeMap.get(objNumber);
                if (entityType == null) {
                    entityType = EntityMetadataCache.getDataEntityType(objNumber);
                    entityTypeMap.put(objNumber, entityType);
                }
                ComboProp comboProp =
                    (ComboProp)entityType
                        .getProperty(cfg.getString("number"));
                if (comboProp == null) {
                    continue;
                }
                map.put("enumList", JSON.toJSONString(comboProp.getComboItems()));
            } else if (SWCStringUtils.equals(type, RuleParamTypeEnum.DYNAMICOBJECT.getValue())) {
                MainEntityType entityType = entityTypeMap.get(objNumber);
                if (entityType == null) {
                    entityType =
                        EntityMetadataCache.getDataEntityType(objNumber);
                    entityTypeMap.put(objNumber, entityType);
                }

                DynamicProperty property = entityType.getProperty(cfg.getString("number"));
                if (!(property instanceof BasedataProp)) {
                    continue;
                }
                // 标记行政组织字段
                if (SWCStringUtils.equals(((BasedataProp)property).getBaseEntityId(),
                    "haos_adminorghrf7")) {
                    map.put("isadminorg", "true");
                }
            }
            // Groups are keyed by display name, not number, so two objects with the same name
            // merge into one group. A HashMap is used, so group order in the tree is not fixed.
            List<Map<String, Object>> fieldList =
                groupList.computeIfAbsent(objName, (val) -> new ArrayList<>(10));
            fieldList.add(map);
        }
        // 打包数据结构
        List<Map<String, Object>> rootList = new ArrayList<>(groupList.size());
        for (Map.Entry<String, List<Map<String, Object>>> groupListEntry : groupList.entrySet()) {
            String name = groupListEntry.getKey();
            List<Map<String, Object>> fields = groupListEntry.getValue();
            Map<String, Object> filedDataMap = new HashMap<>();
            filedDataMap.put("text", name);
            filedDataMap.put("children", fields);
            rootList.add(filedDataMap);
        }
        return rootList;
    }

    /**
     * 获取布尔值选择
     *
     * @return
     */
    private static List<Map<String, Object>> getBoolean() {
        // Builds the two boolean choices, true and false, each with a localized label. They are
        // serialized into a BOOLEAN field's enumList.
        List<Map<String, Object>> booleanList = new ArrayList<>();
        Map<String, Object> trueMap = new HashMap<>();
        LocaleString trueString =
            new LocaleString(ResManager.loadKDString("是", "CalListRuleEdit_1", "swc-hsas-formplugin"));
        trueMap.put("name", trueString);
        trueMap.put("value", Boolean.TRUE);
        booleanList.add(trueMap);

        Map<String, Object> falseMap = new HashMap<>();
        LocaleString falseString =
            new LocaleString(ResManager.loadKDString("否", "CalListRuleEdit_2", "swc-hsas-formplugin"));
        falseMap.put("name", falseString);
        falseMap.put("value", Boolean.FALSE);
        booleanList.add(falseMap);

        return booleanList;
    }

    /**
     * 按数据类型构造比较值参数
     *
     * @param cfgs
     * @return
     */
    private static Map<String, List<Map<String, Object>>>
        getConfigFiledValueParam(DynamicObjectCollection cfgs) {
        // Groups every field by its type string for the compare-value list. Unlike
        // getConfigFiledParam, it keeps each object's own name and does not skip ENUM or
        // DYNAMICOBJECT fields whose property is missing. getOrDefault plus put creates each
        // type's list on first use.
        Map<String, List<Map<String, Object>>> paramMap =
            Maps.newHashMapWithExpectedSize(100);
        for (DynamicObject cfg : cfgs) {
            // 数据类型：BOOLEAN,NUMBER,STRING,DATE,ENUM,DYNAMICOBJECT
            String objName = cfg.getString("perruleobj.name");
            String type = cfg.getString("type");
            List<Map<String, Object>> list =
                paramMap.getOrDefault(type, new ArrayList<>(20));
            Map<String, Object> map = new HashMap<>();
            map.put("id", cfg.getString("perruleobj.number") + "." + cfg.get("number"));
            map.put("number", cfg.getString("perruleobj.number") + "." + cfg.get("number"));
            map.put("text", objName + '.' + cfg.getString("name"));
            map.put("name", objName + '.' + cfg.getString("name"));
            map.put("type", type);
            list.add(map);
            paramMap.put(type, list);
        }
        return paramMap;
    }

    /**
     * 更新条件控件的数据
     *
     * @param data
     */
    private void updateConditionData(Map<String, Object> data) {
        // Every push to the control goes through here. Partial maps, such as one holding only
        // pageState, date or paramValue, update just those parts of the control.
        CustomControl customcontrol = (CustomControl)this.getView().getControl("customcontrolap");
        customcontrol.setData(data);
    }

    /**
     * 获取比较运算符选项
     *
     * @return
     */
    protected Map getComparisonOperatorsMap() {
        // Maps each parameter type value to its operator list. ADMINORG is included alongside the
        // six config types so fields carrying the admin-org marker can get their own operators.
        Map<String, List> comparisonOperatorsMap = new HashMap<>();

        comparisonOperatorsMap.put(RuleParamTypeEnum.BOOLEAN.getValue(),
            RuleTypeOperatorsUtils.getBooleanComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.DATE.getValue(),
            RuleTypeOperatorsUtils.getDateComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.STRING.getValue(),
            RuleTypeOperatorsUtils.getStringComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.NUMBER.getValue(),
            RuleTypeOperatorsUtils.getNumberComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.DYNAMICOBJECT.getValue(),
            RuleTypeOperatorsUtils.getObjectComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.ENUM.getValue(),
            RuleTypeOperatorsUtils.getEnumComparisonOperators());
        comparisonOperatorsMap.put(RuleParamTypeEnum.ADMINORG.getValue(),
            RuleTypeOperatorsUtils.getAdminOrgComparisonOperators());

        return comparisonOperatorsMap;
    }

    /**
     * Only picker callbacks are handled. The index is the action id with the prefix removed, so
     * "openConditionParamF7CallBack2" gives "2". The selection is sent as paramValue, and a picker
     * closed with no return data sends null.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.startsWith(OPEN_F7_CALLBACK)) {
            String index = actionId.replace(OPEN_F7_CALLBACK, "");
            Map<String, Object> resultMap = this.getF7CallBack(index, closedCallBackEvent);
            Map<String, Object> data = new HashMap<>();
            data.put("paramValue", resultMap);
            data.put("timestamp", System.currentTimeMillis());
            this.updateConditionData(data);
        }
    }

    /**
     * Returns null when the picker gave no rows. Otherwise ids, names and numbers are kept in
     * three lists in the same selection order, so position i in each list describes the same row,
     * along with the index string for the control.
     */
    private Map<String, Object> getF7CallBack(String index,
        ClosedCallBackEvent closedCallBackEvent) {
        ListSelectedRowCollection selectedCol =
            (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (null == selectedCol) {
            return null;
        }
        Map<String, Object> resultMap = Maps.newHashMapWithExpectedSize(32);
        List<String> idList = Lists.newArrayListWithExpectedSize(32);
        List<String> nameList = Lists.newArrayListWithExpectedSize(32);
        List<String> numberList = Lists.newArrayListWithExpectedSize(32);
        for (ListSelectedRow select : selectedCol) {
            idList.add(select.getPrimaryKeyValue().toString());
            nameList.add(select.getName());
            numberList.add(select.getNumber());
        }
        resultMap.put("idList", idList);
        resultMap.put("nameList", nameList);
        resultMap.put("numberList", numberList);
        resultMap.put("index", index);
        return resultMap;
    }

    /**
     * ruledate works as a one-shot input. A picked date is formatted and pushed to the control as
     * "date", then the field is cleared. Clearing re-enters this method with a null new value,
     * which returns at once, so nothing is pushed twice.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        switch (name) {
            case "ruledate":
                Date newData = (Date)args.getChangeSet()[0].getNewValue();
                if (null == newData) {
                    return;
                }
                String data = HRDateTimeUtils.formatDate(newData);
                Map<String, Object> dataMap = new HashMap<String, Object>(16);
                dataMap.put("date", data);
                dataMap.put("timestamp", System.currentTimeMillis());
                this.updateConditionData(dataMap);
                this.getModel().setValue("ruledate", null);
                break;
            // Keeps rulecontentshow as the text the helper derives from the parameter values in
            // the current JSON whenever rulecontent changes.
            case "rulecontent":
                String ruleContentShow = CalListRuleHelper
                    .getParamValues(this.getModel().getDataEntity().getString("rulecontent"));
                this.getModel().setValue("rulecontentshow", ruleContentShow);
                break;
            case FIELD_AREATYPE:
            case FIELD_COUNTRY:
                // With no rule content the change applies at once, updating field status and
                // reloading candidates for the new area. Otherwise a confirm is shown and this
                // work moves to confirmCallBack.
                if (!showDataChangeConfirmPage(args.getChangeSet(), name)) {
                    AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                    this.initConditionControlDataEvent();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns false only for empty content. Otherwise it shows the matching OK/Cancel confirm and
     * returns true. The old value goes along as the confirm's custom value: the old area type
     * string, or the old country id as text, such as "1001", and "" when there was no old value.
     */
    private boolean showDataChangeConfirmPage(ChangeData[] changeSets, String fieldKey) {

        String ruleContent = this.getModel().getDataEntity().getString("rulecontent");
        if (StringUtils.isEmpty(ruleContent)) {
            return false;
        }
        ChangeData changeData = changeSets[0];
        String customValue = "";
        // 处理变更数据
        Object oldValue = changeData.getOldValue();
        switch (fieldKey) {
            case FIELD_AREATYPE:
                if (oldValue != null) {
                    customValue = (String)changeData.getOldValue();
                }
                this.getView().showConfirm(ResManager.loadKDString("切换“国家/地区类型”，将会清空已配置的参数设置数据，是否切换？",
                    "CalListRuleEdit_26", "swc-hsas-formplugin"), "", MessageBoxOptions.OKCancel, (Map) null,
                    new ConfirmCallBackListener(AREATYPE_CALLBACK), null, customValue);
                break;
            case FIELD_COUNTRY:
                if (oldValue != null) {
                    DynamicObject country = (DynamicObject)oldValue;
                    Object countryId = country.get("id");
                    customValue = String.valueOf(countryId);
                }
                this.getView().showConfirm(ResManager.loadKDString("切换“国家/地区”，将会清空已配置的参数设置数据，是否切换？", "CalListRuleEdit_27",
                    "swc-hsas-formplugin"), "", MessageBoxOptions.OKCancel, (Map) null,
                    new ConfirmCallBackListener(COUNTRY_CALLBACK), null, customValue);
                break;
        }
        return true;
    }

    /**
     * The area helper runs for both answers. Only on Yes is the area status refreshed, the content
     * cleared inside beginInit/endInit, and the control reloaded with the empty content and the
     * candidate fields for the new area.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case COUNTRY_CALLBACK:
                AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), null,
                    null);
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                    this.getModel().beginInit();
                    this.getModel().setValue("rulecontent", "");
                    this.getModel().endInit();
                    this.initConditionControlDataEvent();
                }
                break;
            case AREATYPE_CALLBACK:
                AreaHelper.confirmAfterModifyAraeType(event, this.getModel(), this.getView(),
                    new String[0], new String[0]);
                if (MessageBoxResult.Yes.equals(event.getResult())) {
                    AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                    this.getModel().beginInit();
                    this.getModel().setValue("rulecontent", "");
                    this.getModel().endInit();
                    this.initConditionControlDataEvent();
                }
                break;
        }
    }

    /**
     * All five operation keys fall through to one check. It is skipped when an earlier handler
     * already cancelled. An invalid condition cancels the operation and shows the messages.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            case "save":
            case "submit":
            case "donothing_changehis":
            case "confirmchange":
                // 试运行做和保存做一样的校验
            case OP_PRERUN:
                if (!args.isCancel()) {
                    String value = (String)this.getModel().getValue("rulecontent");
                    RuleValidateInfo ruleValidateInfo = RuleValidateUtil.validCondition(value);
                    if (!ruleValidateInfo.isSuccess()) {
                        args.setCancel(true);
                        this.showErrorMsg(ruleValidateInfo);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * addBtn runs after every operation, but its trace-id guard limits it to one rebuild per trace
     * id. Successful save, submit, audit or confirm-change sends only the new page state.
     * Successful unsubmit or change reloads the control editable.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        this.addBtn();
        switch (operateKey) {
            case "submit":
            case "audit":
            case "confirmchange":
            case "save":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    BillShowParameter formShowParameter =
                        (BillShowParameter)this.getView().getFormShowParameter();
                    BillOperationStatus billStatus = formShowParameter.getBillStatus();
                    String pageState = (billStatus == BillOperationStatus.VIEW
                        || billStatus == BillOperationStatus.SUBMIT
                        || billStatus == BillOperationStatus.AUDIT)
                            ? "VIEW"
                            : "EDIT";

                    Map<String, Object> dataMap = new HashMap<String, Object>(1);
                    dataMap.put("pageState", pageState);
                    this.updateConditionData(dataMap);
                }
                break;
            case "unsubmit":
            case "change":
                if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    this.initConditionControlDataEvent("EDIT");
                }
                break;
            case OP_PRERUN:
                // The preview gets the rule JSON, the area type and the country id as text; an
                // unset country is sent as "0".
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("hsas_previewpersoncfg");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCustomParam("rulecontent",
                    this.getModel().getDataEntity().getString("rulecontent"));
                // 传递国家/地区类型和国家/地区到预览页面
                formShowParameter.setCustomParam("areatype",
                    this.getModel().getDataEntity().getString("areatype"));
                formShowParameter.setCustomParam("country",
                    String.valueOf(this.getModel().getDataEntity().getLong("country.id")));
                this.getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Adds ruledate to the base class's unchecked fields, since it only carries a picked date and
     * is always cleared right after use.
     */
    @Override
    protected List<String> getUnCheckField() {
        List<String> uncheckFieldList = super.getUnCheckField();
        uncheckFieldList.add("ruledate");
        return uncheckFieldList;
    }

}
