/*
 * Runs a list page of business data records laid out horizontally, where each configured business
 * item gets its own column beside the record's standard fields. The chosen item group id and the
 * ordered item ids come from an application cache, under keys built from this page's id. They
 * shape the cloned entity type, the extra list columns and the per-page data load, and all three
 * must use the same lower-cased item number as key. Row actions (abandon, reject, effective-date
 * update, payroll group update) are first cancelled so a form can open. Its close callback then
 * re-invokes the same operation with a marker option, so the second pass runs through.
 */
package kd.swc.hsas.formplugin.web.bizdata.transversetable;

import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.IEntityOperate;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.DecimalListColumn;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.bizdata.BizDataHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataEntityTypeBillList;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListHelper;
import kd.swc.hsas.business.bizdata.transversetable.BizDataRecordListService;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsas.formplugin.web.bizdatatpl.BizCalTaskCalPeriodRel;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSecurityServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 前端业务数据(横表)列表插件
 *
 */
public final class BizDataRecordListPlugin extends SWCDataBaseList {
    public final Log log = LogFactory.getLog(BizDataRecordListPlugin.class);

    /**
     * Operation key used for the toolbar action, the confirm form's callback id and the re-invoked
     * operation, so all three must stay equal.
     */
    private static final String DONOTHING_UPDATEBSED = "donothing_updatebsed";

    private static final String KEY_BILL_LIST_AP = "billlistap";

    /**
     * Maximum text length given to a text item whose configured datalength is 0.
     */
    private static final int TEXT_DEFAULT_LENGTH = 1000;

    /**
     * Decimal scale given to a numeric item whose scalelimit is empty.
     */
    private static final int NUM_DEFAULT_LENGTH = 10;

    private static final String CLOSE_LABEL = "donothing_close";

    /**
     * Field on the parent page's model that holds the selected item group; several actions read it
     * and need it non-null.
     */
    private static final String BIZITEMGROUP = "bizitemgroup";

    /**
     * Item group details keyed by group id, kept for this plugin instance and shared by column
     * building and entity type building. A null lookup result is stored, but the next call still
     * reloads it because the check is on null.
     */
    private Map<Long, DynamicObject> cacheBizItemMap = new HashMap<>(16);

    /**
     * Data type id to storagetype code, loaded lazily by getCacheDataTypeMap; it stays null until
     * a load returns rows.
     */
    private Map<Long, String> cacheDataTypeMap;

    /**
     * Custom list control built once by createBillList and returned on later calls.
     */
    private BizDataEntityTypeBillList billList;

    /**
     * Option variable set by closedCallBack when it re-invokes an operation; its presence tells
     * beforeDoOperation to let the operation run instead of opening the form again.
     */
    private static final String CALLBACK_INVOKE = "callback_invoke";

    public static final Integer PAGE_SIZE = 100;

    /**
     * Value of the operate field that picks effective-date update entries out of the modification
     * record list.
     */
    private static final String OPERATE_UPDATEBSED = "1";

    /**
     * modeltype value used both as a list filter and as a custom parameter for the modification
     * record lists.
     */
    private static final String MODELTYPE_2 = "2";

    /**
     * Routes toolbar operations. Most are cancelled so a confirm or selection form can open first.
     * The record-view operations are cancelled only when the parent page has no item group;
     * otherwise they carry on to afterDoOperation.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // A re-invoked operation carries CALLBACK_INVOKE, and returning here lets it run without
        // being cancelled a second time.
        if (source.getOption().tryGetVariableValue(CALLBACK_INVOKE, new RefObject())) {
            return;
        }
        switch (operateKey) {
            case CLOSE_LABEL:
                // Close is not cancelled; it closes this page and its parent.
                pageCloseEvent();
                break;
            // 废弃按钮
            case "donothing_abandon":
                args.setCancel(true);
                doAbandon();
                break;
            // 驳回按钮
            case "donothing_reject":
                args.setCancel(true);
                doReject();
                break;
            case DONOTHING_UPDATEBSED:
                args.setCancel(true);
                doUpdateBsedPop();
                break;
            case "donothing_bsedupdaterecord":
            case "donothing_viewmodifyrecord":
            case "donothing_viewmodifyrecordcol":
                // The parent view must exist here; only its item group value is checked.
                DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel()
                    .getValue(BIZITEMGROUP);
                if (SWCObjectUtils.isEmpty(bizItemGroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务数据模板。", "BizDataRecordListPlugin_05",
                            "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            case "donothing_grpupdate":
                args.setCancel(true);
                doPayRollGrpTrans();
                break;
            default:
                break;
        }
    }

    /**
     * Besides the base cleanup, GlobalParam is cleared when the page is destroyed.
     */
    @Override
    public void destory() {
        super.destory();
        GlobalParam.remove();
    }

    /**
     * 更新薪资核算组
     */
    private void doPayRollGrpTrans() {

        // The payroll group form opens only when every selected row passes the filter; e.g. 4
        // selected with 3 matching shows the tip and stops.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) this.getSelectedRows();
        List<Long> payRollGrpTransIdList = filterPayRollGrpTransIdList(selectedRows);
        if (payRollGrpTransIdList.size() != selectedRows.size()){
            this.getView().showTipNotification(ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新薪资核算组。","BizDataRecordListPlugin_07","swc-hsas-formplugin",new Object[0]));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_updatepayrollgroup");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback id equals the operation key, so closedCallBack re-invokes
        // donothing_grpupdate with the chosen group.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_grpupdate"));
        this.getView().showForm(showParameter);
    }

    /**
     * Returns the ids among the selected rows whose status is C and usagecount is 0, as read back
     * through BizDataHelper.
     */
    private List<Long> filterPayRollGrpTransIdList(ListSelectedRowCollection selectedRows){
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }
        // 数据状态=可用，使用次数=0
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        filter.and("status", "=", "C");
        filter.and("usagecount", "=", 0);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_bizdatarecord");

        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> transIdList = bizDataHelper.getBizDataIdList(helper, filter);

        return transIdList;
    }

    /**
     * Adds the same restrictions as filterContainerBeforeF7Select, so column filters and
     * filter-panel lookups offer the same payroll groups and employee groups.
     */
    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
                // 查询薪资核算组时增加权限控制
                setOrgAuthorFilter(filters);
                break;
            case "empgroup.name":
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            default:
                break;
        }

    }

    /**
     * Mirrors filterColumnSetFilter for lookups opened from the filter container.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        switch (fieldName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
                // 查询薪资核算组时增加权限控制
                setOrgAuthorFilter(filters);
                break;
            case "empgroup.name":
                QFilter empGroupFilter =
                    new QFilter("id", "in", SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas"));
                filters.add(empGroupFilter);
                break;
            default:
                break;

        }
    }

    /**
     * 根据业务实体的权限来控制列表上薪资核算组的展示
     * @param qFilters
     */
    public void setOrgAuthorFilter(List<QFilter> qFilters) {
        // 权限对象
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(
            this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_bizdatarecord",
            "47150e89000000ac");
        // A null result or all-org permission adds no filter, so payroll groups stay unrestricted
        // by org; otherwise only groups of the permitted org ids are offered.
        if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
            List<Long> hasPermOrgs = permOrgs.getHasPermOrgs();
            log.info("BizDataRecordListPlugin.setOrgAuthorFilter: hasPermOrgs is {}", hasPermOrgs);
            // 没有所有权限的，仅显示已授权的组织
            QFilter permFilter = new QFilter("org", "in", hasPermOrgs);
            qFilters.add(permFilter);
        }
    }

    /**
     * 业务数据驳回
     */
    private void doReject() {

        // 获取页面选中行
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) this.getSelectedRows();

        // BizDataHelper.filterRejectIdList applies the eligibility rules named in the tip below to
        // the selection.
        SWCDataServiceHelper bizDataRecordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        BizDataHelper helper = new BizDataHelper();
        List<Long> rejectIdList = helper.filterRejectIdList(selectedRows, bizDataRecordHelper);
        if (rejectIdList.size() == 0 || rejectIdList.isEmpty()) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择数据来源为“前端提报”，使用次数为0，数据状态为“可用”的数据。",
                    "BizDataTplListPlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // Both the eligible count and the selection size go to the confirm form; e.g. 3 eligible
        // out of 5 selected gives rejectCount 3 and totalCount 5.
        int rejectCount = rejectIdList.size();

        FormShowParameter showParameter = new FormShowParameter();
        // One confirm form serves reject, abandon and updateBsed, and the operate custom parameter
        // tells it which.
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("rejectCount", rejectCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("operate", "reject");
        showParameter.setCaption(ResManager.loadKDString("驳回确认", "BizDataTplListPlugin_1", "swc-hsas-formplugin",
            new Object[0]));
        // The callback id matches the operation key, so closedCallBack re-invokes donothing_reject
        // with the entered reason.
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_reject"));
        this.getView().showForm(showParameter);
    }

    /**
     * 废弃业务数据
     */
    private void doAbandon() {
        // 获取页面选中行
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) this.getSelectedRows();
        // Only rows whose status is C count. If none qualify the tip is shown and no form opens.
        List<Long> abandonIdList = filterAbandonIdList(selectedRows);

        if (abandonIdList.size() == 0 || abandonIdList.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择数据状态为“可用”的数据。", "BizDataTplListPlugin_8",
                "swc-hsas-formplugin", new Object[0]));
            return;
        }

        int abandonCount = abandonIdList.size();

        // 查询待废弃数据中数据来源为“3”的个数
        QFilter filter = new QFilter("id", "in", abandonIdList);
        // Counts the abandonable rows whose datasources is 3, and that count goes to the confirm
        // form as hpdiCount.
        filter.and("datasources", "=", "3");
        SWCDataServiceHelper recordHelper = new SWCDataServiceHelper("hsas_bizdatarecord");
        DynamicObjectCollection recordbizDatas = recordHelper.queryOriginalCollection("id", new QFilter[] {filter});

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("abandonCount", abandonCount);
        showParameter.setCustomParam("totalCount", selectedRows.size());
        showParameter.setCustomParam("hpdiCount", recordbizDatas.size());
        showParameter.setCustomParam("operate", "abandon");
        showParameter.setCaption(ResManager.loadKDString("废弃确认", "BizDataTplListPlugin_4", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_abandon"));
        this.getView().showForm(showParameter);
    }

    /**
     * Same query pattern as filterPayRollGrpTransIdList, but without the usage count condition.
     */
    private List<Long> filterAbandonIdList(ListSelectedRowCollection selectedRows) {
        List<Long> bizDataIdList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow row : selectedRows) {
            bizDataIdList.add((Long) row.getPrimaryKeyValue());
        }

        // 获取数据状态为“可用”的业务数据
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        filter.and("status", "=", "C");

        SWCDataServiceHelper recurHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

        BizDataHelper bizDataHelper = new BizDataHelper();
        List<Long> abandonIdList = bizDataHelper.getBizDataIdList(recurHelper, filter);
        return abandonIdList;

    }

    /**
     * 页面关闭事件
     */
    private void pageCloseEvent() {
        // Acts only when a parent page exists. Both pages close, and the parent's actions are sent
        // with this response.
        IFormView parentView = this.getView().getParentView();

        // 关闭当前页面及父页面
        if (parentView != null) {
            this.getView().close();
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Narrows the list to records of the selected item group and, when the parent page cache holds
     * bizDataRecordIds, to those ids as well.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        // 缓存列表过滤条件
        cacheColumnFilter(event);

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // 无父页面时不显示数据
            event.getQFilters().add(new QFilter("1", "!=", 1));
            return;
        }

        String parentEntityId = parentView.getEntityId();
        // Any other parent page leaves the filters untouched.
        if (!SWCStringUtils.equals(parentEntityId, "hsas_bizdatarecordlist")) {
            return;
        }

        DynamicObject bizItemGroupObj = (DynamicObject) parentView.getModel().getValue(BIZITEMGROUP);
        if (SWCObjectUtils.isEmpty(bizItemGroupObj)) {
            // Without an item group the list is emptied the same way.
            event.getQFilters().add(new QFilter("1", "!=", 1));
        } else {
            // The filter uses the group id from the app cache, not the model value just checked,
            // so the two must agree for rows to match.
            ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
            Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid", Long.class);
            event.getQFilters().add(new QFilter("bizdataaccesstpl", "=", bizItemGroupId));
        }


        SWCPageCache parentCache = new SWCPageCache(this.getView().getParentView());

        // bizDataRecordIds is a JSON array of ids; e.g. "[101,102]" adds id in {101, 102}. A
        // missing or empty value adds no id filter.
        String bizDataRecordIds = (String) parentCache.get("bizDataRecordIds", String.class);
        if (SWCStringUtils.isNotEmpty(bizDataRecordIds)) {
            JSONArray bizDataRecordIdArray = JSONArray.parseArray(bizDataRecordIds);
            Set<Long> bizDataRecordSet = new HashSet<>(bizDataRecordIdArray.size());
            for (int i = 0; i < bizDataRecordIdArray.size(); i++) {
                bizDataRecordSet.add(bizDataRecordIdArray.getLong(i));
            }
            event.getQFilters().add(new QFilter("id", "in", bizDataRecordSet));
        }

        // 缓存列表过滤条件
        cacheColumnFilter(event);
    }

    /**
     * Turns a confirm form's result into a second run of the same operation, passing the form's
     * values as option variables together with CALLBACK_INVOKE.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A form closed without return data ends here, and the operation is never re-invoked.
        if (returnData == null) {
            return;
        }

        if (SWCStringUtils.equals(actionId, "donothing_grpupdate")) {
            Map<String, Object> rsMap = (Map<String, Object>) returnData;
            if (rsMap.isEmpty()) {
                return;
            }
            OperateOption option = OperateOption.create();
            // Values are read as strings, and a missing key gives null.
            option.setVariableValue("payRollGroupId", MapUtils.getString(rsMap,"payRollGroupId"));
            option.setVariableValue("payRollGroupNumber", MapUtils.getString(rsMap,"payRollGroupNumber"));
            option.setVariableValue("updateMsg", MapUtils.getString(rsMap,"updateMsg"));
            option.setVariableValue(CALLBACK_INVOKE, "true");
            this.getView().invokeOperation("donothing_grpupdate", option);
        }else {
            Map<String, String> rsMap = (Map<String, String>) closedCallBackEvent.getReturnData();
            // Processing continues only when operate is ok; any other result drops the action.
            if (rsMap != null && "ok".equals(rsMap.get("operate"))) {
                OperateOption option = OperateOption.create();
                // userId and pageId are passed to every operation re-invoked in this branch.
                option.setVariableValue("userId", String.valueOf(RequestContext.get().getCurrUserId()));
                option.setVariableValue("pageId", this.getView().getPageId());
                option.setVariableValue(CALLBACK_INVOKE, "true");
                if (SWCStringUtils.equals(actionId, "donothing_reject")) {
                    option.setVariableValue("opreason", rsMap.get("opreason"));
                    option.setVariableValue("pageId", this.getView().getPageId());
                    this.getView().invokeOperation("donothing_reject", option);
                } else if (SWCStringUtils.equals(actionId, "donothing_abandon")) {
                    option.setVariableValue("opreason", rsMap.get("opreason"));
                    this.getView().invokeOperation("donothing_abandon", option);
                }
                // Effective-date update also needs the parent's item group id, so the parent view
                // and its item group must be non-null here.
                if (SWCStringUtils.equals(actionId, DONOTHING_UPDATEBSED)) {
                    option.setVariableValue("description", rsMap.get("description"));
                    option.setVariableValue("updatebsed", rsMap.get("updatebsed"));
                    DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel()
                        .getValue(BIZITEMGROUP);
                    option.setVariableValue(BIZITEMGROUP, bizItemGroup.getString("id"));
                    this.getView().invokeOperation(DONOTHING_UPDATEBSED, option);
                }
            }
        }


    }

    /**
     * Replaces the list's columns with the set built from the cached item group, so item columns
     * follow the first three original columns.
     */
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<IListColumn> columns = args.getListColumns();
        List<IListColumn> newColumns = buildBizDataCloumns(columns);
        args.setListColumns(newColumns);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();

        FormOperate op = (FormOperate) args.getSource();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        List<Object> primaryKeyValues = Arrays.asList(selectedRows.getPrimaryKeyValues());

        switch (operateKey) {
            case "donothing_abandon":
            case "donothing_reject":
            case DONOTHING_UPDATEBSED:
                ((IEntityOperate)op).setCancelRefresh(false);
                break;
            case "donothing_bsedupdaterecord":
                viewBsedUpdateRecord(primaryKeyValues);
                break;
            case "donothing_viewmodifyrecord":
                viewBizDataModifyRecord(primaryKeyValues);
                break;
            case "donothing_viewmodifyrecordcol":
                // The column variant opens records for the focused row only.
                List<Object> focusRows = new ArrayList<>(1);
                focusRows.add(this.getFocusRowPkId());
                viewBizDataModifyRecord(focusRows);
                break;
            case "donothing_grpupdate":
                // The list refreshes only when the payroll group update reports success.
                if (args.getOperationResult().isSuccess()){
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the modification records for the parent's item group in a new tab. With no keys the
     * dataid condition is left out, so every record of the group is listed.
     */
    private void viewBizDataModifyRecord (List<Object> primaryKeyValues) {
        QFilter filter = new QFilter("modeltype", "=", MODELTYPE_2);

        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            filter.and("dataid", "in", primaryKeyValues);
        }
        // Needs a parent page with an item group; beforeDoOperation cancels these actions when the
        // group is empty.
        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel()
            .getValue(BIZITEMGROUP);

        filter.and("bizitemgroup", "=", bizItemGroup.getLong("id"));

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodify_hvall");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            showParameter.setCustomParam("dataids", primaryKeyValues);
        }
        showParameter.setCustomParam("modeltype", MODELTYPE_2);
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        CalStepHelper.setPageDrawer(this.getView(), showParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Plugs in the provider below, so each page of rows gets its item values filled in.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new BizDataRecordLoadDataImpl());

    }


    /**
     * Loads the standard record rows through the base provider, then adds each configured item's
     * values to those same rows.
     */
    public class BizDataRecordLoadDataImpl extends ListDataProvider {
        /**
         * Once isOnlyPK4SelectedAllRows sets it, it stays true for this provider instance, and
         * getData then skips the item lookup.
         */
        boolean isSelectAllRows = false;

        /**
         * Asks the base provider for keys only when all rows are selected, and records that mode.
         */
        @Override
        protected boolean isOnlyPK4SelectedAllRows() {
            // 全选时只查询主键，不补充业务项目数据
            isSelectAllRows = true;
            return true;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // 查询列表基础数据
            DynamicObjectCollection bizDataRecordDatas = super.getData(start, limit);

            // Empty pages and key-only loads are returned unchanged.
            if (bizDataRecordDatas == null || bizDataRecordDatas.size() == 0 || isSelectAllRows) {
                return bizDataRecordDatas;
            }else {
                // A request for just the first row is also returned without item values.
                if(start == 0 && limit == 1) {
                    return bizDataRecordDatas;
                }
                // Adds the item properties to the rows' own type so the service has fields to
                // fill. Nothing changes when the cache has no group or no items.
                BizDataRecordListPlugin.this.addMainEntityType((MainEntityType) bizDataRecordDatas.getDynamicObjectType());

                // 查询横表数据
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                // The cached list holds item ids as strings, in column order.
                List<String> bizItemIdList =
                    (List<String>) appCache.get(BizDataRecordListPlugin.this.getView().getPageId() + "_cachebizitemid", ArrayList.class);
                // Without cached item ids the rows keep only their standard fields.
                if (bizItemIdList == null || bizItemIdList.size() == 0) {
                    return bizDataRecordDatas;
                }

                BizDataRecordListService service = new BizDataRecordListService();
                Map<Long, String> dataTypeMap = BizDataRecordListPlugin.this.getCacheDataTypeMap();
                Set<String> bizItemIdSet = new HashSet<>(bizItemIdList);
                // The service fills the rows in place, so the same collection is returned.
                service.getBizDataRecordDatas(bizDataRecordDatas, dataTypeMap, bizItemIdSet);

                return bizDataRecordDatas;
            }
        }
    }

    /**
     * Replaces the list's entity type with the clone that carries the item properties, so column
     * keys resolve against it.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs event) {
        super.getEntityType(event);

        event.setNewEntityType(this.getEntityType());
    }

    @Override
    public void onGetControl(OnGetControlArgs event) {
        super.onGetControl(event);
        String key = event.getKey();
        Control customControl = null;
        // Only the billlistap control is swapped for the custom list.
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            event.setControl(customControl);
        }
    }

    /**
     * Links on the count fields open usage details. updatetimes first checks the view permission
     * on the record entity.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        Long focusRowPkId = (Long) this.getFocusRowPkId();

        switch (fieldName) {
            case "usagecount":
                args.setCancel(true);
                // false selects hsas_calnonbizdatarel; the nocounttimes case passes true for
                // hsas_noncalbsnocntrel.
                openCalTaskAndCalPeriodRel(focusRowPkId, false);
                break;
            case "nocounttimes":
                args.setCancel(true);
                openCalTaskAndCalPeriodRel(focusRowPkId, true);
                break;
            case "updatetimes":
                args.setCancel(true);
                long userId = RequestContext.get().getCurrUserId();
                // Without the permission an error tip is shown and nothing opens.
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                    this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_bizdatarecord",
                    "3PLJZFCY0TLG");
                if (!permFlag) {
                    String errorTips =
                        ResManager.loadKDString("无“前端业务数据（横表）”的“生效日期更新记录”查看权限，请联系管理员。", "BizDataRecordListPlugin_06",
                            "swc-hsas-formplugin", new Object[0]);
                    this.getView().showErrorNotification(errorTips);

                } else {
                    List<Object> idList = new ArrayList<>(10);
                    idList.add(focusRowPkId);
                    viewBsedUpdateRecord(idList);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Built once per plugin instance; later calls return the same control.
     */
    protected BillList createBillList(String key) {
        if (billList != null) {
            return billList;
        }

        // The control is built on the extended entity type, so it knows the item properties.
        billList = new BizDataEntityTypeBillList(getEntityType());
        billList.setKey(key);
        billList.setEntityId("hsas_bizdatarecord");
        ListView listView = (ListView) this.getView();
        billList.setBillFormId(listView.getBillFormId());
        billList.setView(listView);

        // The root control tree is searched for a control with the same key, so the new list takes
        // its place.
        Container rootControl = (Container) this.getView().getRootControl();

        // 深度替换列表控件
        replaceBillList(rootControl.getItems(), billList);

        return billList;
    }

    /**
     * Searches every container recursively. Within one item list only the first control with a
     * matching key is replaced, and then that level returns.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); i++) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            } else if (control instanceof Container) {
                replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Adds item properties to a clone of the cached hsas_bizdatarecord type rather than to the
     * instance from the metadata cache. It falls back to that instance when no items can be added.
     */
    private MainEntityType getEntityType() {
        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_bizdatarecord");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            log.error("getNewEntityType: ", e1);
            // A clone failure becomes a business exception that carries the full stack trace.
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        if (mainEntityType == null) {
            return mainType;
        }

        MainEntityType returnEntityType = addMainEntityType(mainEntityType);
        if (returnEntityType == null) {
            return mainType;
        }

        return returnEntityType;
    }

    /**
     * Returns null and adds nothing when the cached group id, the item id list, the group detail
     * or its entryentity rows are missing.
     */
    private MainEntityType addMainEntityType(MainEntityType mainEntityType) {

        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid", Long.class);
        if (bizItemGroupId == null) {
            return null;
        }
        List<String> bizItemIdList =
            (List<String>) appCache.get(this.getView().getPageId() + "_cachebizitemid", ArrayList.class);

        if (bizItemIdList == null || bizItemIdList.size() == 0) {
            return null;
        }

        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();

        // Shares cacheBizItemMap with buildBizDataCloumns, so the group detail is read once per
        // group.
        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }

        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return null;
        }

        DynamicObjectCollection bizItemColl =
            bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");

        if (bizItemColl == null || bizItemColl.size() == 0) {
            return null;
        }

        // Indexes each entry's item by its id string, so the cached ids, also strings, can be
        // matched.
        Map<String, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.size());
        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            String bizItemIdStr = bizItemInfo.getString("id");
            bizItemMap.put(bizItemIdStr, bizItemInfo);
        }

        Map<Long, String> dataTypeMap = getCacheDataTypeMap();

        // Properties are added in the cached list's order, and ids not found in the group are
        // skipped.
        for (String bizItemIdStr : bizItemIdList) {
            DynamicObject bizItemObj = bizItemMap.get(bizItemIdStr);
            if (SWCObjectUtils.isEmpty(bizItemObj)) {
                continue;
            }

            DynamicObject dataTypeObj = bizItemObj.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            // An unknown data type id gives null, and addBizItemProp then adds nothing for that
            // item.
            String dataType = dataTypeMap.get(dataTypeId);
            addBizItemProp(bizItemObj, dataType, mainEntityType);
        }

        return mainEntityType;
    }

    /**
     * Returns the cached map when it is non-empty. An empty load is not cached, so the next call
     * queries again.
     */
    private Map<Long, String> getCacheDataTypeMap() {

        if (cacheDataTypeMap != null && cacheDataTypeMap.size() > 0) {
            return cacheDataTypeMap;
        }

        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] dataTypeArray = bizDataRecordListHelper.getDataType();
        if (dataTypeArray == null || dataTypeArray.length == 0) {
            return new HashMap<>(16);
        }

        Map<Long, String> dataTypeMap = new HashMap<>(16);
        for (DynamicObject dataTypeObj : dataTypeArray) {
            long dataTypeId = dataTypeObj.getLong("id");
            // Maps each data type id to its storagetype code, which addBizItemProp and
            // addBizItemColumns compare with SWCShowType codes.
            String dataType = dataTypeObj.getString("storagetype");
            dataTypeMap.put(dataTypeId, dataType);
        }

        cacheDataTypeMap = dataTypeMap;

        return dataTypeMap;
    }

    /**
     * Adds a property that is not stored, named with the item number in lower case to match the
     * column key from addBizItemColumns. The property class follows the storage type, and an
     * unmatched type adds nothing.
     */
    private void addBizItemProp(DynamicObject bizItemObj, String dataType, DynamicObjectType mainEntityType) {
        String bizItemNumber = bizItemObj.getString("number");
        String bizItemName = bizItemObj.getString("name");

        if (SWCShowType.TEXT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            // A datalength of 0 falls back to 1000; e.g. 0 gives 1000 and 200 gives 200.
            property.setMaxLenth(bizItemObj.getInt("datalength") == 0 ? TEXT_DEFAULT_LENGTH
                : bizItemObj.getInt("datalength"));
            mainEntityType.addProperty(property);
        } else if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalProp property = new DecimalProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            // Precision is fixed at 23. Scale comes from scalelimit, e.g. "2" gives 2 and empty
            // gives 10. A non-numeric scalelimit makes parseInt throw NumberFormatException.
            property.setPrecision(23);
            String scalelimit = bizItemObj.getString("scalelimit");
            if (SWCStringUtils.isEmpty(scalelimit)) {
                property.setScale(NUM_DEFAULT_LENGTH);
            } else {
                property.setScale(Integer.parseInt(scalelimit));
            }
            // Zero is displayed rather than hidden, and the property accepts null.
            property.setZeroShow(true);
            property.setEnableNull(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.DATE.getCode().equals(dataType)) {
            DateProp property = new DateProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            mainEntityType.addProperty(property);
        } else if (SWCShowType.AMOUNT.getCode().equals(dataType)) {
            TextProp property = new TextProp();
            property.setName(bizItemNumber.toLowerCase());
            property.setDisplayName(new LocaleString(bizItemName));
            property.setDbIgnore(true);
            property.setMaxLenth(50);
            mainEntityType.addProperty(property);
        }
    }

    /**
     * Builds the columns in order: the first three original columns marked fixed, one column per
     * cached item in cached order, then the original columns from index 4 on. At least three
     * original columns are required. On any missing cache value or group data, the original list
     * is returned with its first three columns already fixed.
     */
    private List<IListColumn> buildBizDataCloumns(List<IListColumn> columns) {
        List<IListColumn> newColumns = new ArrayList<>(10);

        for (int i = 0; i <= 2; i++) {
            columns.get(i).setFixed(true);
            newColumns.add(columns.get(i));
        }

        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        // 查询业务项目组下的业务项目
        ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
        Long bizItemGroupId = (Long) appCache.get(this.getView().getPageId() + "_cachegroupid", Long.class);
        // Without a cached group id the original columns are kept.
        if (bizItemGroupId == null) {
            return columns;
        }
        List<String> bizItemIdList =
            (List<String>) appCache.get(this.getView().getPageId() + "_cachebizitemid", ArrayList.class);

        if (bizItemIdList == null || bizItemIdList.size() == 0) {
            return columns;
        }

        DynamicObject bizItemGroupDetailObj = cacheBizItemMap.get(bizItemGroupId);
        if (bizItemGroupDetailObj == null) {
            bizItemGroupDetailObj = bizDataRecordListHelper.getBizItemInfoByBizItemGroupId(bizItemGroupId);
            cacheBizItemMap.put(bizItemGroupId, bizItemGroupDetailObj);
        }

        if (SWCObjectUtils.isEmpty(bizItemGroupDetailObj)) {
            return columns;
        }

        DynamicObjectCollection bizItemColl =
            bizItemGroupDetailObj.getDynamicObjectCollection("entryentity");

        if (bizItemColl == null || bizItemColl.size() == 0) {
            return columns;
        }

        // 查询dataType集合
        Map<Long, String> dataTypeMap = getCacheDataTypeMap();

        Map<String, DynamicObject> bizItemMap = new HashMap<>(bizItemColl.size());
        for (DynamicObject bizItemObj : bizItemColl) {
            DynamicObject bizItemInfo = bizItemObj.getDynamicObject("bizitem");
            String bizItemIdStr = bizItemInfo.getString("id");
            bizItemMap.put(bizItemIdStr, bizItemInfo);
        }

        // Items whose id is absent from the group's entries get no column.
        for (String bizItemIdStr : bizItemIdList) {
            DynamicObject bizItemInfo = bizItemMap.get(bizItemIdStr);
            if (SWCObjectUtils.isEmpty(bizItemInfo)) {
                continue;
            }

            String bizItemNumber = bizItemInfo.getString("number");
            String bizItemName = bizItemInfo.getString("name");
            DynamicObject dataTypeObj = bizItemInfo.getDynamicObject("datatype");
            long dataTypeId = dataTypeObj.getLong("id");
            String dataType = dataTypeMap.get(dataTypeId);

            addBizItemColumns(bizItemNumber, bizItemName, dataType, newColumns);

        }

        // 追加原列表中第5列及之后的列
        for (int i = 4; i < columns.size(); i++) {
            newColumns.add(columns.get(i));
        }

        return newColumns;
    }

    /**
     * Numeric items get a decimal column that shows zero. Every other storage type, null included,
     * gets a plain column. Key and field key are the lower-cased number, matching the property
     * name.
     */
    private void addBizItemColumns(String number, String name, String dataType, List<IListColumn> columns) {
        if (SWCShowType.NUM.getCode().equals(dataType)) {
            DecimalListColumn decimalCol = new DecimalListColumn();
            decimalCol.setCaption(new LocaleString(name));
            decimalCol.setKey(number.toLowerCase());
            decimalCol.setListFieldKey(number.toLowerCase());
            decimalCol.setZeroShow(true);
            columns.add(decimalCol);
        } else {
            ListColumn column = new ListColumn();
            column.setCaption(new LocaleString(name));
            column.setKey(number.toLowerCase());
            column.setListFieldKey(number.toLowerCase());
            columns.add(column);
        }
    }

    /**
     * Shows usage details for one record. Related ids come from getNonBizDataRecordDatasByIds, and
     * the relation list is filtered by bizdataid in those ids. A null id does nothing.
     */
    private void openCalTaskAndCalPeriodRel(Long bizDataRecordId, boolean isNoCnt) {
        if (bizDataRecordId == null) {
            return;
        }

        Set<Long> bizDataRecordIsSet = new HashSet<>(1);
        bizDataRecordIsSet.add(bizDataRecordId);

        BizDataRecordListHelper bizDataRecordListHelper = new BizDataRecordListHelper();
        DynamicObject[] nonBizDatas = bizDataRecordListHelper.getNonBizDataRecordDatasByIds(bizDataRecordIsSet);
        Set<Long> nonBizDataIdSet = new HashSet<>(16);
        for (DynamicObject nonBizDataObj : nonBizDatas) {
            nonBizDataIdSet.add(nonBizDataObj.getLong("id"));
        }

        // With no related rows the set is empty, and the filter uses an empty in list.
        QFilter filter = new QFilter("bizdataid", "in", nonBizDataIdSet);
        List<QFilter> filters = new ArrayList<>();
        filters.add(filter);

        ListShowParameter showParameter = new ListShowParameter();
        // isNoCnt chooses between the two relation lists.
        if (isNoCnt) {
            showParameter.setBillFormId("hsas_noncalbsnocntrel");
        } else {
            showParameter.setBillFormId("hsas_calnonbizdatarel");
        }
        showParameter.setFormId("bos_listf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("使用详情", "BizDataRecordListPlugin_5",
            "swc-hsas-formplugin", new Object[0]));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));
        showParameter.setCustomParam("pageType", "bizDataRecord");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Opened as a single-select lookup in a 960 by 580 dialog, with BizCalTaskCalPeriodRel
        // added as a plugin.
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        showParameter.setHasRight(true);
        showParameter.addCustPlugin(BizCalTaskCalPeriodRel.class.getName());
        this.getView().showForm(showParameter);
    }

    /**
     * Stores the merged filters as serialized strings under columnFilterList in this page's cache,
     * skipping null entries. With no merged filters the earlier stored value is kept.
     */
    private void cacheColumnFilter(SetFilterEvent event) {
        List<QFilter> filterList = event.getMergeQFilters();
        if (filterList != null && filterList.size() > 0) {
            List<String> columnFilterList = new ArrayList<String>(filterList.size());

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            for (QFilter qFilter : filterList) {
                if (qFilter == null) {
                    continue;
                }
                String comulnFilterStr = qFilter.toSerializedString();
                columnFilterList.add(comulnFilterStr);
            }
            pageCache.put("columnFilterList", columnFilterList);
        }
    }

    /**
     * Shows an error and opens nothing unless every selected row passes updateBsed.
     */
    private void doUpdateBsedPop() {
        if (!updateBsed()) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("仅支持数据状态为“可用”，且使用次数为0的数据更新生效日期。",
                    "NonRecurBizDataListPlugin_08", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        openUpdateBsedPop();
    }

    /**
     * 判断所选数据是否均为“使用次数”为0、“数据状态”为“可用”的数据
     *
     * @return true-是，false-否
     */
    private boolean updateBsed() {
        // 获取页面选中行
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Compares the number of selected keys with the rows found, so the check passes only when
        // each one has status C and usagecount 0; e.g. 3 selected with 2 found returns false.
        List<Object> bizDataIdList = Arrays.asList(selectedRows.getPrimaryKeyValues());

        // 获取“使用次数”为0、“数据状态”为“可用”的业务数据
        QFilter filter = new QFilter("id", "in", bizDataIdList);
        filter.and("status", "=", "C");
        filter.and("usagecount", "=", BigDecimal.ZERO);

        SWCDataServiceHelper nonRecurHelper = new SWCDataServiceHelper("hsas_bizdatarecord");

        BizDataHelper bizDataHelper = new BizDataHelper();
        DynamicObject[] bizDataColl = bizDataHelper.getBizDataColl(nonRecurHelper, filter);

        if (bizDataIdList.size() != bizDataColl.length) {
            return false;
        }

        return true;
    }

    /**
     * Opens the confirm form in updateBsed mode. Its callback id is DONOTHING_UPDATEBSED, so
     * closedCallBack re-invokes that operation with the chosen date and description.
     */
    private void openUpdateBsedPop() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_bizdataopconfirm");
        SWCSecurityServiceHelper.setSwcSecurityFlag(showParameter);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("operate", "updateBsed");
        StyleCss css = new StyleCss();
        css.setWidth("460px");
        css.setHeight("310px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.setCaption(ResManager.loadKDString("请选择生效日期", "NonRecurBizDataListPlugin_02",
            "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, DONOTHING_UPDATEBSED));
        this.getView().showForm(showParameter);
    }

    /**
     * Lists effective-date update entries for the parent's item group, limited to the given record
     * ids when there are any. It needs a parent page with a non-null item group.
     */
    private void viewBsedUpdateRecord(List<Object> primaryKeyValues) {
        DynamicObject bizItemGroup = (DynamicObject) this.getView().getParentView().getModel()
            .getValue(BIZITEMGROUP);

        QFilter filter = new QFilter("operate", "=", OPERATE_UPDATEBSED);
        filter.and("modeltype", "=", MODELTYPE_2);
        filter.and("bizitemgroup", "=", bizItemGroup.getLong("id"));
        // An empty list leaves out the dataid condition, so every update entry of the group is
        // shown.
        if (!CollectionUtils.isEmpty(primaryKeyValues)) {
            filter.and("dataid", "in", primaryKeyValues);
        }

        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_bizdatamodify_hvbsed");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("bos_list");
        showParameter.setCustomParam("modeltype", MODELTYPE_2);
        showParameter.setCaption(ResManager.loadKDString("生效日期更新记录", "BizDataRecordListPlugin_6",
            "swc-hsas-formplugin", new Object[0]));
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(Collections.singletonList(filter));
        this.getView().showForm(showParameter);
    }
}
