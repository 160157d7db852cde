/*
 * Runs a query form for attendance business-data history: the user picks assignment records, a
 * month option or custom date range, business items, usage count and bill status, and the matching
 * history appears in a list embedded in the form's list panel. afterBindData restores fields from
 * the Base64 "params" custom parameter, whose isSummaryList flag also selects summary or detail
 * entities for F7 filtering and for the list that is opened. A search is validated and turned into
 * a serialized condition map in beforeDoOperation; afterDoOperation then opens the list or
 * refreshes the one already open, and that list reads the map back.
 */
package kd.swc.hsas.formplugin.web.attbizdata.his;

import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.attbizdata.AttBizDataListHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 考勤历史动态数据查询列表
 * 
 *
 */
public final class AttBizDataHisPlugin extends SWCDataBaseEdit implements BeforeF7SelectListener{

    private static final Log logger = LogFactory.getLog(AttBizDataHisPlugin.class);
    /**
     * 清空操作
     */
    public static final String DONOTHING_CLEAR = "donothing_clear";
    /**
     * 查询
     */
    public static final String DONOTHING_SEARCH = "donothing_search";

    /**
     * 上月
     */
    private static final String MONTHANDYEAR_OPTION_PRE = "92";

    /**
     * 当月
     */
    private static final String MONTHANDYEAR_OPTION_CUR = "63";

    /**
     * 下月
     */
    private static final String MONTHANDYEAR_OPTION_AFTER = "8";

    /**
     * 前3个月
     */
    private static final String MONTHANDYEAR_OPTION_PRE3 = "24";
    /**
     * 自定义
     */
    private static final String MONTHANDYEAR_OPTION_CUSTOMIZE = "5";
    
    /**
     * 汇总类型
     */
    public static final String ATTITEMTYPE_SUMMARY = "1";
    /**
     * 明细类型
     */
    public static final String ATTITEMTYPE_DETAIL = "0";

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only two fields react here: the month option controls whether the custom date range is
        // visible, and the assignment field enforces a selection cap.
        String propertyName = e.getProperty().getName();
        switch(propertyName) {
            case "monthandyearoption":
                //  所属月份，刷新日期范围可见状态
                initFieldVisibleStatus();
                break;
            case "empposorgrel":
                //  员工任职经历
                Object newValue = e.getChangeSet()[0].getNewValue();
                //  单次 仅支持100人时进行查询
                if (newValue instanceof List) {
                    // Only a List new value is counted; selecting 101 records shows the error and
                    // clears the whole selection rather than trimming it to 100.
                    List<Object> employeeList = (List<Object>) newValue;
                    if (employeeList.size() > 100) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("单次查询的人员数量上限为100人，请重新选择。", "AttBizDataHisPlugin_02",
                                        "swc-hsas-formplugin", new Object[]{}));
                        this.getModel().setValue("empposorgrel", null);
                    }
                }
                break;
            default: break;
        }
    }
    
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        //考勤业务数据F7注册选择监听事件(需要注册)
        BasedataEdit attBizItem = this.getControl("attbizitem");
        // Both F7 fields route their lookups through beforeF7Select in this class, which adds the
        // item-type, permission and validity filters.
        attBizItem.addBeforeF7SelectListener(this);
        //任职经历F7注册选择监听事件
        BasedataEdit empPosOrgRel = this.getControl("empposorgrel");
        empPosOrgRel.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // After the base binding, fields are first filled from the opening parameters and only
        // then is the date-range visibility computed, so a restored custom month option shows the
        // range.
        super.afterBindData(e);
        // 参数初始化
        initFilters();
        //初始化字段可见状态
        initFieldVisibleStatus();
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The summary or detail choice comes from the Base64-serialized map in the "params" custom
        // parameter; without that parameter the lookup is returned with no extra filters.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();

        FormShowParameter parameter = this.getView().getFormShowParameter();
        
        final String paramsStr = "params";
        String params = (String) parameter.getCustomParam(paramsStr);
        if (StringUtils.isBlank(params)) {
            return;
        }
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
        final String isSummaryListStr = "isSummaryList";
        Boolean isSummaryList = MapUtils.getBoolean(paramMap, isSummaryListStr);
        
        // entityId is the permission target passed to the checks below: the summary entity when
        // isSummaryList is true, otherwise the detail entity.
        String entityId = "";
        if (isSummaryList) {
            entityId = "hsas_attbizdatasummary";
        } else {
            entityId = "hsas_attbizdatadetail";
        }
        
        switch(fieldKey) {
            case "attbizitem":
                //  考勤业务数据   按照考勤业务项目筛选
                QFilter filter = null;
                // Items are limited to the matching attitemtype code, "1" for summary and "0" for
                // detail, and then ANDed with a permission filter the helper builds from the
                // chosen entity, an app id resolved from a literal and a literal permission item
                // id.
                if (isSummaryList) {
                    filter=new QFilter("attitemtype", QCP.in, ATTITEMTYPE_SUMMARY);
                } else {
                    filter=new QFilter("attitemtype", QCP.in, ATTITEMTYPE_DETAIL);
                }
                AttBizDataListHelper helper =new AttBizDataListHelper();
                //  根据权限进行过滤 根据查看权限过滤
                QFilter attBizDataBizItemFilter = helper.getAttBizDataBizItemFilter(getCheckRightAppId("/UHMBBGZQ65X"), entityId, "47150e89000000ac");
                filter.and(attBizDataBizItemFilter);
                beforeF7SelectEvent.addCustomQFilter(filter);
                break;
            case "empposorgrel":
                //  任职经历
                QFilter empPosOrgRelFilter=new QFilter("iscurrentdata", QCP.equals, "1");
                //  根据权限进行过滤 根据任职经历查看权限对所属组织进行过滤
                Set<Long> adminOrgIdSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(Long.valueOf(RequestContext.get().getCurrUserId()) , 
                        getCheckRightAppId("/UHMBBGZQ65X"), entityId, "47150e89000000ac", "adminorg");
                // A null org set adds no organization condition, so every current record passes
                // this part; a non-null set restricts adminorg to the ids it holds.
                if (adminOrgIdSet != null) {
                    empPosOrgRelFilter.and("adminorg", "in", adminOrgIdSet);
                }  
                //只保留结束日期为空或晚于当前时间的任职经历
                QFilter effectiveFilter = QFilter.isNull("enddate");
                // Validity is enddate empty OR enddate after the current moment, ANDed as one
                // group so the OR does not widen the current-data and org conditions.
                effectiveFilter.or(new QFilter("enddate",QCP.large_than,new Date()));
                empPosOrgRelFilter.and(effectiveFilter);
                beforeF7SelectEvent.addCustomQFilter(empPosOrgRelFilter);
                break;
            default: break;
        }
        
    }
    
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the search operation is checked; checkFilterParams returns true when a rule fails,
        // which cancels the operation after its error notification.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch(operateKey) {

            // 查询
            case DONOTHING_SEARCH:
                //  参数校验
                if(checkFilterParams()) {
                    args.setCancel(true);
                    return;
                } else {
                    // The condition map must be cached here, before the operation runs, because
                    // afterDoOperation opens or refreshes the list whose setFilter reads it.
                    buildFilterParam();
                }
                break;
            default: break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // listHisPageId in this page cache records the list page already opened in listpanelap;
        // its presence decides between opening and refreshing.
        IPageCache pageCache=this.getView().getPageCache();
        
        switch(operateKey) {

            // 清空
            case DONOTHING_CLEAR:
                //  清空数据
                clearAllData();
                // 明细列表隐藏
                this.getView().setVisible(true,new String[] {"nullpanelap"});
                // With the placeholder panel shown again, the list panel is hidden; dropping
                // listHisPageId makes the next search open a new list, and that search rebuilds
                // allFilterList before it does.
                this.getView().setVisible(false,new String[] {"listpanelap"});
                //  清空pageCache中缓存的FORM
                pageCache.remove("listHisPageId");
                break;
            case DONOTHING_SEARCH:
                //  查询操作，刷新列表
                String listHisPageId =pageCache.get("listHisPageId");
                // First search: swap the panels and open the summary or detail history list,
                // chosen by isSummaryList from the same "params" map used for F7 filtering;
                // nothing opens when "params" is blank.
                if(StringUtils.isBlank(listHisPageId)) {
                    // 显示明细列表
                    this.getView().setVisible(false,new String[] {"nullpanelap"});
                    this.getView().setVisible(true,new String[] {"listpanelap"});
                    FormShowParameter parameter = this.getView().getFormShowParameter();
                    final String paramsStr = "params";
                    String params = (String) parameter.getCustomParam(paramsStr);
                    if(StringUtils.isNotBlank(params)) {
                        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
                        final String isSummaryListStr = "isSummaryList";
                        if (MapUtils.getBoolean(paramMap, isSummaryListStr)) {
                            //  打开  考勤业务数据汇总历史列表
                            openAttBizDataList("hsas_attbsdatasummary_his");
                        } else {
                            //  打开  考勤业务数据明细历史列表
                            openAttBizDataList("hsas_attbsdatadetail_his");
                        }
                    }
                } else {
                    // Later searches reuse the opened list: refresh re-runs its query, which picks
                    // up the freshly cached allFilterList, and sendFormAction sends that list
                    // view's resulting actions to the client.
                    IListView view =(IListView) this.getView().getView(listHisPageId);
                    view.invokeOperation("refresh");
                    this.getView().sendFormAction(view);
                }
                break;
            default: break;
        }
    }
    
    /**
     * 
     * 描述:查询参数设置
     *    
     *
     */
    private void buildFilterParam() {
        // Builds the condition map read by the embedded list: empty selections and blank values
        // are left out, so only the filled-in criteria become keys, and a month option is turned
        // into attstartdate and attenddate values.
        final String empPosOrgRelStr = "empposorgrel";
        final String monthAndYearOptionStr = "monthandyearoption";
        final String attBizItemStr = "attbizitem";
        final String usageCountOptionStr = "usagecountoption";
        final String billStatusStr = "billstatus";
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //  人员
        DynamicObjectCollection empPosOrgRelCollection = dataEntity.getDynamicObjectCollection(empPosOrgRelStr);
        //  所属月份
        String monthAndYear = dataEntity.getString(monthAndYearOptionStr);
        //  考勤业务项目
        DynamicObjectCollection attItemColl =dataEntity.getDynamicObjectCollection(attBizItemStr);
        //  使用次数
        String usageCount = dataEntity.getString(usageCountOptionStr);
        //  单据状态
        String billStatus = dataEntity.getString(billStatusStr);
        
        //  获取所选任职经历ID
        Set<Long>empPosOrgRelIdSet=empPosOrgRelCollection.stream()
                .map(dy->dy.getLong("fbasedataid.id")).collect(Collectors.toSet());
        
        // Multi-select values are read through fbasedataid.id, giving the referenced record ids;
        // duplicates collapse in the sets.
        Set<Long>attItemIdSet=attItemColl.stream()
                .map(dy->dy.getLong("fbasedataid.id")).collect(Collectors.toSet());


        Map<String, Object> map = Maps.newHashMapWithExpectedSize(8);
        if (!ObjectUtils.isEmpty(empPosOrgRelIdSet)) {
            map.put(empPosOrgRelStr, empPosOrgRelIdSet);

            //  转换为员工任职经历ID
            Set<Long> employeeIdSet = empPosOrgRelCollection.stream().map(empPosOrgRel ->
                    empPosOrgRel.getDynamicObject("fbasedataid").getLong("employee.id"))
                    .collect(Collectors.toSet());

            // The picked assignment ids are replaced by the ids of every record the helper returns
            // for the same employees, so picking one assignment of an employee also matches
            // history stored under that employee's other returned assignments.
            QFilter filter = new QFilter("employee.id", QCP.in, employeeIdSet);
            AttBizDataListHelper helper = new AttBizDataListHelper();
            DynamicObjectCollection empPosOrgRelColl = helper.getEmpPosOrgRel(new QFilter[]{filter});
            empPosOrgRelIdSet = empPosOrgRelColl.stream().map(dy -> dy.getLong("id")).collect(Collectors.toSet());
            map.put(empPosOrgRelStr, empPosOrgRelIdSet);

            logger.info("employeeIdSet is :{}", employeeIdSet);
            logger.info("empPosOrgRelIdSet is :{}", empPosOrgRelIdSet);
        }
        if(!ObjectUtils.isEmpty(attItemIdSet)) {
            map.put("attbizitem", attItemIdSet);
        }
        if(!StringUtils.isEmpty(usageCount)) {
            map.put("usagecountoption", usageCount);
        }
        if(!StringUtils.isEmpty(billStatus)) {
            map.put("billstatus", billStatus);
        }
        if(StringUtils.isNotBlank(monthAndYear)){
            map.put("monthandyearoption", monthAndYear);
            // Custom range: the chosen end date is moved forward by 24 hours, e.g. an end picked
            // as day 10 is stored as day 11, so the stored end lies just past the last selected
            // day; this relies on checkFilterParams having rejected an empty start or end date
            // first.
            if(MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)){
                Date attStartDate = dataEntity.getDate("attstartdate");
                Date attEndDate = dataEntity.getDate("attenddate");
                Date nextDay = new Date(attEndDate.getTime() + 24 * 60 * 60 * 1000);
                map.put("attstartdate", attStartDate);
                map.put("attenddate",nextDay);
            }else{
                getAttstartDateAndEndDate(monthAndYear, map);
            }
        }
        IPageCache pageCache = this.getView().getPageCache();
        // The map is Base64-serialized under allFilterList in this form's page cache, which the
        // embedded list reads through its parent view.
        pageCache.put("allFilterList", SerializationUtils.serializeToBase64(map));
    }
    /**
     * 
     * 描述:获取开始日期和结束日期,获取第一天为月初，最后一天为月末，实际查询条件是开始日期：第一天和结束日期：最后一天+1
     * 
     * @param monthAndYear
     * @param map   
     *
     */
    private void getAttstartDateAndEndDate(String monthAndYear, Map<String, Object> map) {
        // The calendar starts at the current moment, so the time of day is carried through the
        // month arithmetic and only removed by the text round-trip at the end.
        Calendar calendar = Calendar.getInstance();
        Date startTime =null;
        Date endTime=null;
        
        // Month options give day 1 of the target month as start and day 1 of the following month
        // as end; e.g. called on the 20th of month M, the previous-month option yields day 1 of
        // M-1 and day 1 of M.
        if(MONTHANDYEAR_OPTION_PRE.equals(monthAndYear)) {
            //上月
            calendar.add(Calendar.MONTH, -1);
            calendar.set(Calendar.DATE, 1);
            startTime=calendar.getTime();
            // Adding a month to a date already on day 1 cannot be clamped by short months, so the
            // end is always day 1 of the next month.
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE, 1);
            endTime=calendar.getTime();
        } else if(MONTHANDYEAR_OPTION_CUR.equals(monthAndYear)) {
            //当月
            calendar.set(Calendar.DATE, 1);
            startTime=calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE, 1);
            endTime=calendar.getTime();
        } else if(MONTHANDYEAR_OPTION_AFTER.equals(monthAndYear)) {
            //下月
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE, 1);
            startTime=calendar.getTime();
            calendar.add(Calendar.MONTH, 1);
            calendar.set(Calendar.DATE, 1);
            endTime=calendar.getTime();
        } else if(MONTHANDYEAR_OPTION_PRE3.equals(monthAndYear)) {
            //前3个月
            endTime=calendar.getTime();
            // The three-month option is relative to today rather than to month boundaries: called
            // on day 20 of month M it spans day 20 of M-3 to day 20 of M.
            calendar.add(Calendar.MONTH, -3);
            startTime=calendar.getTime();
        }
        final String attStartDateStr = "attstartdate";
        final String attEndDateStr = "attenddate";
        // Re-parsing the formatted text with a yyyy-MM-dd pattern keeps only the calendar day, so
        // the bounds are not tied to the current time of day; a parse failure is logged and
        // rethrown as KDBizException carrying the full stack trace.
        String startDateStr = SWCDateTimeUtils.format(startTime);
        String endDateStr = SWCDateTimeUtils.format(endTime);
        Date startDate =null;
        Date endDate=null;
        try {
            startDate = SWCDateTimeUtils.parseDate(startDateStr, "yyyy-MM-dd");
            endDate =  SWCDateTimeUtils.parseDate(endDateStr, "yyyy-MM-dd");
            map.put(attStartDateStr, startDate);
            map.put(attEndDateStr, endDate);
        } catch (ParseException e) {
            logger.error("错误信息为{}",e.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        }
      
    }

    /**
     * 清空数据
     * 描述:清空数据
     * 
     *
     */
    private void clearAllData() {
        // Every field that buildFilterParam or checkFilterParams reads is reset, so the next
        // search fails validation until person and month are chosen again.
        IDataModel model = this.getModel();
        model.setValue("empposorgrel", null);
        model.setValue("monthandyearoption", null);
        model.setValue("attstartdate", null);
        model.setValue("attenddate", null);
        model.setValue("attbizitem", null);
        model.setValue("usagecountoption", null);
        model.setValue("billstatus", null);
    }
    
    /**
     * 在列表面板中打开列表
     */
    private void openAttBizDataList(String billFormId) {
        IPageCache pageCache = this.getView().getPageCache();
        final String listpanelap = "listpanelap";
        // The list form is opened inside the listpanelap container with the hsas_listtpl template,
        // and the returned page id is cached so later searches refresh that page instead of
        // opening another.
        String listId = AttBizDataListHelper.openPopPage(billFormId, new StringBuilder("hsas_listtpl").toString(), listpanelap, ShowType.InContainer,this.getView());
        pageCache.put("listHisPageId",listId);
    }

    /**
     * 初始化字段可见状态
     */
    private void initFieldVisibleStatus() {
        // The attdaterang group is shown only for the custom option code; a null or any other code
        // hides it.
        IDataModel model = this.getView().getModel();
        // 所属年月
        final String monthAndYearOptionStr = "monthandyearoption";
        String monthandyearoption = (String) model.getValue(monthAndYearOptionStr);
        final String attDateRangStr = "attdaterang";
        if (MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthandyearoption)) {
            this.getView().setVisible(true, new String[] { attDateRangStr });
        } else {
            this.getView().setVisible(false, new String[] { attDateRangStr });
        }
    }

    /**
     * Returns true when the search must be stopped, after showing one notification: both person
     * and month missing, either one missing, custom dates missing, or a custom span over one year.
     */
    private boolean checkFilterParams() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if(ObjectUtils.isEmpty(dataEntity)) {
            this.getView().showErrorNotification(
            ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。","AttBizDataHisPlugin_01", "swc-hsas-formplugin", new Object[] {}));
            return true;
        } else {
            final String empPosOrgRelStr = "empposorgrel";
            final String monthAndYearOptionStr = "monthandyearoption";
            DynamicObjectCollection empPosOrgRelCollection = dataEntity.getDynamicObjectCollection(empPosOrgRelStr);
            String monthAndYear = dataEntity.getString(monthAndYearOptionStr);
            // The combined message is checked first so that an empty form reports both missing
            // criteria at once rather than only the person.
            if(ObjectUtils.isEmpty(empPosOrgRelCollection) && StringUtils.isEmpty(monthAndYear)) {
                this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“人员”，“所属年月”。","AttBizDataHisPlugin_01", "swc-hsas-formplugin", new Object[] {}));
                return true;
            }
            if(ObjectUtils.isEmpty(empPosOrgRelCollection)) {
                this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“人员”。","AttBizDataHisPlugin_03", "swc-hsas-formplugin", new Object[] {}));
                return true;
            }
            if(StringUtils.isEmpty(monthAndYear)) {
                this.getView().showErrorNotification(
                ResManager.loadKDString("维护查询条件：“所属年月”。","AttBizDataHisPlugin_04", "swc-hsas-formplugin", new Object[] {}));
                return true;
            }
            if(MONTHANDYEAR_OPTION_CUSTOMIZE.equals(monthAndYear)) {
                final String attStartDateStr = "attstartdate";
                final String attEndDateStr = "attenddate";
                Date attStartDate = dataEntity.getDate(attStartDateStr);
                Date attEndDate = dataEntity.getDate(attEndDateStr);
                if(ObjectUtils.isEmpty(attStartDate) || ObjectUtils.isEmpty(attEndDate)) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("请填写日期范围。","AttBizDataHisPlugin_05", "swc-hsas-formplugin", new Object[] {}));
                            return true;
                }
                //开始日期和结束日期的跨度应小于或等于1年
                Calendar calendar=Calendar.getInstance();
                // The span rule allows the end to equal start plus one calendar year: with a start
                // on day 5 of month M, an end on day 5 of M a year later passes, and day 6 fails.
                calendar.setTime(attStartDate);
                calendar.add(Calendar.YEAR, 1);
                Date calendarTime = calendar.getTime();
                if(attEndDate.compareTo(calendarTime)>0){
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("为保证查询性能，“开始日期”和“结束日期”的跨度应小于或等于1年。","AttBizDataHisPlugin_06", "swc-hsas-formplugin", new Object[] {}));
                            return true;
                }
            }

        }
        return false;
    }

    
    /**
     * Restores criteria passed by the opener: "params" holds a Base64-serialized map whose
     * "filterValues" entry is itself a Base64-serialized list of FieldName/Value maps and whose
     * "filters" entry is a Base64-serialized list of QFilter.
     */
    private void initFilters() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        final String paramsStr = "params";
        String params = (String) parameter.getCustomParam(paramsStr);
        if (StringUtils.isBlank(params)) {
            return;
        }
        Map<String, Object> paramMap = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(params);
        final String filterValuesStr = "filterValues";
        String filterValues = MapUtils.getString(paramMap, filterValuesStr);
        Map<String, List<Object>> filterValuesMap = null;
        if (StringUtils.isNotBlank(filterValues)) {
            final String fieldStr = "FieldName";
            final String valueStr = "Value";
            filterValuesMap = new HashMap<>(2);
            List<Map<String, List<Object>>> filterValuesList = (List<Map<String, List<Object>>>) SerializationUtils
                    .deSerializeFromBase64(filterValues);
            for (Map<String, List<Object>> filterMap : filterValuesList) {
                // The field name is the first element of the FieldName list; only the usage-count
                // and month option entries are kept, keyed by that name.
                String fieldName = (String) filterMap.get(fieldStr).get(0);
                List<Object> valueList = filterMap.get(valueStr);
                if (StringUtils.equals(fieldName, "usagecountoption")
                        || StringUtils.equals(fieldName, "monthandyearoption")) {
                    filterValuesMap.put(fieldName, valueList);
                }
            }
        }
        // Without a "filters" entry nothing is restored, even when filterValues were read.
        String filters = MapUtils.getString(paramMap, "filters");
        if (StringUtils.isBlank(filters)) {
            return;
        }
        List<QFilter> filterList = (List<QFilter>) SerializationUtils.deSerializeFromBase64(filters);
        for (QFilter filter : filterList) {
            final String attBizItemStr = "attbizitem.id";
            final String billStatusStr = "billstatus";
            String propertyName = filter.getProperty();
            Object value = filter.getValue();
            // Filters with an empty value are skipped so they never overwrite a field with
            // nothing.
            if (ObjectUtils.isEmpty(value)) {
                continue;
            }
            if (propertyName.equals(attBizItemStr)) {
                if (value instanceof List<?>) {
                    // A list value becomes the multi-select's id array, and a single Long is
                    // wrapped in a one-element array; other value types leave the field untouched,
                    // though the view is still refreshed.
                    Object[] valueArr = ((List<Object>) value).toArray();
                    getModel().setValue("attbizitem", valueArr);
                } else if (value instanceof Long) {
                    getModel().setValue("attbizitem", new Object[] { value });
                }
                this.getView().updateView("attbizitem");
            }
            if (propertyName.equals(billStatusStr)) {
                if (value instanceof List<?>) {
                    List<String> valueList = (List<String>) value;
                    // Several statuses are joined with a comma before each one, e.g. ["A", "B"]
                    // becomes ",A,B".
                    StringBuilder strBuilder = new StringBuilder();
                    valueList.forEach(str -> {
                        strBuilder.append(',').append(str);
                    });
                    getModel().setValue(billStatusStr, strBuilder.toString());
                } else if (value instanceof String) {
                    getModel().setValue(billStatusStr, value);
                }
                this.getView().updateView("billstatus");
            }
            // The usagecount and attstartdate filters only signal that the matching option was
            // used; their values come from the filterValues entries, not from the QFilter itself.
            if (MapUtils.isNotEmpty(filterValuesMap)) {
                final String usageCountStr = "usagecount";
                if (propertyName.equals(usageCountStr)) {
                    List<Object> valueList = filterValuesMap.get("usagecountoption");
                    setUsageCountOption(valueList);
                }
                final String attStartDateStr1 = "attstartdate";
                if (propertyName.equals(attStartDateStr1)) {
                    List<Object> valueList = filterValuesMap.get("monthandyearoption");
                    setMonthAndYearOption(valueList);
                }
            }
        }

    }

    /**
     * Two or more values are read as start and end date strings in yyyy-MM-dd and select the
     * custom option "5", the same code as MONTHANDYEAR_OPTION_CUSTOMIZE; a single non-blank value
     * is taken as the option code itself.
     */
    private void setMonthAndYearOption(List<Object> valueList) {
        if (valueList.isEmpty()) {
            return;
        }
        if (valueList.size() > 1) {
            try {
                Date startDate = SWCDateTimeUtils.parseDate((String) valueList.get(0), "yyyy-MM-dd");
                Date endDate = SWCDateTimeUtils.parseDate((String) valueList.get(1), "yyyy-MM-dd");
                getModel().setValue("attenddate", endDate);
                getModel().setValue("attstartdate", startDate);
            } catch (ParseException e) {
                // An unparsable date is logged and rethrown as KDBizException before the option is
                // set.
                logger.error("错误信息为{}", e.getMessage());
                throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
            }
            getModel().setValue("monthandyearoption", "5");
            this.getView().updateView("monthandyearoption");
            this.getView().updateView("attstartdate");
            this.getView().updateView("attenddate");
            this.getView().updateView("attdaterang");
        } else {
            if (StringUtils.isNotBlank(valueList.get(0))) {
                getModel().setValue("monthandyearoption", valueList.get(0));
                this.getView().updateView("monthandyearoption");
            }
        }
    }

    private void setUsageCountOption(List<Object> valueList) {
        if (valueList.isEmpty()) {
            return;
        }
        // Non-blank values are joined with a comma before each one, e.g. ["1", "", "3"] gives
        // ",1,3"; if all are blank the field is set to an empty string.
        StringBuilder strBuilder = new StringBuilder();
        valueList.forEach(str -> {
            if (StringUtils.isNotBlank(str)) {
                strBuilder.append(',').append(str);
            }
        });
        getModel().setValue("usagecountoption", strBuilder.toString());
        this.getView().updateView("usagecountoption");
    }
}
