/*
 * Drives the salary-approval data area that is embedded in an approval bill page. It builds a tab
 * strip from the bill's template and shows the chosen scheme's content in "flexpanelap4": a
 * pay-detail list, a salary detail or summary report, or a form supplied by an extension. Scheme
 * entries come from scheme cards, from special rules matched against workflow participants, or
 * from default rules. Users can add and remove calculation-person records. The working id sets
 * live in the parent view's SWCPageCache: entryCalTableIds, origCalTableIds, deleteCalTableIds,
 * allAddCalPersons, entryPayDetailIds and LatestItemInfo, and every rebuild re-reads them. Export
 * opens a scheme dialog, renders each chosen scheme into its own panel, asks for confirmation and
 * then exports each recorded report page.
 */
package kd.swc.hsas.formplugin.web.approve;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.report.ReportTaskResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.mvc.report.ReportView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.report.AbstractReportListModel;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRQueryEntityHelper;
import kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin;
import kd.sdk.swc.hsas.common.events.approve.AfterVerifySpecialRuleEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveInvokeReportFormEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDealEventArgs;
import kd.sdk.swc.hsas.common.events.approve.ApproveReferReportDownEventArgs;
import kd.swc.hsas.business.approve.ApproveBillService;
import kd.swc.hsas.business.approve.DefaultApproveBillExtPlugin;
import kd.swc.hsas.business.cal.helper.HSASCalApproveBillHelper;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.dto.ApproveBillAccountDTO;
import kd.swc.hsas.common.dto.ApproveBillSalaryItemDTO;
import kd.swc.hsas.common.enums.SalaryRptItemTypeEnum;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.url.SWCURLHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.OnHoldStatusEnum;
import kd.swc.hsbp.common.enums.PayStateEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that must be opened as a child of a bill page: almost every method reads the parent
 * view's model or page cache, and preOpenForm refuses to open without a parent page id.
 */
public final class HSASCalTableApprovalPlugin extends SWCBaseFormPlugin implements TabSelectListener{

    public final Log logger =  LogFactory.getLog(HSASCalTableApprovalPlugin.class);


    /**
     * Cancelling here keeps the form from opening standalone, where getParentView() would have no
     * bill behind it.
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        String parentPageId = (String) e.getFormShowParameter().getParentPageId();
        if(SWCStringUtils.isEmpty(parentPageId)){
            e.setCancel(true);
        }
    }

    /**
     * The tab listener is attached to the control key "tabap", which is the key createTavPageAp
     * gives the dynamically built tab strip.
     */
    @Override
    public void registerListener(EventObject ev) {
        super.registerListener(ev);
        addItemClickListeners("advcontoolbarap");
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    /**
     * Runs before binding so the dynamic tab metadata is in place, and the "schemeView" map is
     * filled, before afterBindData calls rebuildGrid.
     */
    @Override
    public void beforeBindData(EventObject event) {
        if(isNeedPerm()){
            // 导出操作，特供隐藏
            boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"), "hsas_approvebill", "4730fc9f000004ae");
            String entityId = this.getView().getParentView().getEntityId();
            if(hasPerm && StringUtils.equals("hsas_approvebill",entityId)){
                this.getView().setVisible(Boolean.TRUE, "barexport");
            }else{
                this.getView().setVisible(Boolean.FALSE, "barexport");
            }
        }
        // Puts the items of the generated status panel (the tab strip, or nothing when no template
        // is set) into "flexpanelap4" through a metadata update keyed by that panel id.
        FlexPanelAp panelAp = this.createAbstractFlexPlanAp();
        Map<String,Object> mapHead = new HashMap<>(2);
        mapHead.put("id", "flexpanelap4");
        mapHead.put("items", panelAp.createControl().get("items"));
        this.getView().updateControlMetadata("flexpanelap4", mapHead);

        // Any non-empty "ispreview" parameter counts as preview mode, which hides the whole
        // toolbar so records cannot be added, removed or exported.
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {
            this.getView().setVisible(Boolean.FALSE, "advcontoolbarap");
        }
    }

    /**
     * Rebuilds the report area first and then sets toolbar visibility; the rebuild time is logged
     * in milliseconds.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        long st = System.currentTimeMillis();
        rebuildGrid();
        long ed = System.currentTimeMillis();
        logger.info("-----------------------------");
        logger.info("rebuidGrid time:{}", ed - st);
        this.setFormStatus();
        DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        if (null == approveBillTplDyObj) {
            return;
        }
    }

    /**
     * Tab keys have the form "tabpageap_<i>" (see createTavPageAp), so the text after the first
     * underscore is the tab index, e.g. "tabpageap_2" gives 2. The index is stored in the parent
     * cache so a later rebuildGrid reopens the same tab, then the report for that tab is shown.
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        String subTabKey = event.getTabKey();
        String newStr = subTabKey.substring(subTabKey.indexOf('_') + 1);
        int currentIndex = Integer.parseInt(newStr);
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        pageCache.put("currentIndex",currentIndex);
        Map<String,Integer> entryCalTableIds = (Map<String,Integer>) pageCache.get("entryCalTableIds", Map.class);
        invokeReportForm(entryCalTableIds, currentIndex,false, pageCache);
    }


    /**
     * Add and delete check the same permission item on every click, not only when the buttons are
     * shown. Export is checked only when isNeedPerm says so; otherwise it opens the export dialog
     * directly.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        long currUserId = RequestContext.get().getCurrUserId();
        String controlKey = evt.getItemKey();
        if("bardel".equals(controlKey)) {
            if(SWCPermissionServiceHelper.hasPerm(currUserId,getCheckRightAppId("/UHMBBGZQ65X"), "hsas_approvebill", "4715a0df000000ac")){
                delCalApproveBillEntry();
            }else {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("薪资审批单","CalApproveSelectViewListPlugin_11","swc-hsas-formplugin",new Object[0]),ResManager.loadKDString("修改","HSASCalTableApprovalPlugin_12","swc-hsas-formplugin",new Object[0])));
            }

        } else if ("baradd".equals(controlKey)) {
            if(SWCPermissionServiceHelper.hasPerm(currUserId,getCheckRightAppId("/UHMBBGZQ65X"), "hsas_approvebill", "4715a0df000000ac")) {
                addCalApproveBillEntry();
            }else {
                this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("薪资审批单","CalApproveSelectViewListPlugin_11","swc-hsas-formplugin",new Object[0]),ResManager.loadKDString("修改","HSASCalTableApprovalPlugin_12","swc-hsas-formplugin",new Object[0])));
            }
        }
        if ("barexport".equals(controlKey)) {
            if(isNeedPerm()){
                if(SWCPermissionServiceHelper.hasPerm(currUserId,getCheckRightAppId("/UHMBBGZQ65X"), "hsas_approvebill", "4730fc9f000004ae")){
                    exportApproveBillEntry();
                }else {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("薪资审批单","CalApproveSelectViewListPlugin_11","swc-hsas-formplugin",new Object[0]),ResManager.loadKDString("导出","HSASCalTableApprovalPlugin_14","swc-hsas-formplugin",new Object[0])));
                }
            }else{
                exportApproveBillEntry();
            }
        }
    }

    /**
     * "caltableapproveaddclose" arrives here only after closedCallBack has warned about records
     * without pay details and the user accepted. It then finishes the add with the ids that
     * closedCallBack saved in this view's page cache.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "confirmExport":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    exportData();
                }
                break;
            case "caltableapproveaddclose":
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                    Map<String, Integer> entryMap = (Map) pageCache.get("entryCalTableIds",Map.class);
                    Map<String, Integer> deleteMap = (Map) pageCache.get("deleteCalTableIds",Map.class);
                    String selectRowIdJson = this.getPageCache().get("selectRowIds");
                    List<String> selectRowIds = (List<String>) SerializationUtils.fromJsonString(selectRowIdJson, List.class);

                    // allAddCalPersons collects every id added in this session;
                    // getEntryCalPayDetailIds later queries pay details for all of them.
                    Set<String> allAddCalPersonIds =  (Set<String>) pageCache.get("allAddCalPersons", Set.class);
                    if (CollectionUtils.isEmpty(allAddCalPersonIds)) {
                        allAddCalPersonIds = new HashSet<>(selectRowIds);
                    } else {
                        allAddCalPersonIds.addAll(selectRowIds);
                    }

                    pageCache.put("allAddCalPersons", allAddCalPersonIds);
                    // Order matters: the entry map and pay-detail ids are updated first, then the
                    // cached item statistics, and only then is the grid rebuilt from the updated
                    // cache.
                    updateCache(pageCache, entryMap, deleteMap, selectRowIds);
                    List<Long> addedCalPersonIds = selectRowIds.stream().map(Long::parseLong).collect(Collectors.toList());
                    updateLastedItemInfo(pageCache, addedCalPersonIds, true);
                    rebuildGrid();
                    // Unlike the direct add path in closedCallBack, this path also runs
                    // "refreshoverview" on the parent and pushes the parent's pending actions to
                    // the client.
                    this.getView().getParentView().invokeOperation("refreshoverview");
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            default:
                break;
        }
    }

    /**
     * Handles the results of the three modal dialogs this plugin opens, telling them apart by
     * action id: add (a lookup list selection), delete (a map holding "delCalTableIds") and export
     * (a map holding "exportSchemes" and "exportSeq").
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        Object returnData = e.getReturnData();
        String actId = e.getActionId();
        if(returnData instanceof ListSelectedRowCollection){
            ListSelectedRowCollection collection = (ListSelectedRowCollection)returnData;
            if("caltableapproveaddclose".equals(actId)){
                // Each selection is kept as both Long and String because the database filters take
                // Longs while the cache maps are keyed by Strings.
                List<String> selectRowIdStrings = new ArrayList<>(collection.size());
                List<Long> selectRowIds = new ArrayList<>(collection.size());
                for (ListSelectedRow rowCollection : collection) {
                    Object primaryKeyValue = rowCollection.getPrimaryKeyValue();
                    selectRowIds.add((Long)primaryKeyValue);
                    selectRowIdStrings.add(String.valueOf(primaryKeyValue));
                }
                // Only when the template has a pay-detail scheme (referreport "3") are the
                // selected records counted with paystatus UNCREATE. For example, if 2 of 5
                // selected records have no pay detail yet, a confirm dialog shows 2 and the add
                // continues in confirmCallBack. The ids are saved as JSON because that callback
                // runs in a later request.
                if (isTblContainPayView()) {
                    QFilter filter = new QFilter("id", "in", selectRowIds);
                    filter.and("paystatus", "=", PayStateEnum.UNCREATE.getCode());
                    SWCDataServiceHelper swcDataServiceHelper = new SWCDataServiceHelper("hsas_calperson");
                    int count = swcDataServiceHelper.count(new QFilter[]{filter});
                    if (count > 0) {
                        getPageCache().put("selectRowIds", SerializationUtils.toJsonString(selectRowIdStrings));
                        this.getView().showConfirm(
                                MessageFormat.format(ResManager.loadKDString("已检测到{0}条核算记录未生成发放明细，是否继续添加？",
                                        "HSASCalTableApprovalPlugin_0", "swc-hsas-formplugin", new Object[0]), count),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("caltableapproveaddclose"));
                        return;
                    }
                }

                // When every selected record already has pay details, or the template has no
                // pay-detail scheme, the add is applied at once with the same cache updates as the
                // confirmed path.
                SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
                Set<String> allAddCalPersonIds =  (Set<String>) pageCache.get("allAddCalPersons", Set.class);
                if (CollectionUtils.isEmpty(allAddCalPersonIds)) {
                    allAddCalPersonIds = new HashSet<>(selectRowIdStrings);
                } else {
                    allAddCalPersonIds.addAll(selectRowIdStrings);
                }

                pageCache.put("allAddCalPersons", allAddCalPersonIds);

                Map<String,Integer> entryMap = (Map<String, Integer>) pageCache.get("entryCalTableIds",Map.class);
                Map<String,Integer> deleteMap = (Map<String, Integer>) pageCache.get("deleteCalTableIds",Map.class);
                updateCache(pageCache, entryMap, deleteMap, selectRowIdStrings);
                updateLastedItemInfo(pageCache, selectRowIds, true);
                rebuildGrid();
            }
        }


        // A null return value means the delete dialog was closed without a result, so nothing is
        // removed.
        if("caltableapprovedelclose".equals(actId)){
            Map<String,List<Long>> delCalTableMap = (Map)returnData;
            if(null == delCalTableMap){
                return;
            }
            this.deleteCalApproveBillEntry(delCalTableMap.get("delCalTableIds"));
        }

        if ("caltableapproveexportclose".equals(actId)) {
            Map<String,List<String>> exportCalTableMap = (Map)returnData;
            // The permission is checked again here because the export dialog's result is acted on
            // in a separate request from the button click.
            if(isNeedPerm()){
                boolean hasPerm = SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), getCheckRightAppId("/UHMBBGZQ65X"), "hsas_approvebill", "4730fc9f000004ae");
                if(!hasPerm){
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(ResManager.loadKDString("薪资审批单","CalApproveSelectViewListPlugin_11","swc-hsas-formplugin",new Object[0]),ResManager.loadKDString("导出","HSASCalTableApprovalPlugin_14","swc-hsas-formplugin",new Object[0])));
                    return;
                }
            }
            if(null == exportCalTableMap){
                return;
            }
            List<String> exportSchemes = exportCalTableMap.get("exportSchemes");
            List<String> exportSeqs = exportCalTableMap.get("exportSeq");
            SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
            Map<String,Integer> entryCalTableIds = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
            SWCPageCache curPageCache = new SWCPageCache(this.getView());
            curPageCache.put("exportSchemes", exportSchemes);

            // Builds a "reportflex" container with one child panel "reportflex<seq>" per exported
            // scheme; invokeReportForm in export mode renders each scheme into the panel with its
            // index.
            FlexPanelAp flexPanelAp = new FlexPanelAp();
            flexPanelAp.setKey("reportflex");

            for (String seq : exportSeqs) {
                FlexPanelAp panelAp = new FlexPanelAp();
                panelAp.setKey("reportflex" + seq);
                flexPanelAp.getItems().add(panelAp);
            }

            this.getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());

            // The scheme shown on the cached current tab is not rendered again; every
            // scheme that is rendered records its page id under "reportPage_<schemename>", which
            // exportData reads.
            String currentIndex = (String) pageCache.get("currentIndex", String.class);
            for (String seq : exportSeqs) {
                if (!StringUtils.equals(currentIndex, getTabIndexOfScheme(Integer.parseInt(seq)))) {
                    invokeReportForm(entryCalTableIds, Integer.parseInt(seq), true, pageCache);
                }
            }

            // Nothing is exported yet: the confirm dialog's "confirmExport" callback runs
            // exportData.
            confirmExportTips();
        }
    }

    /**
     * Returns the tab index, as a string, under which the scheme entry at the given position is
     * shown, or null when there is no template.
     */
    private String getTabIndexOfScheme(int seq) {
        DynamicObject tplDy = this.getView().getParentView().getModel().getDataEntity().getDynamicObject("approvebilltplv");
        if (null == tplDy) {
            return null;
        }
        String schemename = tplDy.getDynamicObjectCollection("schemeentryentity").get(seq).getString("schemename");
        Map<String, Integer> schemeViewMap = (Map<String, Integer>) new SWCPageCache(this.getView()).get("schemeView", Map.class);
        return null == schemeViewMap ? null : String.valueOf(schemeViewMap.get(schemename));
    }

    /**
     * Removes the entries this page stored in the application cache under its page id so they do
     * not outlive the page.
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        ISWCAppCache appCache = SWCAppCache.get(this.getView().getPageId());
        appCache.remove("approveStatus");
        appCache.remove("ispreview");
    }


    /**
     * desc:除选定的薪资核算表
     *
     */
    protected void delCalApproveBillEntry(){
        // Opens a modal list of the bill's calculation tasks sized 1024x580; the ids the user
        // picks come back through closedCallBack with action id "caltableapprovedelclose".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_calapprovebilllist");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("1024px");
        styleCss.setHeight("580px");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setCustomParam("calTaskIds", getCalTaskId());
        formShowParameter.setCloseCallBack(new CloseCallBack(this,"caltableapprovedelclose"));
        this.getView().showForm(formShowParameter);
    }

    /**
     * Opens a multi-select lookup limited to the records returned by getMatchCalPersonIds; if that
     * set is empty the filter is an "in" on an empty set. The selection returns through
     * closedCallBack as "caltableapproveaddclose".
     */
    protected void addCalApproveBillEntry(){
        List<Long> calTaskIds = getCalTaskId();
        ListShowParameter listShowParameter = setListShowParam(calTaskIds);

        Set<String> calPersonSetIds = getMatchCalPersonIds();

        Set<Long> calPersonIds = new HashSet<>(16);
        calPersonSetIds.forEach(id ->  calPersonIds.add(Long.parseLong(id)));
        QFilter filter = new QFilter("id", "in", calPersonIds);

        ListFilterParameter listFilterParameter = new ListFilterParameter();
        listFilterParameter.setFilter(filter);
        listShowParameter.setListFilterParameter(listFilterParameter);
        listShowParameter.setCloseCallBack(new CloseCallBack(this,"caltableapproveaddclose"));
        this.getView().showForm(listShowParameter);
    }

    /**
     * Opens the export scheme dialog; its result is handled in closedCallBack under
     * "caltableapproveexportclose".
     */
    private void exportApproveBillEntry(){
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_approveschemeexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "caltableapproveexportclose"));
        this.getView().showForm(formShowParameter);
    }

    /**
     *
     * @Desc 获取符合该薪资审批单模板条件的薪资核算表ids
     * @return 符合条件的核算表 ids
     */
    protected Set<String> getMatchCalPersonIds(){
        // Builds the candidate set from three sources. It starts with records matching
        // getQueryFilters, adds earlier-removed records that pass filterDeleteCalPersonStatus, and
        // takes away ids already on the bill. For example, a query returning {1,2,3} and a removed
        // record 4 that passes gives {1,2,3,4}; with 2 already on the bill the result is {1,3,4}.
        Set<String> calPersonSetIds = new HashSet<>(16);
        QFilter[] filters = this.getQueryFilters();
        DynamicObject[] coll = BusinessDataServiceHelper.load("hsas_calperson", "id", filters);
        for (DynamicObject dynamicObject : coll) {
            Long calPersonId = dynamicObject.getLong("id");
            // Records with id 0 are never offered.
            if(0L != calPersonId){
                calPersonSetIds.add(String.valueOf(calPersonId));
            }
        }

        //check whether the deleteMap not contain the match calpersonids
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String, Integer> deleteMap = (Map) pageCache.get("deleteCalTableIds",Map.class);
        if (!CollectionUtils.isEmpty(deleteMap)) {
            Set<String> calPersonSet = deleteMap.keySet();
            Set<String> calPersonIdSet = filterDeleteCalPersonStatus(calPersonSet);
            calPersonSetIds.addAll(calPersonIdSet);
        }

        Map<String,Integer> map = (Map<String, Integer>) pageCache.get("entryCalTableIds", Map.class);
        Map<String,Integer> entryCalPersonIds = map;
        // When no entry map is cached yet, it is seeded from the parent's "calentryentity" rows,
        // skipping blank or "0" ids. Unlike getEntryCalTablesIds, this does not write
        // origCalTableIds.
        if(entryCalPersonIds == null){
            DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalPersonIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String calPersonId = dynamicObject.getString("calpersonid");
                if(StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId)){
                    entryCalPersonIds.put(dynamicObject.getString("calpersonid"),1);
                }
            }
        }
        // key集合
        Set<String> keySet = entryCalPersonIds.keySet();
        // Writes the entry map back so the seeded copy is reused by later rebuilds and removals.
        pageCache.put("entryCalTableIds",entryCalPersonIds);
        //去除选中的薪资核算记录 返回没选中的
        calPersonSetIds.removeAll(keySet);
        return calPersonSetIds;
    }


    /**
     * 从已删除的核算记录中筛选出有权限且状态允许再次添加的记录
     */
    private Set<String> filterDeleteCalPersonStatus(Set<String> calPersonSet) {
        // Returns the removed records that may be added again. They must pass the user's data rule
        // for hsas_calperson and have one of three calculation states. Stopped-pay records are
        // always excluded, and on-hold records are excluded unless the template allows on-hold.
        Set<String> calPersonIdSet = new HashSet<>(16);

        Set<Long> calPersonIds = new HashSet<>(16);
        calPersonSet.forEach(id ->  calPersonIds.add(Long.parseLong(id)));

        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter calPersonFilter = new QFilter("id", "in", calPersonIds);

        try {
            List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson","47150e89000000ac");
            if (authorizedDataRuleQFilter != null) {
                for (QFilter qFilter : authorizedDataRuleQFilter) {
                    calPersonFilter.and(qFilter);
                }
            } else {
                // When the permission service returns no rule list, an always-false condition
                // makes the query return no rows, so no removed record is offered again.
                calPersonFilter.and(new QFilter("1", "!=", 1));
            }
        } catch (Exception exception) {
            logger.error("invoke hrcs IHRCSDataPermissionService error",exception.getMessage());
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }

        DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        // The template's on-hold flag decides whether on-hold records are acceptable in the loop
        // below.
        boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveBillTplDyObj);

        Set<String> calStateSet = new HashSet<>(16);
        calStateSet.add(CalStateEnum.APPROVALED_NOT_PASS.getCode());//审批不通过
        calStateSet.add(CalStateEnum.AUDIT.getCode());//审批中
        calStateSet.add(CalStateEnum.WAIT_APPROVALED.getCode());//未提交

        DynamicObject[] calPersonArr = helper.query("id,onholdstatus,calstatus", new QFilter[]{calPersonFilter});
        boolean isOnHoldRight;
        boolean isCalState;
        for (DynamicObject calPersonDy : calPersonArr) {
            // Worked case: a record in stopped-pay status always fails. An on-hold record fails
            // only when the template's on-hold flag is false. Any other hold status passes as long
            // as the calculation state is in calStateSet.
            isOnHoldRight = !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()), calPersonDy.getString("onholdstatus"));
            if (isOnHoldRight && !isOnHold) {
                isOnHoldRight = !SWCStringUtils.equals(String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode()), calPersonDy.getString("onholdstatus"));
            }

            isCalState = calStateSet.contains(calPersonDy.getString("calstatus"));
            if (isOnHoldRight && isCalState) {
                calPersonIdSet.add(String.valueOf(calPersonDy.getLong("id")));
            }
        }
        return calPersonIdSet;
    }

    /**
     * Configures a modal lookup list (bos_listf7 over hsas_approvecalpersonf7) that allows several
     * rows to be picked. The calTaskIds and pageType custom parameters are handed to that list
     * page.
     */
    protected ListShowParameter setListShowParam(List<Long> calTaskIds) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hsas_approvecalpersonf7");
        listShowParameter.setCaption(ResManager.loadKDString("薪资核算记录","HSASCalTableApprovalPlugin_1","swc-hsas-formplugin", new Object[0]));
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        listShowParameter.setCustomParam("calTaskIds", calTaskIds);

        new SWCDataServiceHelper("hsas_calpayrolltask");

        listShowParameter.setCustomParam("pageType","approvecalperson");
        return listShowParameter;
    }

    /**
     * 移除选中项
     * @param selectRowsId 选中项
     *
     */
    protected void deleteCalApproveBillEntry(List<Long> selectRowsId){
        // A null or empty selection leaves the cache and grid untouched.
        if(selectRowsId == null || selectRowsId.isEmpty()) {
            return;
        }
        this.dealDeleteEntryInfo(selectRowsId);
        rebuildGrid();
    }

    /**
     * desc ： delete selected row
     *
     * @param selectRowsId selectRowsId
     */
    protected void dealDeleteEntryInfo(List<Long> selectRowsId) {
        // Assumes rebuildGrid has already cached both entryCalTableIds and origCalTableIds,
        // because the loop calls methods on both maps without null checks.
        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        Map<String, Integer> map = (Map) pageCache.get("entryCalTableIds",Map.class);
        // orig map
        Map<String, Integer> origMap = (Map) pageCache.get("origCalTableIds",Map.class);

        Map<String, Integer> deleteMap = (Map) pageCache.get("deleteCalTableIds",Map.class);

        Set<Long> needRemovedCalPersonIds = new HashSet<>(selectRowsId.size());
        for (Long id : selectRowsId) {
            String idStr = String.valueOf(id);
            map.remove(idStr);

            // Only ids present in the origCalTableIds snapshot (the one saved by the last
            // rebuildGrid) are recorded in deleteCalTableIds and lower the cached item statistics;
            // other ids are simply dropped from the entry map.
            if (origMap.containsKey(idStr)) {
                needRemovedCalPersonIds.add(id);
                if (CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap = new HashMap<>(16);
                    deleteMap.put(idStr,1);
                } else {
                    // add delete calTable
                    deleteMap.put(idStr,1);
                }
            }
        }

        pageCache.put("deleteCalTableIds",deleteMap);
        pageCache.put("entryCalTableIds",map);

        // Subtracts the removed records' item counts from LatestItemInfo so the report's
        // empty-column and zero-column filtering stays consistent with the records still on the
        // bill.
        updateLastedItemInfo(pageCache, needRemovedCalPersonIds, false);

        // Pay-detail ids are recomputed from the remaining entries, and the cached overview list
        // is dropped so it is rebuilt from the new ids.
        Map<String,Integer> entryPayDetailsIdMap = queryPayDetailIdList(map);

        pageCache.put("entryPayDetailIds",entryPayDetailsIdMap);

        pageCache.remove("approveBillOverViewList");
    }

    /**
     * Updates the cached LatestItemInfo item statistics in place instead of recomputing them. The
     * given records are resolved to distinct calresultid values, and their per-item zero and
     * non-zero counts are added or subtracted. Nothing happens when no rows are found or no
     * statistics were cached. Example: total 10 with item A at zero 3, other 5; adding 2 results
     * where A is zero 0, other 2 gives total 12, zero 3, other 7.
     */
    private void updateLastedItemInfo(SWCPageCache pageCache, Collection<Long> calPersonIds, boolean isAdded) {
        ApproveBillAccountDTO cacheApproveBillAccountDTO = (ApproveBillAccountDTO) pageCache.get("LatestItemInfo", ApproveBillAccountDTO.class);

        DynamicObjectCollection calPersonDys = HRBaseServiceHelper.create("hsas_calperson")
                .queryOriginalCollection("calresultid",new QFilter("id","in",calPersonIds).toArray());

        if(calPersonDys == null || calPersonDys.size() == 0 || cacheApproveBillAccountDTO == null){
            return;
        }
        Set<Long> calTableIds = calPersonDys.stream().map(calPersonDy -> calPersonDy.getLong("calresultid")).collect(Collectors.toSet());

        ApproveBillAccountDTO tmpApproveBillAccountDTO = ApproveBillService.getItemInfoInCalTable(calTableIds);

        int totalNum = cacheApproveBillAccountDTO.getTotalItemAccount();
        // The total changes by the number of distinct calresultid values, not by the number of
        // person ids passed in.
        totalNum = isAdded ? totalNum + calTableIds.size() : totalNum - calTableIds.size();
        cacheApproveBillAccountDTO.setTotalItemAccount(totalNum);
        for (Map.Entry<String, ApproveBillSalaryItemDTO> cacheApproveBillAccountDTOEntry : cacheApproveBillAccountDTO
            .getApproveBillSalaryItemDTOMap().entrySet()) {

            ApproveBillSalaryItemDTO cacheApproveBillSalaryItemDTO = cacheApproveBillAccountDTOEntry.getValue();
            if (cacheApproveBillSalaryItemDTO == null) {
                continue;
            }
            cacheApproveBillSalaryItemDTO.setTotalItemAccount(totalNum);
            ApproveBillSalaryItemDTO tmpApproveBillSalaryItemDTO = tmpApproveBillAccountDTO.getApproveBillSalaryItemDTOMap()
                .get(cacheApproveBillAccountDTOEntry.getKey());
            if (tmpApproveBillSalaryItemDTO == null) {
                continue;
            }
            int zeroAccount = 0;
            int otherAccount = 0;
            if (isAdded) {
                zeroAccount = cacheApproveBillSalaryItemDTO.getZeroItemAccount()+tmpApproveBillSalaryItemDTO.getZeroItemAccount();
                otherAccount = cacheApproveBillSalaryItemDTO.getOtherItemAccount()+tmpApproveBillSalaryItemDTO.getOtherItemAccount();
            } else {
                zeroAccount = cacheApproveBillSalaryItemDTO.getZeroItemAccount()-tmpApproveBillSalaryItemDTO.getZeroItemAccount();
                otherAccount = cacheApproveBillSalaryItemDTO.getOtherItemAccount()-tmpApproveBillSalaryItemDTO.getOtherItemAccount();
            }
            cacheApproveBillSalaryItemDTO.setZeroItemAccount(zeroAccount);
            cacheApproveBillSalaryItemDTO.setOtherItemAccount(otherAccount);
        }

        // When records are added, items that occur only in the new results are added to the
        // statistics with the new total; keys are copied into a LinkedHashSet first so removeAll
        // does not change the helper's map.
        if(isAdded){
            Set<String> addedItemKeys = new LinkedHashSet<>(tmpApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().keySet());
            addedItemKeys.removeAll(cacheApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().keySet());
            for(String addedItemKey : addedItemKeys){
                ApproveBillSalaryItemDTO approveBillSalaryItemDTO = tmpApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().get(addedItemKey);
                if (approveBillSalaryItemDTO == null) {
                    continue;
                }
                approveBillSalaryItemDTO.setTotalItemAccount(totalNum);
                cacheApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().put(addedItemKey, approveBillSalaryItemDTO);
            }
        }

        // delete
        cacheApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().values().removeIf(
            approveBillSalaryItemDTO -> approveBillSalaryItemDTO.getOtherItemAccount() == 0  && approveBillSalaryItemDTO.getZeroItemAccount() == 0);

        pageCache.put("LatestItemInfo", cacheApproveBillAccountDTO);
    }

    /**
     * Flattens the pay-detail ids of every key in the given map into a LinkedHashMap with value 1,
     * the same id-to-1 shape used for the other cached id sets; an empty map yields an empty
     * result.
     */
    private Map<String, Integer> queryPayDetailIdList(Map<String, Integer> deleteMap) {
        Map<String,Integer> entryCalPayDetailIds = new LinkedHashMap<>(16);

        Set<Long> selectRowsIds = new HashSet<>(16);
        Set<String> selectRowsIdSet = deleteMap.keySet().stream().collect(Collectors.toSet());
        for (String id : selectRowsIdSet) {
            selectRowsIds.add(Long.parseLong(id));
        }

        Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(selectRowsIds);
        Set<Map.Entry<Long, Set<Long>>> entries = payDetails.entrySet();
        Iterator<Map.Entry<Long, Set<Long>>> iterator = entries.iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, Set<Long>> next = iterator.next();
            Set<Long> payDetailIdSet = next.getValue();
            for (Long payDetailId : payDetailIdSet) {
                entryCalPayDetailIds.put(payDetailId.toString(),1);
            }
        }

        return entryCalPayDetailIds;
    }

    private void addSearchListener() {
    }

    /**
     * desc:平铺布局
     *
     * @return FlexPanelAp
     */
    private FlexPanelAp createAbstractFlexPlanAp() {
        // Wraps the generated tab strip in a panel keyed "flexstatus"; when there is no template
        // or no tab, the panel has no items.
        FlexPanelAp statusPanelAp = new FlexPanelAp();
        statusPanelAp.setKey("flexstatus");
        TabAp createDynamicTabAp = createDynamicTabAp();
        if (createDynamicTabAp != null) {
            statusPanelAp.getItems().add(createDynamicTabAp);
        }

        return statusPanelAp;
    }

    /**
     * desc:创建tab
     *
     * @return TabAp 标签页控件
     */
    private  TabAp createDynamicTabAp() {
        // Picks where the tabs come from. Opening mode "1" or preview uses the template's scheme
        // entries directly. Otherwise the special rules are tried first, then the default rules.
        // If neither yields a tab, an error is shown and the parent's data panels are hidden and
        // collapsed.
        IFormView parentView = this.getView().getParentView();
        // 自定义参数
        SWCPageCache parentPageCache = new SWCPageCache(parentView);
        String openway = (String) parentPageCache.get("openway", String.class);
        DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDy = dataEntity.getDynamicObject("approvebilltplv");
        TabAp tabAp = null;
        if (null == approveBillTplDy) {
            return tabAp;
        }
        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");

        if ("1".equals(openway) || StringUtils.isNotEmpty(ispreview)) {
            // 按方案卡片显示
            parentPageCache.put("openway",openway);
            DynamicObjectCollection schemeCardEntryDys = approveBillTplDy.getDynamicObjectCollection("schemeentryentity");
            tabAp = createTavPageAp(schemeCardEntryDys,"schemename");
        } else {
            DynamicObjectCollection specialEntryDys = approveBillTplDy.getDynamicObjectCollection("specialentryentity");
            if ( !specialEntryDys.isEmpty()) {
                tabAp = createTavPageApBySpecialRule(specialEntryDys,tabAp);
            }
            if(null == tabAp){
                //根据默认规则
                DynamicObjectCollection defaultRuleEntryDys = approveBillTplDy.getDynamicObjectCollection("defaultruleentity");
                tabAp = createTavPageAp(defaultRuleEntryDys,"defaultschemename");
            }
            if(null == tabAp){
                this.getView().getParentView().showErrorNotification(ResManager.loadKDString("根据薪资审批单模板未匹配到相应审批视图，无法正常进行数据展示。请联系审批单提交人进行处理。","HSASCalTableApprovalPlugin_13", "swc-hsas-formplugin", new Object[0]));
                this.getView().getParentView().setVisible(Boolean.FALSE, "advconchildpanelap");
                Container overViewPanel = this.getView().getParentView().getControl("overallview");
                Container dataPanel = this.getView().getParentView().getControl("flexpanelap7");
                overViewPanel.setCollapse(true);
                dataPanel.setCollapse(true);
                this.getView().getParentView().updateView("advconchildpanelap");
                this.getView().getParentView().updateView("overallview");
                this.getView().getParentView().updateView("flexpanelap7");
            }
            // In the rule-based path the template field on the parent is always hidden, and
            // because the parent is another view, sendFormAction is needed to push these changes
            // to the client.
            this.getView().getParentView().setVisible(Boolean.FALSE, "approvebilltplv");
            this.getView().getParentView().updateView("approvebilltplv");
            this.getView().sendFormAction(this.getView().getParentView());
        }
        return tabAp;
    }

    /**
     * Decides whose identity the special rules are matched against, in this order. It uses the
     * original owner when the current user acts as a workflow agent, then the original sender when
     * the parent cached a workflow message id, then the coordination relation, and finally the
     * current user. Some branches return the first matching rule; in the "noTransfer" branches a
     * match only sets the tab and the loop goes on, so a later matching rule replaces it.
     */
    protected TabAp createTavPageApBySpecialRule(DynamicObjectCollection specialEntryDys, TabAp tabAp) {
        // 待审批人
        String businessId = this.getView().getParentView().getModel().getDataEntity().getString("id");
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        Long ownerId = getOrigAuditorIdOfAgent(userId, businessId, "participant");
        logger.info("createTavPageApBySpecialRule ownerId= {}", ownerId);

        String wfMessageIdStr = this.getView().getParentView().getPageCache().get("wfMessageId");
        logger.info("createTavPageApBySpecialRule wfMessageIdStr = {}",wfMessageIdStr);

        Map<String, Long> coordRelateApproverMap = getCoordRelateApprover(userId, businessId, "coordinate");
        logger.info("createTavPageApBySpecialRule cordOrigOwnerId = {}",coordRelateApproverMap);

        for (DynamicObject specialDy : specialEntryDys) {

            DynamicObjectCollection approveSpecialRules = specialDy.getDynamicObjectCollection("approvespecialruleentity");
            // Delegated approval: the owner's employee is tested against each rule, and the first
            // match returns its agent tabs (or approval tabs when no agent entries exist); a
            // non-match moves to the next rule.
            if ( null != ownerId && 0 != ownerId) {
                Long employeeId = EmployeeHelper.getEmployeeIdByUserId(ownerId);
                int count = queryResultCount(specialDy, employeeId);
                if (count > 0) {
                    return getSpecialTabAp(specialDy, approveSpecialRules);
                }

                continue;
            }

            // Opened from a workflow message: a transferred task matches on the original owner and
            // returns on the first hit, while an untransferred one matches on the resolved user
            // and keeps looking.
            if(StringUtils.isNotEmpty(wfMessageIdStr)){
                Long wfMessageId = Long.parseLong(wfMessageIdStr);
                Map<String,Long> origOwnerIdMap =  getFUserIdFromWfMessage(wfMessageId);

                Long origUserId = origOwnerIdMap.get("hasTransfer");
                if ( null != origUserId && 0 != origUserId){
                    int count = getMeetCondCount(specialDy, origUserId);
                    if (count>0){
                        return getSpecialTabAp(specialDy, approveSpecialRules);
                    }

                    continue;
                }
                Long agentUserId = origOwnerIdMap.get("noTransfer");
                int count = getMeetCondCount(specialDy, agentUserId);
                if (count>0){
                    tabAp = createTavPageAp(approveSpecialRules, "apvspecialschename");
                    continue;
                }
            }else if(MapUtils.isNotEmpty(coordRelateApproverMap)){
                Long origUserId = coordRelateApproverMap.get("hasTransfer");
                if ( null == origUserId || 0 == origUserId){
                    Long agentUserId = coordRelateApproverMap.get("noTransfer");
                    int count = getMeetCondCount(specialDy, agentUserId);
                    if (count>0){
                        tabAp = createTavPageAp(approveSpecialRules, "apvspecialschename");
                    }
                } else {
                    int count = getMeetCondCount(specialDy , origUserId);
                    if (count>0){
                        return getSpecialTabAp(specialDy, approveSpecialRules);
                    }
                }
            }else {
                //先查询当前用户是否符合，如果符合，则展示，不符合就展示默认的
                Long currUserId = RequestContext.get().getCurrUserId();
                Long employeeId = EmployeeHelper.getEmployeeIdByUserId(currUserId);
                int count = queryResultCount(specialDy, employeeId);
                if ( count > 0 ) {
                    tabAp = createTavPageAp(approveSpecialRules, "apvspecialschename");
                    break;
                }
            }
        }
        return tabAp;
    }

    /**
     * Maps a user id to an employee id and then runs the rule's condition for that employee.
     */
    private int getMeetCondCount(DynamicObject specialDy, Long userId) {
        Long employeeId = EmployeeHelper.getEmployeeIdByUserId(userId);
        return queryResultCount(specialDy, employeeId);
    }

    /**
     * Agent rule entries take priority; their tab names come from "agespecialschename", approval
     * entries from "apvspecialschename". Either way the names must equal a scheme entry's
     * "schemename" for invokeReportForm to find it.
     */
    private TabAp getSpecialTabAp(DynamicObject specialDy, DynamicObjectCollection approveSpecialRules) {
        TabAp tabAp = null;
        DynamicObjectCollection agentSpecialRules = specialDy.getDynamicObjectCollection("agentspecialruleentity");
        if(agentSpecialRules.isEmpty()){
            tabAp = createTavPageAp(approveSpecialRules, "apvspecialschename");
        }else {
            tabAp = createTavPageAp(agentSpecialRules, "agespecialschename");
        }
        return tabAp;
    }

    /**
     * Resolves the original sender behind a workflow message in three queries on the workflow
     * database. It reads the message's business data id (first non-zero value), takes the earliest
     * receiver-record sender for it, and then uses that sender's coordination owner if one exists.
     * It returns an empty map when no sender is found, otherwise the result of getFinalSenderId.
     */
    private Map<String,Long> getFUserIdFromWfMessage(Long wfMessageId){
        String sql = "select fsender, fbizdataid from t_wf_message where fid = ?";
        Object[] params = new Object[]{wfMessageId};
        Long bizDataId = null;
        DataSet ds = DB.queryDataSet("getFSenderFromWfMessage", DBRoute.workflow, sql, params );
        try{
            for(Row row : ds){
                bizDataId = row.getLong("fbizdataid");
                if (null != bizDataId  && 0 != bizDataId){
                    break;
                }
            }
        }finally {
            ds.close();
        }

        // 工作流消息接收表t_wf_msgreceiver 一个业务单据对应多条消息接收记录
        Long wfMsgReceSenderId = null;
        if( null != bizDataId ){
             wfMsgReceSenderId = queryStartSenderId(bizDataId);
        }

        //获取最终的发送人id
        Map<String,Long> origOwnerIdMap = new HashMap<>(16);
        if(null != wfMsgReceSenderId){
            // 查询协同表
            sql = "select t.fownerid as ownerId from t_wf_participant t where t.ftype = 'coordinate' and t.fuserid = ? and t.ftaskid = ?";
            params = new Object[]{wfMsgReceSenderId, bizDataId};
            Long ownerId = getOwnerId(params, sql);
            if(null != ownerId && 0 != ownerId){
                origOwnerIdMap = getFinalSenderId(bizDataId,ownerId);
            }else {
                origOwnerIdMap = getFinalSenderId(bizDataId,wfMsgReceSenderId);
            }
        }

        return origOwnerIdMap;
    }

    /**
     * Reads participant rows of the given user for the task. A row with a non-zero owner goes
     * under "hasTransfer", otherwise the row's user id goes under "noTransfer". With several rows
     * the last one of each kind wins, and both keys can be present.
     */
    private Map<String,Long> getFinalSenderId(Long bizDataId,Long wfMsgReceSenderId) {
        Map<String,Long> origOwnerIdMap = new HashMap<>(1);
        Long finalSenderId = null;
        String sql = "select fuserid, fownerid from t_wf_participant t where t.ftype = 'participant' and t.fuserid = ? and t.ftaskid = ?";
        Object[] params = new Object[]{wfMsgReceSenderId, bizDataId};
        DataSet ds = DB.queryDataSet("getFUserIdWfParticipant", DBRoute.workflow, sql, params);
        try{
            for(Row row : ds){
                Long ownerId = row.getLong("fownerid");
                Long userId = row.getLong("fuserid");
                if (null != ownerId  && 0 != ownerId){
                    finalSenderId = ownerId;
                    origOwnerIdMap.put("hasTransfer", finalSenderId);
                }else {
                    //获取原始人ID
                    finalSenderId = userId;
                    origOwnerIdMap.put("noTransfer", finalSenderId);
                }
            }
        }finally {
            ds.close();
        }
        return origOwnerIdMap;
    }

    /**
     * Returns the sender of the earliest receiver record (ordered by creation date) for the
     * business data id, or null when there are none. It also stores that sender as "finalSenderId"
     * in the parent page cache; the sender string must parse as a long.
     */
    private Long queryStartSenderId(Long bizDataId){
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        String sql = "select fsender from t_wf_msgreceiver where fbizdataid = ? order by fcreatedate asc";

        Object[] params = new Object[]{bizDataId};
        DataSet ds = DB.queryDataSet("getFUserIdFromWfMessage", DBRoute.workflow, sql, params);

        try{
            if(ds.isEmpty()){
                return null;
            }

            List<String> sendIdList = new ArrayList<>();
            for (Row row : ds) {
                String finalSenderId = row.getString("fsender");
                sendIdList.add(finalSenderId);
            }
            if ( CollectionUtils.isEmpty(sendIdList) ) {
                return null;
            }
            // 首次工作流产生
            String startSendId = sendIdList.get(0);
            pageCache.put("finalSenderId", startSendId);
            return Long.parseLong(startSendId);
        }finally {
            ds.close();
        }
    }

    /**
     * @Desc 当前审批单的待处理人可能是工作流代理人,获取原始待处理人
     * @param userId 待办处理人
     * @param businessId  审批单id
     * @return 原始的业务处理人id (委托)
     */
    private Long getOrigAuditorIdOfAgent(Long userId, String businessId, String type){
        // Returns the owner recorded for this user on the bill's workflow tasks with the given
        // participant type, or null when there is no row; callers also treat 0 as "not delegated".
        String sql = "select a.fownerid ownerId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where b.fbusinesskey = ? and a.ftype = ? and a.fuserid = ?";
        Object[] params = new Object[]{businessId, type, userId};
        Long ownerId = getOwnerId(params, sql);
        return ownerId;
    }

    /**
     *
     * @param userId 待办处理人
     * @param businessId  审批单id
     * @return 原始的业务处理人id　（协同）coordinate_relate_approver
     */
    public Map<String, Long> getCoordRelateApprover(Long userId, String businessId, String type){
        // Finds whom the user coordinates for on this bill, then reads that owner's participant
        // rows and sorts them into "hasTransfer" or "noTransfer" as getFinalSenderId does. The map
        // stays empty when the user has no coordination row.
        Map<String, Long> coordRelateApproverMap = new HashMap<>(1);
        // 当前审批单的处理人是被协同人,获取协同的人
        String sql = "select a.fownerid ownerId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where b.fbusinesskey = ? and a.ftype = ? and a.fuserid = ?";
        Object[] params = new Object[]{businessId, type, userId};
        Long ownerId = getOwnerId(params, sql);
        Long coordRelateApproverId = null;
        if ( ownerId != null) {
            sql = "select a.fownerid ownerId, a.fuserid userId from t_wf_participant a inner join t_wf_task b on a.ftaskid = b.fid where a.ftype = 'participant' and b.fbusinesskey = ? and a.fuserid = ?";
            params = new Object[]{businessId, ownerId};
            DataSet ds = DB.queryDataSet("getAuditorIdOfCord", DBRoute.workflow, sql, params);
            try{
                for (Row row : ds) {
                    ownerId = row.getLong("ownerId");
                    userId = row.getLong("userId");
                    if (null != ownerId  && 0 != ownerId){
                        coordRelateApproverId = ownerId;
                        coordRelateApproverMap.put("hasTransfer",coordRelateApproverId);
                    }else {
                        //获取原始人ID
                        coordRelateApproverId = userId;
                        coordRelateApproverMap.put("noTransfer", coordRelateApproverId);
                    }
                }
            } finally{
                ds.close();
            }
        }
        return coordRelateApproverMap;
    }

    /**
     * Stops at the first row with a non-zero owner. If none has one, the last row's value is
     * returned, which may be 0 or null, so callers test for both.
     */
    private Long getOwnerId(Object[] params, String sql) {
        Long ownerId = null;
        DataSet ds = DB.queryDataSet("getOwnerId", DBRoute.workflow, sql, params);
        try {
            for(Row row : ds){
                ownerId = row.getLong("ownerId");
                if (null != ownerId && 0 != ownerId){
                    break;
                }
            }
        }finally {
            ds.close();
        }
        return ownerId;
    }

    /**
     * @Desc 查询结果数量
     * @param specialDy       薪资审批单模板 --特殊规则分录信息
     * @param employeeId      人员信息id
     */
    protected int queryResultCount(DynamicObject specialDy , Long employeeId){
        // 获取配置查询条件
        String condition = specialDy.getString("condition");
        // 自定义用户查询条件
        FilterCondition filterCondition  = (FilterCondition) SerializationUtils.fromJsonString(condition, FilterCondition.class);

        // 以人员信息实体 合并限定该用户
        QueryEntityType entityType = (QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_approvespclrlquery");

        // 将筛选条件转为QFilter
        QFilter filter = PermCommonUtil.getQFilterFromFilterCondition(entityType, filterCondition);

        // 限定该用户
        filter.and(new QFilter("id","=",employeeId));
        // Counts whether the employee meets a special rule. The rule's stored FilterCondition JSON
        // is turned into a QFilter on the query entity hsas_approvespclrlquery and narrowed to
        // this employee id. A positive count is then passed to the afterVerifySpecialRule
        // extension, which can veto it by setting conformRule to false; the method then returns 0.
        logger.info("queryResultCount filter={}", filter.toString());

        //执行查询
        long st = System.currentTimeMillis();
        List<Object> pkObjList = HRQueryEntityHelper.getInstance().queryAllPkByKSql(entityType, new QFilter[] { filter }, null);
        int dataCount = pkObjList == null ? 0: pkObjList.size();
        long ed = System.currentTimeMillis();
        logger.info("queryResultCount entityType.getQueryDataCount time:{}", ed - st);
        logger.info("queryResultCount entityType.getQueryDataCount dataCount:{}", dataCount);
        if(dataCount > 0 ){
            logger.info("begin event");
            AfterVerifySpecialRuleEventArgs event = new AfterVerifySpecialRuleEventArgs(this.getView().getParentView().getModel().getDataEntity(true), Boolean.TRUE);
            event.setSpecialDy(specialDy);
            afterVerifySpecialRule(event);
            logger.info("event conformRule {}", String.valueOf(event.getConformRule()));
            if(!event.getConformRule()){
                // 没有按规则
                dataCount = 0;
            }
        }
        return dataCount;
    }

    /**
     * Dispatches the rule-check event to IApproveBillExtPlugin implementations through the HR
     * plugin proxy, with DefaultApproveBillExtPlugin given as the default.
     */
    private void afterVerifySpecialRule(AfterVerifySpecialRuleEventArgs event) {
        HRPluginProxy<IApproveBillExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillExtPlugin(),
            IApproveBillExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(v -> {
            v.afterVerifySpecialRule(event);
            return null;
        });
        logger.info("end event");
    }

    /**
     * Builds tab strip "tabap" with one page "tabpageap_<i>" per entry, named from the given
     * field. It also records name-to-index pairs in this view's "schemeView" cache, which
     * invokeReportForm uses to map a tab index back to a scheme entry. Duplicate names keep the
     * last index, and the cached map is added to, not reset. An empty collection returns null so
     * the caller can fall back to the next rule source.
     */
    protected TabAp createTavPageAp(DynamicObjectCollection schemeEntryEntity, String name) {
        TabAp tabAp = new TabAp();
        tabAp.setKey("tabap");
        tabAp.setTabStyle(1);
        tabAp.setShowDropdownIcon(true);
        for (int i = 0; i < schemeEntryEntity.size(); i++) {
            DynamicObject dynamicObject = schemeEntryEntity.get(i);
            String schemename = dynamicObject.getString(name);

            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey("tabpageap_" + i);
            tabPageAp.setName(new LocaleString(schemename));
            tabPageAp.setBackColor("#ffffff");
            tabPageAp.setFontSize(14);
            tabAp.getItems().add(tabPageAp);

            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Map<String, Integer> schemeViewMap = (Map<String, Integer>) pageCache.get("schemeView", Map.class);
            if (null == schemeViewMap) {
                schemeViewMap = new HashMap<>(16);
            }
            schemeViewMap.put(schemename, i);
            try {
                pageCache.put("schemeView", schemeViewMap);
            } catch (Exception ex) {
                logger.error("HSASCalTableApprovalPlugin.createTavPageAp: ", ex);
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }

        if(CollectionUtils.isEmpty(tabAp.getItems())){
            return null;
        }

        return tabAp;
    }


    /**
     * desc:设置界面状态
     */
    protected void setFormStatus() {
        // The entry grid is always locked and "flexpanelap1" hidden. Add and remove are shown when
        // the parent bill is in EDIT status, or when operakey is save or changetpl. They are also
        // shown in ADDNEW status when operakey is modify, refreshoverview or refresh. The parent's
        // show parameter must be a BillShowParameter for the cast to work.
        this.getView().setEnable(Boolean.FALSE, "entryentity");
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");

        IFormView parentView = this.getView().getParentView();
        SWCPageCache pageCache = new SWCPageCache(parentView);
        String operakey = (String) pageCache.get("operakey",String.class);

        BillOperationStatus status = ((BillShowParameter) this.getView().getParentView().getFormShowParameter()).getBillStatus();
        if ((BillOperationStatus.EDIT == status || (BillOperationStatus.ADDNEW == status && ("modify".equals(operakey) || "refreshoverview".equals(operakey) || "refresh".equals(operakey))))
                || "save".equals(operakey)|| "changetpl".equals(operakey)) {
            this.getView().setVisible(Boolean.TRUE, "baradd", "bardel");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baradd", "bardel");
        }
    }


    /**
     * 重建报表控件中的内容
     *
     */
    protected void rebuildGrid() {
        // Rebuild order matters. The entry map is loaded (seeded from the parent rows on first
        // use), ids recorded as failed saves are removed, and the map is written back with a fresh
        // origCalTableIds snapshot. Then the totals are refreshed and the report for the current
        // tab (default 0) is opened.
        logger.info("step0-->rebuildGrid-start");
        SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
        Map<String,Integer> map = (Map<String,Integer>)pageCache.get("entryCalTableIds", Map.class);
        Map<String,Integer> entryCalTableIds = getEntryCalTablesIds(pageCache, map);
        removeSaveFailList(entryCalTableIds);
        pageCache.put("entryCalTableIds",entryCalTableIds);
        // updateTotalSum gets the map as first read from the cache, so on the very first build,
        // when none was cached, the totals are left as they are; otherwise it is the same object,
        // already cleaned of failed saves.
        updateTotalSum(map);
        Integer currentIndex = (Integer) pageCache.get("currentIndex", Integer.class);
        if (currentIndex == null) {
            currentIndex = 0;
            pageCache.put("currentIndex", currentIndex);
        }
        invokeReportForm(entryCalTableIds,currentIndex, false, pageCache);
        logger.info("step5-->rebuildGrid-end");
    }

    /**
     * 关联报表
     * @param entryCalTableIds
     * @param currentIndex
     * @param pageCache
     */
    private void invokeReportForm(Map<String, Integer> entryCalTableIds, int currentIndex, boolean isExport, SWCPageCache pageCache) {
        // Finds the scheme for the index and opens its content inside this form. Export mode
        // indexes the template's scheme entries directly. Display mode goes through the
        // "schemeView" name-to-tab map. For example, schemes [A,B,C] shown as tabs [C,A] give
        // {C:0, A:1}, so tab 1 opens scheme A. No template or no match means nothing is shown.
        DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        if (null == approveBillTplDyObj) {
            return;
        }
        DynamicObjectCollection dynamicObjectCollection = approveBillTplDyObj.getDynamicObjectCollection("schemeentryentity");
        DynamicObject schemeDyObj;
        if (isExport) {
            schemeDyObj = dynamicObjectCollection.get(currentIndex);
        } else {
            SWCPageCache cache = new SWCPageCache(this.getView());
            Map<String, Integer> schemeViewMap = (Map<String, Integer>) cache.get("schemeView", Map.class);
            Map<Integer, DynamicObject> schemeMap = new HashMap<>(16);
            for (DynamicObject schemeDy : dynamicObjectCollection) {
                String scheme = schemeDy.getString("schemename");
                if (MapUtils.isNotEmpty(schemeViewMap)) {
                    Integer index = schemeViewMap.get(scheme);
                    if (null != index) {
                        schemeMap.put(index, schemeDy);
                    }
                }
            }
            schemeDyObj = schemeMap.get(currentIndex);
        }
        if (null == schemeDyObj) {
            return;
        }
        String referReport = schemeDyObj.getString("referreport");
        String schemename = schemeDyObj.getString("schemename");
        Set<String> keySetStr = entryCalTableIds.keySet();
        List<Long> calTableIdkeySet = keySetStr.stream().map(Long::parseLong).collect(Collectors.toList());
        String pageId = "";
        List<Long> payDetailIdkeySet = null;
        // referreport "3" shows an embedded pay-detail list, "1" or "2" a salary detail or summary
        // report, and any other value is handed to an extension through referReportDeal.
        if ("3".equals(referReport)) {
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
            listShowParameter.setFormId("hsbp_nosearch_list_noset");
            listShowParameter.setHasRight(true);
            listShowParameter.setBillFormId("hsas_approvepaydetail");

            // 预览情况 - 无发放明细id
            String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
            // Outside preview, the pay-detail ids are taken from the bill's rows and the added
            // records. In preview they stay null, and getPayDetailFilter filters by calculation
            // person instead.
            if (StringUtils.isEmpty(ispreview)) {
                // map 转 id
                Map<String, Integer> entryCalPayDetailIds = getEntryCalPayDetailIds(pageCache);
                payDetailIdkeySet = entryCalPayDetailIds.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
            }

            ApproveInvokeReportFormEventArgs approveInvokeReportFormEvent = new ApproveInvokeReportFormEventArgs(dataEntity,
                    calTableIdkeySet, payDetailIdkeySet, StringUtils.isNotEmpty(ispreview) ? "hsas_approvebillpreview" : "hsas_approvebill", referReport);
            // Extensions may replace both id lists before the filter is built, so the values read
            // back from the event are the ones used.
            filter(approveInvokeReportFormEvent);

            calTableIdkeySet = approveInvokeReportFormEvent.getCalPersonIds();
            payDetailIdkeySet = approveInvokeReportFormEvent.getPayDetailIds();

            QFilter filter = getPayDetailFilter(calTableIdkeySet, payDetailIdkeySet);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(filter);
            listShowParameter.setListFilterParameter(listFilterParameter);
            if (isExport) {
                listShowParameter.getOpenStyle().setTargetKey("reportflex" + currentIndex);
            } else {
                listShowParameter.getOpenStyle().setTargetKey("flexpanelap4");
            }
            String approvePayDetail = schemeDyObj.getString("approvepaydetail");
            listShowParameter.setCustomParam("approvepaydetail",approvePayDetail);
            pageId = listShowParameter.getPageId();
            this.getView().showForm(listShowParameter);
        } else if ("1".equals(referReport) || "2".equals(referReport)) {// 薪资明细表或薪资汇总表
            ReportShowParameter showParameter = new ReportShowParameter();
            String reportType = schemeDyObj.getString("referreport");
            String sumtype = schemeDyObj.getString("sumtype");
            boolean isdisplaytotal = schemeDyObj.getBoolean("isdisplaytotal");
            long reportSchemeId = schemeDyObj.getLong("reportscheme.id");
            SWCDataServiceHelper reportschemeHelper = new SWCDataServiceHelper("hsas_salaryrptdisplayschm");
            boolean exists = reportschemeHelper.isExists(reportSchemeId);
            // If the report display scheme no longer exists, a message is shown and nothing is
            // opened; no "reportPage_" entry is written for this scheme, so export skips it.
            if(! exists){
                this.getView().showConfirm(ResManager.loadKDString("该审批单模板报表显示方案已被删除，请重新选择新的方案。","HSASCalTableApprovalPlugin_11", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OK);
                return;
            }
            //设置展示列，并传递给下游
            boolean isDisplayEmptyItem = schemeDyObj.getBoolean("isdisplayemptyitem");
            boolean isDisplayZeroItem = schemeDyObj.getBoolean("isdisplayzeroitem");
            // The item columns to show are computed from the scheme and the cached statistics,
            // then passed Base64-serialized to the report page as "queryItemIds".
            Map<String, Set<Long>> itemInfo = getItemInfoFromScm(reportSchemeId, isDisplayEmptyItem, isDisplayZeroItem);
            logger.info("HSASCalTableApprovalPlugin.invokeReportForm, itemInfo is {}", itemInfo);
            String itemInfoSerialize = SerializationUtils.serializeToBase64(itemInfo);
            showParameter.setCustomParam("queryItemIds", itemInfoSerialize);

            showParameter.getOpenStyle().setShowType(ShowType.InContainer);

            if (isExport) {
                showParameter.getOpenStyle().setTargetKey("reportflex" + currentIndex);
            } else {
                showParameter.getOpenStyle().setTargetKey("flexpanelap4");
            }
            showParameter.setCustomParam("openway","2");
            ApproveInvokeReportFormEventArgs approveInvokeReportFormEvent = new ApproveInvokeReportFormEventArgs(dataEntity,
                    calTableIdkeySet, payDetailIdkeySet, "hsas_approvebill", referReport);
            filter(approveInvokeReportFormEvent);

            calTableIdkeySet = approveInvokeReportFormEvent.getCalPersonIds();
            // The report receives its record restriction as a serialized QFilter in the "filter"
            // parameter, built from the ids after the extension has filtered them.
            QFilter filter = new QFilter("id", "in", calTableIdkeySet);
            String idList = SerializationUtils.toJsonString(filter);

            showParameter.setCustomParam("filter", idList);
            if ("1".equals(reportType)) {
                showParameter.setFormId("hsas_salarydetailrpt_inh");
                showParameter.setCustomParam("sumtypesign",sumtype);
            } else {
                showParameter.setFormId("hsas_salarysumrpt_inh");
            }
            showParameter.setCustomParam("displayscheme", reportSchemeId);
            showParameter.setCustomParam("isshowtotal", isdisplaytotal);
            // The currency is taken from the parent's page cache; when absent, a fixed bd_currency
            // record is loaded and serialized to Base64 in the same form.
            String currencyStr = this.getView().getParentView().getPageCache().get("calcurrency");
            if(null == currencyStr){
                SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("bd_currency");
                QFilter currencyFilter = new QFilter("id", "=", 1);
                DynamicObject currencyDy = serviceHelper.queryOne("id,name,amtprecision,priceprecision,sign", new QFilter[]{currencyFilter});
                currencyStr = (String) SerializationUtils.serializeToBase64(currencyDy);
            }
            showParameter.setCustomParam("calcurrency",currencyStr);
            showParameter.setCustomParam("isExportByParentMethod", Boolean.TRUE);
            showParameter.setCustomParam("schemename",schemename);
            // The report's caption is set to the scheme name through the form config attached to
            // this show parameter.
            FormConfig formConfig = FormMetadataCache.getFormConfig(showParameter.getFormId());
            formConfig.setCaption(new LocaleString(schemename));
            showParameter.setFormConfig(formConfig);

            pageId = showParameter.getPageId();
            this.getView().showForm(showParameter);
        } else {
            // For other report types the extension must provide the FormShowParameter; if it gives
            // none, nothing is shown and an empty page id is recorded.
            ApproveInvokeReportFormEventArgs approveInvokeReportFormEvent = new ApproveInvokeReportFormEventArgs(dataEntity, calTableIdkeySet, payDetailIdkeySet, "hsas_approvebill", referReport);
            filter(approveInvokeReportFormEvent);
            ApproveReferReportDealEventArgs dealEvent = new ApproveReferReportDealEventArgs(dataEntity, approveInvokeReportFormEvent.getCalPersonIds(), schemeDyObj);
            referReportDeal(dealEvent);
            FormShowParameter showParameter = dealEvent.getShowParameter();
            if (showParameter != null) {
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                if (isExport) {
                    showParameter.getOpenStyle().setTargetKey("reportflex" + currentIndex);
                } else {
                    showParameter.getOpenStyle().setTargetKey("flexpanelap4");
                }
                this.getView().showForm(showParameter);
                pageId = showParameter.getPageId();
            }
        }
        // 记录所有引用报表pageId
        JSONObject param = new JSONObject();
        param.put("pageId", pageId);
        param.put("referReport", referReport);
        this.getView().getPageCache().put("reportPage_" + schemename, JSON.toJSONString(param));
    }

    /**
     * 根据方案取出报表显示列
     * @param reportSchemeId
     * @return
     */
    private Map<String, Set<Long>> getItemInfoFromScm(long reportSchemeId, boolean isDisplayEmptyItem, boolean isDisplayZeroItem) {
        // Reads the display scheme's columns whose alias starts with "item" and has the form
        // "<type>_<id>". Each known type other than ITEMTAG maps the id to the type's entity code
        // and maps the key "<item field code><id>" to the id. Items are then dropped according to
        // the display flags and LatestItemInfo, and the result is grouped by entity code.
        DynamicObject reportScheme = SalaryRptService.queryRptDisplaySchemeObj(reportSchemeId);
        Map<Long, String> itemIdAndBelongEntityCodeMap = new HashMap<>(16);
        Map<String, Long> itemKeyAndItemIdMap = new HashMap<>(16);
        DynamicObjectCollection schemeEntries = reportScheme.getDynamicObjectCollection("entryentity");
        for (DynamicObject schemeEntry : schemeEntries) {
            String fieldCode = schemeEntry.getString("fieldalias");
            if (fieldCode.startsWith("item")) {
                String[] splits = fieldCode.split("_");
                String itemType = splits[0];
                long itemId = Long.parseLong(splits[1]);
                SalaryRptItemTypeEnum itemTypeEnum = SalaryRptItemTypeEnum.getEnumByCode(itemType);
                if (itemTypeEnum != null && SalaryRptItemTypeEnum.ITEMTAG != itemTypeEnum) {
                    itemIdAndBelongEntityCodeMap.put(itemId, itemTypeEnum.getEntityCode());
                    itemKeyAndItemIdMap.put(itemTypeEnum.getItemFieldCode() + itemId, itemId);
                }
            }
        }

        logger.info("HSASCalTableApprovalPlugin.getItemInfoFromScm: isDisplayEmptyItem is {}, isDisplayZeroItem is {}, this.getView().getParentView() is {}, and reportSchemeId is {}",
                isDisplayEmptyItem, isDisplayZeroItem, this.getView().getParentView() == null, reportSchemeId);
        // No filtering is needed when both empty and zero items are shown, or when there is no
        // parent view to hold the statistics.
        boolean unneededFilter = (isDisplayEmptyItem && isDisplayZeroItem) || this.getView().getParentView() == null;
        if (unneededFilter) {
            return getResultItemMap(itemIdAndBelongEntityCodeMap);
        }
        SWCPageCache swcPageCache = new SWCPageCache(this.getView().getParentView());
        ApproveBillAccountDTO cacheApproveBillAccountDTO = (ApproveBillAccountDTO) swcPageCache.get("LatestItemInfo", ApproveBillAccountDTO.class);
        logger.debug("HSASCalTableApprovalPlugin.getItemInfoFromScm: cacheApproveBillAccountDTO is {}", JSON.toJSONString(cacheApproveBillAccountDTO));
        // Without statistics, or with a total of 0, every configured item column is kept.
        if (cacheApproveBillAccountDTO == null || cacheApproveBillAccountDTO.getTotalItemAccount() == 0) {
            return getResultItemMap(itemIdAndBelongEntityCodeMap);
        }
        Integer totalAccount = cacheApproveBillAccountDTO.getTotalItemAccount();
        for (Map.Entry<String, Long> entity : itemKeyAndItemIdMap.entrySet()) {
            String itemKey = entity.getKey();
            Long itemId = entity.getValue();
            ApproveBillSalaryItemDTO approveBillSalaryItemDTO = cacheApproveBillAccountDTO.getApproveBillSalaryItemDTOMap().get(itemKey);
            // An item missing from the statistics has no zero and no non-zero value in any record,
            // so it is dropped unless empty items are shown.
            if (approveBillSalaryItemDTO == null) {
                if (!isDisplayEmptyItem) {
                    itemIdAndBelongEntityCodeMap.remove(itemId);
                }
                continue;
            }
            int otherItemAccount = approveBillSalaryItemDTO.getOtherItemAccount(); //非零
            int zeroItemNum = approveBillSalaryItemDTO.getZeroItemAccount(); //=0
            // Example: total 10, zero 4, other 0 gives empty 6. With both empty and zero hidden,
            // 6+4 equals 10, so the item is dropped. With only zero hidden, 4 is not 10, so the
            // item is kept.
            int emptyItemNum = totalAccount - zeroItemNum - otherItemAccount; //空值

            boolean isInvalid =
                    (!isDisplayEmptyItem && emptyItemNum == totalAccount) || (!isDisplayZeroItem && zeroItemNum == totalAccount) || (!isDisplayEmptyItem && !isDisplayZeroItem && emptyItemNum + zeroItemNum == totalAccount);
            if (isInvalid) {
                itemIdAndBelongEntityCodeMap.remove(itemId);
            }
        }
        return getResultItemMap(itemIdAndBelongEntityCodeMap);
    }

    /**
     * Groups item ids by their entity code, keeping the order in which codes first appear.
     */
    @NotNull
    private Map<String, Set<Long>> getResultItemMap(Map<Long, String> itemIdAndBelongEntityCodeMap) {
        Map<String, Set<Long>> resultItemMap = new LinkedHashMap<>(8);
        itemIdAndBelongEntityCodeMap.forEach((itemId, belongEntityCode) -> resultItemMap.computeIfAbsent(belongEntityCode, key -> new HashSet<>(16)).add(itemId));
        return resultItemMap;
    }

    /**
     * DESC : remove save fail calPersonId
     * @param entryCalTableIds
     */
    protected void removeSaveFailList (Map<String, Integer> entryCalTableIds) {
        // Removes ids listed under "saveFailList" in the application cache keyed by the parent
        // page id; updateCache clears that list whenever records are added.
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        List<String> saveFailList = (List<String>) appCache.get("saveFailList", List.class);
        if (!CollectionUtils.isEmpty(saveFailList)) {
            for (String idStr : saveFailList) {
                entryCalTableIds.remove(idStr);
            }
        }
    }

    /**
     * DESC : 获取发放明细
     * @param calTableIdkeySet
     * @param payDetailIdkeySet
     * @return QFilter
     */
    private QFilter getPayDetailFilter(List<Long> calTableIdkeySet, List<Long> payDetailIdkeySet) {
        // Preview filters pay details by calculation person and skips abandoned ones. Otherwise
        // the cached pay-detail ids are used, and an empty id list becomes a filter on id 0 so the
        // list is not left unfiltered.
        QFilter filter ;

        String ispreview = (String) this.getView().getFormShowParameter().getCustomParam("ispreview");
        if (StringUtils.isNotEmpty(ispreview)) {
            filter  = new QFilter("calpersonid", "in", calTableIdkeySet);
            filter.and(new QFilter("abandonedstatus","=",Boolean.FALSE));
        } else if (!CollectionUtils.isEmpty(payDetailIdkeySet)) {
            filter = new QFilter("id", "in", payDetailIdkeySet);
        } else {
            filter = new QFilter("id", "=", 0L);
        }
        return filter;
    }

    /**
     * desc:获取薪资核算id
     *
     * @param pageCache 自定义参数
     * @return entryCalTableIds 薪资核算ids
     */
    protected Map<String, Integer> getEntryCalTablesIds(SWCPageCache pageCache, Map<String, Integer> map) {
        // Returns the cached entry map, or on first use builds one from the parent's
        // "calentryentity" rows, skipping blank or "0" ids. The result is always stored as both
        // entryCalTableIds and origCalTableIds, so the snapshot dealDeleteEntryInfo checks is
        // refreshed on every rebuild.
        Map<String,Integer> entryCalTableIds = map;
        if(entryCalTableIds == null){
            DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getEntryEntity("calentryentity");
            entryCalTableIds = new LinkedHashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                String calPersonId = dynamicObject.getString("calpersonid");
                if(StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId)){
                    entryCalTableIds.put(dynamicObject.getString("calpersonid"),1);
                }
            }
        }
        pageCache.put("entryCalTableIds",entryCalTableIds);
        // orig calTable ids
        pageCache.put("origCalTableIds", entryCalTableIds);
        return entryCalTableIds;
    }


    /**
     * desc:获取发放明细id
     *
     * @param pageCache 自定义参数
     * @return entryCalPayDetailIds 发放明细ids
     */
    protected Map<String, Integer> getEntryCalPayDetailIds(SWCPageCache pageCache) {
        // Collects pay-detail ids from the parent rows whose calculation person is still on the
        // bill and whose pay detail id is not "0". It then adds the pay details of every record in
        // allAddCalPersons, because added records have no parent rows. entryCalTableIds must
        // already be cached, which rebuildGrid ensures.
        Map<String,Integer> entryCalPayDetailIds = new LinkedHashMap<>(16);
        DynamicObjectCollection dynamicObjectCollection = this.getView().getParentView().getModel().getEntryEntity("calentryentity");

        Map<String,Integer> map = (Map<String,Integer>)pageCache.get("entryCalTableIds", Map.class);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String calPersonId = dynamicObject.getString("calpersonid");
            String payDetailId = dynamicObject.getString("paydetailid");
            if(StringUtils.isNotBlank(calPersonId) && !"0".equals(calPersonId) && !"0".equals(payDetailId)){
                // 填补满足id的paydetailid
                if(map.containsKey(calPersonId)){
                    entryCalPayDetailIds.put(dynamicObject.getString("paydetailid"),1);
                }
                continue;
            }
        }

        Set<String> allAddCalPersonIds =  (Set<String>) pageCache.get("allAddCalPersons", Set.class);
        if (!CollectionUtils.isEmpty(allAddCalPersonIds)) {
            Set<Long> unPayDetailCalPersonIds = new HashSet<>(allAddCalPersonIds.size());
            allAddCalPersonIds.forEach(calPersonId -> {
                unPayDetailCalPersonIds.add(Long.valueOf(calPersonId));
            });

            //额外补没有发放记录的paydetail
            Map<Long, Set<Long>> payDetails = HSASCalApproveBillHelper.queryPayDetails(unPayDetailCalPersonIds);
            for (Map.Entry<Long, Set<Long>> longSetEntry : payDetails.entrySet()) {
                Set<Long> calPayDetailIds = longSetEntry.getValue();
                for(Long calPayDetailId : calPayDetailIds) {
                    entryCalPayDetailIds.put(String.valueOf(calPayDetailId),1);
                }
            }

        }

        // The same map is stored as both the current and the original pay-detail id set.
        pageCache.put("entryPayDetailIds",entryCalPayDetailIds);
        pageCache.put("origPayDetailIds", entryCalPayDetailIds);
        return entryCalPayDetailIds;
    }

    /**
     * desc ：update totalPersonNum,totalSalaryFileNum
     *
     * @param map map
     */
    private void updateTotalSum(Map<String, Integer> map) {
        // Counts the distinct employees and salary files among records whose calresultid is a key
        // of the map and writes the counts to the parent. The parent is then marked unchanged so
        // this does not count as a user edit, and sendFormAction pushes it to the client. A null
        // map does nothing.
        if (map == null) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        List<Long> keySet = map.keySet().stream().map(Long::parseLong).collect(Collectors.toList());
        QFilter filter = new QFilter("calresultid", "in", keySet);
        DynamicObject[] queryResults = helper.query("id,calresultid,employee.id,salaryfile.id", new QFilter[]{filter});
        Set<Long> employeeIdSet = new HashSet<>(16);
        Set<Long> salaryFileIdSet = new HashSet<>(16);
        for (DynamicObject calTableDy : queryResults) {
            long employeeId = calTableDy.getLong("employee.id");
            long salaryFileId = calTableDy.getLong("salaryfile.id");
            employeeIdSet.add(employeeId);
            salaryFileIdSet.add(salaryFileId);
        }
        IDataModel parentModel = this.getView().getParentView().getModel();
        parentModel.setValue("totalpersonnum", employeeIdSet.size());
        parentModel.setValue("totalsalaryfilenum", salaryFileIdSet.size());
        parentModel.setDataChanged(false);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * desc:获取v分页的过滤条件
     *
     * @return qFilters 查询过滤条件
     */
    private QFilter[] getQueryFilters() {
        // Candidates for adding must belong to the bill's calculation tasks and pass the user's
        // data rule (a null rule list adds no restriction). They must be in AUDIT or
        // APPROVALED_NOT_PASS state, meet the template's on-hold setting and have calmainid 0.
        List<Long> calTaskIds = getCalTaskId();

        QFilter filter = new QFilter("caltask.id", "in", calTaskIds);
        // 设置权限标签
        List<QFilter> authorizedDataRuleQFilter = null;

        authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_calperson","47150e89000000ac");

        if (authorizedDataRuleQFilter != null) {
            for (QFilter qFilter : authorizedDataRuleQFilter) {
                filter.and(qFilter);
            }
        }
        filter.and("calstatus", "in", Arrays.asList(new String[] { CalStateEnum.AUDIT.getCode(), CalStateEnum.APPROVALED_NOT_PASS.getCode() }));
        DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
        DynamicObject approveBillTplDyObj = dataEntity.getDynamicObject("approvebilltplv");
        boolean isOnHold = ApproveBillService.getApproveBillTplIsOnHold(approveBillTplDyObj);

        //不论是否允许停缓发添加到审批流程之后都不可以停发停缓
        QFilter onHoldQFilter;
        // Stopped-pay records are always excluded; on-hold records are excluded too unless the
        // template allows on-hold.
        if (isOnHold) {
            onHoldQFilter = new QFilter("onholdstatus", "!=", String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()));
        } else {
            onHoldQFilter = new QFilter("onholdstatus", "not in", Arrays.asList(
                    String.valueOf(OnHoldStatusEnum.STATUS_STOPPAY.getCode()),
                    String.valueOf(OnHoldStatusEnum.STATUS_ONHOLD.getCode())));
        }

        filter.and(onHoldQFilter);

        // add sumFilter 防止添加汇总核算表
        QFilter summaryFilter = new QFilter("calmainid","=",0L);

        // Per the comment above, calmainid must be 0 so summary calculation records are never
        // offered.
        filter.and(summaryFilter);
        return new QFilter[] {filter};
    }

    private boolean isTblContainPayView() {
        // Loads the template by the id on the parent bill, reading only the scheme report types,
        // and returns true as soon as any scheme uses the pay-detail list ("3"); a missing
        // template gives false.
        Long approvebilltplvId = (Long)this.getView().getParentView().getModel().getDataEntity().get("approvebilltplv.id");
        QFilter filter = new QFilter("id","=",approvebilltplvId);
        logger.info("[isTblContainPayView] approvebilltplvId:{0}", approvebilltplvId);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("hsas_approvebilltpl", "id,schemeentryentity.referreport", new QFilter[]{filter});
        if (dynamicObjects.length > 0) {
            DynamicObjectCollection schemeEntry = dynamicObjects[0].getDynamicObjectCollection("schemeentryentity");
            for (DynamicObject dy :schemeEntry) {
                String type = dy.getString("referreport");
                if ("3".equals(type)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the ids from the multi-select "caltasks" field of the parent bill; with no parent view
     * or data entity the list is empty.
     */
    private List<Long> getCalTaskId(){
        List<Long> calTaskIds = new ArrayList<>(10);
        IFormView parentView = this.getView().getParentView();
        if( null != parentView){
            DynamicObject dataEntity =  parentView.getModel().getDataEntity();
            if (null != dataEntity) {
                DynamicObjectCollection caltasks = dataEntity.getDynamicObjectCollection("caltasks");
                for (DynamicObject caltask : caltasks) {
                    calTaskIds.add(caltask.getLong("fbasedataid_id"));
                }
            }
        }
        return calTaskIds;
    }

    /**
     * desc ： 更新缓存中的值
     */
    protected void updateCache(SWCPageCache pageCache, Map<String, Integer> entryMap, Map<String, Integer> deleteMap, List<String> selectRowIds) {
        // Both branches do the same thing: each selected id is added to the entry map with value 1
        // and taken out of deleteCalTableIds, so a record removed and then added again is no
        // longer treated as removed.
        if (CollectionUtils.isEmpty(entryMap)) {
            entryMap = new LinkedHashMap<>(16);
            for (String id : selectRowIds) {
                entryMap.put(id, 1);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    // add but delete
                    deleteMap.remove(id);
                }
            }
        } else {
            for (String id : selectRowIds) {
                entryMap.put(id, 1);
                if (!CollectionUtils.isEmpty(deleteMap)) {
                    deleteMap.remove(id);
                }
            }
        }

        pageCache.put("entryCalTableIds",entryMap);
        pageCache.put("deleteCalTableIds",deleteMap);

        // Clearing "saveFailList" keeps the next rebuildGrid from dropping ids again after records
        // have been added.
        IAppCache appCache = AppCache.get(this.getView().getParentView().getPageId());
        appCache.remove("saveFailList");

        // Pay-detail ids are recomputed for the whole entry map, and the cached overview list is
        // dropped so it is rebuilt.
        Map<String,Integer> entryPayDetailsIdMap = queryPayDetailIdList(entryMap);

        pageCache.put("entryPayDetailIds",entryPayDetailsIdMap);
        pageCache.remove("approveBillOverViewList");
    }

    /**
     * @Desc 确认导出提示
     */
    private void confirmExportTips(){
        // The user's answer returns through confirmCallBack under "confirmExport".
        this.getView().showConfirm(ResManager.loadKDString("是否导出？","CalApproveBillTplTips_60", "swc-hsas-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("confirmExport"));
    }

    /**
     *
     * @Desc 导出数据
     */
    private void exportData(){
        // For each scheme chosen in the export dialog, it finds the report page recorded by
        // invokeReportForm and exports it in the way that fits its report type, then closes that
        // page. Schemes with no recorded page, or whose page can no longer be found, are skipped.
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<String> exportSchemes = (List<String>) pageCache.get("exportSchemes", List.class);
        if (CollectionUtils.isEmpty(exportSchemes)) {
            return;
        }
        for (String scheme : exportSchemes) {
            String reportParamString =  this.getView().getPageCache().get("reportPage_" + scheme);
            if (null == reportParamString) {
                continue;
            }
            JSONObject reportParam = JSON.parseObject(reportParamString);
            String reportPageId = reportParam.getString("pageId");
            IFormView view = this.getView().getView(reportPageId);
            if (null == view) {
                continue;
            }

            // Pay-detail lists run their "exportlist" operation with the "ishasright" variable
            // set, and the child view's actions are sent to the client before it is closed.
            String referReport = reportParam.getString("referReport");
            // 按薪资发放明细
            if ("3".equals(referReport) ) {
                OperateOption option = OperateOption.create();
                option.setVariableValue("ishasright","true");
                view.invokeOperation("exportlist",option);
                this.getView().sendFormAction(view);
                view.close();
            } else if ("1".equals(referReport) || "2".equals(referReport)) {
                ReportList reportList = (ReportList)view.getControl("reportlistap");
                if (null != reportList) {
                    AbstractReportListModel model = (AbstractReportListModel) reportList.getReportModel();
                    ReportTaskResult result = model.getReportTaskResult();
                    // A report that has no task result yet is refreshed before exportExcel is
                    // called.
                    if (result == null) {
                        ((ReportView)view).refresh();
                    }

                    // The returned link has "attachId=" rewritten to "noattachId=", is made
                    // relative and is converted for hsas_approvebill with the same permission item
                    // checked for export, then offered for download.
                    String url = reportList.exportExcel();
                    if (url.contains("attachId=")) {
                        url = url.replace("attachId=", "noattachId=");
                    }
                    url = SWCURLHelper.getRelativePath(url);
                    url = SWCURLHelper.convertUrl("hsas_approvebill", url, "4730fc9f000004ae");
                    this.getView().download(url);
                    this.getView().sendFormAction(view);
                    view.close();
                }
            } else {
                // Other report types are exported by the extension's onReferReportDown handler,
                // which receives this view and the child view; the child view is closed
                // afterwards.
                DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
                ApproveReferReportDownEventArgs downEvent = new ApproveReferReportDownEventArgs(dataEntity,this.getView(),  referReport, view);
                referReportDown(downEvent);
                view.close();
            }
        }
    }

    /**
     * Dispatches the export event to IApproveBillExtPlugin implementations through the HR plugin
     * proxy, with DefaultApproveBillExtPlugin as the default.
     */
    private void referReportDown(ApproveReferReportDownEventArgs downEvent) {
        HRPluginProxy<IApproveBillExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillExtPlugin(),
            IApproveBillExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(v -> {
            v.onReferReportDown(downEvent);
            return null;
        });
    }

    /**
     * Lets an extension provide the show parameter for report types this plugin does not handle;
     * the result is read back from the event.
     */
    private void referReportDeal(ApproveReferReportDealEventArgs dealEvent) {
        HRPluginProxy<IApproveBillExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillExtPlugin(),
                IApproveBillExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(v -> {
            v.onReferReportDeal(dealEvent);
            return null;
        });
    }

    /**
     * @Desc 插件过滤核算表id
     */
    private void filter(ApproveInvokeReportFormEventArgs approveInvokeReportFormEvent) {
        // Lets extensions change the calculation-person and pay-detail id lists on the event
        // before a report is opened, then logs how many calculation-person ids remain (0 when the
        // list is null).
        HRPluginProxy<IApproveBillExtPlugin> hrPluginProxy = HRPlugInProxyFactory.create(new DefaultApproveBillExtPlugin(),
            IApproveBillExtPlugin.class, "kd.sdk.swc.hsas.business.extpoint.approve.IApproveBillExtPlugin", null);
        hrPluginProxy.callReplaceIfPresent(v -> {
            v.beforeOpenAddFilter(approveInvokeReportFormEvent);
            return null;
        });

        int size = approveInvokeReportFormEvent.getCalPersonIds() == null ? 0 : approveInvokeReportFormEvent.getCalPersonIds().size();
        logger.info("HSASCalTableApprovalPlugin.filter end event, id size is {}", size);
    }

    /**
     * 是否需要判断权限：非按方案卡片打开时，仅单据状态为A或G时需要
     */
    private boolean isNeedPerm(){
        // Opening mode "1" always needs the check. Otherwise it is needed only when the parent
        // bill's status is "A" or "G". With no parent view or data entity the method returns true.
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            SWCPageCache parentPageCache = new SWCPageCache(parentView);
            String openway = (String) parentPageCache.get("openway", String.class);
            if ("1".equals(openway)) {
                return true;
            }

            DynamicObject dataEntity =  this.getView().getParentView().getModel().getDataEntity();
            if(dataEntity != null){
                String billStatus = dataEntity.getString("billstatus");
                return "A".equals(billStatus) || "G".equals(billStatus);
            }
        }

        return true;
    }
}
