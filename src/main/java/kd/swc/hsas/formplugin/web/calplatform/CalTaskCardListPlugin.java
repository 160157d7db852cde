/*
 * Drives a card panel that shows payroll calculation tasks for the payroll group, scene and period
 * held in the form's data entity, two cards per page. After data binding, on refresh, or when the
 * temp-task checkbox changes, refreshPage builds a permission-restricted query for task ids, wraps
 * them in a TaskPage and hands it to skipPage. skipPage embeds one child card form per slot, sets
 * the pager buttons, page labels and dot colours, and caches the page as JSON. Previous/next
 * clicks rebuild the page from that cached JSON, so skipPage must have run before paging works.
 * Other buttons open the full task list, a permission-guarded quick-create dialog, or the
 * follow-status settings dialog.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

public final class CalTaskCardListPlugin extends SWCBaseFormPlugin {
    /**
     * 薪资核算组
     */
    private static final String KEY_PAYROLLGROUP="payrollgroup";

    /**
     * 核算规则
     */
    private static final String KEY_CALRULE="calrule";

    /**
     * 薪资核算场景
     */
    private static final String KEY_PAYROLLSCENE="payrollscene";

    /**
     * 核算期间
     */
    private static final String KEY_CALPERIOD="calperiod";

    /**
     * 上一页
     */
    private static final String KEY_PREPAGE="prepage";

    /**
     * 下一页
     */
    private static final String KEY_NEXTPAGE="nextpage";

    /**
     * 是否包含临时任务
     */
    private static final String KEY_ISCONTAINTEMP="iscontaintemp";

    /**
     * 刷新
     */
    private static final String KEY_REFRESH="caltaskrefresh";

    /**
     * 查看更多
     */
    private static final String KEY_VIEWMORE ="caltaskviewmore";

    /**
     * 快速创建核算任务
     */
    private static final String KEY_QUICKCREATETASK="quickcreatetask";

    /**
     * 跟踪状态设置按钮
     */
    private static final String KEY_TRACKINGSTATUS="trackingstatussettings";

    /**
     * 当前页码
     */
    private static final String KEY_PAGENUM = "pagenum";

    /**
     * 总页码
     */
    private static final String KEY_TOTOLPAGE="totolpage";

    /**
     * 大点
     */
    private static final String KEY_DOT="dot";

    /**
     * 大点个数
     */
    private static final int KEY_MAXDOT_NUM = 5;

    /**
     * 核算平台标识
     */
    private static final String KEY_CALPATFLAG="calplatformflag";
    /**
     * 薪资核算任务的快速创建权限项
     */
    private static final String QXX_QUICKCREATE_PERM = "2B+P=Q5GPS2Z";

    /**
     * 注册监听事件
     * @param e java事件类
     */
    @Override
    public void registerListener (EventObject e) {
        // Each key listed here must also have a case in click; a control that is not registered
        // never reaches click.
        this.addClickListeners(new String[]{
                KEY_PREPAGE, KEY_NEXTPAGE,KEY_VIEWMORE,KEY_REFRESH,KEY_QUICKCREATETASK,KEY_TRACKINGSTATUS
        });
    }

    /**
     * 设置是否包含临时任务
     * @param e java事件类
     */
    @Override
    public void beforeBindData (EventObject e) {
        // A missing cache entry is not equal to the string "false", so the checkbox defaults to
        // checked; only an exact "false" leaves it unchecked.
        String isContainTempTask = this.getView().getParentView().getPageCache().get("isContainTempTask");
        this.getModel().setValue(KEY_ISCONTAINTEMP, !SWCStringUtils.equals(Boolean.FALSE.toString(), isContainTempTask));

    }
    /**
     * 按钮点击事件
     * @param evt java button click类
     */
    @Override
    public void click (EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case KEY_PREPAGE:
            case KEY_NEXTPAGE:
                // The page state is rebuilt from the JSON that skipPage cached, and the target is
                // current minus or plus one (current 2 gives 1 or 3); skipPage disables the
                // buttons at the ends, which keeps the target within 1 to totalPage.
                TaskPage page = JSON.parseObject(this.getPageCache().get("taskpage"), TaskPage.class);
                this.skipPage(page, key.equals(KEY_PREPAGE)?page.getCurrentPage()-1:page.getCurrentPage()+1);
                break;
            case KEY_REFRESH:
                refreshPage();
                break;
            case KEY_VIEWMORE:
                openCalTaskList();
                break;
            case KEY_QUICKCREATETASK:
                this.openCreateTaskFormPage("hsas_createcalpayrolltask");
                break;
            case KEY_TRACKINGSTATUS:
                this.openFormPage("hsas_followstatuscfg");
                break;
            default:
                break;
        }
    }

    /**
     * 薪资核算任务列表页面，携带查询参数
     */
    private void openCalTaskList(){
        // Opens the generic list form bound to the task entity in a new main tab instead of a
        // dialog.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("hsas_calpayrolltask");
        showParameter.setCaption(ResManager.loadKDString("薪资核算任务","CalTaskCardListPlugin_2", "swc-hsas-formplugin", new Object[0]));
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.MainNewTabPage);
        DynamicObject params = this.getView().getModel().getDataEntity();
        // Filters go into the parameter's own filter list, so they take effect when the list
        // opens.
        List<QFilter> filters = showParameter.getListFilterParameter().getQFilters();
        if (params != null) {
            DynamicObject object  = params.getDynamicObject(KEY_CALPERIOD);
            // With no period selected the method returns before showForm, so nothing opens at all.
            if (null == object) {
                return;
            }
            Long calperiod = object.getLong("id");
            Long payrollgroupId = params.getLong("payrollgroup.id");
            Long payrollsceneId = params.getLong("payrollscene.id");
            QFilter payrollgroupFilter = new QFilter("payrollgroup.id","=",payrollgroupId);
            QFilter payrollsceneFilter = new QFilter("payrollscene.id", "=", payrollsceneId);
            QFilter calperiodFilter = new QFilter("period.id", "=", calperiod);
            // The three equality filters limit the list to the same group, scene and period that
            // the cards use.
            filters.addAll(Arrays.asList(new QFilter[]{payrollgroupFilter, payrollsceneFilter, calperiodFilter}));
        }
        // When the data entity is null no filters were added, so the list opens unfiltered.
        this.getView().showForm(showParameter);
    }

    /**
     * 以模态方式打开页面
     * @param pageId 页面ID
     */
    private void openFormPage(String pageId) {
        // Opens the given form as a modal dialog in edit status, with no custom parameters and no
        // close callback, so this panel is not refreshed when the dialog closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        this.getView().showForm(showParameter);
    }

    /**
     * 薪资核算任务的快速创建
     * @param pageId 页面ID
     */
    private void openCreateTaskFormPage(String pageId) {
        // The dialog opens only when isHasPerm passes; on failure isHasPerm has already shown the
        // error and logged the attempt.
        if(this.isHasPerm()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(pageId);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            // The platform flag is passed with the key as its own value; the quick-create plugin
            // compares the dialog's return data with this same string.
            showParameter.setCustomParam(KEY_CALPATFLAG, KEY_CALPATFLAG);
            this.getView().showForm(showParameter);
        }
    }


    /**
     * 是否有薪资核算任务的快速创建权限，无权限时提示并记录操作日志
     *
     * @return 是否有权限
     */
    private boolean isHasPerm(){
        String appId = this.getCheckRightAppId("/UHMBBGZQ65X");
        // The check is made against the quick-create permission item on the task entity, using the
        // app id returned by the base-class helper.
        if (!SWCPermissionServiceHelper.hasPerm(appId, "hsas_calpayrolltask", QXX_QUICKCREATE_PERM)){
            this.getView().showErrorNotification(ResManager.loadKDString("无薪资核算任务的快速创建权限。","CalTaskCardListPlugin_3", "swc-hsas-formplugin", new Object[0]));
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("新增失败。",
                    "CalTaskCardListPlugin_4", "swc-hsas-formplugin");
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("新增",
                    "CalTaskCardListPlugin_5", "swc-hsas-formplugin");
            // A denied attempt is written to the operation log under the quickcreatetask key, with
            // the localized add name and add-failed description, before false is returned.
            SWCOpLogServiceHelper.addOpLog(this.getView(), "quickcreatetask", opNameBridge, null, opDescBridge,new String[0]);
            return false;
        }
        return true;
    }
    /**
     * 绑定数据后刷新页面
     * @param e java事件类
     */
    @Override
    public void afterBindData (EventObject e) {
        // Every data bind triggers a full reload of the embedded quick-create form and the task
        // cards.
        this.refreshPage();
    }

    /**
     * 首页刷新
     */
    private void refreshPage(){
        // The quick-create form is embedded first, so it appears even when no period or no tasks
        // exist.
        this.showQueckCreatTaskPage();
        DynamicObject params = this.getView().getModel().getDataEntity();
        if (params != null) {
            DynamicObject object  = params.getDynamicObject(KEY_CALPERIOD);
            // Without a period no filters can be built, so the fill-all-filters empty page
            // replaces the cards.
            if (null == object) {
                this.showEmptyPage();
                return;
            }
            // 核算期间
            Long calperiod = object.getLong("id");
            // 薪资核算组、薪资核算场景
            Long payrollgroupId = params.getLong("payrollgroup.id");
            Long payrollSceneId = params.getLong("payrollscene.id");
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            List<Long> taskIds = new ArrayList<>(10);


            SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
            QFilter sceneFilter = new QFilter("payrollscene.id", "=", payrollSceneId);
            // Reads the enabled platform configuration for this group and scene; when none is
            // found, cfg is null and the follow status passed to the cards stays empty.
            DynamicObject cfg = calPlatformHelper.queryOne("taxopenfollstatus,taxclosefollstatus", new QFilter[]{new QFilter("payrollgroup.id", "=", payrollgroupId), sceneFilter, new QFilter("enable", "=", "1")});
            String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
            List<QFilter> permFilter = this.getPermFilter(checkRightAppId);
            // Data rules on the calculation-person entity gate the whole query: a null or empty
            // result shows the no-task page and no tasks are queried.
            if (permFilter != null && permFilter.size() != 0) {
                QFilter grpFilter = new QFilter("payrollgroup.id", "=", payrollgroupId);
                List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId, "hsas_calpayrolltask", "47150e89000000ac");
                // When no data-rule filter is returned for tasks, the condition 1 != 1 is combined
                // in, so the query matches no rows and the no-task page follows.
                if (null == authorizedDataRuleQFilter) {
                    grpFilter.and(new QFilter("1", "!=", 1));
                } else {
                    // Every returned rule is combined with and onto grpFilter, so a task must meet
                    // all of them.
                    authorizedDataRuleQFilter.forEach(grpFilter::and);
                }

                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_calpayrolltask", "47150e89000000ac");
                // The org restriction applies only when the user lacks permission for all orgs;
                // tasks must then belong to one of the permitted orgs.
                if (!permOrgs.hasAllOrgPerm()) {
                    grpFilter.and(new QFilter("org", "in", permOrgs.getHasPermOrgs()));
                }

                // Tasks whose hide flag is true are left out of the cards.
                QFilter notRetroTask = new QFilter("hide", "=", Boolean.FALSE);
                // Only ids are fetched, sorted by task type and then newest creation time first;
                // this order decides which tasks appear on page 1.
                DynamicObject[] tasks = taskHelper.query("id", new QFilter[]{grpFilter,sceneFilter, notRetroTask,new QFilter("period.id", "=", calperiod)}, "tasktype,createtime desc");
                taskIds.addAll(Arrays.stream(tasks).map((o) -> {
                    return o.getLong("id");
                }).collect(Collectors.toList()));

                if (SWCListUtils.isEmpty(taskIds)) {
                    this.showNoDatePage();
                } else {
                    // The page size must not exceed the number of task_ slots on the form, because
                    // skipPage addresses task_0 up to task_(size-1). The page count is a ceiling
                    // division: 5 tasks give 5 / 2 + 1 = 3 pages, while 4 tasks give exactly 2.
                    int pageSize = 2;
                    int total = taskIds.size();
                    int pageNum = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                    TaskPage page = new TaskPage();
                    page.setCurrentPage(1);
                    page.setPageSize(pageSize);
                    page.setTotalPage(pageNum);
                    page.setData(taskIds);
                    String followsStatus = "";
                    if (cfg != null) {
                        followsStatus = cfg.getString("taxopenfollstatus");
                    }
                    page.setFollowStatus(followsStatus);
                    // Page 1 is rendered, then the card panel is shown and the empty container
                    // hidden, reversing what the empty-page methods set.
                    this.skipPage(page, 1);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap18"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"emptyflex2"});
                }
            } else {
                this.showNoDatePage();
            }
        }
    }

    /**快速创建任务
     *
     */
    private void showQueckCreatTaskPage() {
        // Embeds the quick-create form inside the flexpanelcreatetask container rather than
        // opening a dialog; because refreshPage calls this every time, the container is reloaded
        // on each refresh.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelcreatetask");
        showParameter.setFormId("hsas_calquickcreatetask");
        this.getView().showForm(showParameter);
    }


    /**
     * 获取核算人员的数据规则过滤条件
     * @param appId 应用ID
     * @return 数据规则过滤条件
     */
    private List<QFilter> getPermFilter(String appId) {
        // Reads data rules for the calculation-person entity, not the task entity; refreshPage
        // only checks whether the result is null or empty.
        List<QFilter> permissionFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(appId, "hsas_calperson", "47150e89000000ac");
        return permissionFilter;

    }

    /**
     * 展示空白页
     */
    private void showEmptyPage(){
        // Both empty-page methods load a message form into emptyflex2 and swap visibility with the
        // card panel flexpanelap18; they differ only in the message shown.
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(ResManager.loadKDString("暂无数据，请确保所有筛选条件有值。","CalTaskCardListPlugin_0", "swc-hsas-formplugin", new Object[0]), "emptyflex2");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap18"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"emptyflex2"});
    }

    /**
     * 暂无任务空白页
     */
    private void showNoDatePage(){
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(ResManager.loadKDString("暂无薪资核算任务，请创建薪资核算任务再进行查看。","CalTaskCardListPlugin_1", "swc-hsas-formplugin", new Object[0]), "emptyflex2");
        this.getView().showForm(emptyPage);
        this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap18"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"emptyflex2"});
    }
    /**
     * 展示任务
     * @param page 任务页面
     * @param pageNumber 页码
     */
    private void skipPage(TaskPage page,int pageNumber) {
        // flip supplies the ids for the requested page. Slots beyond that list are hidden, so a
        // last page holding one task shows task_0 and hides task_1.
        List<Long> showTasks = page.flip(pageNumber);
        String key;
        for (int i = 0; i < page.getPageSize(); i++) {
            key = "task_" + i;
            if (i < showTasks.size()) {
                this.getView().setVisible(Boolean.TRUE, new String[]{key});
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(key);
                showParameter.setFormId("hsas_singlecaltaskcard");
                // Each embedded card receives its task id and the follow status carried by the
                // page.
                showParameter.setCustomParam("taskId", showTasks.get(i));
                showParameter.setCustomParam("followstatus", page.getFollowStatus());
                this.getView().showForm(showParameter);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{key});
            }
        }
        // Next is enabled below the last page and previous above page 1; for example, page 3 of 3
        // disables next and page 1 disables previous.
        this.getView().setEnable(Boolean.valueOf(pageNumber < page.getTotalPage()), new String[]{KEY_NEXTPAGE});
        this.getView().setEnable(Boolean.valueOf(pageNumber > 1), new String[]{KEY_PREPAGE});

        IClientViewProxy proxy= (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        // The labels show page.getCurrentPage() rather than pageNumber, so they reflect whatever
        // current page the page holds after flip.
        proxy.setFieldProperty(KEY_PAGENUM, "text", page.getCurrentPage());
        proxy.setFieldProperty(KEY_TOTOLPAGE, "text", page.getTotalPage());
        setDotStyle(page.getTotalPage(),page.getCurrentPage());
        // The whole page, including every task id, is cached as JSON; the next previous/next click
        // rebuilds it from here, so this must run after every flip.
        this.getPageCache().put("taskpage", JSON.toJSONString(page));
    }

    /**
     * 大点点样式设置
     * @param totalPage 总页数
     * @param currentPage 当前页
     */
    private void setDotStyle(int totalPage,int currentPage){
        // At most five dots exist, and dots 1 to totalPage are shown while the rest are hidden.
        for(int i=1;i<=KEY_MAXDOT_NUM;i++){
            if(i<=totalPage){
                this.getView().setVisible(Boolean.TRUE, new String[]{KEY_DOT+i});
            }else{
                this.getView().setVisible(Boolean.FALSE, new String[]{KEY_DOT+i});
            }
            // The current page's dot is blue, and beyond page 5 the fifth dot stays blue; for
            // example, page 7 of 9 shows five dots with dot5 highlighted.
            if (i==currentPage || (i==KEY_MAXDOT_NUM && currentPage>KEY_MAXDOT_NUM)) {
                setDotColor(KEY_DOT+i,"#0E5FD8");
            }else{
                setDotColor(KEY_DOT+i,"#e5e5e5");
            }
        }
    }

    /**
     * 设置大点点颜色
     * @param label 标签
     * @param color 颜色，色号
     */
    private void setDotColor(String label,String color){
        // Sets the control's background colour through a metadata update under the bc key.
        Map<String, Object> ctrl = new HashMap<>();
        ctrl.put("bc", color);
        this.getView().updateControlMetadata(label, ctrl);
    }


    /**
     * 属性更改事件
     * @param e 属性更改事件类
     */
    @Override
    public void propertyChanged (PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        switch (key) {
            case KEY_ISCONTAINTEMP:
                // The cards reload first. The new checkbox value is then put into the parent
                // view's page cache, or removed when it is null, and saveChanges commits that
                // other view's cache.
                this.refreshPage();
                // Only the first change-set entry is read; a null new value is handled below by
                // removing the cache key.
                Boolean newValue = (Boolean) e.getChangeSet()[0].getNewValue();
                IPageCache parentPageCache = this.getView().getParentView().getPageCache();
                if (null != newValue) {
                    parentPageCache.put("isContainTempTask", newValue.toString());
                } else {
                 parentPageCache.remove("isContainTempTask");
                }
                parentPageCache.saveChanges();
                break;
            default:
                break;
        }
    }
}
