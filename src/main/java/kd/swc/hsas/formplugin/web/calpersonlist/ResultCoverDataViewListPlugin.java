/*
 * Drives a payroll-task page that lists result cover data on two tabs, sum cover (cover type "2",
 * row key personId) and proration cover (cover type "1", row key personId#itemId), by embedding a
 * list form in the matching tab container and passing it the task, precision, currency and parent
 * page id. Search text, salary items, person lists and counts are shared with that embedded list
 * through an app cache named calResultCover_<taskId>, with keys suffixed by task id and this
 * page's id. Modify and delete first check for running calculations, then take the task's
 * result-cover mutex through checkLock. Every exit path after that releases the mutex: early
 * returns, confirm callbacks, closing the cover modal, or page release. Export only checks
 * permissions and can go straight out or through a confirm callback.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.service.CalResultCoverImportService;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * @Description 计算结果覆盖数据查看页面
 */
public final class ResultCoverDataViewListPlugin extends SWCBaseFormPlugin implements SearchEnterListener, TabSelectListener {

    private static final Log logger = LogFactory.getLog(ResultCoverDataViewListPlugin.class);

    /**
     * Entry container keys that receive the embedded sum or proration list; initialize registers
     * them as custom controls.
     */
    private static final String KEY_SUMENTITY = "sumentity";
    private static final String KEY_PRORATIONENTITY = "prorationentity";
    private static final String KEY_SEARCH = "searchap";
    private static final String KEY_SEARCH1 = "searchap1";
    private static final String KEY_REFRESH = "refresh";
    private static final String KEY_EXPORT = "export";
    private static final String KEY_DELETE = "delete";
    private static final String KEY_MODIFY = "modify";
    private static final String KEY_TABSUM = "tabsum";
    private static final String KEY_TABPRORATION = "tabproration";
    /**
     * Form ids of the embedded lists, which are also the user-setting keys cleared each time a
     * list is opened.
     */
    private static final String KEY_SUMCOVERDATALIST = "hsas_sumcoverdatalist";
    private static final String KEY_PRORATIONCOVERLIST = "hsas_prorationcoverlist";
    /**
     * Callback ids that route MessageBox answers back into confirmCallBack.
     */
    private static final String CONFIRM_EXPORT_CALLBACK = "confirm_export_callback";
    private static final String CONFIRM_DELETE_CALLBACK = "confirm_delete_callback";
    /**
     * Page cache key for the person ids that deleteCoverData judged deletable; the delete confirm
     * callback filters the selection against it.
     */
    private static final String VALID_DELETE_PERSON_CACHE_KEY = "valid_delete_person";
    private static final String CONFIRM_REMOVEINVALID_CALLBACK = "confirm_removeinvalid_callback";

    /**
     * Runs before data is created, so the tab chosen here is what createNewData and
     * setSearchVisible later read from the "currenttab" page cache entry.
     */
    @Override
    public void initialize() {
        this.getView().addCustomControls(new String[] { KEY_SUMENTITY, KEY_PRORATIONENTITY });
        // A tab kept from an earlier request on this page wins, unless the pageType parameter
        // forces one below.
        String tabKey = getPageCache().get("currenttab");   // 选中的页签
        // 显示页签
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // A salary-detail caller only ever sees the sum tab, so the proration tab is hidden and
        // the sum tab forced.
        if (SWCStringUtils.equals("salaryDetailResultPage", pageType)) {
            tabKey = KEY_TABSUM;
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabproration"});
        }
        // Proration-detail and report callers see only the proration tab; if both pageType rules
        // could match, this later one would win.
        if (SWCStringUtils.equals("prorationResultDetailPage", pageType) || "calReportPage".equals(pageType)) {
            tabKey = KEY_TABPRORATION;
            this.getView().setVisible(Boolean.FALSE, new String[]{"tabsum"});
        }

        // With no cached tab and no pageType rule, e.g. a plain open, the sum tab is used.
        if (SWCStringUtils.isEmpty(tabKey)) {
            // 默认选中第一个
            tabKey = KEY_TABSUM;
        }

        // Written back so later events, such as getCoverType, refreshEntity and the delete
        // callback, all agree on the active tab.
        getPageCache().put("currenttab", tabKey);
        // 控制selectBar显示
        setSearchVisible(tabKey);
    }

    /**
     * Both search boxes share one handler, because only one is visible at a time and search() does
     * not care which one fired.
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // 搜索框注册监听
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        Search search1 = this.getView().getControl(KEY_SEARCH1);
        search1.addEnterListener(this);
        // Tab switches go to tabSelected, and toolbar buttons go to itemClick.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        // 添加工具栏监听
        this.addItemClickListeners("toolbarap");
    }

    /**
     * Filters the embedded list: the text is stored in the shared cache, and the child list is
     * then refreshed so it reads the text on reload.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String searchText = evt.getText();

        // The search text is keyed by task and this page's id; pageRelease and tabSelected remove
        // it under the same key.
        String pageId = this.getPersonPageId();
        // 缓存 搜索内容
        CalResultCoverHelper.cacheSearchText(searchText, this.getTaskId(), pageId);

        // The embedded list's page id was stored under this page's id by openCoverDataEntry, so a
        // search before any list was opened finds no child view.
        String subPageId = pageCache.get(pageId, String.class);
        IFormView childView = this.getView().getView(subPageId);
        // Runs a no-op operation on the child so the list reloads with the new text;
        // sendFormAction then pushes the child's changes to the client.
        childView.invokeOperation("donothing_refresh");
        this.getView().sendFormAction(childView);
    }

    /**
     * Switching tabs resets the search so the new tab's list is not filtered by text typed for the
     * other tab.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        getPageCache().put("currenttab", tabKey);   // 记录当前的tab
        // 显示或者隐藏searchbar
        setSearchVisible(tabKey);
        // 清空搜索框
        Search search = this.getView().getControl(KEY_SEARCH);
        Search search1 = this.getView().getControl(KEY_SEARCH1);
        // Both boxes are cleared, because the visible box changes with the tab and stale text
        // would reappear when switching back.
        search.setSearchKey("");
        search1.setSearchKey("");
        // 删除 搜索内容
        CalResultCoverHelper.cleanCacheSearchText(this.getTaskId(), this.getPersonPageId());
        // 刷新对应的页签列表
        refreshEntity();
    }

    /**
     * Dispatches toolbar buttons by item key; unknown keys fall through so other toolbar items are
     * ignored.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();

        // Modify and delete may acquire the task mutex, while refresh and export never do.
        switch (key) {
            case KEY_REFRESH:   // 刷新按钮
                refreshEntity();
                break;
            case KEY_EXPORT:    // 导出按钮
                this.doExportData();
                break;
            case KEY_DELETE:    // 删除按钮
                this.deleteCoverData();
                break;
            case KEY_MODIFY:    // 修改按钮
                this.modifyCoverData();
                break;
            default:
                break;
        }

    }

    /**
     * 初始化元数据业务模型监听
     * @param e e
     */
    public void createNewData(BizDataEventArgs e) {
        // The "enter" flag makes the rest run only once per page cache: the first call sets it,
        // and every later call returns at once.
        IPageCache pageCache = this.getView().getPageCache();
        String enter = pageCache.get("enter");
        // Only the first call does the initialisation, so header labels, the task context and the
        // embedded list are built a single time.
        if(SWCStringUtils.isEmpty(enter)){
            pageCache.put("enter", "1");
        }else{
            return;
        }
        // 创建数据时取出之前选中的页签
        String tabKey = pageCache.get("currenttab");
        if (SWCStringUtils.isEmpty(tabKey)) {
            // 默认显示总额覆盖数据
            tabKey = KEY_TABSUM;
            pageCache.put("currenttab", tabKey);
        }
        this.setSearchVisible(tabKey);
        // 初始化顶部核算任务相关的信息
        initTaskInfo();
        // 初始化任务上下文对象
        this.initCalPayRollTaskContext();
        // 缓存 被试员工id
        this.cachePersonIdAndSalaryItemData(this.getTaskId(), this.getPersonPageId());
        // The tab decides which container and list form open: sum maps to sumentity with cover
        // type "2", and any other tab maps to prorationentity with "1".
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            this.openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
        } else {
            this.openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
        }
    }

    /**
     * Handles answers to this page's own confirms; the task id and page id are read up front
     * because every branch needs them.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();

        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();

        // Callback ids not listed here, including the data-right notice from checkDataAuth, fall
        // to default and do nothing.
        switch (callBackId) {
            // Export of all rows (empty id list, flag true) only happens after the count prompt
            // from doExportData, and it passes the caller's pageType so the export matches that
            // page's scope.
            case CONFIRM_EXPORT_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    String pageType = (String) formShowParameter.getCustomParam("pageType");
                    CalResultCoverImportService service = new CalResultCoverImportService();
                    service.exportResultCoverData(taskId, personPageId, this.getView(),
                            new ArrayList<>(0), this.getCoverType(), true, pageType, this.getCheckRightAppId("/UHMBBGZQ65X"));
                }
                break;
            // Whatever the answer, the mutex that checkLock took in deleteCoverData is released
            // once this case ends.
            case CONFIRM_DELETE_CALLBACK:
                // Permission is checked again at confirm time, and a refusal returns before the
                // release, so the lock is left as acquired.
                if (MessageBoxResult.Yes.equals(result)) {
                    String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
                    if (!SWCPermissionServiceHelper.hasPerm(checkRightAppId, "hsas_calperson", "2DXPSF5JTISP")) {

                        this.getView().showErrorNotification(ResManager.loadKDString("您没有覆盖数据“删除”的操作权限，请联系管理员。",
                                "ResultCoverDataViewListPlugin_11",
                                "swc-hsas-formplugin",
                                new Object[0]));
                        return;
                    }
                    // 选中的tab
                    String tabKey = this.getPageCache().get("currenttab");
                    // The cover type comes from the active tab, the same way getCoverType derives
                    // it.
                    String coverType = SWCStringUtils.equals(KEY_TABPRORATION, tabKey) ? "1" : "2";
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    // The deletable person ids cached by deleteCoverData; the grid selection is
                    // read again now and kept only where its person is among them.
                    List<Long> validIdList = pageCache.get(VALID_DELETE_PERSON_CACHE_KEY, List.class);
                    // 选择的员工
                    List<String> idList = this.getSelectedIds();
                    List<String> validIdStrList = new ArrayList<>(10);  // 有效的id-str集合
                    // For sum cover the row key is the person id itself; for proration, e.g.
                    // "1001#2002", only person 1001 is checked, so every segment of an allowed
                    // person is kept.
                    for (String idstr : idList) {
                        if (SWCStringUtils.equals("2", coverType)) {
                            if (validIdList.contains(Long.parseLong(idstr))) {
                                validIdStrList.add(idstr);
                            }
                        } else {
                            String[] split = idstr.split("#");
                            if (validIdList.contains(Long.parseLong(split[0]))) {
                                validIdStrList.add(idstr);
                            }
                        }
                    }
                    // 删除数据
                    deleteSelectedCoverData(tabKey, validIdStrList, coverType, checkRightAppId);
                }
                //（勿删）释放掉设置的互斥锁，操作锁：计算结果覆盖，操作KEY：opCalResultCover
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                break;
            // 提示执行了分段互斥操作确认回调事件
            case CONFIRM_REMOVEINVALID_CALLBACK:
                // On Yes the invalid segments' cover data is deleted right away, the remaining
                // valid keys are cached, and the modal editor opens while the lock stays held
                // until closedCallBack.
                if (MessageBoxResult.Yes.equals(result)) {
                    String customVaule = event.getCustomVaule();
                    // The custom value is the JSON map modifyCoverData built, with "validList" and
                    // "invalidList" entries of personId#itemId strings.
                    Map<String, List<String>> idStrMap = JSONObject.parseObject(customVaule, Map.class);
                    List<String> invalidList = idStrMap.get("invalidList");
                    // 删除选择的分段区间上的覆盖数据
                    CalResultCoverHelper.deleteProrationCoverDataByKeys(invalidList);
                    // 缓存继续操作的数据
                    List<String> validList = idStrMap.get("validList");
                    this.cacheProrationCoverData(validList, taskId, personPageId);
                    // 弹出分段覆盖资料
                    this.openCaLResultCoverView("1");
                } else {
                    //（勿删）释放掉设置的互斥锁，操作锁：计算结果覆盖，操作KEY：opCalResultCover
                    PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                }
                // On Cancel the else branch releases the lock, because no editor will open to
                // release it later.
                break;
            default:
                break;
        }
    }

    /**
     * Reacts when the cover editor modal opened by openCaLResultCoverView closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        switch (actionId) {
            // Closing the editor reloads the list to show the edited data, then releases the mutex
            // held since modifyCoverData.
            case "hsas_calresultcoverlist":
                // 刷新数据
                this.refreshEntity();
                //（勿删）释放掉设置的互斥锁，操作锁：计算结果覆盖，操作KEY：opCalResultCover
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                break;
            default:
                break;
        }
    }

    /**
     * Runs when this page is destroyed; it releases the mutex in case a dialog was left open, then
     * drops every cache entry this page created.
     */
    @Override
    public void pageRelease(EventObject eventObject) {
        Long taskId = this.getTaskId();
        // 用个人列表的id作为销毁的key
        String pageId = this.getPersonPageId();

        //（勿删）释放掉设置的互斥锁，操作锁：计算结果覆盖，操作KEY：opCalResultCover
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(taskId), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        // All entries live in the task-level app cache and are told apart by the task id and this
        // page's id, so other pages on the same task keep theirs.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cachePersonDataKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, pageId);
        String cacheProrationDataKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, pageId);
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, pageId);
        String cacheKey1 = String.format(Locale.ROOT, "viewprorationcoverdata_%d_%s", taskId, pageId);
        String cacheKey2 = String.format(Locale.ROOT, "viewsumcoverdata_%d_%s", taskId, pageId);
        // The count cache exists once per cover type, so both the "2" and "1" variants are
        // removed.
        String cacheKey3 = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, pageId, "2");
        String cacheKey6 = String.format(Locale.ROOT, "resultcoverdatacount_%d_%s_%s", taskId, pageId, "1");
        String cacheKey4 = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, pageId);
        // 搜索内容的缓存
        String cacheKey5 = String.format(Locale.ROOT, "viewsearchtext_%d_%s", taskId, pageId);
        // 清除页面相关缓存
        appCache.remove(cachePersonDataKey);
        appCache.remove(cacheProrationDataKey);
        appCache.remove(cacheKey);
        appCache.remove(cacheKey1);
        appCache.remove(cacheKey2);
        appCache.remove(cacheKey3);
        appCache.remove(cacheKey4);
        appCache.remove(cacheKey5);
        appCache.remove(cacheKey6);

        // The search text is also cleared through the helper, which owns its key format.
        CalResultCoverHelper.cleanCacheSearchText(taskId, pageId);
    }

    /**
     * 是否显示搜索框
     * @param tabKey 根据页签判断
     */
    private void setSearchVisible(String tabKey) {
        // The sum tab shows searchap and hides searchap1; any other key, including null, shows
        // searchap1 instead.
        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            // 总额覆盖，只显示searchap
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SEARCH1});
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_SEARCH});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_SEARCH1});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_SEARCH});
        }
    }

    /**
     * 执行导出操作
     */
    private void doExportData() {
        // A missing permission returns silently, with no message from this method.
        String rightAppId = "/UHMBBGZQ65X";
        if (!SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId(rightAppId), "hsas_calperson", "4730fc9f000004ae")) {
            return;
        }

        // Stops when the parent page has revoked data rights; checkDataAuth shows the message
        // itself.
        if (!this.checkDataAuth()) {
            return;
        }

        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        List<String> idStrList = this.getSelectedIds();
        String coverType = this.getCoverType();
        // An empty selection means export everything that matches the current search, so the count
        // is fetched first and shown in a confirm.
        if (SWCListUtils.isEmpty(idStrList)) {
            // 没有选择的人员，默认操作全部
            int dataSize = getDataSize(taskId, personPageId, coverType);
            // With zero rows there is nothing to confirm, so only a tip is shown.
            if (dataSize == 0) {
                String noDataMsg = ResManager.loadKDString("暂无数据可以导出。",
                        "ResultCoverDataViewListPlugin_9",
                        "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showTipNotification(noDataMsg);
            } else {
                String msg = MessageFormat.format(
                        ResManager.loadKDString("当前操作将导出{0}张覆盖数据，是否导出？",
                                "ResultCoverDataViewListPlugin_3",
                                "swc-hsas-formplugin",
                                new Object[0]),
                        dataSize);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_EXPORT_CALLBACK, this));
            }
        } else {
            // checkHasDataAuth removes unauthorised ids from idStrList in place, so the export
            // below only receives the rows that survived.
            boolean dataAuth = checkHasDataAuth(idStrList, coverType, taskId);
            if (!dataAuth) {
                String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                        "ResultCoverDataViewListPlugin_13",
                        "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showErrorNotification(noDataMsg);
            } else {
                CalResultCoverImportService service = new CalResultCoverImportService();
                service.exportResultCoverData(taskId, personPageId, this.getView(), idStrList, coverType, false, this.getCheckRightAppId("/UHMBBGZQ65X"));
            }
        }
    }

    /**
     * 移除没有数据权限的选中数据
     * @param idStrList idstr
     * @param coverType 覆盖数据模式
     * @param taskId 核算任务ID
     * @return true 有数据权限
     */
    private boolean checkHasDataAuth(List<String> idStrList, String coverType, Long taskId) {
        // Fetches once the person ids this user may access on the task, then trims the caller's
        // list with an iterator so removal is safe during the walk.
        List<Long> personIds = CalResultCoverHelper.getValidDataAuthPersonIdList(taskId, "4730fc9f000004ae", getCheckRightAppId("/UHMBBGZQ65X"));
        Iterator<String> iterator = idStrList.iterator();
        while (iterator.hasNext()) {
            String personIdStr = iterator.next();
            Long personId;
            if (SWCStringUtils.equals("2", coverType)) {
                personId = Long.valueOf(personIdStr);
            } else {
                String[] split = personIdStr.split("#");
                personId = Long.valueOf(split[0]);
            }
            // Sum keys parse as a whole; proration keys "personId#itemId" use the part before '#'.
            // Example: with allowed {5}, ["5#9","6#9"] becomes ["5#9"].
            if (!personIds.contains(personId)) {
                // 没有权限的件移除
                iterator.remove();
            }
        }
        // Returns false only when nothing is left, so a partly authorised selection still exports
        // its permitted rows.
        if (SWCListUtils.isEmpty(idStrList)) {
            return false;
        }
        return true;
    }

    /**
     * 检查数据权限
     */
    private boolean checkDataAuth() {
        // Reads the parent page's show parameter from the session; a parent without one skips the
        // check.
        FormShowParameter parentViewParameter = SessionManager.getCurrent().getFormShowParameter(this.getView()
                .getFormShowParameter().getParentPageId());
        // A revoked right is copied onto this page's parameter and the user is told to reopen; the
        // notice's callback id has no case in confirmCallBack.
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
            this.getView().getFormShowParameter().setCancelDataRight(true);
            String msg = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。",
                    "ResultCoverDataViewListPlugin_10", "swc-hsas-formplugin", new Object[]{});
            this.getView().showConfirm(msg, MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
            return false;
        }
        return true;
    }

    /**
     * 获取数据大小
     * @param taskId 任务ID
     * @param personPageId 员工列表父亲视图ID
     * @param coverType 覆盖数据类型
     * @return 数据大小
     */
    private int getDataSize(Long taskId, String personPageId, String coverType) {
        // The count shown in the export confirm, taken under the same cached search text the
        // embedded list uses.
        int dataSize;
        String searchText = CalResultCoverHelper.getCacheSearchText(taskId, personPageId);
        // Sum cover counts distinct persons that have cover data, one row per person; proration
        // uses a helper count that also depends on pageType and this page.
        if (SWCStringUtils.equals("2", coverType)) {
            List<Long> personIds = CalResultCoverHelper.getCoverDataPersonIdList(taskId, "4730fc9f000004ae", null,
                    searchText, "2", getCheckRightAppId("/UHMBBGZQ65X"));
            dataSize = personIds.size();
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String pageType = (String) formShowParameter.getCustomParam("pageType");
            dataSize = CalResultCoverHelper.getProrationCoverDataCount(taskId, searchText, pageType, personPageId, getCheckRightAppId("/UHMBBGZQ65X"));
        }
        return dataSize;
    }

    /**
     * 获取覆盖数据类型
     * @return 覆盖数据类型
     */
    private String getCoverType() {
        // Maps the active tab to the cover type: tabproration gives "1", and anything else,
        // including no cached tab, gives "2".
        String tabKey = this.getPageCache().get("currenttab");
        return SWCStringUtils.equals(KEY_TABPRORATION, tabKey) ? "1" : "2";
    }

    /**
     * 刷新员工列表
     */
    private void refreshEntity() {
        // Refreshes the cached salary items and person list before reopening the list, so the
        // embedded form reads current data.
        cachePersonIdAndSalaryItemData(this.getTaskId(), this.getPersonPageId());
        // 刷新entity
        String tabKey = this.getPageCache().get("currenttab");  // 选中的页签
        // Same default as initialize, so a refresh before any tab was recorded shows the sum list.
        if (SWCStringUtils.isEmpty(tabKey)) {
            // 默认选中第一个
            tabKey = KEY_TABSUM;
            this.getPageCache().put("currenttab", tabKey);
        }

        if (SWCStringUtils.equals(KEY_TABSUM, tabKey)) {
            this.openCoverDataEntry(KEY_SUMENTITY, KEY_SUMCOVERDATALIST, "2");
        } else {
            this.openCoverDataEntry(KEY_PRORATIONENTITY, KEY_PRORATIONCOVERLIST, "1");
        }
    }

    /**
     * 缓存分段覆盖数据
     * @param selectedIdList 选择的员工
     * @param taskId 任务id
     * @param curPageId 当前页面id
     */
    private void cacheProrationCoverData(List<String> selectedIdList, Long taskId, String curPageId) {
        // Builds the selected segments' cover rows and stores them under
        // prorationCoverData_<task>_<page>; the editor opened afterwards reads them from there.
        List<Map<String, String>> prorationItemCoverDataList = CalResultCoverHelper.assembleSelectedProrationCoverDataList(taskId, selectedIdList, false);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "prorationCoverData_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, prorationItemCoverDataList);
    }

    /**
     * 缓存试点员工信息和薪酬项目数据
     * @param taskId 任务ID
     * @param curPageId 当前页面ID
     */
    private void cachePersonIdAndSalaryItemData(Long taskId, String curPageId) {
        // 获取核算规则版本下的覆盖的薪酬项目
        Map<String, Object> itemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        // With no cover salary items on the rule version nothing is cached, so any earlier cache
        // entries stay as they were.
        if (itemMap.size() == 0) {
            return;
        }
        // A LinkedHashMap keeps the helper's item order, so list columns follow it; each item id
        // gets a small map with its id and display name.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            // Keys are parsed as longs, so each item key from the helper must be numeric text.
            Map<String, String> map = salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }
        // 配置主列表 - 薪酬项目相关数据
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);
        // Salary items and the person list are written to the task-level cache under keys the
        // embedded list and pageRelease share.
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        String personIdCacheKey = String.format(Locale.ROOT, "viewpersonidlist_%d_%s", taskId, curPageId);
        appCache.put(cacheKey, salaryItemMap);  // 缓存 薪酬项目相关数据
        // The person list comes from getSelectedPersonList, so a report caller can supply it from
        // its own page cache.
        appCache.put(personIdCacheKey, this.getSelectedPersonList());   // 缓存 试点员工集合
    }

    /**
     * 缓存总额覆盖数据
     *
     * @param selectedIdList selectedIdList
     * @param taskId         taskId
     * @return 是否创建成功
     */
    private boolean cacheSumCoverData(List<String> selectedIdList, Long taskId, String curPageId, boolean isView, String appId) {
        // 获取核算规则版本下的覆盖的薪酬项目
        Map<String, Object> itemMap = CalResultCoverHelper.assembleCoverSalaryItemMap(getCalRuleVid());
        // Returns false when the rule has no cover items, so modifyCoverData releases the lock and
        // stops.
        if (itemMap.size() == 0) {
            return false;
        }
        // 数据校验
        if (selectedIdList.size() * itemMap.size() > 100000) {
            // Guards the editor's size: e.g. 2,000 persons × 60 items = 120,000 cells, which is
            // above 100,000 and is refused.
            this.getView().showErrorNotification(ResManager.loadKDString("计算结果覆盖总数据超过100000，请减少选择的核算名单或者薪酬项目范围。",
                    "CalResultCoverSalaryItemBillPlugin_3",
                    "swc-hsas-formplugin",
                    new Object[]{}));
            return false;
        }
        // Builds the same item map as cachePersonIdAndSalaryItemData, since the editor reads the
        // same cache key.
        Map<Long, Map<String, String>> salaryItemMap = new LinkedHashMap<>(itemMap.size());
        for (Map.Entry<String, Object> obj : itemMap.entrySet()) {
            Map<String, String> map = salaryItemMap.computeIfAbsent(Long.parseLong(obj.getKey()), single -> new HashMap<>(2));
            map.put("itemid", obj.getKey());
            map.put("itemname", obj.getValue().toString());
        }

        // 配置主列表 - 薪酬项目相关数据
        CalResultCoverHelper.assembleSalaryItemData(salaryItemMap);

        // Sum keys are bare person ids, so each one parses straight to a Long.
        List<Long> idList = selectedIdList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toList());
        // 获取被覆盖的人员
        DynamicObject[] calPersons = CalResultCoverHelper.getCalPersonData(idList, taskId, isView,
                "2DXPU453B4ZK", appId);
        ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey = String.format(Locale.ROOT, "salaryItemTransfer_%d_%s", taskId, curPageId);
        // 缓存 薪酬项目相关数据
        appCache.put(cacheKey, salaryItemMap);

        // Person details are cached only when the lookup returned persons; otherwise only the
        // salary items are stored and true is still returned.
        if (calPersons != null && calPersons.length > 0) {
            // 缓存 人员相关基础信息
            assembleAndCacheCalPersonData(Arrays.asList(calPersons), taskId);
            // The entry that assembleAndCacheCalPersonData just wrote is read back and written
            // again under the same key.
            String personSimpleDataCacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, curPageId);
            Map<Long, Map<String, String>> personSimpleDataMap = (Map) appCache.get(personSimpleDataCacheKey, Map.class);
            appCache.put(personSimpleDataCacheKey, personSimpleDataMap);
        }
        return true;
    }

    /**
     * 组装员工简单的数据并进行缓存 -- 供后续的查询使用
     *
     * @param validCalPersonList validCalPersonList
     * @param taskId taskId
     */
    private Map<String, Map<String, String>> assembleAndCacheCalPersonData(List<DynamicObject> validCalPersonList,
                                                                           Long taskId) {
        // Builds person display data keyed by string id and stores it under
        // personSimpleData_<task>_<page>, the key pageRelease removes.
        Map<String, Map<String, String>> calPersonSimpleDataMap = CalResultCoverHelper
                .assembleCalPersonSimpleDataMap(validCalPersonList, taskId, true);
        String appKey = String.format(Locale.ROOT, "calResultCover_%s", taskId);
        String cacheKey = String.format(Locale.ROOT, "personSimpleData_%d_%s", taskId, this.getPersonPageId());
        ISWCAppCache appCache = SWCAppCache.get(appKey);
        appCache.put(cacheKey, calPersonSimpleDataMap);
        return calPersonSimpleDataMap;
    }

    /**
     * 缓存信息并展示人员列表
     *
     * @param targetKey   容器标识
     * @param formId      要打开的单据
     * @param coverType   覆盖类型
     */
    private void openCoverDataEntry(String targetKey, String formId, String coverType) {
        // 清个性化设置
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), KEY_SUMCOVERDATALIST);
        // Both lists' personal settings for the current user are cleared whenever either list
        // opens.
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), KEY_PRORATIONCOVERLIST);

        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String pageType = (String) formShowParameter.getCustomParam("pageType");
        // 获取员工列表页面
        FormShowParameter formShow = new FormShowParameter();
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        // 获取金额精度
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        // 加入容器
        OpenStyle openStyle = formShow.getOpenStyle();
        // The list form is embedded in the given tab container rather than opened as a new window.
        openStyle.setTargetKey(targetKey);
        openStyle.setShowType(ShowType.InContainer);
        formShow.setFormId(formId);
        // This page is set as the list's parent, and its id is passed as personPageId so the list
        // can build the same cache keys.
        formShow.setParentPageId(personPageId);
        formShow.setCustomParam("pageType", pageType);
        formShow.setCustomParam("taskId", taskId);
        // Precision and currency id come from the task and are parsed through text, so numeric or
        // string map values both work.
        formShow.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        formShow.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        formShow.setCustomParam("personPageId", personPageId);
        formShow.setCustomParam("coverType", coverType);
        formShow.setCustomParam("isView", "1");// 判断查看与对此数据操作

        // After showForm the new page id is known, so it is cached for getSelectedIds, getAllIds
        // and search to find the child view.
        this.getView().showForm(formShow);
        // 缓存iframe 页面id
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // The child page id is stored under this page's id, and each reopen overwrites it with the
        // latest list.
        pageCache.put("personPageId", personPageId);    // 缓存原始页面id
        pageCache.put(personPageId, formShow.getPageId());
    }

    /**
     * 修改按钮事件
     */
    private void modifyCoverData() {
        // A missing edit permission returns before any lock is taken, so there is nothing to
        // release.
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        if (!SWCPermissionServiceHelper.hasPerm(checkRightAppId, "hsas_calperson", "2DXPSF5JTISP")) {
            return;
        }
        String coverType = this.getCoverType();
        Long taskId = this.getTaskId();
        String opType;
        // Proration cover maps to opType "10" and sum cover to "9"; the value is handed to
        // checkResultCovering.
        if (SWCStringUtils.equals("1", coverType)) {
            opType = "10";  // 分段覆盖数据
        } else {
            opType = "9"; // 整体覆盖数据
        }
        // Stops if the task has a calculation or rollback running; no lock is held yet.
        if (checkResultCovering(taskId, opType)) {
            return;
        }
        // 锁任务，如果该核算任务正在执行其他的操作，则锁失败
        if (this.checkLock(taskId)) {
            // From here on the task mutex is held, and every return below must release it or pass
            // it to a callback that does.
            return;
        }

        String pageId = this.getPersonPageId();
        // 选择的人员
        List<String> idStrList = this.getSelectedIds();
        boolean isSelectAll = false;
        // With no rows ticked, every row of the embedded list is used and the user is told so
        // before the editor opens.
        if (CollectionUtils.isEmpty(idStrList)) {
            // 默认操作全部人员
            isSelectAll = true;
            idStrList = this.getAllIds();
        }

        // Empty when nothing is listed or getAllIds refused because the row count is over the
        // select-all threshold.
        if (SWCListUtils.isEmpty(idStrList)) {
            // 全部数据超出允许全选的数量时也没有可操作的数据
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ResultCoverDataViewListPlugin_0",
                    "swc-hsas-formplugin",
                    new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // 校验当前人员的核算状态是否准许编辑
        List<String> validIdStrList = CalResultCoverHelper.checkPersonStatus(taskId, idStrList, coverType, "2DXPSF5JTISP", checkRightAppId);
        // The helper drops rows whose calculation state or data rights forbid editing; if none
        // remain, the lock is released.
        if (SWCListUtils.isEmpty(validIdStrList)) {
            this.getView().showErrorNotification(ResManager.loadKDString("所选数据的核算状态均不允许修改覆盖数据，或无数据权限，请检查后重新操作。",
                    "ResultCoverDataViewListPlugin_6",
                    "swc-hsas-formplugin",
                    new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }

        // Proration edits are checked against the rule's latest segment split, because cover data
        // on superseded segments can no longer apply.
        if (SWCStringUtils.equals("1", coverType)) {
            // 判断分段区间是否失效
            Set<Long> validPersonIdSet = new HashSet<>(validIdStrList.size());
            Set<Long> itemIdSet = new HashSet<>(validIdStrList.size());
            for (String idStr : validIdStrList) {
                String[] split = idStr.split("#");
                validPersonIdSet.add(Long.parseLong(split[0]));
                itemIdSet.add(Long.parseLong(split[1]));
            }
            // 查询出管控区间上失效的区间数据
            DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
            // The task's rule version id scopes the segment lookup.
            DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
            // 获取最新版本的分段拆分结果
            List<DynamicObject> personProrationItemList = CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), new ArrayList<>(validPersonIdSet), false, taskId, this.getCheckRightAppId("/UHMBBGZQ65X"));
            // Builds the current personId#itemId keys; a selected key missing from it belongs to a
            // segment that is no longer valid.
            List<String> newProrationItemIdStrList = CalResultCoverHelper.assembleNewVersionProrationList(personProrationItemList, itemIdSet);
            // Invalid keys are moved out with the iterator, so validIdStrList keeps only current
            // segments.
            Iterator<String> iterator = validIdStrList.iterator();
            List<String> invalidIdStrList = new ArrayList<>(10);
            while (iterator.hasNext()) {
                String idStr = iterator.next();
                // 判断是否在新版分段中是最新的版本
                if (!newProrationItemIdStrList.contains(idStr)) {
                    invalidIdStrList.add(idStr);
                    iterator.remove();
                }
            }
            // When any segment is invalid, both lists travel as JSON in the confirm, and
            // CONFIRM_REMOVEINVALID_CALLBACK finishes or releases the lock.
            if (!SWCListUtils.isEmpty(invalidIdStrList)) {
                // 存在分段失效的区间数据
                Map<String, List<String>> idStrMap = new HashMap<>(2);
                idStrMap.put("validList", validIdStrList);
                idStrMap.put("invalidList", invalidIdStrList);
                String msg = ResManager.loadKDString("存在已失效的分段区间，将清除失效分段区间上的覆盖数据，是否继续？",
                        "ResultCoverDataViewListPlugin_14",
                        "swc-hsas-formplugin",
                        new Object[0]);
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CONFIRM_REMOVEINVALID_CALLBACK, this), null,
                        JSON.toJSONString(idStrMap));
                return;
            }
            // All segments are current, so the selection is cached straight away for the editor.
            this.cacheProrationCoverData(validIdStrList, taskId, pageId);
        } else {
            // The sum path refuses on no cover items or over 100,000 cells, and on refusal
            // releases the lock here.
            boolean check = this.cacheSumCoverData(validIdStrList, taskId, pageId, false, checkRightAppId);
            if (!check) {
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
                return;
            }
        }

        // The select-all tip is shown only after the data was accepted, just before the editor
        // opens.
        if (isSelectAll) {
            this.getView().showTipNotification(ResManager.loadKDString("未勾选数据时默认操作全部数据。", "ResultCoverDataViewListPlugin_15",
                    "swc-hsas-formplugin", new Object[0]));
        }
        // The lock stays held while the modal is open; closedCallBack releases it.
        this.openCaLResultCoverView(coverType);
    }

    /**
     * 校验所选的人员是否已经在计算结果覆盖任务中
     * @param taskId 核算任务ID
     * @param opType 操作类型
     * @return true 此次修改无效
     */
    private boolean checkResultCovering(Long taskId, String opType) {
        // 是否存在执行中的计算或计算回滚
        if (checkDoingCalOrCancelTask(taskId)) {
            // Only the running calculation or rollback check is applied, and it shows its own tip.
            return true;
        }
        return false;
    }

    /**
     * 检查当前核算任务是否有执行中的计算核算结果或者计算回滚
     *
     * @param taskId taskId
     * @return true-存在计算或者计算回滚中的数据，提示弹窗 false-无
     */
    private boolean checkDoingCalOrCancelTask(Long taskId) {
        // Shows the waiting tip itself, so callers only need to return on true.
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25",
                    "swc-hsas-formplugin",
                    new Object[]{}));
            return true;
        }
        return false;
    }

    /**
     * 删除选择的覆盖数据
     */
    private void deleteCoverData() {
        // 没有权限的操作
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        // Delete uses the same permission code as modify and returns silently when it is missing.
        if (!SWCPermissionServiceHelper.hasPerm(checkRightAppId, "hsas_calperson", "2DXPSF5JTISP")) {
            return;
        }
        // Data-right revocation is checked before locking, so no release is needed on this return.
        if (!this.checkDataAuth()) {
            return;
        }
        Long taskId = this.getTaskId();
        String coverType = this.getCoverType();
        String opType;
        if (SWCStringUtils.equals("1", coverType)) {
            opType = "10";  // 分段覆盖数据
        } else {
            opType = "9"; // 整体覆盖数据
        }
        // Repeats the same pre-lock gate as modifyCoverData.
        if (checkResultCovering(taskId, opType)) {
            return;
        }
        // 锁任务，如果该核算任务正在执行其他的操作，则锁失败
        if (this.checkLock(taskId)) {
            return;
        }

        // 校验当前人员的核算状态是否准许删除
        List<String> idList = this.getSelectedIds();
        // Delete never falls back to all rows; an empty selection releases the lock and stops.
        if (idList.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "ResultCoverDataViewListPlugin_0",
                    "swc-hsas-formplugin",
                    new Object[0]));
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }
        // 选中数据对应的核算人员id集合
        List<Long> personIdList = this.assemblePersonIdList(idList, coverType);

        // Calculation persons are loaded by distinct person id, so several segment rows of one
        // person are checked once.
        DynamicObjectCollection calPersonData = CalResultCoverHelper.getCalPersonData(personIdList,
                "2DXPSF5JTISP", checkRightAppId);
        // Splits persons into deletable and blocked by declare status and calculation state.
        Map<String, List<Long>> personCheckMap = checkPersonCalStatus(calPersonData, taskId);
        //  可以删除员工集合
        List<Long> validList = personCheckMap.get("validList");
        // 不允许删除的数据集合
        List<Long> unValidList = personCheckMap.get("unValidList");

        // If no person is deletable the lock is released at once; otherwise it stays held until
        // the confirm is answered.
        if (validList.size() == 0) {
            String errMsg = ResManager.loadKDString("所选数据的核算状态均不允许删除覆盖数据，或无数据权限，请检查后重新操作。",
                    "ResultCoverDataViewListPlugin_4",
                    "swc-hsas-formplugin",
                    new Object[0]);
            this.getView().showErrorNotification(errMsg);
            PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()), CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
            return;
        }

        // The total counts selected rows, so for proration it counts segments rather than persons.
        int totalCnt = idList.size();

        // Blocked rows are counted per row: sum rows are one per person; for proration, e.g.
        // blocked person 7 with three selected segments counts 3.
        int unValidCnt = 0;
        if (SWCStringUtils.equals("2", coverType)) {
            unValidCnt = unValidList.size();
        } else {
            for (String idstr : idList) {
                String[] split = idstr.split("#");
                String personId = split[0];
                if (SWCStringUtils.isNotEmpty(personId) && unValidList.contains(Long.parseLong(personId))) {
                    unValidCnt++;
                }
            }
        }

        String msg;
        // The prompt names the blocked count only when some persons are blocked; either answer
        // ends in CONFIRM_DELETE_CALLBACK.
        if (unValidList.size() > 0) {
            msg = MessageFormat.format(ResManager.loadKDString("共选中{0}条数据，其中{1}条数据因核算状态不符，不能进行删除操作，请问是否继续删除剩余数据？",
                            "ResultCoverDataViewListPlugin_5",
                            "swc-hsas-formplugin",
                            new Object[0])
                    , totalCnt, unValidCnt);
        } else {
            msg = MessageFormat.format(ResManager.loadKDString("共选中{0}条数据，删除后数据无法恢复，请问是否继续删除？",
                            "ResultCoverDataViewListPlugin_7",
                            "swc-hsas-formplugin",
                            new Object[0]),
                    totalCnt);
        }
        // 缓存可删除的人员集合，确认后用于过滤选中数据
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Cached in the page cache because the confirm answer arrives in a later request.
        pageCache.put(VALID_DELETE_PERSON_CACHE_KEY, validList);
        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(CONFIRM_DELETE_CALLBACK, this));
    }

    /**
     * 检查当前核算任务是否有执行中的计算核算结果或者计算回滚，并加核算任务互斥锁
     *
     * @param taskId taskId
     * @return true 当前核算任务有执行的中的操作，提示弹窗 false-无
     */
    private boolean checkLock(Long taskId) {
        // Re-checks running tasks before locking, so a calculation started between the two checks
        // is still caught.
        boolean check = CalResultCoverHelper.checkHasDoingTask(taskId);
        if (check) {
            this.getView().showTipNotification(ResManager.loadKDString("该核算任务存在计算中或计算回滚中的数据，请等待完成后再操作。",
                    "CalPersonResultCoverOperateList_25",
                    "swc-hsas-formplugin",
                    new Object[]{}));
            return true;
        }
        // The task number is read only to fill the failure message.
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String taskNumber = taskInfo.get("taskNumber");
        // 加核算任务互斥锁
        CalPayRollTaskMutex lock = PayrollTaskHelper.tryLock("hsas_calpayrolltask", String.valueOf(taskId),
                CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
        // A non-null mutex means another operation holds the task, and its name is shown; on null
        // the caller proceeds and is responsible for releasing later.
        if (lock != null) {
            String msg = ResManager.loadKDString("编码为{0}的核算任务：正在{1}中，无法计算结果覆盖。",
                    "ResultCoverDataViewListPlugin_12",
                    "swc-hsas-formplugin",
                    new Object[]{taskNumber, lock.getCalPersonOperationEnum().getOperationName()});
            this.getView().showTipNotification(msg);
            return true;
        }
        return false;
    }


    /**
     * 执行员工覆盖数据的删除操作
     *
     * @param tabKey   toolbar的页签
     * @param idList   选择的覆盖数据唯一键集合，分段覆盖：personid#itemid, 整体覆盖：personid
     * @param coverType 覆盖类型
     * @param appId 权限id
     */
    private void deleteSelectedCoverData(String tabKey, List<String> idList, String coverType, String appId) {

        // Ids are read before the transaction so the post-commit steps use the same task and page.
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();

        // The op log, the delete and the calculation-state write-back share one transaction, so a
        // failure in any of them rolls back all three.
        TXHandle txHandle = TX.required();
        try {
            // 根据覆盖类型获取对应的覆盖服务
            ResultCoverService resultCoverService = CalResultCoverHelper.getResultCoverService(coverType);
            // 保存操作记录
            resultCoverService.saveOpLogData(idList, taskId, personPageId);
            // The tab decides the delete: proration keys remove segment rows, and sum keys remove
            // whole-person cover data.
            if (SWCStringUtils.equals(KEY_TABPRORATION, tabKey)) {
                // 删除分段覆盖数据
                CalResultCoverHelper.deleteProrationCoverDataByKeys(idList);
            } else {
                // 删除总额覆盖的数据
                CalResultCoverHelper.deleteSumCoverDataByIds(idList);
            }
            // 修改了覆盖数据，回写主表核算状态
            Map<String, List<Long>> personIdListCalblockMap = CalResultCoverHelper.assembleNeedCalBackPersonId(taskId, idList, coverType, appId);
            // Persons returned by the helper get their calculation state written back; the map's
            // lists are merged into one call.
            if (personIdListCalblockMap.size() > 0) {
                List<Long> allIdList = new ArrayList<>(10);
                personIdListCalblockMap.values().forEach(allIdList::addAll);
                CalResultCoverHelper.doCalBack(taskId, allIdList);
            }
        } catch (Exception exception) {
            // Any failure marks rollback, logs, and rethrows as a business exception carrying the
            // full stack trace, so the success steps below are skipped.
            txHandle.markRollback();
            logger.error("saveCoverChangeData_error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        } finally {
            // The handle is closed on every path; closing commits unless rollback was marked.
            txHandle.close();
        }

        String successMsg = ResManager.loadKDString("操作成功。", "ResultCoverDataViewListPlugin_1",
                "swc-hsas-formplugin", new Object[0]);

        // The steps below run only after a successful commit.
        this.getView().showSuccessNotification(successMsg);

        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。", "ResultCoverDataViewListPlugin_1",
                "swc-hsas-formplugin");
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("删除结果覆盖数据", "ResultCoverDataViewListPlugin_2",
                "swc-hsas-formplugin");
        // Records a user-visible "delete" operation log entry on this view, separate from the
        // per-row log saved inside the transaction.
        SWCOpLogServiceHelper.addOpLog(this.getView(), "delete", opNameBridge, null, opDescBridge, new String[0]);

        // Drops the cached row count for this cover type so the next export prompt counts again.
        CalResultCoverHelper.removeResultCoverDataCountCache(taskId, personPageId, coverType);

        // 刷新员工列表
        this.refreshEntity();
    }

    /**
     * 校验选择的人员是否可以继续操作
     *
     * @param calPersonData calPersonData
     * @param taskId        taskId
     * @return 可操作与不可操作的人员id集合
     */
    private Map<String, List<Long>> checkPersonCalStatus(DynamicObjectCollection calPersonData, Long taskId) {
        // Each person lands in exactly one of the two lists, under the keys deleteCoverData reads.
        Map<String, List<Long>> checkMap = new HashMap<>(16);
        // 可以删除员工集合
        List<Long> validList = new ArrayList<>(10);
        // 不允许删除的数据集合
        List<Long> unValidList = new ArrayList<>(10);

        // 判断该核算任务下是否开启个税计算
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(this.getTaskId());
        // 开启个税计算时允许操作的核算状态
        List<String> taxOnValidCalStatus = Arrays.asList(new String[]{
                CalStateEnum.UNCAL.getCode(),               // 未计算
                CalStateEnum.PARTIAL_CALED.getCode(),       // 部分计算
                CalStateEnum.ALL_CALED.getCode(),           // 全部计算
                CalStateEnum.PRECAL_ERROR.getCode(),         // 预处理失败
                CalStateEnum.PUSHTAX_ERROR.getCode(),      // 推送失败
                CalStateEnum.TAXCAL_ERROR.getCode(),        // 税款计算失败
                CalStateEnum.PULLTAX_ERROR.getCode(),       // 拉取税款失败
                CalStateEnum.AFTERCAL_ERROR.getCode(),       // 后处理失败
                CalStateEnum.CANCELCAL_ERROR.getCode()        // 取消核算失败
        });
        // 未开启个税计算时允许操作的核算状态
        List<String> taxOffValidCalStatus = Arrays.asList(new String[]{
                CalStateEnum.UNCAL.getCode(),               // 未计算
                CalStateEnum.PARTIAL_CALED.getCode(),       // 部分计算
                CalStateEnum.ALL_CALED.getCode(),           // 全部计算
                CalStateEnum.PRECAL_ERROR.getCode(),         // 预处理失败
                CalStateEnum.AFTERCAL_ERROR.getCode(),       // 后处理失败
                CalStateEnum.CANCELCAL_ERROR.getCode()        // 取消核算失败
        });

        // Declare status is fetched in one batch for all persons, then looked up per person.
        List<Long> personIdList = calPersonData.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        // A person missing from the map gets null, which does not equal "1", so only the
        // calculation state decides.
        Map<Long, String> declareStatusMap = CalResultCoverHelper.getCalPersonTaxDeclareStatus(taskId, personIdList);
        for (DynamicObject personObj : calPersonData) {
            long personId = personObj.getLong("id");
            String calStatus = personObj.getString("calstatus");
            // 申报状态为1的数据不允许操作
            String declareStatus = declareStatusMap.get(personId);
            // A declare status of "1" blocks the person whatever the calculation state.
            if (SWCStringUtils.equals("1", declareStatus)) {
                unValidList.add(personId);
            } else {
                // With tax calculation on, the push, tax-calculation and pull failure states are
                // also allowed; with it off, only the six shared states pass.
                if (taxCalEnable) {
                    // 开启个税计算
                    if (taxOnValidCalStatus.contains(calStatus)) {
                        validList.add(personId);
                    } else {
                        unValidList.add(personId);
                    }
                } else {
                    // 未开启个税计算
                    if (taxOffValidCalStatus.contains(calStatus)) {
                        validList.add(personId);
                    } else {
                        unValidList.add(personId);
                    }
                }
            }
        }
        checkMap.put("validList", validList);
        checkMap.put("unValidList", unValidList);
        return checkMap;
    }

    /**
     * 提取去重后的被试员工id
     *
     * @param idList    员工列表选择的
     * @param coverType 覆盖类型
     * @return 被试人员列表
     */
    private List<Long> assemblePersonIdList(List<String> idList, String coverType) {
        // A set removes duplicates: proration keys "3#10" and "3#11" both give person 3 once.
        Set<Long> personIdSet = new HashSet<>(16);
        if (SWCStringUtils.equals("1", coverType)) {
            for (String idStr : idList) {
                String[] split = idStr.split("#");
                personIdSet.add(Long.valueOf(split[0]));
            }
        } else {
            // Sum keys are whole person ids, so they convert straight into a set.
            personIdSet = idList.stream().map(single -> Long.valueOf(single)).collect(Collectors.toSet());
        }
        // Returned as a list in set order, so the input order is not kept.
        return new ArrayList<>(personIdSet);
    }

    /**
     * 获取被勾选的行的id
     *
     * @return idList
     */
    private List<String> getSelectedIds() {
        // 获取选中的行的id
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Reads the grid of the embedded list through the child page id that openCoverDataEntry
        // cached.
        String subPageId = pageCache.get(this.getPersonPageId(), String.class);
        EntryGrid entryGrid = this.getView().getView(subPageId).getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> idList = new ArrayList<>(10);
        // Returns an empty list, never null, so callers can check size directly.
        if (selectRows == null || selectRows.length == 0) {
            return idList;
        }
        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        int pageRows = entryGrid.getPageRow();
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();    // 当前的页码
        // Selected row numbers count across all pages, while getDataEntitys holds only the current
        // page, so the page's first row is subtracted.
        int startRowIndex = (pageIndex - 1) * pageRows; // 当前页起始行
        logger.info("startRowIndex:{},pageRows:{},dataEntitys.length:{},selectRows:{}",
                startRowIndex, pageRows, dataEntitys.length, selectRows);
        for (int row : selectRows) {
            // 减去当前页起始行得到被选中行在当前页所在位置，再取下标
            int index = row - startRowIndex;
            // Example: page 3 with 20 rows per page starts at 40, so selected row 45 reads entity
            // 5 of this page.
            idList.add(dataEntitys[index].getString("idstr"));
        }
        return idList;
    }

    /**
     * 获取所有员工列表的id
     *
     * @return idList
     */
    private List<String> getAllIds() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String subPageId = pageCache.get(this.getPersonPageId(), String.class);
        EntryGrid entryGrid = this.getView().getView(subPageId).getControl("entryentity");
        List<String> idList = new ArrayList<>(10);

        DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
        // Empty or oversized lists give an empty result, so callers treat "too many rows" the same
        // as "no rows".
        if (dataEntitys == null || dataEntitys.length == 0 || dataEntitys.length > CalResultCoverHelper.getDefaultSelectAllThreshold()) {
            return new ArrayList<>(0);
        }

        for (DynamicObject dataEntity : dataEntitys) {
            idList.add(dataEntity.getString("idstr"));
        }
        return idList;
    }

    /**
     * Opens the cover editor as a modal whose close comes back to closedCallBack under the action
     * id "hsas_calresultcoverlist"; the editor reads the selection this page cached beforehand.
     */
    private void openCaLResultCoverView(String type) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calresultcoverlist");
        OpenStyle openStyle = showParameter.getOpenStyle();
        openStyle.setShowType(ShowType.Modal);
        // The close callback is what refreshes the list and releases the task mutex once the
        // editor closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_calresultcoverlist"));

        Long taskId = this.getTaskId();
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(taskId);
        String pageId = this.getPersonPageId();
        // 获取金额精度
        Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(taskId);
        showParameter.setCustomParam("taskId", taskId);
        showParameter.setCustomParam("precision", Integer.parseInt(taskMap.get("precision") + ""));
        showParameter.setCustomParam("currencyId", Long.parseLong(taskMap.get("currencyId") + ""));
        showParameter.setCustomParam("personPageId", pageId);
        showParameter.setCustomParam("coverType", type);
        showParameter.setCustomParam("taskName", taskInfo.get("taskName"));
        showParameter.setCustomParam("periodName", taskInfo.get("payrollDate"));
        // The editor also gets the task name, payroll period and currency name, so it does not
        // need to load them itself.
        showParameter.setCustomParam("source", "2");
        showParameter.setCustomParam("currencyName", taskMap.get("currencyname") + "");

        this.getView().showForm(showParameter);
    }

    /**
     * 属性：获取页面参数中的任务id
     *
     * @return taskId
     */
    private Long getTaskId() {
        // taskId must be passed as a Long by the caller, otherwise the cast fails.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("taskId");
    }

    /**
     * 属性：获取页面参数中的核算规则版本id
     *
     * @return calRuleVid
     */
    private Long getCalRuleVid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("calRuleVid");
    }

    /**
     * 获取当前的主界面id
     *
     * @return pageId
     */
    private String getPersonPageId() {
        // Returns this view's own page id; cache keys and the embedded list's parent id are all
        // built from it.
        return this.getView().getPageId();
    }

    /**
     * The person list for this page comes from the report page's cache when one is set, and from
     * the show parameter otherwise.
     */
    private List<Long> getSelectedPersonList() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Only a report caller with a parent view is checked, and its page cache holds the list as
        // JSON.
        if ("calReportPage".equals(formShowParameter.getCustomParam("pageType"))
                && this.getView().getParentView() != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView().getParentView());
            String jsonStr = pageCache.get("selectedPersonList", String.class);
            if (SWCStringUtils.isNotEmpty(jsonStr)) {
                return SerializationUtils.fromJsonString(jsonStr, List.class);
            }
        }
        // The fallback is the show parameter, which may be null when the caller passed no list.
        return (List<Long>) formShowParameter.getCustomParam("selectedPersonList");
    }

    /**
     * 初始化任务基础信息
     */
    private void initTaskInfo() {
        // Fills the header labels from one task info map; the task type code becomes a display
        // name through getTaskTypeName.
        Map<String, String> taskInfo = CalResultCoverHelper.assembleTaskInfo(this.getTaskId());
        Label taskNumber = (Label) this.getView().getControl("caltasknumber");
        taskNumber.setText(taskInfo.get("taskNumber"));
        Label taskType = (Label) this.getView().getControl("caltasktypevalue");
        taskType.setText(this.getTaskTypeName(taskInfo.get("taskType")));
        Label payrollScene = (Label) this.getView().getControl("calscenevalue");
        payrollScene.setText(taskInfo.get("payrollScene"));

        Label payrollDate = (Label) this.getView().getControl("calperiodvalue");
        String msg = ResManager.loadKDString("第{0}次", "CalResultCoverListViewPlugin_0", "swc-hsas-formplugin", new Object[0]);
        // The period label is the payroll date, two spaces, then the localized run-count text with
        // calCount filled in.
        payrollDate.setText(taskInfo.get("payrollDate") + "  " + MessageFormat.format(msg, taskInfo.get("calCount")));

        Label taskCurrencyLable = (Label) this.getControl("taskcurrencyvalue");
        taskCurrencyLable.setText(taskInfo.get("currencyName"));
    }

    /**
     * 初始化及缓存计算任务上下文对象
     */
    private void initCalPayRollTaskContext() {
        // Builds a context holding exactly one task with empty operation params, and stores it as
        // JSON in the page cache for readers of "calPayRollTaskContext".
        CalPayRollTaskContext context = new CalPayRollTaskContext();
        List<CalPayRollTask> taskList = new ArrayList<>(1);
        CalPayRollTask task = new CalPayRollTask();
        task.setOperationParam(new HashMap<>(5));
        task.setCalPayRollTaskId(this.getTaskId());
        taskList.add(task);
        context.setValidDatas(taskList);
        this.getView().getPageCache().put("calPayRollTaskContext", SerializationUtils.toJsonString(context));
    }

    /**
     * Maps task type codes "0", "1" and "2" to localized names.
     */
    private String getTaskTypeName(String type) {
        // Any other code, including null, gives an empty label.
        String calTaskTypeName = "";
        if (SWCStringUtils.equals(type, "2")) {
            calTaskTypeName = ResManager.loadKDString("历史导入", "CalPersonViewListPlugin_14", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(type, "0")) {
            calTaskTypeName = ResManager.loadKDString("常规", "CalPersonViewListPlugin_12", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(type, "1")) {
            calTaskTypeName = ResManager.loadKDString("追加", "CalPersonViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
        }
        return calTaskTypeName;
    }

}
