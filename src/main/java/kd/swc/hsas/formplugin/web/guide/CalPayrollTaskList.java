/*
 * Drives the payroll calculation task list: it marks rows, rewrites filters, guards toolbar
 * operations and opens related pages from row links. Before each packaging pass, beforePackageData
 * loads two sets of task ids: tasks with a calculation-step scheme and tasks being calculated.
 * packageData reads those sets to flag the icon columns, and it shows SYSTEM for rows whose
 * creator id is 0. setFilter mirrors that display by turning creator-name filters into creator-id
 * filters. Adding a task by template loops through closedCallBack: the template F7 opens a
 * template detail tab, and closing that tab reopens the F7.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.FilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.AbstractListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.cal.helper.CalTaskNewTplHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.calstep.CalStepHelper;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.addperson.entity.CalPersonAddProgressInfo;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.cost.CostHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCShowFormServiceHelper;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 *<p>
 * 薪资核算任务列表
 */
public final class CalPayrollTaskList extends SWCDataBaseList {

    protected static final Log logger = LogFactory.getLog(CalPayrollTaskList.class);

    private static final String CALPERSONCOUNT = "calpersoncount";
    /**
     * Option variable set to "true" by checkDataByAbandon when abandon is invoked again after the
     * user answers Yes.
     */
    private static final String OPPARAM_CONFIRMED = "confirmed";
    private static final String OP_FINISHTASK = "donothing_finish";// 完成任务
    private static final String OP_REVOKEFINISHTASK = "donothing_unfinish";// 撤销完成任务
    private static final String OP_ABANDON = "abandon";// 弃用
    private static final String OP_COPY = "copy";// 复制
    private static final String OP_RELEASESALARYSLIP= "donothing_release";//发放薪酬单
    private static final String OP_RECOVERSALARYSLIP= "donothing_recover";//撤回薪酬单
    private static final String OP_ADDBYTPL = "donothing_addbytpl";//按模板创建
    private static final String HRQXX0184 = "2B+PBVN2T9FW";//按模板创建时校验组织权限的权限项

    private static final String OP_QUICK_CREATE = "donothing_autocreate";
    private static final String UN_RELEASE_TASK_NUMBERS="unreleasetasknumbers";

    /**
     * Close-callback id for the template F7 from showTplF7; closedCallBack sends its return data
     * to clickTplF7.
     */
    private static final String ACTION_ADD_BY_TPL="action_add_by_tpl";
    /**
     * Close-callback id for the template detail tab opened by clickTplF7; closedCallBack reopens
     * the template F7 when that tab closes.
     */
    private static final String ACTION_EXIT_TO_TPLF7="action_exit_to_tplf7";

    /**
     * 算发薪引导
     */
    private static final String KEY_CALREQUESTICON = "calrequesticon";

    /**
     * 薪资核算ICON
     */
    private static final String KEY_CALICON = "calicon";

    /**
     * 算发放向导
     */
    private static final String KEY_STEPICON = "stepicon";

    // 正在核算的任务
    private Set<Long> calingTasks;

    /**
     * Null until the first beforePackageData call; packageData reads it without a null check, so
     * packaging must run after that event.
     */
    private Set<Long> hasStepCfgTasks;//配置了算发薪向导方案的任务

    /**
     * When the step feature is off, the step icon column is dropped before the list is built, so
     * its packageData case and hyperlink never apply.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {

        if(!CalStepHelper.isEnableCalstep()){
            args.getListColumns().removeIf( column -> SWCStringUtils.equals(KEY_STEPICON,column.getListFieldKey()));
        }
    }

    /**
     * Only a normal open is redirected to the hsas_caltasklist form; a lookup (F7) open keeps the
     * form id chosen by its caller.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        ListShowParameter formShowParameter = (ListShowParameter)e.getFormShowParameter();
        if(!formShowParameter.isLookUp()){
            formShowParameter.setFormId("hsas_caltasklist");
        }
    }

    /**
     * Only the request icon gets a click listener, which matches the single key that click()
     * handles.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{KEY_CALREQUESTICON});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The four cost allocation buttons are shown only when the cost feature is enabled, and
        // they are re-evaluated after every bind.
        getView().setVisible(CostHelper.isEnableCost(), new String[] { "createcostallot", "viewcostallotdetail", "delcostallot", "viewFeedback"});
    }

    /**
     * Both sets are rebuilt once per packaging pass, so packageData does in-memory lookups instead
     * of one query per row, and each refresh sees current calculating state.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        hasStepCfgTasks = getHasStepCfgIds();
        calingTasks = CalRequestHelper.getCalingTask();
    }

    /**
     * Queries every task of the entity whose step scheme number is not null, not just the rows on
     * the current page, and returns their ids as a set.
     */
    private Set<Long> getHasStepCfgIds(){
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObjectCollection collection = helper.queryOriginalCollection("id",
            new QFilter("calstepcfg.number","is not null","").toArray());
        return collection.stream().map(o->o.getLong("id")).collect(Collectors.toSet());
    }

    /**
     * Formats single cells. The two icon columns get the value "1" only for ids found in the sets
     * built in beforePackageData; other rows keep the default. A creator id of 0 is shown as
     * SYSTEM, which setFilter relies on when it turns a SYSTEM name filter into an id filter.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        switch (fieldKey) {
            case "calicon":
                if (calingTasks.contains(rowData.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            case "stepicon":
                if (hasStepCfgTasks.contains(rowData.getLong("id"))) {
                    e.setFormatValue("1");
                }
                break;
            case "creator.name":
                if(rowData.getLong("creator.id") == 0){
                    e.setFormatValue("SYSTEM");
                }
                break;
            default:
        }
    }

    /**
     * In lookup mode links do nothing, so picking a task in an F7 never opens extra tabs.
     * Otherwise the clicked field picks the page: name opens the calculation table list,
     * viewdetailfield opens the task itself, and the step icon opens the step wizard.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            return;
        }
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if(SWCStringUtils.equals("name",fieldName)){
            clickNameHyperLink(args);
        }else if(SWCStringUtils.equals("viewdetailfield", fieldName)) {
            clickViewImageHyperLink(args);
        }else if(SWCStringUtils.equals(KEY_STEPICON,fieldName)){
            clickStepIconHyperLink(args);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        ListShowParameter listShowParameter = (ListShowParameter)getView().getFormShowParameter();
        if(listShowParameter.isLookUp()){
            // The caption is replaced only when the list is opened as a lookup, so the normal list
            // keeps its own title.
            listShowParameter.setCaption(ResManager.loadKDString("薪资核算任务", "CalPayrollTaskList_16", "swc-hsas-formplugin", new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // The base class runs first, so its own defaults are set before the org name default is
        // blanked here.
        super.filterContainerInit(args);
        List<FilterColumn> list = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : list) {
            if (filterColumn.getFieldName().equals("org.name")) {
                // 清空组织的默认值
                filterColumn.setDefaultValue("");
            }
        }
    }
    
    /**
     * Rewrites the creator filters, because creator-less rows are shown as SYSTEM but have no
     * creator name to match.
     */
    @Override
    public void setFilter(SetFilterEvent event) {

        List<QFilter> qFilters = event.getQFilters();
        // 隐藏过的单据不展示
        QFilter filter = new QFilter("hide", "!=", Boolean.TRUE);
        // The hide filter is added before the loop, so the loop also sees it; its property never
        // matches the creator checks.
        qFilters.add(filter);

        // 创建人显示为SYSTEM时，需特殊处理过滤条件
        QFilter creatorFilter = null;
        List<String> matchCpList = Arrays.asList("like", "=");
        List<String> notMatchCpList = Arrays.asList("not like", "!=");
        // An explicit iterator is used so matching filters can be removed during the walk without
        // a concurrent modification error.
        Iterator<QFilter> iterator = qFilters.iterator();
        while (iterator.hasNext()) {
            QFilter qFilter = iterator.next();
            String property = qFilter.getProperty();

            // Concatenating with an empty string turns a null value into the text "null", so the
            // contains and equals checks below cannot throw.
            String value = qFilter.getValue() + "";
            String cp = qFilter.getCP();

            if (property.equals("creator.name")) {
                //去掉创建人的（creator.name is not null）过滤条件
                if(SWCStringUtils.equals("is not null", cp)){
                    // An "is not null" creator-name condition would drop rows with no creator,
                    // which display as SYSTEM, so it is removed. Its operator is in neither list
                    // below, so it cannot be removed twice.
                    iterator.remove();
                }
                // Substring match on the typed value: "SYSTEM" or "xSYSTEM" triggers the rewrite,
                // while "SYS" stays a plain name filter.
                if (value.contains("SYSTEM")) {
                    // 创建人为SYSTEM的单据creator.id为0，按名称过滤转为按creator.id过滤
                    if (matchCpList.contains(cp)) {
                        creatorFilter = new QFilter("creator.id", "=", 0L);
                        iterator.remove();
                    }
                    if (notMatchCpList.contains(cp)) {
                        creatorFilter = new QFilter("creator.id", "!=", 0L);
                        iterator.remove();
                    }
                }
            }
            // 创建人为空时不返回数据
            if (SWCStringUtils.equals("creator.id", property) && SWCStringUtils.equals("=", cp)
                && SWCStringUtils.equals(value, "EMPTY")) {
                creatorFilter = new QFilter("creator.id", "<", 0L);
                iterator.remove();
            }
        }
        // 加入替换后的创建人过滤条件
        if (creatorFilter != null) {
            qFilters.add(creatorFilter);
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The base filter is applied first; the payroll group and scene options are then narrowed
        // by org permission for the app from getCheckRightAppId.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters, this.getCheckRightAppId("/UHMBBGZQ65X"));
                break;
            default:
                break;
        }
    }

    /**
     * Same group and scene narrowing as filterColumnSetFilter, applied to the F7 picker instead of
     * the filter column values.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                PayRollTaskService.setOrgAuthorFilter(filters, getCheckRightAppId("/UHMBBGZQ65X"));
                break;
            case "calrule.name":
            case "calrule.id":
                // 按有权限的组织过滤核算规则
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calpayrolltask",
                    "47150e89000000ac");
                // No filter is added when the permission result is null or covers all orgs, so the
                // full rule list is offered in both cases.
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
                    filters.add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_calrule", hasPermOrgs, true));
                }
            default:
                break;
        }
    }

    /**
     * Dispatches by operation key before the operation runs. Template add and quick create only
     * open pickers, while modify, delete and copy add checks or options.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        IListView listview = (IListView)getView();
        ListSelectedRowCollection selectIdList = listview.getSelectedRows();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case OP_ADDBYTPL:
                showTplF7();
                break;
            case OP_QUICK_CREATE:
                // 快速创建核算任务
                SWCPayRollSceneService.createInstance().openPopupOfF7Name("hsas_createcalpayrolltask",this,null,false);
                break;
            case "modify":
                // The standard modify is always cancelled; this branch either shows a message or
                // opens the edit form itself.
                args.setCancel(true);
                if((selectIdList != null) && (selectIdList.size() == 1)){
                    ListSelectedRow listSelectedRow = selectIdList.get(0);
                    // The progress of adding calculation persons is read from the hsas app cache
                    // under a key built from the task id. Any status other than 2 blocks editing
                    // with the "adding persons" message. The check runs only when exactly one row
                    // is selected.
                    CalPersonAddProgressInfo progressMap = (CalPersonAddProgressInfo) SWCAppCache.get("hsas").get(
                            CalPersonHelper.getAddPersonProgresKey((Long)listSelectedRow.getPrimaryKeyValue()), CalPersonAddProgressInfo.class);
                    if (progressMap != null && 2 != progressMap.getStatus()) {
                        String format = ResManager.loadKDString("%s：该薪资核算任务正在添加核算人员，暂不允许进行修改操作。", "CalPayrollTaskList_30",
                            "swc-hsas-formplugin", new Object[0]);
                        String errorMsg = String.format(Locale.ROOT, format, listSelectedRow.getNumber());
                        getView().showErrorNotification(errorMsg);
                        break;
                    }
                }
                int selectSize = 0;
                if (!SWCObjectUtils.isEmpty(selectIdList)) {
                    assert selectIdList != null;
                    selectSize = selectIdList.size();
                }
                 // 只支持单条修改
                 if(selectSize > 1) {
                     getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据",
                                 "CalPayrollTaskList_7", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                if(selectSize == 0){
                    break;
                }
                Object primaryKeyValue = selectIdList.get(0).getPrimaryKeyValue();
                // One status lookup supplies both the task type and the task state for the two
                // rejections below.
                Map<String,Object> map = CalPayrollTaskHelper.getStatusMap((Long)primaryKeyValue);
                String tasktype = (String)map.get("taskType");
                // 历史数据导入类型的核算任务不允许复制和修改
                if(SWCStringUtils.equals(tasktype, "2")) {
                    getView().showTipNotification(ResManager.loadKDString("历史数据导入类型的核算任务不允许复制或修改。",
                            "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                String taskstatus = (String)map.get("taskstatus");
                if(CalPayrollTaskStateEnum.DISUSED.getCode().equals(taskstatus)){
                    getView().showTipNotification(ResManager.loadKDString("核算任务已废弃，无法修改。", "CalPayrollTaskList_36", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                // 跳转到核算任务修改页面
                BaseShowParameter parameter = SWCShowFormServiceHelper.getBaseShowParameter(listview);
                parameter.setCustomParam("from", "modify");
                parameter.setStatus(OperationStatus.EDIT);
                // 设置新手向导的pageId
                kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), parameter);
                getView().showForm(parameter);
                break;
            case "delete":
                super.beforeDoOperation(args);
                StringJoiner ignoreEntityNames = new StringJoiner(",");
                ignoreEntityNames.add("hsas_calrecord");
                ignoreEntityNames.add("hsas_caldetail");
                // Passes "hsas_calrecord,hsas_caldetail" as the ignorerefentityids option for this
                // delete, joined with commas in that order.
                formOperate.getOption().setVariableValue("ignorerefentityids", ignoreEntityNames.toString());
                break;
            case "copy":
                if (SWCObjectUtils.isEmpty(selectIdList)) {
                    break;
                }
                // 历史数据导入类型的核算任务不允许复制和修改
                String taskType =
                    (String)CalPayrollTaskHelper.getStatusMap((Long)selectIdList.get(0).getPrimaryKeyValue()).get("taskType");
                if (SWCStringUtils.equals(taskType, "2")) {
                        getView().showTipNotification(ResManager.loadKDString("历史数据导入类型的核算任务不允许复制或修改。",
                                "CalPayrollTaskList_37", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                //权限校验
                if (!PayRollTaskService.checkDataPermission(selectIdList.get(0).getPrimaryKeyValue(), OP_COPY, getCheckRightAppId("/UHMBBGZQ65X"))) {
                    String permItemName = PayrollTaskHelper.getPermItemName(formOperate.getPermissionItemId());
                    String entityName = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask").getDisplayName().getLocaleValue();
                    getView().showErrorNotification(MessageFormat.format(ResManager.loadKDString("您没有“{0}”“{1}”的数据规则权限，请联系管理员。", "CalPayrollTaskNewEdit_10", "swc-hsas-formplugin", new Object[0]), formOperate.getOperateName(), entityName, permItemName));
                    args.setCancel(true);
                }
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Acts only on the abandon confirmation and only on Yes; any other answer leaves the task
        // unchanged.
        if(OP_ABANDON.equals(e.getCallBackId())){
            if(e.getResult().equals(MessageBoxResult.Yes)){
                checkDataByAbandon();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Each branch returns at once; unknown action ids fall through to the base handling only.
        if(ACTION_ADD_BY_TPL.equals(actionId)){
            clickTplF7(event);
            return;
        }
        // 进入详情页，返回列表按钮
        if(ACTION_EXIT_TO_TPLF7.equals(actionId)){
            showTplF7();
            return;
        }

    }
    //弹出模板F7
    private void showTplF7(){
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_caltasknewtplf7", false);
        showParameter.setCloseCallBack(new CloseCallBack(this, ACTION_ADD_BY_TPL));
        List<QFilter> qFilters = new ArrayList<>(3);
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        // 数据规则权限过滤
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(RequestContext.get().getCurrUserId(), checkRightAppId, "hsas_caltasknewtpl", "47150e89000000ac");
        if (authorizedDataRuleQFilter == null) {
            // With no data rule result, the always-false condition 1 != 1 is added, so the F7
            // opens empty instead of unfiltered.
            qFilter.and("1", "!=", 1);
        } else {
            authorizedDataRuleQFilter.forEach(qFilter::and);
        }
        //按HRQXX0184权限项限制可用组织
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_calpayrolltask", HRQXX0184);
        // Org narrowing uses the permission item in HRQXX0184 rather than the one used for the
        // data rule above; users with all-org permission skip it.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            //只显示有权限组织的模板
            qFilter.and(permFilter);
        }
        qFilters.add(qFilter);
        //设置模板列表的过滤条件
        showParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
        // The calTask=true custom parameter is passed to the template F7 form.
        showParameter.setCustomParam("calTask","true");
        // 设置新手向导的pageId
        kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), showParameter);
        getView().showForm(showParameter);
    }

    //点击模板F7
    private void clickTplF7(ClosedCallBackEvent event){
        Object returnData = event.getReturnData();
        if(returnData instanceof ListSelectedRowCollection){
            Object[] primaryKeyValues = ((ListSelectedRowCollection)returnData).getPrimaryKeyValues();
            if(null != primaryKeyValues && primaryKeyValues.length > 0){
                CalTaskNewTplHelper.manaulExcuteSch(getView(),primaryKeyValues[0]);
            }
        }else if(returnData instanceof Long){
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(returnData);
            baseShowParameter.setShowTitle(false);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, ACTION_EXIT_TO_TPLF7));
            baseShowParameter.setFormId("hsas_caltasknewtpl");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // 设置新手向导的pageId
            kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), baseShowParameter);
            getView().showForm(baseShowParameter);
        }


    }

    /**
     * 确认后再次执行弃用操作
     */
     private void checkDataByAbandon(){
        // The abandon operation is invoked again with confirmed=true, so the operation can tell
        // the repeated call from the first one.
        OperateOption op = OperateOption.create();
        op.setVariableValue(OPPARAM_CONFIRMED, "true");
        getView().invokeOperation(OP_ABANDON,op);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        IListView listview = (IListView)getView();
        ListSelectedRowCollection selectIds = listview.getSelectedRows();
        switch (key) {
            case OP_FINISHTASK:
                if (args.getOperationResult().isSuccess()) {
                    // Finishing refreshes the list only when the whole operation succeeded.
                    this.getView().invokeOperation("refresh");
                }
                break;
            case OP_REVOKEFINISHTASK:
                // Revoke refreshes when at least one selected row passed. Example: 3 rows selected
                // and 1 error or validation message gives 3 > 1, so refresh; 2 rows with 2
                // messages gives no refresh.
                if ((selectIds != null) && (selectIds.size() > 0) && selectIds.size() > args.getOperationResult().getAllErrorOrValidateInfo().size()) {
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    // 打开算发薪向导
    private void clickStepIconHyperLink(HyperLinkClickArgs args){
        // The default link handling is cancelled, so this method alone decides which page opens.
        args.setCancel(true);
        // 1. 判断数据是否存在
        IListView listView = (IListView)getView();
        // The focused row key is turned into a Long through its string form, so keys of any
        // numeric type are accepted.
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOriginalOne("id,calstepcfg.status,name",new QFilter("id","=",pkId).toArray());
        if(task == null){
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // 2. 有“进入向导”权限
        if(!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calpayrolltask", "4KKWM5V9AQIE")){
            String errorTips = ResManager.loadKDString("您没有“薪资核算任务”的“进入向导”权限。", "CalPayrollTaskList_39", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // 3. 有“进入向导”权限数据
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        // The filter starts from the single task id and is narrowed by org and data rules; if the
        // re-query returns nothing, the user lacks data permission for this task.
        QFilter qFilter = new QFilter("id","in",task.getLong("id"));
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,  "hsas_calpayrolltask", "4KKWM5V9AQIE");
        if(!permOrgs.hasAllOrgPerm()){
            qFilter.and(new QFilter("org","in",permOrgs.getHasPermOrgs()));
        }
        List<QFilter> authorizedDataRuleQFilter =
            SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId, "hsas_calpayrolltask", "4KKWM5V9AQIE");
        if (authorizedDataRuleQFilter != null) {
            for(QFilter dataQFilter:authorizedDataRuleQFilter){
                qFilter.and(dataQFilter);
            }
        } else {
            // A null data rule result adds the always-false 1 != 1, so the re-query is empty and
            // the no-permission message is shown.
            qFilter.and("1", "!=", 1);
        }
        // 对数据进行过滤，如果依然有记录，则继续，否则提示没有权限
        DynamicObjectCollection taskColl = taskHelper.queryOriginalCollection("id",qFilter.toArray());
        if(SWCListUtils.isEmpty(taskColl)){
            String errorTips = ResManager.loadKDString("您没有“薪资核算任务”“进入向导”的数据规则权限，请联系管理员。", "CalPayrollTaskList_40", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // 4. 薪资核算任务所关联的算发薪向导的状态为已审核 C
        if(!SWCStringUtils.equals("C",task.getString("calstepcfg.status"))){
            String errorTips = ResManager.loadKDString("薪资核算任务关联的算发薪向导方案不为“已审核”，无法进入向导。", "CalPayrollTaskList_38", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }

        // 打开算发薪向导页面
        FormShowParameter stepPage = new FormShowParameter();
        stepPage.setFormId("hsas_calstep");
        stepPage.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        stepPage.setStatus(OperationStatus.VIEW);
        stepPage.setCustomParam("calTaskId",pkId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_calstep");
        String displayName = mainEntityType.getDisplayName().getLocaleValue();
        // The tab caption joins the wizard's display name and the task name, for example "<wizard
        // name> - <task name>".
        stepPage.setCaption(displayName + " - " + task.getString("name"));
        // The page id includes the task id, so each task's wizard gets its own page id in the form
        // <list page id>_step_<task id>.
        stepPage.setPageId(getView().getPageId() + "_step_" + pkId);
        // 设置新手向导的pageId
        kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), stepPage);
        getView().showForm(stepPage);
    }
    
    /**
     * Opens the clicked task's own form in a new view tab after an existence check. The page id
     * joins the list page id, "form" and the task id, so each task gets its own page id.
     */
    private void clickViewImageHyperLink(HyperLinkClickArgs args) {
        //业务判断
        args.setCancel(true);
        IListView listView = (IListView) getView();
        //当前点击的单据
        Long pkId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        //数据校验
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(pkId, formId);
        if(!cheackIsDeleted){
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("hsas_calpayrolltask");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        baseShowParameter.setPageId(this.getView().getPageId() + "form" + pkId);
        // 设置新手向导的pageId
        kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), baseShowParameter);
        getView().showForm(baseShowParameter);
    }

    /**
     * Opens the calculation table list for the clicked task, built by CalPayrollTaskHelper from
     * this page id and the task id. A failed existence check and a null parameter both show the
     * same "data no longer exists" message.
     */
    private void clickNameHyperLink(HyperLinkClickArgs args){
        //业务判断
        args.setCancel(true);

        IListView listView = (IListView)getView();
        //当前点击的单据
        Long enrollId = Long.valueOf(String.valueOf(listView.getFocusRowPkId()));
        String formId = ((AbstractListView) listView).getBillFormId();
        //数据校验
        boolean cheackIsDeleted = SWCShowFormServiceHelper.isExists(enrollId,formId);
        if(!cheackIsDeleted){
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }

        ListShowParameter showParameter = CalPayrollTaskHelper.getCalTableListForm(this.getView().getPageId(), enrollId);
        if(showParameter == null){
            String errorTips = ResManager.loadKDString("数据已不存在。", "CalPayrollTaskList_0", "swc-hsas-formplugin", new Object[0]);
            getView().showErrorNotification(errorTips);
            return;
        }
        // 设置新手向导的pageId
        kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), showParameter);
        getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        // Only the request icon is handled; it opens the calculation request list with the
        // step-wizard drawer attached.
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {

            // 算发薪导航，打开算发薪请求列表
            case KEY_CALREQUESTICON:
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                kd.swc.hsbp.business.calstep.CalStepHelper.setPageDrawer(getView(), listShowParameter);
                getView().showForm(listShowParameter);
                break;

            default:
                break;
        }
    }
}
