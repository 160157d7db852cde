/*
 * Abstract base for salary report forms that builds the filter grid, scopes every picker to what
 * the current user may see, and opens the display-setting and display-scheme forms. initialize
 * reads the report type (query entity and permission entity) by form id, points the filter grid at
 * the query entity and limits it to the "more filter" node numbers. registerListener routes field
 * pickers to one beforeF7Select overload and filter-grid pickers to the other, and each adds
 * permission filters under one fixed permission item. Modal forms report back through
 * closedCallBack by action id. beforeQuery passes page, form and app ids to the query, and
 * subclasses extend it through protected hooks.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.report.RptShowNodeVo;
import kd.swc.hsbp.business.report.RptTypeVo;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @desc 薪资抽象报表插件
 */
public abstract class SalaryAbstractRptPlugin extends AbstractReportFormPlugin implements ItemClickListener,
    BeforeF7SelectListener, BeforeFilterF7SelectListener {

    /**
     * Only beforeQuery writes to this logger, recording the filter items and custom params of
     * every query.
     */
    private static Log LOGGER = LogFactory.getLog(SalaryAbstractRptPlugin.class);

    @Override
    public void initialize() {
        // Marks reportlistap as a custom control, so the framework asks onGetControl for it and
        // receives the instance whose setting row is hidden.
        getView().addCustomControls("reportlistap");
        RptTypeVo rptTypeVo = getRptTypeVo();

        String queryEntityCode = rptTypeVo.getQueryEntityNum();
        // Runs before the grid's entity number is set below, so if the grid has none yet this call
        // returns without changes; afterBindData formats the captions again later.
        formatFilterGrid();
        FilterGrid filterGrid = this.getControl("filtergridap");
        filterGrid.setEntityNumber(queryEntityCode);
        // The grid is first bound to the query entity and only then limited to the node numbers,
        // so the keys are taken from that entity's fields.
        setFilterFields(filterGrid);
        String permEntityCode = rptTypeVo.getPermEntityNum();
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", permEntityCode);
        // 指定权限项
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
        this.getView().getFormShowParameter().setCustomParam("custom_parent_f7_prop", "adminorg");
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only reportlistap is handled here; every other key keeps the control the framework
        // builds by default.
        switch (e.getKey()) {
            case "reportlistap":
                ReportList report = buildCustomerReport();
                // 禁用用户层报表自定义设置功能
                report.disableUserGridConfig();
                e.setControl(report);
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        // Each picker field may be missing from a given report form, so every registration is
        // guarded by a null check and absent fields are skipped.
        BasedataEdit org = this.getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit empgroup = this.getControl("empgroup");
        if (empgroup != null) {
            empgroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit payRollGroup = this.getControl("payrollgroup");
        if (payRollGroup != null) {
            payRollGroup.addBeforeF7SelectListener(this);
        }
        BasedataEdit payRollScene = this.getControl("payrollscene");
        if (payRollScene != null) {
            payRollScene.addBeforeF7SelectListener(this);
        }
        FilterGrid filterGrid = this.getControl("filtergridap");
        if (filterGrid != null) {
            // Picker events from the filter grid go to the BeforeFilterF7SelectEvent overload, not
            // to the field overload.
            filterGrid.addBeforeF7SelectListener(this);
        }
        BasedataEdit rptScheme = this.getControl("displayscheme");
        if (rptScheme != null) {
            rptScheme.addBeforeF7SelectListener(this);
        }

        // The label and the image both open the same scheme form, because click handles the two
        // keys in one case.
        this.addClickListeners("lbl_display", "imgdisplay");
    }

    /**
     * 1.过滤字段名称格式化
     */
    @Override
    public void afterBindData(EventObject e) {
        // Reformats the captions after each binding, when the entity number set in initialize is
        // already on the grid, so the early-return checks in formatFilterGrid pass.
        formatFilterGrid();
    }

    /**
     * 设置默认显示方案
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The default scheme is looked up by this report's form id. When none is found the field
        // is set to null, not left with an earlier value.
        DynamicObject defaultSchemeObj = SalaryRptService.queryDefaultScheme(
            this.getView().getFormShowParameter().getFormId());
        this.getModel().setValue("displayscheme",
            Objects.isNull(defaultSchemeObj) ? null : defaultSchemeObj.getLong("id"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String eventKey = eventArgs.getOperateKey();
        // Only the donothing_setting operation is handled; other operations pass through without
        // effect.
        if ("donothing_setting".equals(eventKey)) {
            FormShowParameter currFormShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = currFormShowParameter.getCustomParams();
            FormShowParameter showParameter = new FormShowParameter();
            // isChange starts as FALSE and reporttype comes from the current form id. The same
            // custom-param map is then handed to the modal setting form.
            customParams.put("isChange", Boolean.FALSE);
            String rptFormId = currFormShowParameter.getFormId();
            customParams.put("reporttype", SalaryRptTypeEnum.getEnumByEntityCode(rptFormId).getCode());
            if ("hsas_salarysumrpt".equals(rptFormId)) {
                // 来源是薪资总计表则显示标题为"总计"
                showParameter.setCaption(ResManager.loadKDString("总计", "SalaryAbstractRptPlugin_1", "swc-hsas-formplugin", new Object[0]));
            }
            showParameter.setFormId("hsas_salaryrptdisset");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The action id "dispalySetting" must match the case label in closedCallBack character
            // for character, or the close is ignored.
            showParameter.setCloseCallBack(new CloseCallBack(this, "dispalySetting"));
            showParameter.setCustomParams(customParams);
            this.getView().showForm(showParameter);
        }
    }

    public void closedCallBack(ClosedCallBackEvent event) {
        switch (event.getActionId()) {
            case "dispalySetting":
                Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
                // MapUtils.getBooleanValue yields false for a null map or a missing key, so
                // closing the form without returning data never triggers a refresh.
                boolean isChange = MapUtils.getBooleanValue(returnData, "isChange");
                if (!isChange) {
                    return;
                }
                // 重绘报表
                getView().refresh();
                break;
            case "rptSchemeApply":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // The scheme form signals a change through the page cache flag, not through return
                // data. A null or false flag ends the callback.
                Boolean isChanged = pageCache.get("isChanged", Boolean.class);
                if (Objects.isNull(isChanged) || !isChanged) {
                    return;
                }
                // Clears the flag once it has been read, so a later close without changes does not
                // see a stale true.
                pageCache.remove("isChanged");
                // 重绘报表
                getView().refresh();
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        // The cast assumes every registered field opens a list form. isShowUsed is set to FALSE
        // for all of them before the field switch.
        ListShowParameter modleFormShowParameter = (ListShowParameter) args.getFormShowParameter();
        modleFormShowParameter.setCustomParam("isShowUsed", Boolean.FALSE);

        String permEntity = this.getRptTypeVo().getPermEntityNum();
        switch (args.getProperty().getName()) {
            case "org":
                // 行政组织
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId(),
                        permEntity, "47150e89000000ac");
                // Only users without all-org permission get a range param; users who hold every
                // organization see the list unrestricted.
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    modleFormShowParameter.setCustomParam("range", hasPermOrgResult.getHasPermOrgs());
                }
                break;
            case "empgroup":
                // 人员类型
                QFilter empGroupQfilter = getEmpgrpQfilter("hsas", getCheckRightAppId(), permEntity);
                if (empGroupQfilter != null) {
                    modleFormShowParameter.getListFilterParameter().setFilter(empGroupQfilter);
                }
                break;
            case "payrollgroup":
                // 薪资核算组
                String checkRightAppId = getCheckRightAppId();
                HasPermOrgResult orgResult = SWCPermissionServiceHelper.getPermOrgs(
                        checkRightAppId, permEntity, "47150e89000000ac");
                // Users holding every organization, or lookups that return no result, leave the
                // list unfiltered. A null payroll-group set skips the id filter.
                if (orgResult != null && !orgResult.hasAllOrgPerm()) {
                    QFilter factoryQFilter = new QFilter("org.id", "in", orgResult.getHasPermOrgs());
                    modleFormShowParameter.getListFilterParameter().setFilter(factoryQFilter);
                    Set<Long> payRollIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(
                            checkRightAppId, permEntity, "47150e89000000ac");
                    if (null != payRollIds) {
                        QFilter payRollFilter = new QFilter("id", "in", payRollIds);
                        modleFormShowParameter.getListFilterParameter().setFilter(factoryQFilter.and(payRollFilter));
                    }
                }
                break;
            case "payrollscene":
                // 发薪场景
                String checkRightAppId2 = getCheckRightAppId();
                HasPermOrgResult orgRst = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId2,
                        permEntity, "47150e89000000ac");
                // Same steps as the payroll group case, but with the scene ids permitted under the
                // permission item.
                if (orgRst != null && !orgRst.hasAllOrgPerm()) {
                    QFilter factoryQFilter = new QFilter("org.id", "in", orgRst.getHasPermOrgs());
                    modleFormShowParameter.getListFilterParameter().setFilter(factoryQFilter);
                    Set<Long> payRollSceneIds = SWCPermissionServiceHelper.getPayrollSceneSetByPermItem(
                            checkRightAppId2, permEntity, "47150e89000000ac");
                    if (null != payRollSceneIds) {
                        QFilter payRollSceneFilter = new QFilter("id", "in", payRollSceneIds);
                        modleFormShowParameter.getListFilterParameter().setFilter(factoryQFilter.and(payRollSceneFilter));
                    }
                }
                break;
            case "displayscheme":
                // Limits the schemes shown to those the current user created for this report form,
                // so schemes from other reports or users never appear.
                QFilter qFilter = new QFilter("creator", QCP.equals, RequestContext.get().getCurrUserId());
                qFilter.and(new QFilter("reportformid", QCP.equals, getView().getFormShowParameter().getFormId()));
                modleFormShowParameter.setCaption(ResManager.loadKDString("报表显示方案", "SalaryDetailFormRptPlugin_3", "swc-hsas-formplugin", new Object[0]));
                modleFormShowParameter.getListFilterParameter().setFilter(qFilter);
                break;
            default:
                break;
        }
    }

    /**
     * 按字段为过滤面板的F7添加权限过滤条件
     *
     * @param filterEvent
     */
    @Override
    public void beforeF7Select(BeforeFilterF7SelectEvent filterEvent) {
        String permEntity = this.getRptTypeVo().getPermEntityNum();
        String fieldName = filterEvent.getFieldName();
        String checkRightAppId = getCheckRightAppId();
        // 基础资料属性的数据规则
        QFilter permFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), checkRightAppId,
            this.getRptTypeVo().getNumber(), fieldName, "47150e89000000ac");
        if (permFilter != null) {
            filterEvent.addCustomQFilter(permFilter);
        }

        switch (fieldName) {
            case "caltask.name":
                // 算薪任务
                addOrgQFilter(permEntity, filterEvent);
                List<QFilter> calTaskFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId,
                        "hsas_calpayrolltask", "47150e89000000ac");
                if (calTaskFilter != null) {
                    calTaskFilter.forEach(obj -> filterEvent.addCustomQFilter(obj));
                }
                filterEvent.addCustomParam("callFromRefBillEdit", Boolean.TRUE);
                break;
            case "caltask.calrule.name":
                // 薪资核算规则
                filterEvent.addCustomParam("isShowUsed", Boolean.FALSE);
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, permEntity, "47150e89000000ac");
                // The calculation-rule base-data filter is added only when the user lacks all-org
                // permission and the lookup returned a result.
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", permOrgs.getHasPermOrgs(), true);
                    filterEvent.addCustomQFilter(baseDataFilter);
                }
                break;
            case "salaryfilev.salarycalcstyle.name":
                HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, permEntity,
                        "47150e89000000ac");
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    QFilter salaryCalcStyleFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_salarycalcstyle",
                            hasPermOrgResult.getHasPermOrgs(), true);
                    if (salaryCalcStyleFilter != null) {
                        filterEvent.addCustomQFilter(salaryCalcStyleFilter);
                    }
                }
                break;
            case "empentrelsndet.enterprise.name":
                HasPermOrgResult orgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, permEntity,
                        "47150e89000000ac");
                // The enterprise permission filter depends on org permission, but the status and
                // enable filter below is always added, even for users holding every organization.
                if (!orgResult.hasAllOrgPerm()) {
                    QFilter enterPriseFilter = SWCPermissionServiceHelper.getBaseDataFilter("hbss_enterprise",
                            orgResult.getHasPermOrgs(), true);
                    if (enterPriseFilter != null) {
                        filterEvent.addCustomQFilter(enterPriseFilter);
                    }
                }
                // Enterprises must have status "C" and an enable value other than "10", whatever
                // permission the user holds.
                QFilter defaultFilter = new QFilter("status", QCP.equals, "C");
                defaultFilter.and("enable", "!=", "10");
                filterEvent.addCustomQFilter(defaultFilter);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        // The superclass handler runs before the key switch, so its behaviour is kept for every
        // control.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // This case has no break, so lbl_display falls through into imgdisplay and both open
            // the scheme form.
            case "lbl_display":
                // 报表字段显示及排序方式设置页面
            case "imgdisplay":
                // 报表字段显示及排序方式设置页面
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId(displaySchemeEntity());
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject schemeObj = (DynamicObject) this.getModel().getValue("displayscheme");
                // The pk is set only when a scheme is selected; with none selected the scheme form
                // opens with no pk set.
                if (!Objects.isNull(schemeObj)) {
                    showParameter.setPkId(schemeObj.getString("id"));
                }
                showParameter.setCustomParam("reportformid", getView().getFormShowParameter().getFormId());
                // schmview_hide is passed as the string "false", not as a Boolean.
                showParameter.setCustomParam("schmview_hide", "false");
                CloseCallBack closeCallBack = new CloseCallBack(this, "rptSchemeApply");
                showParameter.setCloseCallBack(closeCallBack);
                // The subclass hook runs last, so it can overwrite any parameter set above,
                // including the form id, pk and callback.
                decorateSchemeShowParameter(showParameter);
                getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Subclasses override this to open their own scheme entity; the base value is used whenever no
     * override exists.
     */
    protected String displaySchemeEntity() {
        return "hsas_salaryrptdisplayschm";
    }

    /**
     * 装饰方案打开参数
     *
     * @param showParameter
     */
    protected void decorateSchemeShowParameter(BaseShowParameter showParameter) {
    }

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        ReportView view = (ReportView) getView();
        Map<String, Object> customParam = queryParam.getCustomParam();
        // The subclass hook runs after these three keys are put, so a subclass may replace pageid,
        // formid or appid, and the log below shows the final map.
        customParam.put("pageid", view.getPageId());
        customParam.put("formid", this.getView().getFormShowParameter().getFormId());
        customParam.put("appid", getCheckRightAppId());
        addCustomParamBeforeQuery(customParam);
        LOGGER.info("rpt: getFilterItems= {}", queryParam.getFilter().getFilterItems());
        LOGGER.info("rpt: getCommFilter= {}", queryParam.getFilter().getCommFilter());
        LOGGER.info("rpt: customParam= {}", customParam);
    }

    /**
     * 添加行政组织权限控制过滤条件
     *
     * @param permEntity
     * @param filterEvent
     */
    protected void addOrgQFilter(String permEntity, BeforeFilterF7SelectEvent filterEvent) {
        // 行政组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId(), permEntity, "47150e89000000ac");
        // A null result or all-org permission adds no filter. Otherwise the list is limited to
        // rows whose org.id is in the permitted set.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            QFilter orgFilter = new QFilter("org.id", "in", permOrgs.getHasPermOrgs());
            filterEvent.addCustomQFilter(orgFilter);
        }
    }

    /**
     * 查询前添加自定义参数
     * @param customParam
     */
    protected void addCustomParamBeforeQuery(Map<String, Object> customParam) {
    }

    /**
     * 过滤字段名称格式化
     */
    protected void formatFilterGrid() {
        FormShowParameter showParameter = getView().getFormShowParameter();
        String openWay = (String) showParameter.getCustomParam("openway");
        // Forms opened with openway "2" keep their captions unchanged.
        if ("2".equals(openWay)) {
            return;
        }
        FilterGrid filterGrid = this.getControl("filtergridap");
        if (filterGrid == null) {
            return;
        }
        // A grid with no entity number has no columns to rename yet, so the method returns early.
        if (StringUtils.isEmpty(filterGrid.getEntityNumber())) {
            return;
        }
        Map<String, Object> nameMap = buildNameMap();
        List<Map<String, Object>> fieldColumns = filterGrid.getFilterColumns();
        int pointIndex;
        for (Map<String, Object> map : fieldColumns) {
            String fieldName = (String) map.get("fieldName");
            String fieldCaption = (String) map.get("fieldCaption");
            Object nameObj = nameMap.get(fieldName);
            // A caption from the node map takes precedence and skips the dot rule below.
            if (nameObj != null) {
                map.put("fieldCaption", nameObj);
                continue;
            }
            // Without a mapped name, the caption is cut at its first dot; for example "Task.Calc
            // rule.Name" becomes "Task", and a caption with no dot is kept as is.
            if (fieldCaption.indexOf('.') >= 0) {
                pointIndex = fieldCaption.indexOf('.');
                map.put("fieldCaption", fieldCaption.substring(0, pointIndex));
            }
        }
    }

    private Map<String, Object> buildNameMap() {
        // Maps each node number to its more-filter name; when two nodes share a number, the later
        // node wins.
        Map<String, Object> nameMap = Maps.newHashMapWithExpectedSize(16);
        List<RptShowNodeVo> moreFilterNodes = getMoreFilterNodes();
        // An empty or null node list gives an empty map, so every caption falls through to the dot
        // rule in formatFilterGrid.
        if (CollectionUtils.isEmpty(moreFilterNodes)) {
            return nameMap;
        }
        for (RptShowNodeVo nodeVo : moreFilterNodes) {
            nameMap.put(nodeVo.getNumber(), nodeVo.getMoreFilterName());
        }
        return nameMap;
    }

    private void setFilterFields(FilterGrid filterGrid) {
        ArrayList<String> filterFileds = new ArrayList<>();
        List<RptShowNodeVo> moreFilterNodes = getMoreFilterNodes();
        // With no nodes an empty key list is still passed to the grid rather than skipping the
        // call.
        if (!CollectionUtils.isEmpty(moreFilterNodes)) {
            for (RptShowNodeVo nodeVo : moreFilterNodes) {
                filterFileds.add(nodeVo.getNumber());
            }
        }
        filterGrid.setFilterFieldKeys(filterFileds);
    }

    /**
     * 取页面上的报表列表控件，并隐藏其设置行
     *
     * @return 报表列表控件
     */
    protected ReportList buildCustomerReport() {
        // Searches only the root's direct items. If no reportlistap is found, a new ReportList is
        // returned with its setting row left as created.
        ReportList reportList = new ReportList();
        FormRoot rootControl = this.getView().getRootControl();
        List<Control> items = rootControl.getItems();
        for (Control item : items) {
            if ("reportlistap".equals(item.getKey())) {
                reportList = (ReportList) item;
                reportList.setHasSettingRow(false);
                break;
            }
        }
        return reportList;
    }

    /**
     * 设置是否显示总计
     * @param queryParam
     * @param displaySetMap
     */
    protected void addTotalSet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // Defaults to true when the map is null or has no isshowtotal key.
        boolean isShowTotal = MapUtils.getBooleanValue(displaySetMap, "isshowtotal", true);
        FilterItemInfo totalItem = queryParam.getFilter().getFilterItem("isshowtotal");
        // Updates the existing filter item when present and adds it otherwise, so calling this
        // again never creates a second isshowtotal item.
        if (totalItem != null) {
            totalItem.setValue(isShowTotal);
        } else {
            queryParam.getFilter().addFilterItem("isshowtotal", isShowTotal);
        }
    }

    /**
     * 设置是否显示小计
     * @param queryParam
     * @param displaySetMap
     */
    protected void addSubTotalSet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // Defaults to 2 when sumtype is missing; the Integer result is unboxed into an int.
        int sumType = MapUtils.getInteger(displaySetMap, "sumtype", 2);
        FilterItemInfo item = queryParam.getFilter().getFilterItem("sumtypesign");
        // Same update-or-add step as addTotalSet, here for the sumtypesign item.
        if (item != null) {
            item.setValue(sumType);
        } else {
            queryParam.getFilter().addFilterItem("sumtypesign", sumType);
        }
    }

    /**
     * 获取报表类型枚举
     * @return 薪资报表类型枚举
     */
    protected SalaryRptTypeEnum getSalaryRptTypeEnum() {
        // Resolves the enum by the current form id, the same key afterDoOperation uses.
        return SalaryRptTypeEnum.getEnumByEntityCode(this.getView().getFormShowParameter().getFormId());
    }

    /**
     * 查找当前周期相对于起算月的   差月数Month后的月份的  第一天
     *
     * @param period     日期
     * @param monthAmount 相对于当前周期months月的那个月的   第一天   返回值
     */
    protected Date getMonthFirstDay(Date period, int monthAmount) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(period);
        // Adding months first can move the day to the end of a shorter month, but day 1 is set
        // afterwards so that has no effect. Negative amounts move backwards, so -1 from any day in
        // March gives the first of February.
        cal.add(Calendar.MONTH, monthAmount);
        // 例:12月31日往后查找2月，输出2月1日
        cal.set(Calendar.DAY_OF_MONTH, 1);
        // Only the day is reset; the hour, minute and second of period are carried into the
        // result, in the default time zone.
        return cal.getTime();
    }

    /**
     * 重置控件
     * @param openKeys
     * @param offKeys
     */
    protected void resetControl(String[] openKeys, String[] offKeys) {
        // Shown keys become required. Every key is cast to FieldEdit, so each key must name a
        // field edit control on the form.
        for (String openKey : openKeys) {
            this.getView().setVisible(Boolean.TRUE, openKey);
            FieldEdit longEdit = (FieldEdit) this.getControl(openKey);
            longEdit.setMustInput(true);

        }
        for (String offKey : offKeys) {
            this.getView().setVisible(Boolean.FALSE, offKey);
            FieldEdit longEdit = (FieldEdit) this.getControl(offKey);
            longEdit.setMustInput(false);
            // Hidden keys lose their required flag and their value, and setValue also refreshes
            // the view for each of them.
            this.setValue(offKey, null);
        }
    }

    protected void setValue(String key, Object object) {
        this.getModel().setValue(key, object);
        // Refreshes the control right after the model changes, so the cleared or new value appears
        // on the page.
        this.getView().updateView(key);
    }

    /**
     * 获取权限设置内的人员类型过滤条件
     *
     * @param appNumber    应用编码
     * @param appId        应用id
     * @param entityNumber 实体编码
     * @return empGroupSet权限设置内的人员类型
     */
    protected QFilter getEmpgrpQfilter(String appNumber, String appId, String entityNumber) {
        // Looks up the business type of the enabled app business type record whose app number
        // matches appNumber.
        HRBaseServiceHelper hbssAppBusinessType = new HRBaseServiceHelper("hbss_appbusinesstype");
        QFilter appQFliter = new QFilter("app.number", QCP.equals, appNumber);
        QFilter typeEnableQFliter = new QFilter("enable", QCP.equals, "1");
        DynamicObject dynamicObject = hbssAppBusinessType.queryOriginalOne("businesstype",
                new QFilter[]{appQFliter.and(typeEnableQFliter)});
        QFilter empGroupQfilter = null;
        // Without a matching business type, only the permitted employee-group ids can form the
        // filter.
        if (dynamicObject != null) {
            empGroupQfilter = new QFilter("bussinessfield", QCP.equals, dynamicObject.getLong("businesstype"));
        }
        Set<Long> empGroupSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(appId,
                entityNumber, "47150e89000000ac");
        // A null set means no id restriction. When both parts are null the method returns null,
        // and the caller then sets no list filter.
        if (empGroupSet != null) {
            if (empGroupQfilter == null) {
                empGroupQfilter = new QFilter("id", QCP.in, empGroupSet);
            } else {
                empGroupQfilter.and("id", QCP.in, empGroupSet);
            }
        }
        return empGroupQfilter;
    }

    /**
     * 取当前薪资报表VO
     *
     * @return 当前薪资报表VO
     */
    protected RptTypeVo getRptTypeVo() {
        // Resolved from the page cache and the current form id, and called again by initialize,
        // both beforeF7Select overloads and permission lookups.
        return SalaryRptService.getRptTypeVo(this.getView().getPageCache(),
                this.getView().getFormShowParameter().getFormId());
    }

    protected List<RptShowNodeVo> getMoreFilterNodes() {
        return SalaryRptService.getMoreFilterNodes(this.getView().getPageCache(),
                this.getView().getFormShowParameter().getFormId());
    }

    /**
     * 获取权限校验的应用id
     *
     * @return 权限校验的应用id
     */
    protected String getCheckRightAppId() {
        // Every permission lookup and beforeQuery's appid take their app id from here, so all
        // checks use the same app.
        return SWCPermissionServiceHelper.getCheckRightAppId(getView(), "/UHMBBGZQ65X");
    }
}
