/*
 * Maintains the links between one salary file and its tax files, from a form that is either
 * embedded in the "hsas_empfilerelateinfo" page or opened as a sidebar that carries a
 * "salaryfileId" custom parameter. showFormView loads the active links into a list shown inside
 * the FLEX_LIST container and records that list's page id, which the toolbar handling later uses
 * to find the selected rows. Add and edit open a tax-file picker whose close callback links the
 * chosen file through the service helper; the id of the link being replaced is kept in the page
 * cache across that round trip. Delete caches the selected ids, asks for confirmation and deletes
 * them in confirmCallBack, and every successful change writes an operation log and reloads the
 * list.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelServiceHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 描述：薪资档案与税档案关联插件
 */

public final class SalaryTaxFileRelPlugin extends AbstractFormPlugin {
    /**
     * Written only when a relate or delete call through the service helper reports failure,
     * together with the operation name and the service message.
     */
    private static Log log = LogFactory.getLog(SalaryTaxFileRelPlugin.class);

    /**
     * 列表容器key
     */
    private static final String FLEX_LIST = "contentlistflexpanelap";

    /**
     * 空数据容器key
     */
    private static final String FLEX_EMPTY = "contentemptyflexpanelap";

    /**
     * 0:工具栏区域Key
     */
    public static final String TOOL_BAR_AP = "toolbarap";

    /**
     * 刷新
     */
    public static final String BAR_REFRESH = "bar_refresh";

    /**
     * 新增
     */
    public static final String BAR_NEW = "donothing_new";

    /**
     * 删除
     */
    public static final String BAR_DELETE = "donothing_del";

    /**
     * 编辑
     */
    public static final String BAR_MODIFY = "donothing_modify";

    /**
     * 是否显示停缴数据
     */
    private static final String IS_SHOW_EXPIRE = "isshowexpire";

    /**
     * 新增关联关系
     */
    public static final String ITC_TAX_FILE_F7_ADD ="itc_taxfilef7_add";

    /**
     * 编辑关联关系
     */
    public static final String ITC_TAX_FILE_F7_MODIFY ="itc_taxfilef7_modify";

    /**
     * 确认框--取消按钮ID
     */
    public static final String CONFIRM_BTN_CANCEL ="Cancel";

    /**
     * 确认删除薪资档案与税档案关联关系
     */
    public static final String HSAS_SALARY_TAX_FILE_REL_DELETE ="hsas_salarytaxfilerel_delete";

    /**
     * 国际化需要的公共标识
     */
    public static final String SWC_HSAS_FORM_PLUGIN = "swc-hsas-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering the toolbar is what makes its items raise events; the work for each item is
        // then chosen by operate key in beforeDoOperation.
        this.addItemClickListeners(TOOL_BAR_AP);
    }

    /**
     * Builds the embedded list before the first bind, so the container already holds the current
     * links when the form opens.
     */
    @Override
    public void beforeBindData(EventObject e) {
        //绑定数据之前
        showFormView();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // Any change to the show-expired field rebuilds the list, so the flag passed to the list
        // page always matches the checkbox.
        if ("isshowexpire".equals(propName)) {
            this.showFormView();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String itemKey = operate.getOperateKey();
        IFormView view = this.getView();
        // Refresh is handled before the salary file is resolved, so it still works when the file
        // has been deleted or disabled.
        if ("donothing_refresh".equals(itemKey)) {
            //刷新
            showFormView();
            return;
        }
        // Embedded in "hsas_empfilerelateinfo", the file comes from the parent's model and notices
        // are shown on the parent; in the sidebar both come from this view.
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFile;
        //父页面为"薪酬福利档案信息维护"还是"薪资福利档案列表+侧边栏"
        if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
            DynamicObject dataEntity = parentView.getModel().getDataEntity();
            salaryFile = dataEntity.getDynamicObject("salaryfile");
        } else {
            //侧边栏
            parentView = this.getView();
            salaryFile = getSalaryFileFromParam();
        }

        if (salaryFile == null) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已被删除，不能操作。", "SalaryFileTaxAddNewPlugin_35",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            // The notice was raised on parentView, which may not be this view, so its pending
            // action is pushed explicitly to make it appear in this request.
            this.getView().sendFormAction(parentView);
            return;
        }
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // Reloads the file by id with only the fields checked below, so employee and status come
        // from stored data rather than from a possibly stale parent model.
        salaryFile = dataServiceHelper.generateDynamicObject(salaryFile.getLong("id"),
                "id,name,employee,payrollregion,status,bsed,bsled");
        DynamicObject employee = salaryFile.getDynamicObject("employee");
        if (employee == null) {
            parentView.showTipNotification(ResManager.loadKDString("该档案对应的计薪人员不存在，不能操作。", "SalaryFileTaxAddNewPlugin_36",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // Status "E" blocks every operation, including add, before any list selection is examined.
        if ("E".equals(salaryFile.get("status"))) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。", "SalaryFileTaxAddNewPlugin_13",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // Adding needs no selected row, so it returns before the list lookup; the null key makes
        // openTaxFileF7 register the add callback.
        if (BAR_NEW.equals(itemKey)) {
            openTaxFileF7(salaryFile, employee, null);
            return;
        }
        SWCPageCache reportCache = new SWCPageCache(view);
        // This id is the list page id written by showTargetList; it stays empty when no list has
        // been shown, for example because "currentRelatePage" was missing.
        String flexListId = (String) this.getView().getFormShowParameter().getCustomParam(FLEX_LIST);
        if (SWCStringUtils.isEmpty(flexListId)) {
            parentView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_37",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // Returns null when the list page with that id is no longer attached to this view, which
        // is reported the same way as having nothing selected.
        IListView listView = (IListView) view.getView(flexListId);
        if (listView == null) {
            parentView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_37",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        if (CollectionUtils.isEmpty(selectedRows)) {
            parentView.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SalaryFileTaxAddNewPlugin_37",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        // Delete accepts any number of selected rows, while modify is limited to exactly one
        // below.
        if (BAR_DELETE.equals(itemKey)) {
            //删除关联关系
            showDeleteConfirmMessage(salaryFile, selectedRows);
        } else if (BAR_MODIFY.equals(itemKey)) {
            if (selectedRows.size() > 1) {
                parentView.showErrorNotification(ResManager.loadKDString("不支持批量修改操作，请选择一条记录。", "SalaryFileTaxAddNewPlugin_15",
                        SWC_HSAS_FORM_PLUGIN, new Object[0]));
                this.getView().sendFormAction(parentView);
                return;
            }
            // The selected row's primary key is the link record's id; openTaxFileF7 caches it as
            // "oldRelId" for the modify callback.
            openTaxFileF7(salaryFile, employee, selectedRows.get(0).getPrimaryKeyValue());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            //新增/编辑关联关系
            case ITC_TAX_FILE_F7_ADD:
            case ITC_TAX_FILE_F7_MODIFY:
                // The picker's selection, which is empty when it is closed without confirming;
                // nothing is changed in that case.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (CollectionUtils.isEmpty(returnData)) {
                    return;
                }
                IFormView parentView = this.getView().getParentView();
                Long salaryFile = null;
                //父页面为"薪酬福利档案信息维护"还是"薪资福利档案列表+侧边栏"
                if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
                    DynamicObject dataEntity = parentView.getModel().getDataEntity();
                    // The sidebar branch needs a parseable "salaryfileId"; when the parameter is
                    // absent, String.valueOf gives "null" and parseLong throws
                    // NumberFormatException.
                    salaryFile = dataEntity.getLong("salaryfile.id");
                } else {
                    //侧边栏
                    Object salaryFileId = this.getView().getFormShowParameter().getCustomParam("salaryfileId");
                    salaryFile = Long.parseLong(String.valueOf(salaryFileId));
                }
                SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
                Long oldRelId=null;
                String opKey=null;
                String opName;
                if(ITC_TAX_FILE_F7_MODIFY.equals(actionId)){
                    // Set by openTaxFileF7 only on the modify path, so it is read only here; on
                    // add, null is passed as the old link id.
                    oldRelId = Long.valueOf(getPageCache().get("oldRelId"));
                    opName = ResManager.loadKDString("变更关联关系", "SalaryTaxFileRelPlugin_1",
                            SWC_HSAS_FORM_PLUGIN, new Object[0]);
                    opKey=BAR_MODIFY;
                }else{
                    opName = ResManager.loadKDString("新增关联关系", "SalaryTaxFileRelPlugin_2",
                            SWC_HSAS_FORM_PLUGIN, new Object[0]);
                    opKey=BAR_NEW;
                }
                // Only the first returned row is used, even if the picker returns several.
                Long taxFile = (Long) returnData.get(0).getPrimaryKeyValue();
                BaseResult<?> result = SalaryTaxFileRelServiceHelper.relateSalaryWithTaxFile(taxFile,salaryFile,oldRelId);
                if (!result.isSuccess()) {
                    log.error("SalaryTaxFileRelPlugin.closedCallBack,opName:{},Message:{}", opName,result.getMessage());
                    this.getView().showErrorNotification(result.getMessage());
                } else {
                    if(ITC_TAX_FILE_F7_MODIFY.equals(actionId)){
                        // On modify, the selection in the list is cleared before it is reloaded.
                        clearRelSelection();
                    }
                    // The log and the reload happen only after the service reports success; a
                    // failure leaves the list unchanged and shows the service message instead.
                    SWCOpLogServiceHelper.addOpLog(this.getView(), opKey, null,
                            new MultiLangEnumBridge("{0}成功", "SalaryTaxFileRelPlugin_3", SWC_HSAS_FORM_PLUGIN), opName);
                    showFormView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Finds the list through the page id stored in the page cache by showTargetList and does
     * nothing when that list view cannot be found.
     */
    public void clearRelSelection() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String flexListId = (String) pageCache.get(FLEX_LIST, String.class);
        IListView listView = (IListView) this.getView().getView(flexListId);
        if (listView != null) {
            listView.clearSelection();
            this.getView().sendFormAction(listView);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String resultValue = messageBoxClosedEvent.getResultValue();
        // Only the "Cancel" result stops here; every other result value goes on to the callback-id
        // check.
        if(CONFIRM_BTN_CANCEL.equals(resultValue)){
            return;
        }
        if(HSAS_SALARY_TAX_FILE_REL_DELETE.equals(messageBoxClosedEvent.getCallBackId())){
            String opName = ResManager.loadKDString("删除", "SalaryTaxFileRelPlugin_0",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]);
            // The JSON array written by showDeleteConfirmMessage; if it is absent or empty, the
            // method returns without calling the service.
            List<Long> deleteRelIds= JSONArray.parseArray(getPageCache().get("deleteRelIds"),Long.class);
            if(CollectionUtils.isEmpty(deleteRelIds)){
                return;
            }
            BaseResult<Object> result = SalaryTaxFileRelServiceHelper.deleteSalaryTaxFileRel(deleteRelIds);
            if (!result.isSuccess()) {
                log.error("SalaryTaxFileRelPlugin.confirmCallBack,opName:{},Message:{}", opName,result.getMessage());
                this.getView().showErrorNotification(result.getMessage());
            } else {
                // After a successful delete, the selection is cleared first, then the list is
                // rebuilt, then the log is written.
                clearRelSelection();
                showFormView();
                SWCOpLogServiceHelper.addOpLog(this.getView(), BAR_DELETE, null,
                        new MultiLangEnumBridge("{0}成功", "SalaryTaxFileRelPlugin_3", SWC_HSAS_FORM_PLUGIN), opName);
            }
        }
    }

    /**
     * 从参数提取当前页面对应的薪资档案
     *
     * @return 薪资档案，参数中无档案ID时为null
     */
    private DynamicObject getSalaryFileFromParam() {
        // Returns null when the parameter is missing; queryOne may also give null for a file that
        // no longer exists, and callers report both cases as a notice.
        Object salaryFileId = this.getView().getFormShowParameter().getCustomParam("salaryfileId");
        if (salaryFileId != null) {
            SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper("hsas_salaryfile");
            return dataServiceHelper.queryOne(salaryFileId);
        }
        return null;
    }

    /**
     * 打开关联页面并设置默认过滤条件
     */
    private void showFormView() {
        // Passed on unchanged to the list page as its "isShowStopTax" parameter.
        boolean isShowExpire = this.getModel().getDataEntity().getBoolean(IS_SHOW_EXPIRE);
        // Entity id of the link list to show; when it is empty, showTargetList returns without
        // opening a list.
        String pageName = (String) this.getView().getFormShowParameter().getCustomParam("currentRelatePage");
        IFormView parentView = this.getView().getParentView();
        DynamicObject salaryFileObj;
        //父页面为"薪酬福利档案信息维护"还是"薪资福利档案列表+侧边栏"
        if (parentView != null && "hsas_empfilerelateinfo".equals(parentView.getEntityId())) {
            salaryFileObj = parentView.getModel().getDataEntity().getDynamicObject("salaryfile");
        } else {
            //侧边栏
            salaryFileObj = getSalaryFileFromParam();
            parentView = this.getView();
        }
        if (salaryFileObj == null) {
            parentView.showTipNotification(ResManager.loadKDString("该档案已废弃，不能操作。", "SalaryFileTaxAddNewPlugin_13",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]));
            this.getView().sendFormAction(parentView);
            return;
        }
        IFormView view = this.getView();
        // After this call the empty panel is always hidden and the list container always shown,
        // even when showTargetList returned early.
        showTargetList(pageName, salaryFileObj, isShowExpire);
        view.setVisible(Boolean.FALSE, FLEX_EMPTY);
        view.setVisible(Boolean.TRUE, FLEX_LIST);
    }

    /**
     * 判断关联列表是否存在数据
     *
     * @param pageName      当前关联页面对应的实体标识
     * @param salaryFileObj 薪资档案DO
     * @param isStopTax     是否显示停缴
     * @return boolean
     */
    private boolean isContainData(final String pageName, final DynamicObject salaryFileObj, final boolean isStopTax) {
        // Checks whether any row of the pageName entity matches the same default filters that the
        // list uses.
        List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isStopTax);
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(pageName);
        return serviceHelper.isExists(qFilters.toArray(new QFilter[0]));
    }

    /**
     * 默认过滤条件
     *
     * @param pageName            当前关联页面对应的实体标识
     * @param salaryFileObj       薪资档案DO
     * @param isShowLogicDelete   是否显示停缴
     * @return java.util.List
     */
    private List<QFilter> getListFilters(final String pageName, final DynamicObject salaryFileObj,
                                         final boolean isShowLogicDelete) {
        // Three conditions: the link belongs to this salary file, the link's status is "C", and
        // the linked tax file's status is not "E". For example, a link in status "C" to a tax file
        // in status "E" is left out of the list.
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("salaryfile.id", "=",
                salaryFileObj.get("id")));
        qFilters.add(new QFilter("status", "=", "C"));
        qFilters.add(new QFilter("taxfile.status", "!=", "E"));
        return qFilters;
    }

    /**
     * 使无界面列表自动拉起数据
     *
     * @param pageName      当前关联页面对应的实体标识
     * @param salaryFileObj 薪资档案DO
     * @param isStopTax     是否显示停缴
     */
    private void showTargetList(final String pageName, final DynamicObject salaryFileObj, final boolean isStopTax) {
        IFormView view = this.getView();
        if (SWCStringUtils.isEmpty(pageName) || null == salaryFileObj) {
            return;
        }
        ListShowParameter showParameter = new ListShowParameter();
        // Opens the generic "hsbp_nosearch_list" form inside the FLEX_LIST container and shows the
        // records of pageName, not as a lookup.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLEX_LIST);
        showParameter.setFormId("hsbp_nosearch_list");
        showParameter.setBillFormId(pageName);
        showParameter.setLookUp(false);
        showParameter.setCustomParam("nofilter", Boolean.TRUE);
        // The file's payroll region id is handed to the list page alongside the "nofilter" and
        // show-expired parameters.
        showParameter.setCustomParam("regionId", salaryFileObj.getLong("payrollregion.id"));
        showParameter.setCustomParam("isShowStopTax", isStopTax);
        // 添加默认过滤条件
        List<QFilter> qFilters = getListFilters(pageName, salaryFileObj, isStopTax);
        ListFilterParameter filterParams = showParameter.getListFilterParameter();
        filterParams.setQFilters(qFilters);
        // 创建时间升序
        filterParams.setOrderBy("createtime asc");
        view.showForm(showParameter);
        SWCPageCache pageCache = new SWCPageCache(view);
        // The new list's page id is stored twice: clearRelSelection reads the page-cache copy, and
        // beforeDoOperation reads the show-parameter copy.
        pageCache.put(FLEX_LIST, showParameter.getPageId());
        view.getFormShowParameter().setCustomParam(FLEX_LIST, showParameter.getPageId());
        // Caches the updated show parameter so that the FLEX_LIST custom param set just above is
        // still present on later requests from this form.
        view.cacheFormShowParameter();
    }

    /**
     * 打开税务档案F7选择页面
     *
     * @param salaryFile      薪资档案
     * @param employee        计薪人员
     * @param primaryKeyValue 所选关联记录ID
     */
    public void openTaxFileF7(DynamicObject salaryFile, DynamicObject employee, Object primaryKeyValue) {
        // Opens a list of "itc_taxfile" records; the close callback id chosen below tells
        // closedCallBack whether to add or to replace a link.
        ListShowParameter showListForm = ShowFormHelper.createShowListForm("itc_taxfile", false);
        if (primaryKeyValue != null) {
            showListForm.setCloseCallBack(new CloseCallBack(this, "itc_taxfilef7_modify"));
            // Stored before the picker opens because the callback runs in a later request;
            // String.valueOf turns the key into text, and closedCallBack converts it back with
            // Long.valueOf.
            getPageCache().put("oldRelId", String.valueOf(primaryKeyValue));
        } else {
            showListForm.setCloseCallBack(new CloseCallBack(this, "itc_taxfilef7_add"));
        }
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        List<QFilter> filtersRel = new ArrayList<>(2);
        filtersRel.add(new QFilter("salaryfile.id", "=",
                salaryFile.get("id")));
        filtersRel.add(new QFilter("status", "=", "C"));
        // Tax-file ids of this salary file's links in status "C", used below to hide files that
        // are already linked.
        DynamicObject[] query = serviceHelper.query("taxfile.id", filtersRel.toArray(new QFilter[0]));
        List<QFilter> filters = showListForm.getListFilterParameter().getQFilters();
        // The picker is limited to tax files of the same employee that are not in status "E" and
        // are the current version.
        filters.add(new QFilter("employee.id", "=", employee.getLong("id")));
        filters.add(new QFilter("status", "!=", "E"));
        filters.add(new QFilter("iscurrentversion", "=", true));
        // 排除已关联的税务档案
        if (!SWCArrayUtils.isEmpty(query)) {
            // For example, active links to tax files 11 and 12 add the filter id not in [11, 12].
            // On modify this hides the currently linked file too, so it cannot be chosen again.
            Long[] excludeIds = new Long[query.length];
            for (int i=0;i<query.length;i++) {
                excludeIds[i] = query[i].getLong("taxfile.id");
            }
            filters.add(new QFilter("id", "not in", excludeIds));
        }
        this.getView().showForm(showListForm);
    }

    private void showDeleteConfirmMessage(final DynamicObject salaryFile,
                                             final ListSelectedRowCollection selectedRows) {
        SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // Queries this salary file's links in status "C" so that the links left after the delete
        // can be counted.
        QFilter[] filtersRel = new QFilter[3];
        filtersRel[0] = new QFilter("salaryfile.id", "=",
                salaryFile.get("id"));
        filtersRel[2] = new QFilter("status", "=", "C");
        // Collecting into a set drops duplicate keys; the ids go into the page cache as JSON
        // because confirmCallBack runs in a later request.
        Set<Long> deleteIds = selectedRows.stream().map(e->(Long)e.getPrimaryKeyValue()).collect(Collectors.toSet());
        getPageCache().put("deleteRelIds", JSONArray.toJSONString(deleteIds));
        DynamicObject[] ids = serviceHelper.query("id", filtersRel);
        // With no active links found, the plain confirmation is shown.
        if (SWCArrayUtils.isEmpty(ids)) {
            String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录？", "SalaryFileTaxAddNewPlugin_16",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }
        // Active link ids minus the selected ones: with links {1, 2}, deleting {1, 2} leaves none
        // and gives the warning that no tax file will remain, while deleting {1} leaves {2} and
        // gives the plain message.
        Set<Long> existIds = Arrays.stream(ids).map(e->e.getLong("id")).collect(Collectors.toSet());
        existIds.removeAll(deleteIds);
        // 删除后不再剩余任何关联关系
        if (existIds.isEmpty()){
            String confirmMsg = ResManager.loadKDString("删除该记录后，当前薪资档案将不再关联任何个税档案，是否继续？", "SalaryFileTaxAddNewPlugin_17",
                    SWC_HSAS_FORM_PLUGIN, new Object[0]);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
            return;
        }
        // All three confirmations use the same callback id, so confirmCallBack deletes the cached
        // ids in the same way whichever message was shown.
        String confirmMsg = ResManager.loadKDString("删除选中的记录后将无法恢复，确定要删除该记录？", "SalaryFileTaxAddNewPlugin_16",
                SWC_HSAS_FORM_PLUGIN, new Object[0]);
        this.getView().showConfirm(confirmMsg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(HSAS_SALARY_TAX_FILE_REL_DELETE));
    }

}
