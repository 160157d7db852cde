/*
 * Drives the accumulator maintenance form. It shows and hides fields as the area type, country,
 * accumulation interval, data type and start date type change, and it fills the dimension and
 * member entry grids through pop-up pickers. Each picker is opened from click, itemClick or
 * openPageByAccPercentType with a callback key, and closedCallBack routes the returned selection
 * by that key, reading the edited row from the page cache key "opRowNum". Display columns such as
 * dimitem, accmemberitem and accpercent are rebuilt from stored references after load and after
 * each pick. Area or country changes that would discard entries go through a confirm dialog whose
 * callback either clears data or quietly restores the old value.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.common.constants.AccumulatorConstants;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 累加器基础信息编辑插件AccumulatorBaseEdit
 */
public final class AccumulatorBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    // 选择弹窗的回调标识
    public static final String ADD_DIM_ITEM = "addDimItem";
    public static final String ADD_SALARY_ITEM = "addSalaryItem";
    public static final String ADD_BIZ_ITEM = "addBizItem";
    /** * 地区类型=1 */
    public static final String AREATYPE_1 = "1";
    /** * 地区类型=2（国家/地区） */
    public static final String AREATYPE_2 = "2";
    /**
     * area type
     */
    public static final String AREATYPE_KEY = "areatype";
    /** * 开始日期类型=1（开始日期） */
    public static final String STARTDATETYPE_1 = "1";
    /**
     * 需要数据精度的数据类型ID
     */
    public static final long NUMBERIC = 1010L;
    /** * 累加成员类别：薪酬项目=1 */
    public static final String SALARYITEM = "1";
    /**
     * Panel keys expanded for a new record and in restoreOriginalState; FLEXCOLLASPE_CLOSE is the
     * subset collapsed after a stored record loads, so fs_accopstrategy and accdim_flexpanelap are
     * not touched on load.
     */
    public static final String[] FLEXCOLLASPE_OPEN = {"fs_baseinfo","fs_datatype","fs_accopstrategy","accdim_flexpanelap","fs_accperiod"};
    public static final String[] FLEXCOLLASPE_CLOSE = {"fs_baseinfo","fs_datatype","fs_accperiod"};
    /**
     * Keys disabled by initFlexVisible when the record is enabled and re-enabled by
     * restoreOriginalState; fs_datatype and fs_accperiod are panel keys, so whole panels are
     * locked along with single fields.
     */
    public static final String[] ENABLE_FALSE = {"createorg","number","areatype","country","description","fs_datatype","fs_accperiod"};

    // 开始日期项目
    public static final String STARTDATEITEM = "startdateitem";
	/** * 重新累加依据 */
	public static final String RE_ACC_DIMENSION  = "reaccdimension";

    /**
     * Cached full list of accpercenttype choices, read from metadata on first use by
     * getAllAccPercentTypeItems; kept so the "3" choice removed for periodtype "4" can be offered
     * again when the interval changes.
     */
    private List<ComboItem> originalAccPercentTypeItems;

    /**
     * Only expands every panel for a new record; the parent's createNewData is not called here.
     */
    @Override
    public void createNewData(BizDataEventArgs event) {
        setFlexCollapse(false, FLEXCOLLASPE_OPEN);
    }

    /**
     * Runs after the new record's defaults exist and resets collapse state, enablement and
     * precision visibility that a record shown earlier on the same page could have left behind.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        restoreOriginalState();
    }

    /**
     * Wires the click-to-pick grid cells, the F7 filters and the member toolbar; click,
     * beforeF7Select and itemClick receive events only for the keys registered here.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 添加字段单击事件
        this.addClickListeners("dimitem", "accmemberitem", "accpercent");
        // 开始日期项目、重新累加依据F7过滤
        BasedataEdit startDateItem = this.getView().getControl(STARTDATEITEM);
        // Both F7 fields share this plugin as listener; beforeF7Select tells them apart by
        // property name.
        startDateItem.addBeforeF7SelectListener(this);

        BasedataEdit reAccDimension = this.getView().getControl(RE_ACC_DIMENSION);
        reAccDimension.addBeforeF7SelectListener(this);

        // Toolbar of the member grid; its add buttons arrive in itemClick.
        this.addItemClickListeners("advcontoolbarap1");
    }

    /**
     * After a stored record loads: collapses the secondary panels, rebuilds the display columns of
     * both grids from their stored references, and locks key fields if the record is enabled.
     */
    @Override
    public void afterLoadData(EventObject event) {
        //默认折叠部分flex面板
        setFlexCollapse(true, FLEXCOLLASPE_CLOSE);
        initAccDimensionData();
        initAccMemberData();
        initFlexVisible();
    }

    /**
     * Visibility and required flags are set from the bound values first; for ADDNEW status the
     * panels are expanded and both grids' display columns are rebuilt here as well.
     */
    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // 设置字段的tips信息
        setFieldTips();
        // 1.根据地区字段显隐国家/地区
        setCountryFiledVisible();
        setDataPrecisionVisible();
        // 2.设置执行规则必录字段
        setFieldMustInput();
        setStartDateTypeVisible();
        setBsedStrategyItems();
        setAccPercentTypeItems();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter.getStatus() == OperationStatus.ADDNEW) {
        	//默认展开所有flex面板
            setFlexCollapse(false, FLEXCOLLASPE_OPEN);
            initAccDimensionData();
            initAccMemberData();
        }
        // 3.设置累加器计算顺序字段是否显示
        initAccCalOrderfieldVisible();
        // The setValue calls made while binding only fill derived display values, so the changed
        // flag is cleared to keep them from counting as user edits.
        this.getModel().setDataChanged(false);
    }

    /**
     * Shows isacccalnoorder only when the salary parameter for ACCCALCONTROL_CFGID has
     * acccalnoorder equal to "1"; a null or empty parameter map, or any other value, hides it.
     */
    private void initAccCalOrderfieldVisible() {
        Map<String, Object> salaryParamMap = SWCSalaryParameterServiceHelper.getSalaryParam(AccumulatorConstants.ACCCALCONTROL_CFGID.longValue());
        if (salaryParamMap == null || salaryParamMap.isEmpty()) {
            this.getView().setVisible(Boolean.FALSE, "isacccalnoorder");
            return;
        }
        String accCalNoOrder = (String) salaryParamMap.get("acccalnoorder");
        if (SWCStringUtils.isNotEmpty(accCalNoOrder) && "1".equals(accCalNoOrder)) {
            this.getView().setVisible(Boolean.TRUE, "isacccalnoorder");
        } else {
            this.getView().setVisible(Boolean.FALSE, "isacccalnoorder");
        }
    }

    /**
     * 设置当累加器启用时控件为禁用状态
     */
    private void initFlexVisible() {
        // enable is read as a string; only "1" locks the ENABLE_FALSE keys, and nothing in this
        // method unlocks them for other values.
        String enable = (String) this.getModel().getValue("enable");
        if("1".equals(enable)) {
        	//设置部分控件字段为禁用
            this.getView().setEnable(Boolean.FALSE, ENABLE_FALSE);
        }
    }

    /**
     * 更新字段提示内容
     */
    private void setFieldTips() {
        // 对应实体
        Map<String, Set<String>> controlMap = new HashMap<>(16);
        // Request map sent to the tips service: entity key hsas_accumulator mapped to the control
        // keys that should receive tips, sent together with the current data entity.
        Set<String> controlSet = new HashSet<>(4);
        // 更新依据
        controlSet.add("updatestrategy");
        // 累加间隔
        controlSet.add("periodtype");
        // 归属统计策略
        controlSet.add("bsedstrategy");
        // 累加维度
        controlSet.add("accdimension");
        controlMap.put("hsas_accumulator", controlSet);

        Map<String, DynamicObject> dataModelMap = new HashMap<>(1);
        dataModelMap.put("hsas_accumulator", this.getModel().getDataEntity());
        // 返回结果的key是实体标识，value是控件标识与相应的提示内容
        Map<String, Map<String, Set<String>>> result =
            (Map<String, Map<String, Set<String>>>)SWCMServiceUtils.invokeHRMPService("hrcs", "IHRCSService",
            "queryPromptForString", new Object[] {controlMap, dataModelMap});
        // The service answers per entity key with a map from control key to tip texts; no result,
        // or no entry for hsas_accumulator, means no tips are added.
        if (result == null || result.size() == 0) {
            return;
        }
        Map<String, Set<String>> dataMap = result.get("hsas_accumulator");
        if (dataMap == null || dataMap.size() == 0) {
            return;
        }
        Tips tips = null;
        TipsSupport control = null;
        // Each returned control gets one hover text tip with an icon; the control key must resolve
        // to a TipsSupport control, otherwise the cast throws.
        for (Map.Entry<String, Set<String>> entry : dataMap.entrySet()) {
            tips = new Tips();
            tips.setContent(new LocaleString(getTips(entry.getValue())));
            tips.setType("text");
            tips.setTriggerType("hover");
            tips.setIsConfirm(false);
            tips.setShowIcon(true);
            control = (TipsSupport)getControl(entry.getKey());
            control.addTips(tips);
        }
    }

    /**
     * Takes whatever the set's iterator yields first; a null or empty set gives an empty string.
     */
    private String getTips(Set<String> set) {
        if (set == null || set.size() == 0) {
            return "";
        }
        return set.iterator().next();
    }

    /**
     * Handles clicks on the three picker cells of the grids. Each branch expects a selected row
     * and uses selectedRows[0] as the row being edited, caching it as opRowNum where
     * closedCallBack reads it.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String operateKey = control.getKey();
        if (SWCStringUtils.equals("dimitem", operateKey)) {
            // Picking requires an area as judged by AreaHelper.checkArea; without one the user
            // gets an error and no picker opens.
            boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
            if (!checkArea) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“累加子维度项目名称”。",
                    "AccumulatorBaseEdit_2", "swc-hsas-formplugin", new Object[] {}));
                return;
            }
            // 默认的过滤条件
            List<QFilter> qFilters = new ArrayList<>(4);
            QFilter qFilter = new QFilter("status", "=", "C");
            qFilter.and("enable", "=", "1");
            QFilter areaFilter = AreaHelper.addAreaFilter(this.getModel().getDataEntity().getLong("country.id"),
                this.getModel().getDataEntity().getString(AREATYPE_KEY));
            if (null != areaFilter) {
                qFilters.add(areaFilter);
            }
            // Only fetch items that have a qualifying fetch configuration are offered; see
            // getHavaConfigItemIdList.
            qFilters.add(new QFilter("id", "in", this.getHavaConfigItemIdList()));

            // Fetch items already used in any dimension row are excluded so one item cannot appear
            // twice; rows holding items 11 and 12 add the condition id not in (11, 12).
            DynamicObjectCollection collection = this.getModel().getEntryEntity("accdimitementry");
            List<Long> fetchItemIdList = new ArrayList<>(collection.size());
            for (DynamicObject obj : collection) {
                fetchItemIdList.add(obj.getLong("fetchitem.id"));
            }
            QFilter salaryDataFilter = new QFilter("id", "not in", fetchItemIdList);

            qFilters.add(qFilter);
            qFilters.add(salaryDataFilter);

            // Single-select list of hsbs_fetchitem whose result returns to closedCallBack under
            // ADD_DIM_ITEM.
            this.openItemPop(qFilters, "hsbs_fetchitem", ADD_DIM_ITEM, false);
            // 保存当前操作的是第几行
            EntryGrid entryGrid = this.getControl("accdimitementry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
            PageCache pageCache = new PageCache(this.getView().getPageId());
            // closedCallBack reads this key to know which dimension row receives the picked item
            // and removes it afterwards.
            pageCache.put("opRowNum", String.valueOf(selectedRows[0]));
        }
        else if (SWCStringUtils.equals("accmemberitem", operateKey)) {
            boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
            if (!checkArea) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“累加成员项目名称”。",
                    "AccumulatorBaseEdit_3", "swc-hsas-formplugin", new Object[] {}));
                return;
            }
            // 保存当前操作的是第几行
            EntryGrid entryGrid = this.getControl("accmemberentry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();

            // 累加成员集合，用于过滤后面可供选择的成员项目
            DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
            // The clicked row's membertype decides which kind of item is offered; an empty
            // membertype makes the click do nothing.
            DynamicObject accMemberObj = accMemberEntry.get(selectedRows[0]);
            // 累加器成员类别，1=薪酬项目，其他=业务项目
            String memberType = accMemberObj.getString("membertype");
            if (SWCStringUtils.isEmpty(memberType)) {
                return;
            }

            // 存放已选的薪酬项目Id，业务项目Id，用于再次选择时排除
            List<Long> salaryItemList = new ArrayList<>(10);
            Set<Long> bizItemSet = new HashSet<>(16);
            for (DynamicObject object : accMemberEntry) {
                salaryItemList.add(object.getLong("salaryitem.id"));
                bizItemSet.add(object.getLong("bizitem.id"));
            }

            List<QFilter> qFilters = new ArrayList<>(1);
            // 默认的过滤条件
            QFilter qFilter = getAccMemberQFilter();
            QFilter useOrgFilter = null;
            qFilters.add(qFilter);

            Long orgId = (Long)this.getModel().getDataEntity().getLong("createorg.id");
            // Member type "1" opens a single-select hsbs_salaryitem list limited to unused items,
            // the shared member filter and, when one is returned, the permission filter for the
            // creating org; any other type opens the business item picker with the used ids to
            // exclude.
            if (SWCStringUtils.equals(memberType, SALARYITEM)) {
                qFilter.and("id", "not in", salaryItemList);
                // 获取有权数据
                useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
                if (useOrgFilter != null) {
                    qFilter.and(useOrgFilter);
                }

                this.openItemPop(qFilters, "hsbs_salaryitem", ADD_SALARY_ITEM, false);
            }
            else {
                openAllBizItemView(bizItemSet, ADD_BIZ_ITEM, false);
            }
            PageCache pageCache = new PageCache(this.getView().getPageId());
            pageCache.put("opRowNum", String.valueOf(selectedRows[0]));
        }else if("accpercent".equals(operateKey)){
            //保存当前操作的是第几行
            EntryGrid entryGrid = this.getControl("accmemberentry");
            int[] selectedRows = entryGrid.getEntryState().getSelectedRows();

            DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
            // A percent value can only be picked once the row has a percent type, and that type
            // decides which picker opens.
            DynamicObject accMemberObj = accMemberEntry.get(selectedRows[0]);
            //累加百分比类型
            String accPercentType = accMemberObj.getString("accpercenttype");
            if(SWCStringUtils.isEmpty(accPercentType)){
                this.getView().showErrorNotification(ResManager.loadKDString("请选择累加百分比类型后再选择“累加百分比”。",
                        "AccumulatorBaseEdit_5", "swc-hsas-formplugin", new Object[] {}));
                return;
            }

            openPageByAccPercentType(accPercentType, selectedRows[0]);
        }
    }

    /**
     * Type "2" opens the formula list with results under "hsas_formula"; types "1" and "3" open
     * the hsas_accpercentselect modal, passing type and row as custom parameters, with a map
     * result under "accpercent"; any other type opens nothing.
     */
    private void openPageByAccPercentType(String accPercentType, int rowIndex) {
        if ("2".equals(accPercentType)) {
            boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
            if (!checkArea) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“累加百分比”。",
                        "AccumulatorBaseEdit_7", "swc-hsas-formplugin", new Object[] {}));
                return;
            }

            //保存当前操作的是第几行
            PageCache pageCache = new PageCache(this.getView().getPageId());
            // Only the formula path needs the page cache, because the select modal carries the row
            // index in its own parameters and returns it.
            pageCache.put("opRowNum", String.valueOf(rowIndex));

            //累加百分比=公式，弹出公式
            List<QFilter> qFilters = new ArrayList<>(10);
            ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_formula", false);
            showParameter.setHasRight(true);
            showParameter.setShowUsed(true);
            MainEntityType billEntityType = this.getModel().getDataEntityType();
            //获取主业务组织的属性名称
            String mainOrgProp = billEntityType.getMainOrg();
            // When the entity defines a main org property holding a value, the base data control
            // filter of hsas_formula for that org is added; otherwise no org restriction applies.
            if (StringUtils.isNotBlank(mainOrgProp)) {
                //取业务主体的值
                DynamicObject mainOrgObj = (DynamicObject) this.getModel().getValue(mainOrgProp);
                if (null != mainOrgObj && null != mainOrgObj.getPkValue()) {
                    long orgID = (Long) mainOrgObj.getPkValue();
                    //设置基础资料的控制策略
                    IBaseDataService baseDataService = (IBaseDataService) this.getModel().getService(IBaseDataService.class);
                    QFilter qFilter = baseDataService.getBaseDataFilter("hsas_formula", orgID);
                    qFilters.add(qFilter);
                }
            }
            showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_formula"));

            // Offered formulas must be enabled, in status C, of usetype 2 and the current history
            // version, plus the accumulator's area filter when AreaHelper returns one.
            qFilters.add(new QFilter("enable", "=", "1"));
            qFilters.add(new QFilter("status", "=", "C"));
            qFilters.add(new QFilter("usetype", "=", "2"));
            qFilters.add(BaseDataHisHelper.getHisCurrFilter());

            //判断是否选择地区
            String areaType = this.getModel().getDataEntity().getString("areatype");
            long countryId = this.getModel().getDataEntity().getLong("country.id");
            QFilter areaFilter = AreaHelper.addAreaFilter(countryId, areaType);
            if (null != areaFilter) {
                qFilters.add(areaFilter);
            }
            showParameter.getListFilterParameter().setQFilters(qFilters);
            this.getView().showForm(showParameter);
        }else if("3".equals(accPercentType) || "1".equals(accPercentType)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setCaption(ResManager.loadKDString("累加百分比",
                    "AccumulatorBaseEdit_6",
                    "swc-hsas-formplugin", new Object[0]));
            showParameter.setFormId("hsas_accpercentselect");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("accPercentType", accPercentType);
            showParameter.setCustomParam("rowIndex", rowIndex);
            CloseCallBack closeCallBack = new CloseCallBack(this, "accpercent");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Toolbar buttons that add several members at once; both use multi-select pickers and pass the
     * button key as callback key, so closedCallBack appends new rows instead of filling the
     * selected one.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "accmemaddsalaryitem":
            case "accmemaddbizitem":
                // 判断是否选择地区
                boolean checkArea = AreaHelper.checkArea(this.getModel().getDataEntity());
                if (!checkArea) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“累加成员项目名称”。",
                        "AccumulatorBaseEdit_3", "swc-hsas-formplugin", new Object[] {}));
                    return;
                }
                // 累加成员集合，用于过滤后面可供选择的成员项目
                DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
                // 存放已选的薪酬项目Id，业务项目Id，用于再次选择时排除
                List<Long> salaryItemList = new ArrayList<>(10);
                Set<Long> bizItemSet = new HashSet<>(16);
                // Items already chosen in either column are collected so both pickers can hide
                // them.
                for (DynamicObject object : accMemberEntry) {
                    salaryItemList.add(object.getLong("salaryitem.id"));
                    bizItemSet.add(object.getLong("bizitem.id"));
                }
                List<QFilter> qFilters = new ArrayList<>(1);
                // 默认的过滤条件
                QFilter qFilter = getAccMemberQFilter();
                QFilter useOrgFilter = null;
                qFilters.add(qFilter);

                Long orgId = (Long)this.getModel().getDataEntity().getLong("createorg.id");
                if (SWCStringUtils.equals(key, "accmemaddsalaryitem")) {
                    qFilter.and("id", "not in", salaryItemList);
                    // 获取有权数据
                    useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", orgId);
                    if (useOrgFilter != null) {
                        qFilter.and(useOrgFilter);
                    }

                    this.openItemPop(qFilters, "hsbs_salaryitem", "accmemaddsalaryitem", true);
                }
                else {
                    openAllBizItemView(bizItemSet, "accmemaddbizitem", true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 获取累加成员F7过滤条件, 数据类别=金额或数字，状态=已审核，启用=是，国家/地区=0，云或 当前地区选择的国家/地区
     */
    private QFilter getAccMemberQFilter() {
        // Builds the member filter shared by the pickers and by createAccMemberEntry: data type
        // amount or number, status C, enabled, plus an area condition. Area type "1" requires
        // items of area type "1"; area type "2" allows country 0 or the chosen country, so country
        // 5 gives country.id in (0, 5).
        DynamicObject accumulatorObj = this.getModel().getDataEntity();
        QFilter qFilter = new QFilter("datatype.id", "in",
            new Long[] {AccumulatorConstants.DATATYPE_AMOUNT, AccumulatorConstants.DATATYPE_NUM});
        qFilter.and("status", "=", "C");
        qFilter.and("enable", "=", "1");
        String areaType = accumulatorObj.getString("areatype");
        QFilter areaFilter = null;

        if (SWCStringUtils.equals(areaType, "1")) {
            areaFilter = new QFilter("areatype", "=", "1");
        }
        else if (SWCStringUtils.equals(areaType, "2")) {
            Long countryId = accumulatorObj.getLong("country.id");
            areaFilter = new QFilter("country.id", "in", new Long[] {0L, countryId});
        }
        qFilter.and(areaFilter);
        return qFilter;
    }

    /**
     * Routes each picker result by action id; a null result ends it at once. Multi-add results
     * create rows, while formula, percent and single-item results write into the row recorded
     * before the picker opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        if (returnData == null) {
            return;
        }

        PageCache pageCache = new PageCache(this.getView().getPageId());

        // 添加成员，选择薪酬项目
        if (SWCStringUtils.equals(actionId, "accmemaddsalaryitem")) {
            // Each primary key is parsed through its string form, so the selection yields a list
            // of Long ids whatever the key's runtime type.
            ListSelectedRowCollection dataColl = (ListSelectedRowCollection)returnData;
            if (dataColl == null || dataColl.size() == 0) {
                return;
            }
            List<Long> billIds = new ArrayList<>(dataColl.size());
            for (ListSelectedRow listSelectedRow : dataColl) {
                billIds.add(Long.valueOf(listSelectedRow.getPrimaryKeyValue().toString()));
            }
            createAccMemberEntry(actionId, billIds);
            return;
        }

        // 添加成员，选择业务项目
        if (SWCStringUtils.equals(actionId, "accmemaddbizitem")) {
            // The business item picker returns a plain array of ids instead of selected rows; each
            // element is parsed through its string form.
            Object[] bizItemIdArr = (Object[])returnData;
            List<Long> bizItemIdList =
                Arrays.asList(bizItemIdArr).stream().map(obj -> Long.valueOf(obj.toString())).collect(Collectors.toList());
            createAccMemberEntry(actionId, bizItemIdList);
            return;
        }

        //返回选择公式
        if("hsas_formula".equals(actionId)){
            ListSelectedRowCollection dataColl = (ListSelectedRowCollection)returnData;
            // Only the first selected formula is used: its id goes into formula and its name into
            // the accpercent display column of the cached row.
            ListSelectedRow row = dataColl.get(0);
            //获取选择的累加公式及其名称
            Long formulaId = (Long) row.getPrimaryKeyValue();
            String formulaName = row.getName();
            //保存累加公式
            int rowIndex = Integer.parseInt(pageCache.get("opRowNum"));

            this.getModel().setValue("formula", formulaId, rowIndex);
            this.getModel().setValue("accpercent", formulaName, rowIndex);
            pageCache.remove("opRowNum");
            return;
        }

        if ("accpercent".equals(actionId)) {
            // The modal returns a map with the type, row index and chosen value; see
            // setAccMemeberEntryValue.
            this.setAccMemeberEntryValue((Map<String, String>) returnData);
            return;
        }

        // 设置当前行的业务项目
        if (SWCStringUtils.equals(actionId, ADD_BIZ_ITEM)) {
            Object[] bizItemIdArr = (Object[])returnData;
            // An empty array means nothing was picked; otherwise only the first id is stored in
            // bizitem and the row's display columns are rebuilt.
            if (bizItemIdArr.length == 0) {
                return;
            }
            int index = Integer.parseInt(pageCache.get("opRowNum"));
            this.getModel().setValue("bizitem", bizItemIdArr[0], index);
            setAccMemberItem(index);
            return;
        }

        // The remaining action ids, ADD_DIM_ITEM and ADD_SALARY_ITEM, return selected rows, of
        // which only the first key is used.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
        if (SWCObjectUtils.isEmpty(selectedRows)) {
            return;
        }

        Long primaryKeyValue = (Long)selectedRows.get(0).getPrimaryKeyValue();
        int rowNum = 0;
        switch (actionId) {
            case ADD_DIM_ITEM:
                rowNum = Integer.parseInt(pageCache.get("opRowNum"));
                // The fetch item is re-read to get its name for the dimitem display column, and
                // the grid is then refreshed.
                DynamicObject obj = this.getSelectObj(primaryKeyValue);
                this.getModel().setValue("fetchitem", obj.getString("id"), rowNum);
                this.getModel().setValue("dimitem", obj.getString("name"), rowNum);
                this.getView().updateView("accdimitementry");
                break;
            case ADD_SALARY_ITEM:
                rowNum = Integer.parseInt(pageCache.get("opRowNum"));
                this.getModel().setValue("salaryitem", primaryKeyValue, rowNum);
                setAccMemberItem(rowNum);
                break;
            default:
                break;
        }
        // Reached after the switch for every action id not returned earlier, including unknown
        // ones.
        pageCache.remove("opRowNum");
    }

    /**
     * Type "3" stores the chosen parameter key in fixparam and its name in accpercent; any other
     * type stores percentFixVal as a BigDecimal and shows the same text, so "12.5" gives
     * percentfixval 12.5 and accpercent "12.5". A missing rowIndex or percent value makes the
     * parse throw.
     */
    private void setAccMemeberEntryValue(Map<String, String> selectMap) {
        String accPercentType = MapUtils.getString(selectMap, "accPercentType");
        String rowIndexStr = MapUtils.getString(selectMap, "rowIndex");
        int rowIndex = Integer.parseInt(rowIndexStr);
        String fixParam = MapUtils.getString(selectMap, "fixParam");
        String percentFixValStr= MapUtils.getString(selectMap, "percentFixVal");
        if ("3".equals(accPercentType)) {
            this.getModel().setValue("fixparam", fixParam, rowIndex);
            this.getModel().setValue("accpercent", MapUtils.getString(selectMap, "fixParamName"), rowIndex);
        } else {
            this.getModel().setValue("percentfixval", new BigDecimal(percentFixValStr), rowIndex);
            this.getModel().setValue("accpercent", percentFixValStr, rowIndex);
        }
    }

    /**
     * Reads the first ChangeData of the event, whose old value and row index the handlers below
     * need.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        switch (name) {
            case AREATYPE_KEY:
                // With no member, dimension or re-accumulation basis to lose, the change applies
                // directly; otherwise the user must confirm, and the old area type travels as the
                // confirm's custom value so confirmCallBack can restore it.
                if (this.isNotNeedRemind()) {
                    setCountryFiledVisible();
                } else {
                    this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“重新累加依据”、“累加维度”和“累加成员”。是否切换？",
                            "AccumulatorBaseEdit_4",
                            "swc-hsas-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(name), null, (String)changeData.getOldValue());
                }
                break;
            case "country":
                if (this.isNotNeedRemind()) {
                    setBsedStrategyItems();
                    resetBsedStrategy();
                } else {
                    // A country change with data present is confirmed only for area type "2"; the
                    // old country is passed as its id string, or "0" when there was none.
                    if(SWCStringUtils.equals((String)this.getModel().getValue(AREATYPE_KEY), AREATYPE_2)){
                        this.getView().showConfirm(ResManager.loadKDString("切换后，将清空“重新累加依据”、“累加维度”和“累加成员”。是否切换？",
                                "AccumulatorBaseEdit_4",
                                "swc-hsas-formplugin", new Object[0]), "", MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(name), null, changeData.getOldValue() != null ? String.valueOf(((DynamicObject) changeData.getOldValue()).getLong("id")) : "0");
                    }
                }
                break;
            // The interval drives both the start field layout and whether the parameter percent
            // type is offered.
            case "periodtype":
                setStartDateTypeVisible();
                setAccPercentTypeItems();
                break;
            case "datatype":
                setDataPrecisionVisible();
                break;
            case "startdatetype":
                setStartDateOrStartDateItemVisible();
                break;
            case "membertype":
                changeAccMemberData(changeData);
                break;
            case "accmemstartdate":
                checkAccMemStartDate(changeData);
                break;
            case "accmemenddate":
                checkAccMemEndDate(changeData);
                break;
            case "number":
                initUniqueCode();
                break;
            // Emptying the member item display also empties the linked salary and business items;
            // see cleanSalaryItemAndBizItem.
            case "accmemberitem":
                cleanSalaryItemAndBizItem(changeData);
                break;
            // A new percent type invalidates the old percent value, so all four percent fields of
            // that row are cleared.
            case "accpercenttype":
                cleanAccPercent(changeData);
                break;
            default:
                break;
        }

    }

    private void cleanAccPercent(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        this.getModel().setValue("accpercent", null, rowIndex);
        this.getModel().setValue("percentfixval", null, rowIndex);
        this.getModel().setValue("formula", null, rowIndex);
        this.getModel().setValue("fixparam", null, rowIndex);
    }

    /**
     * Resets the accpercenttype choices from the cached full list; for periodtype "4" the "3"
     * choice is removed and rows already using it are cleared, so choices 1, 2, 3 become 1, 2. An
     * empty list leaves the combo untouched.
     */
    private void setAccPercentTypeItems() {
        List<ComboItem> allItems = getAllAccPercentTypeItems();
        if (allItems.isEmpty()) {
            return;
        }
        String accPeriodType = this.getModel().getDataEntity().getString("periodtype");
        // 累加间隔为4时，去掉“选择参数”类型并清空分录中已选的该类型
        List<ComboItem> displayItems;
        if (SWCStringUtils.equals(accPeriodType, "4")) {
            displayItems = allItems.stream().filter(item -> !"3".equals(item.getValue())).collect(Collectors.toList());
            clearParamTypeInEntry();
        } else {
            displayItems = allItems;
        }
        ComboEdit accPercentTypeEdit = this.getControl("accpercenttype");
        accPercentTypeEdit.setComboItems(displayItems);
    }

    /**
     * Clears the type, display text and fixparam of every row whose percent type is "3".
     */
    private void clearParamTypeInEntry() {
        DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
        for (int i = 0; i < accMemberEntry.size(); i++) {
            DynamicObject row = accMemberEntry.get(i);
            if ("3".equals(row.getString("accpercenttype"))) {
                this.getModel().setValue("accpercenttype", null, i);
                this.getModel().setValue("accpercent", null, i);
                this.getModel().setValue("fixparam", null, i);
            }
        }
    }

    /**
     * Reads the accpercenttype combo items from the member entry metadata once and caches them; an
     * exception or no such property gives an empty list that is not cached, so the lookup runs
     * again next time.
     */
    private List<ComboItem> getAllAccPercentTypeItems() {
        if (originalAccPercentTypeItems != null) {
            return originalAccPercentTypeItems;
        }
        try {
            EntryProp entryProp = (EntryProp)this.getModel().getProperty("accmemberentry");
            DynamicObjectType subType = entryProp.getDynamicCollectionItemPropertyType();
            for (IDataEntityProperty prop : subType.getProperties()) {
                if (!"accpercenttype".equals(prop.getName()) || !(prop instanceof ComboProp)) {
                    continue;
                }
                ComboProp comboProp = (ComboProp)prop;
                List<ValueMapItem> comboItems = comboProp.getComboItems();
                originalAccPercentTypeItems = new ArrayList<>(comboItems.size());
                for (ValueMapItem item : comboItems) {
                    originalAccPercentTypeItems.add(new ComboItem(item.getName(), item.getValue()));
                }
                return originalAccPercentTypeItems;
            }
        } catch (Exception e) {
        }
        return new ArrayList<>();
    }

    /**
     * When tax calculation is not enabled for the country and the country id is 1000001, the full
     * strategy list from metadata is restored; in every other case items "4" and "5" are removed
     * from the combo. resetBsedStrategy then clears a stored "4" or "5" when the country id is not
     * 1000001.
     */
    private void setBsedStrategyItems() {
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        Boolean isUseTaxCal = TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId);
        ComboEdit strategyEdit = getControl("bsedstrategy");
        if (!isUseTaxCal && (countryId == 1000001L)) {
            List<ComboItem> items = getComboItems();
            strategyEdit.setComboItems(items);
        } else {
            strategyEdit.deleteComboItems(Lists.newArrayList("4", "5"));
        }
    }

    private void resetBsedStrategy() {
        long countryId = this.getModel().getDataEntity().getLong("country.id");
        String bsedstrategy = this.getModel().getDataEntity().getString("bsedstrategy");
        if (countryId != 1000001L && (SWCStringUtils.equals(bsedstrategy, "5") || SWCStringUtils.equals(bsedstrategy, "4"))) {
            this.getModel().setValue("bsedstrategy", null);
        }
    }

    /**
     * Copies the strategy combo items from metadata into view items so the control gets its full
     * list back after items were deleted.
     */
    private List<ComboItem> getComboItems() {
        BasedataEntityType dataEntityType = (BasedataEntityType)this.getModel().getDataEntity().getDataEntityType();
        ComboProp property = (ComboProp)dataEntityType.getProperty("bsedstrategy");
        List<ValueMapItem> comboItems = property.getComboItems();
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        for (ValueMapItem item : comboItems) {
            ComboItem comboItem = new ComboItem(item.getName(), item.getValue());
            items.add(comboItem);
        }
        return items;
    }

    /**
     * Result of the area or country confirm. Yes clears both grids and the re-accumulation basis
     * and refreshes the strategy list; any other answer writes the old value back between
     * beginInit and endInit, so propertyChanged does not fire again, then redraws the field.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        String customValue = messageBoxClosedEvent.getCustomVaule();
        switch (callBackId) {
            case AREATYPE_KEY:
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    setCountryFiledVisible();
                    this.getModel().deleteEntryData("accdimitementry");
                    this.getModel().deleteEntryData("accmemberentry");
                    this.getModel().setValue(RE_ACC_DIMENSION, null);
                    setBsedStrategyItems();
                    resetBsedStrategy();
                } else {
                    this.getModel().beginInit();
                    this.getModel().setValue(AREATYPE_KEY, customValue);
                    this.getModel().endInit();
                    this.getView().updateView(AREATYPE_KEY);
                }
                break;
            case "country":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getModel().deleteEntryData("accdimitementry");
                    this.getModel().deleteEntryData("accmemberentry");
                    this.getModel().setValue(RE_ACC_DIMENSION, null);
                    setBsedStrategyItems();
                    resetBsedStrategy();
                } else {
                    this.getModel().beginInit();
                    // "0" is the marker propertyChanged sends for an empty old country.
                    if (SWCStringUtils.equals(customValue, "0")) {
                        this.getModel().setValue("country", null);
                    } else {
                        this.getModel().setValue("country", Long.valueOf(customValue));
                    }
                    this.getModel().endInit();
                    this.getView().updateView("country");
                }
                break;
            default:
                break;
        }
    }

    /**
     * For a save-and-new the original operation key is used, and items "4" and "5" are removed
     * from the strategy combo for the fresh record.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof SaveAndNew) {
            operateKey = ((SaveAndNew)source).getOriOperateKey();
            ComboEdit strategyEdit = this.getControl("bsedstrategy");
            strategyEdit.deleteComboItems(Lists.newArrayList("4", "5"));
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        switch (operateKey) {
            // A newly added member row gets the next unique code and its item cell locked until a
            // member type is chosen; the row is taken from the grid selection.
            case "newentry_accmember":
                String number = dataEntity.getString("number");
                DynamicObjectCollection accMemberEntry = dataEntity.getDynamicObjectCollection("accmemberentry");
                String code = getUniquecode(accMemberEntry, number);
                EntryGrid entryGrid = this.getControl("accmemberentry");
                int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
                int index = selectedRows[0];
                this.getModel().setValue("memuniquecode", code, index);
                this.getView().setEnable(Boolean.FALSE, index, new String[] {"accmemberitem"});
                break;
            case "disable":
            case "enable":
            case "unsubmit":
            case "save":
            case "submit":
            case "audit":
                // State-changing operations reload the page only when they succeed, so field
                // states follow the stored record.
                OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
                if (operationResult.isSuccess()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            // Unaudit refreshes whatever the result, after initFlexVisible has run against the
            // current enable value.
            case "unaudit":
                initFlexVisible();
                this.getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Same code assignment and item lock as newentry_accmember, but driven by the inserted row
     * index from the event.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs event) {
        if (SWCStringUtils.equals(event.getEntryProp().getName(), "accmemberentry")) {
            int rowIndex = event.getInsertRow();
            DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
            String number = (String)this.getModel().getValue("number");
            String code = getUniquecode(accMemberEntry, number);
            this.getModel().setValue("memuniquecode", code, rowIndex);
            this.getView().setEnable(Boolean.FALSE, rowIndex, new String[] {"accmemberitem"});
        }
    }

    /**
     * 清空薪酬项目，业务项目
     */
    private void cleanSalaryItemAndBizItem(ChangeData changeData) {
        // Only an emptied value clears the references; the writes happen inside beginInit/endInit
        // so they raise no further change events, and no row index is passed to setValue.
        Object newValue = changeData.getNewValue();
        if (SWCObjectUtils.isEmpty(newValue)) {
            this.getModel().beginInit();
            this.getModel().setValue("salaryitem", null);
            this.getModel().setValue("bizitem", null);
            this.getModel().endInit();
        }
    }

    /**
     * dimitem is a display column, so each row's text is copied from the name of its fetchitem
     * reference.
     */
    private void initAccDimensionData() {
        DynamicObjectCollection entryList = this.getModel().getEntryEntity("accdimitementry");
        DynamicObject entry = null;
        for (int index = 0; index < entryList.size(); index++) {
            entry = entryList.get(index);
            this.getModel().setValue("dimitem", entry.getString("fetchitem.name"), index);
        }
    }

    /**
     * Rebuilds the display columns of every member row; see setAccMemberItem.
     */
    private void initAccMemberData() {
        DynamicObjectCollection collection = this.getModel().getEntryEntity("accmemberentry");
        for (int index = 0; index < collection.size(); index++) {
            setAccMemberItem(index);
        }
    }

    /**
     * Fills the accmemberitem and accpercent display columns of one row from stored data:
     * membertype "1" takes the salary item name, any other value the business item name, and the
     * item text is left unchanged when there is no item.
     */
    private void setAccMemberItem(int rowNum) {
        DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
        DynamicObject accMemberObj = accMemberEntry.get(rowNum);

        String memberType = accMemberObj.getString("membertype");
        DynamicObject itemObj = null;
        if (SWCStringUtils.equals(memberType, SALARYITEM)) {
            itemObj = (DynamicObject)accMemberObj.get("salaryitem");
        }
        else {
            itemObj = (DynamicObject)accMemberObj.get("bizitem");
        }
        if (itemObj != null) {
            this.getModel().setValue("accmemberitem", itemObj.getString("name"), rowNum);
        }
        // 累加百分比
        String accPercentType = accMemberObj.getString("accpercenttype");
        // 1=输入数字，2=选择公式，其他按参数显示名称
        if ("1".equals(accPercentType)) {
            // Type "1" shows the stored number with toPlainString, so 1E+2 shows as "100"; a null
            // number clears the text.
            BigDecimal percentFixVal = accMemberObj.getBigDecimal("percentfixval");
            String fixValText = null;
            if (percentFixVal != null) {
                fixValText = percentFixVal.toPlainString();
            }
            this.getModel().setValue("accpercent", fixValText, rowNum);
        }
        else if("2".equals(accPercentType)){
            // Type "2" shows the name of the row's formula.
            this.getModel().setValue("accpercent", accMemberObj.getString("formula.name"), rowNum);
        } else {
            // Any other type, empty included, maps fixparam to its display name from the
            // hsas_accpercentselect combo metadata in the current locale; an unknown or empty key
            // gives null.
            MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_accpercentselect");
            ComboProp comboProp = (ComboProp)mainType.getProperties().get("fixparam");
            List<ValueMapItem> fixParamList = comboProp.getComboItems();
            Map<String, String> fixParamMap = fixParamList.stream().collect(
                    Collectors.toMap(obj -> obj.getValue(), obj -> obj.getName().getLocaleValue()));
            this.getModel().setValue("accpercent", fixParamMap.get(accMemberObj.getString("fixparam")), rowNum);
        }
    }

    /**
     * 查询选中的取数项目
     */
    private DynamicObject getSelectObj(Long primaryKeyValue) {
        // Loads uniquecode, id and name of one fetch item by primary key for the dimension
        // callback.
        String selectProperties = "uniquecode,id,name";
        DynamicObject coll =
            new SWCDataServiceHelper("hsbs_fetchitem").queryOne(selectProperties, primaryKeyValue);
        return coll;
    }

    /**
     * Opens a lookup list of showListKey with the given filters and returns the selection to
     * closedCallBack under callBackKey; a null filter list opens it unfiltered.
     */
    private void openItemPop(List<QFilter> qFilters, String showListKey, String callBackKey, boolean isMultiSelect) {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm(showListKey, true);
        showParameter.setMultiSelect(isMultiSelect);
        if (qFilters != null) {
            showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        }
        showParameter.setCloseCallBack(new CloseCallBack(this, callBackKey));
        this.getView().showForm(showParameter);
    }

    /**
     * 打开业务项目选择页面
     */
    private void openAllBizItemView(Set<Long> selectedBizItemIdSet, String callBackKey, boolean isMultiSelect) {
        // Opens the hsas_sencebizitemf7 modal, passing multi-select mode, source page, attendance
        // flag, country, creating org and the ids to exclude as string custom parameters; the
        // picker answers with an array of ids.
        DynamicObject data = this.getModel().getDataEntity();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, callBackKey);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParam("isMulti", String.valueOf(isMultiSelect));
        showParameter.setCustomParam("pageFrom", "hsas_accumulator");
        showParameter.setCustomParam("isEnableAtt", String.valueOf(this.isEnableWtcInte()));
        // 传入国家/地区和组织，已选的业务项目通过removeBizItem排除
        showParameter.setCustomParam("country.id", String.valueOf(data.getLong("country.id")));
        showParameter.setCustomParam("org.id", String.valueOf(data.getLong("createorg.id")));
        // Serialising the exclusion set to JSON may throw a checked exception, which is rethrown
        // as a business exception carrying the full stack trace.
        try {
            showParameter.setCustomParam("removeBizItem", JSONUtils.toString(selectedBizItemIdSet));
        } catch (Exception exception) {
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 启用的 是否关联可视化考勤的方案是：方案1：已排班的，方案2：已排班的+未排班的
     */
    private boolean isEnableWtcInte() {
        // True only when the wtcinte parameters exist, enableWtcInte is true and the scheme is
        // FIELD_SCHEME_ONE or FIELD_SCHEME_TWO; a missing scheme defaults to FIELD_SCHEME_THREE
        // and so gives false.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean)paramMap.get("enableWtcInte");
            Integer scheme = (Integer)paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme)
                || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }

    /**
     * 设置开始时间类型显隐
     */
    private void setStartDateTypeVisible() {
        // Three layouts by interval: "4" shows the start date type and hides start day, month and
        // strategy; "6" hides all start fields and sets strategy to "2"; any other value hides the
        // start date fields and shows start day, strategy and, except for "3", start month.
        String accPeriodType = this.getModel().getDataEntity().getString("periodtype");
        FieldEdit fixedItem = this.getControl("startdatetype");
        FieldEdit startMonth = this.getControl("startmonth");
        FieldEdit startDay = this.getControl("startday");
        FieldEdit bsedStrategy = this.getControl("bsedstrategy");
        FieldEdit startDate = this.getControl("startdate");

        if (SWCStringUtils.equals(accPeriodType, "4")) { // 累加间隔为一次生效时，显示开始日期类型和开始日期(项目)
            this.getView().setVisible(Boolean.TRUE, "startdatetype");
            fixedItem.setMustInput(true);
            // 累加间隔为一次生效时，隐藏开始日
            this.getView().setVisible(Boolean.FALSE, "startday");
            startDay.setMustInput(false);
            // 累加间隔为一次生效时，隐藏归属统计策略
            this.getView().setVisible(Boolean.FALSE, "bsedstrategy");
            bsedStrategy.setMustInput(false);
            // 累加间隔为一次生效时，隐藏开始月份
            this.getView().setVisible(Boolean.FALSE, "startmonth");
            startMonth.setMustInput(false);
            // The start date or start date item is then chosen by startdatetype.
            setStartDateOrStartDateItemVisible();

        }
        else if (SWCStringUtils.equals(accPeriodType, "6")) {
            // 隐藏开始日期类型
            this.getView().setVisible(Boolean.FALSE, "startdatetype");
            fixedItem.setMustInput(false);
            // 隐藏开始日期
            this.getView().setVisible(Boolean.FALSE, "startdate");
            startDate.setMustInput(false);
            // 隐藏开始日期项目
            this.getView().setVisible(Boolean.FALSE, STARTDATEITEM);
            startDate.setMustInput(false);
            // 隐藏开始日
            this.getView().setVisible(Boolean.FALSE, "startday");
            startDay.setMustInput(false);
            // 隐藏归属统计策略
            this.getView().setVisible(Boolean.FALSE, "bsedstrategy");
            bsedStrategy.setMustInput(false);
            // 隐藏开始月份
            this.getView().setVisible(Boolean.FALSE, "startmonth");
            startMonth.setMustInput(false);
            //归属统计策略设为2
            this.getModel().setValue("bsedstrategy", "2");
            
        }else {
            //隐藏开始日期类型、开始日期和开始日期项目
            this.getView().setVisible(Boolean.FALSE, "startdatetype");
            fixedItem.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, "startdate");
            startDate.setMustInput(false);
            this.getView().setVisible(Boolean.FALSE, STARTDATEITEM);
            startDate.setMustInput(false);
            //显示开始日
            this.getView().setVisible(Boolean.TRUE, "startday");
            startDay.setMustInput(true);
            //显示归属统计策略
            this.getView().setVisible(Boolean.TRUE, "bsedstrategy");
            bsedStrategy.setMustInput(true);
            if (SWCStringUtils.equals(accPeriodType, "3")){ //累加间隔为3时，隐藏开始月份
                this.getView().setVisible(Boolean.FALSE, "startmonth");
                startMonth.setMustInput(false);
            }else {//其他累加间隔显示开始月份
                this.getView().setVisible(Boolean.TRUE, "startmonth");
                startMonth.setMustInput(true);
            }
        }
    }

    /**
     * 设置开始时间或开始时间项目显隐
     */
    private void setStartDateOrStartDateItemVisible() {
        // Type "1" shows the start date and clears the start date item; any other value, empty
        // included, shows the item and clears the date, so after this runs at most one of the two
        // holds a value.
        String startDateType = this.getModel().getDataEntity().getString("startdatetype");
        FieldEdit startDateEidt = this.getControl("startdate");
        FieldEdit startDateItemEidt = getControl(STARTDATEITEM);

        // 选择开始日期时，显示开始日期，隐藏开始日期项目
        if (SWCStringUtils.equals(startDateType, STARTDATETYPE_1)) {
            this.getView().setVisible(Boolean.TRUE, "startdate");
            startDateEidt.setMustInput(true);
            this.getView().setVisible(Boolean.FALSE, STARTDATEITEM);
            this.getModel().setValue(STARTDATEITEM, null);
            startDateItemEidt.setMustInput(false);
        }
        else {
            // 选择开始日期项目时，显示开始日期项目，隐藏开始日期
            this.getView().setVisible(Boolean.FALSE, "startdate");
            this.getModel().setValue("startdate", null);
            startDateEidt.setMustInput(false);
            this.getView().setVisible(Boolean.TRUE, STARTDATEITEM);
            startDateItemEidt.setMustInput(true);
        }
    }

    /**
     * 数据精度显隐
     */
    private void setDataPrecisionVisible() {
        // With no data type yet, precision visibility is left as it is; only data type 1010 shows
        // precision and makes it required.
        DynamicObject dataEntity = (DynamicObject)this.getModel().getDataEntity().get("datatype");
        if (dataEntity == null) {
            return;
        }

        Long dataTypeId = dataEntity.getLong("id");
        FieldEdit fixedItem = this.getControl("dataprecision");
        // 数据精度显隐
        if (NUMBERIC == dataTypeId) {
            this.getView().setVisible(Boolean.TRUE, "dataprecision");
            fixedItem.setMustInput(true);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, "dataprecision");
            fixedItem.setMustInput(false);
        }
    }

    /**
     * Area type "2" shows the country and makes it required; any other area type hides the country
     * and clears its value.
     */
    private void setCountryFiledVisible() {
        String areatype = this.getModel().getDataEntity().getString(AREATYPE_KEY);
        FieldEdit fixedItem = this.getControl("country");
        // 国家/地区显隐
        if (SWCStringUtils.equals(areatype, AREATYPE_2)) {
            this.getView().setVisible(Boolean.TRUE, "country");
            fixedItem.setMustInput(true);
        }
        else {
            this.getView().setVisible(Boolean.FALSE, "country");
            this.getModel().setValue("country", null);
            fixedItem.setMustInput(false);
        }
    }

    /**
     * After the accumulator number changes, every member code is rewritten with the new number;
     * each row's sequence comes from getUniquecode over the codes present in the entry at that
     * moment.
     */
    private void initUniqueCode() {
        DynamicObject accObj = this.getModel().getDataEntity();
        String number = accObj.getString("number");
        DynamicObjectCollection accMemEntry = this.getModel().getEntryEntity("accmemberentry");
        for (int index = 0; index < accMemEntry.size(); index++) {
            String code = getUniquecode(accMemEntry, number);
            this.getModel().setValue("memuniquecode", code, index);
        }
    }

    /**
     * 校验结束时间不能小于开始时间
     */
    private void checkAccMemEndDate(ChangeData changeData) {
        // Only warns: an end date before the start date is kept. The start date is read from the
        // grid's selected row, not from the change's row index.
        Date newValue = (Date)changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicObject dynamicObject = this.getAccMemberEntry();
        Date startDate = dynamicObject.getDate("accmemstartdate");
        if (startDate != null && newValue.before(startDate)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("开始日期需小于等于结束日期。", "AccumulatorBaseEdit_0",
                    "swc-hsas-formplugin", new Object[] {}));
        }
    }

    /**
     * 校验开始时间不能大于结束时间
     */
    private void checkAccMemStartDate(ChangeData changeData) {
        Date newValue = (Date)changeData.getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicObject dynamicObject = this.getAccMemberEntry();
        Date endDate = dynamicObject.getDate("accmemenddate");
        if (endDate != null && newValue.after(endDate)) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("开始日期需小于等于结束日期。", "AccumulatorBaseEdit_0",
                    "swc-hsas-formplugin", new Object[] {}));
        }
    }

    /**
     * Returns the member row at the grid's first selected index.
     */
    private DynamicObject getAccMemberEntry() {
        EntryGrid entryGrid = this.getControl("accmemberentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        int rowNum = selectedRows[0];
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("accmemberentry");
        return entryEntity.get(rowNum);
    }

    /**
     * 触发成员类型变化
     */
    private void changeAccMemberData(ChangeData changeData) {
        // Ignores changes where the value is unchanged; otherwise clears the selected row's member
        // item, which through propertyChanged clears its salary and business item, and re-enables
        // the member columns on all rows.
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        if (SWCObjectUtils.equals(newValue, oldValue)) {
            return;
        }
        EntryGrid entryGrid = this.getControl("accmemberentry");
        int[] selectedRows = entryGrid.getEntryState().getSelectedRows();
        int rowNum = selectedRows[0];
        // 成员类型变动，成员项目置空，并且修改成员项目为可编辑状态
        this.getModel().setValue("accmemberitem", null, rowNum);
        setAccMemberVisible(Boolean.TRUE);
    }

    /**
     * flag true collapses each named panel, false expands it.
     */
    private void setFlexCollapse(boolean flag, String[] initFlexCollaspe) {
        for (String flexCollaspe : initFlexCollaspe) {
            Container flexContainer = this.getView().getControl(flexCollaspe);
            flexContainer.setCollapse(flag);
        }
    }

    /**
     * 获取唯一编码
     */
    private String getUniquecode(DynamicObjectCollection accMemberEntry, String number) {
        // Reads the last four characters of every existing code as a number and builds the code
        // one past the largest, or sequence 1 with no codes; codes ACC_0003 and ACC_0007 with
        // number ACC give ACC_0008. A code shorter than four characters or with a non-digit tail
        // makes the parse throw.
        List<Integer> uniquecodeList = new ArrayList<>(accMemberEntry.size());
        for (DynamicObject memEntry : accMemberEntry) {
            String str = memEntry.getString("memuniquecode");
            if (!kd.bos.util.StringUtils.isEmpty(str)) {
                uniquecodeList.add(Integer.parseInt(str.substring(str.length() - 4)));
            }
        }
        int seq = 1;
        if (uniquecodeList.size() > 0) {
            Collections.sort(uniquecodeList);
            seq = uniquecodeList.get(uniquecodeList.size() - 1) + 1;
        }
        return createUniqueCode(number, seq);
    }

    /**
     * 创建唯一编码
     *
     * @param number 累加器编码
     * @param seq 序列
     * @return string
     */
    private String createUniqueCode(String number, int seq) {
        // Pads the sequence to four characters with leading zeros: 7 becomes "   7", then "0007",
        // giving "ACC_0007" for number ACC.
        String code = String.format(Locale.ROOT, "%4d", seq);
        code = code.replace(' ', '0');
        return String.format(Locale.ROOT, "%s_%s", number, code);
    }

    /**
     * 设置累加成员可编辑性
     *
     * @param flag true=可编辑，false=不可编辑
     */
    private void setAccMemberVisible(Boolean flag) {
        // Applies flag to the editable member columns of every row, then, when enabling, keeps
        // accmemberitem locked in rows that have no member type.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("accmemberentry");
        for (int index = 0; index < entryEntity.size(); index++) {
            this.getView()
                .setEnable(flag, index,
                    new String[] {"membertype", "accmemberitem",
                        "accmemstartdate", "accmemenddate", "operator", "accpercenttype", "percentfixval" });
            DynamicObject entryObj = entryEntity.get(index);
            // 如果成员类型为空时，成员项目不可编辑
            if (SWCStringUtils.isEmpty(entryObj.getString("membertype")) && flag) {
                this.getView().setEnable(Boolean.FALSE, index, new String[] {"accmemberitem"});
            }
        }
    }

    /**
     * The display columns dimitem, accmemberitem and accpercent are required in every row.
     */
    private void setFieldMustInput() {
        // 设置累加维度项目名称、累加成员项目名称和累加百分比必录
        FieldEdit accDimItem = this.getControl("dimitem");
        accDimItem.setMustInput(true);
        FieldEdit accMemItem = this.getControl("accmemberitem");
        accMemItem.setMustInput(true);
        FieldEdit percentEdit = this.getControl("accpercent");
        percentEdit.setMustInput(true);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        switch (fieldKey) {
            case STARTDATEITEM:
            case RE_ACC_DIMENSION:
                // 判断是否选择地区
                DynamicObject data = this.getModel().getDataEntity();
                boolean checkArea = AreaHelper.checkArea(data);
                if (!checkArea) {
                    arg.setCancel(true);
                    String msg = null;
                    if ("reaccdimension".equals(fieldKey)) {
                        msg = ResManager.loadKDString("请选择国家/地区后再选择“重新累加依据”。", "AccumulatorBaseEdit_8",
                            "swc-hsas-formplugin", new Object[] {});
                    }
                    else {
                        msg = ResManager.loadKDString("请选择国家/地区后再选择“开始日期项目”。", "AccumulatorBaseEdit_1",
                            "swc-hsas-formplugin", new Object[] {});
                    }
                    this.getView().showErrorNotification(msg);
                    return;
                }
                List<QFilter> qFilters = new ArrayList<>(10);
                QFilter areaFilter = AreaHelper.addAreaFilter(data.getLong("country.id"), data.getString(AREATYPE_KEY));
                if (null != areaFilter) {
                    qFilters.add(areaFilter);
                }

                // 开始日期和重新累加依据过滤数据类型
                if (STARTDATEITEM.equals(fieldKey)) {
                    qFilters.add(new QFilter("datatype.id", "=", 1050L));
                }
                else {
                    qFilters.add(new QFilter("datatype.id", "!=", DataTypeEnum.LONG.getDbId()));
                }

                // 只能选择设置了取数配置的取数项目
                qFilters.add(new QFilter("id", "in", this.getHavaConfigItemIdList()));

                ListShowParameter showParameter = (ListShowParameter)arg.getFormShowParameter();
                showParameter.getListFilterParameter().setQFilters(qFilters);
                break;
            default:
                break;
        }
    }

    /**
     * Collects fetch item ids from enabled fetch config items whose configtype,
     * fetchconfig.dimensionality and fetchconfig.calculationfetch are all "0"; with no match the
     * list is empty.
     */
    private List<Long> getHavaConfigItemIdList() {
        SWCDataServiceHelper ftItemRelHelper = new SWCDataServiceHelper("hsbs_fetchconfigitem");
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("configtype", "=", "0");
        qFilter.and("fetchconfig.dimensionality", "=", "0");
        qFilter.and("fetchconfig.calculationfetch", "=", "0");
        DynamicObjectCollection fetchConfigItemData =
            ftItemRelHelper.queryOriginalCollection("fetchitem.id", new QFilter[] {qFilter});
        if (fetchConfigItemData.size() == 0) {
            return new ArrayList<>(0);
        }
        return fetchConfigItemData.stream().map(obj -> obj.getLong("fetchitem.id")).collect(Collectors.toList());
    }

    /**
     * 添加累加成员
     */
    private void createAccMemberEntry(String actionId, List<Long> billIds) {
        // Re-queries the picked ids together with the member filter, so an id that no longer
        // matches is dropped, then appends one row per item found.
        if (billIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("id", "in", billIds);
        filter.and(this.getAccMemberQFilter());

        // Action accmemaddsalaryitem reads hsbs_salaryitem; any other action reads hsbs_bizitem.
        SWCDataServiceHelper helper = new SWCDataServiceHelper(
            SWCStringUtils.equals(actionId, "accmemaddsalaryitem") ? "hsbs_salaryitem"
                : "hsbs_bizitem");

        DynamicObjectCollection items = helper.queryOriginalCollection("id,name", new QFilter[] {filter});

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        // Column order here must match the value order of addRow below: code, member type, display
        // name, item id, percent type, percent text, percent value.
        TableValueSetter vs = new TableValueSetter();
        vs.addField("memuniquecode");
        // 成员唯一编码规则:编码_4位流水号(左补零)
        vs.addField("membertype");
        vs.addField("accmemberitem");
        String memberType;
        if (SWCStringUtils.equals(actionId, "accmemaddsalaryitem")) {
            vs.addField("salaryitem");
            memberType = SALARYITEM;
        } else {
            vs.addField("bizitem");
            memberType = "2";
        }
        vs.addField("accpercenttype");
        vs.addField("accpercent");
        vs.addField("percentfixval");

        // 计算已有成员的最大流水号
        DynamicObjectCollection accMemberEntry = this.getModel().getEntryEntity("accmemberentry");
        String number = (String)this.getModel().getValue("number");

        // The new rows continue after the largest existing four-digit suffix; existing 0003 and
        // 0005 give 0006, then 0007, in query order.
        int maxSeq = 0;
        for (DynamicObject memEntry : accMemberEntry) {
            String str = memEntry.getString("memuniquecode");
            if (!kd.bos.util.StringUtils.isEmpty(str)) {
                int tempSeq = Integer.parseInt(str.substring(str.length() - 4));
                maxSeq = Math.max(maxSeq, tempSeq);
            }
        }

        int seq = maxSeq + 1;
        for (DynamicObject item : items) {
            // New rows default to percent type "1" with 100 as both display text and stored value.
            vs.addRow(new Object[] {createUniqueCode(number, seq++), memberType,
                item.getString("name"), item.getLong("id"), "1", "100", 100});
        }

        // Rows are created inside beginInit/endInit, so no change handlers run for the written
        // values, and the grid is redrawn afterwards.
        model.batchCreateNewEntryRow("accmemberentry", vs);
        model.endInit();
        this.getView().updateView("accmemberentry");
    }

    /**
     * 是否无需提醒：累加成员、累加维度和重新累加依据均为空
     */
    private boolean isNotNeedRemind() {
        // True only when the member grid, the dimension grid and the re-accumulation basis are all
        // empty, meaning an area or country switch loses nothing.
        return CollectionUtils.isEmpty(this.getModel().getEntryEntity("accmemberentry")) && CollectionUtils.isEmpty(
            this.getModel().getEntryEntity("accdimitementry")) && null == this.getModel().getValue(RE_ACC_DIMENSION);
    }

    /**
     * 还原页面初始状态
     */
    private void restoreOriginalState() {
        // Expands all panels, re-enables the keys initFlexVisible may have locked and, when there
        // is no data type, hides precision and drops its required flag.
        setFlexCollapse(false, FLEXCOLLASPE_OPEN);
        this.getView().setEnable(Boolean.TRUE, ENABLE_FALSE);
        DynamicObject dataType = (DynamicObject)this.getModel().getDataEntity().get("datatype");
        if (dataType == null) {
            FieldEdit precisionEdit = this.getControl("dataprecision");
            this.getView().setVisible(Boolean.FALSE, "dataprecision");
            precisionEdit.setMustInput(false);
        }
    }
}
