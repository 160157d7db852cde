/*
 * Lets a user override payroll calculation results for one payroll task in an editable, paged
 * grid, either per person (cover type "2") or per proration segment (cover type "1"). The salary
 * item columns are built at runtime from a cached salary item map. initialize swaps in a generated
 * grid, loadCustomControlMetas sends its columns to the client, getEntityType registers matching
 * properties, and onGetControl supplies one field editor per item. Before any paging, search, add,
 * delete, clear, save or close, edits on the visible page are flushed into an application cache
 * keyed by task id and launching page id, so every action works on that cache. Saving either
 * stores the overrides only, or stores them and starts a recalculation after rule and formula
 * version checks that may pause on confirm dialogs; pageRelease removes the cache keys and
 * releases the task lock.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.cal.helper.CalTableCalHelper;
import kd.swc.hsas.business.cal.service.ResultCoverService;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.SWCErrorInfoEnum;
import kd.swc.hsbp.common.enums.SWCShowType;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 
 * 计算结果覆盖
 *
 */
public final class ResultCoverListPlugin extends SWCBaseFormPlugin
    implements SearchEnterListener, EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * Shared logger for cache-cast failures, save-and-recalculate errors and the row totals
     * computed when persons are added.
     */
    private static final Log logger = LogFactory.getLog(ResultCoverListPlugin.class);
    /**
     * Key of the search box; search() ignores enter events from any other Search control.
     */
    private static final String KEY_SEARCH = "searchap";
    /**
     * Declared with the other control keys.
     */
    private static final String KEY_TIPS_OFF = "tipsoff";

    /**
     * Operation keys matched in afterDoOperation; they are acted on only when the operation result
     * reports success.
     */
    private static final String BTN_CLEAR = "donothing_clear";
    private static final String BTN_DELETE = "donothing_delete";
    /**
     * Plain save and save-and-calculate both go through saveCoverResult and only part ways inside
     * saveCoverData.
     */
    private static final String BTN_SAVE = "donothing_save";
    private static final String BTN_ADD = "donothing_add";
    private static final String BTN_SAVE_AND_CAL = "donothing_save_and_cal";

    /**
     * Callback ids for confirm dialogs and the add-person list; confirmCallBack and closedCallBack
     * dispatch on these exact strings.
     */
    private static final String SAVE_CONFIRM_CALLBACK = "save_confirm_callback";
    /**
     * Used by the formula and data grade version confirm raised in checkNewCalVersion; the answer
     * picks the version number in getCacheVersionNo.
     */
    private static final String NEW_CALVERSION_CALLBACK = "new_calversion_callback";
    /**
     * Page cache key for the version data JSON that checkNewCalVersion writes and that
     * getIsCurPage, getCacheVersionNo and handleCalRuleVersionChangeConfirm read back.
     */
    private static final String RECAL_VERSION_DATA_KEY = "recal_version_data_key";
    /**
     * Callback id of the modal person picker opened by addCalPerson; the selected rows come back
     * in closedCallBack.
     */
    private static final String ADD_PERSON_CALLBACK = "add_person_callback";
    /**
     * Callback id of the unsaved-changes prompt raised in beforeClosed.
     */
    private static final String CONTINUE_CLOSE_CALLBACK = "continue_close";
    /**
     * Serves both as the confirm callback id and as the SWCPageCache key under which
     * checkCalVersionChange stores the pending rule version map.
     */
    private static final String KEY_CONFIRM_CALRULE_VERSION_CHANGE = "confirmCalRuleVersionChange";
    // 页面初次加载时使用的薪资项目信息，因为页面初始化和创建控件都需要使用，所以缓存起来避免多次获取
    private Map<String, Map<String, String>> cachedSalaryItemMap;
    // 页面初次加载时使用的薪资项目控件映射，因为页面初始化和创建控件都需要使用，所以缓存起来避免多次获取
    private Map<String, FieldEdit> cachedFieldControlMap;
    // 页面初次加载时使用的列表实体元数据，因为页面初始化和创建控件都需要使用，所以缓存起来避免多次获取
    private EntityMetadata cachedEntityMetadata;
    // 页面初次加载时使用的金额精度，因为页面初始化和创建控件都需要使用，所以缓存起来避免多次获取
    private Integer cachedPrecision;
    // 页面初次加载时使用的列表控件，因为页面初始化和创建控件都需要使用，所以缓存起来避免多次获取
    private EntryAp cachedEntryAp;

    /**
     * Builds the dynamic grid before the form's controls are used. initEntryControlCache has to
     * run first, so that createAndReplaceEntryControl and later control lookups reuse the cached
     * metadata, salary items and EntryAp instead of reading them again.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.initEntryControlCache();
        // Declares "entryentity" as a custom control, so the platform asks loadCustomControlMetas
        // for its column metadata.
        this.getView().addCustomControls(new String[] {"entryentity"});
        this.createAndReplaceEntryControl();
        // Turns off the platform's automatic row appending for row data that is set by row number.
        // Together with entryGridSetRowData, this keeps row writes within the rows that are
        // loaded.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");

    }

    /**
     * Hooks the search box, the toolbar item clicks and the grid's bind and set-row-data events.
     * onGetControl also attaches the set-row-data listener to every grid it creates.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Search search = this.getView().getControl(KEY_SEARCH);
        search.addEnterListener(this);
        this.addItemClickListeners(new String[] {"advcontoolbarap"});
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    /**
     * Runs after the model is bound: fills the task, period and currency labels and sets the
     * caption from the cover type.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 初始页头信息
        this.initTaskInfo();
        this.initTitle();
        this.getView().getPageCache().put("isView", "0");
    }

    /**
     * Order matters here: the current page's typed values are flushed to the cache before the new
     * search text is stored and the grid reloads. Otherwise the reload would drop unsaved input.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        Search search = (Search)evt.getSource();
        if (StringUtils.equals(KEY_SEARCH, search.getKey())) {
            String searchText = evt.getText();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            String currentPageIndex = this.getCurrentPageIndex();
            // 把之前输入框的数据存入缓存
            CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), currentPageIndex, this.getCoverType(),
                entryEntity, this.getTaskId(), this.getPersonPageId());
            // 缓存这次搜索的文本
            CalResultCoverHelper.cacheSearchText(searchText, this.getTaskId(), this.getPersonPageId());

            // 更新表格数据
            CalResultCoverHelper.loadGridData(this.getModel(), Integer.parseInt(currentPageIndex), this.getPageRow(),
                this.getView().getPageCache(), "entryentity", this.getClientService(), false,
                this.getCheckRightAppId("/UHMBBGZQ65X"));
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Runs before the view is fully available, so every value comes from the show parameter
     * carried by the event instead of from the plugin's getters. Only the "columns" part of the
     * built EntryAp is sent, under id "entryentity", so the client renders one column per cached
     * salary item.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs metasArgs) {
        // 初始化薪资项目控件，薪资项目
        FormShowParameter formShowParam = (FormShowParameter)metasArgs.getSource();
        Long taskId = (Long)formShowParam.getCustomParam("taskId");
        String personPageId = (String)formShowParam.getCustomParam("personPageId");
        String coverType = (String)formShowParam.getCustomParam("coverType");
        // The caller must pass "precision" as an int custom parameter; the unboxing cast throws
        // when it is missing.
        int precision = (int)formShowParam.getCustomParam("precision");// 从参数获取金额控件精度
        // Entity metadata is looked up through the form id here, while beforeBindData and
        // initEntryControlCache look it up by the fixed number "hsas_calresultcoverlist".
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao
            .readRuntimeMeta(MetadataDao.getIdByNumber(formShowParam.getFormId(), MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap =
            CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);// 从缓存获取薪资项目
        // 构造列表控件
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, coverType, false);
        Object columns = entryAp.createControl().get("columns");
        Map<String, Object> mapEntry = new HashMap<>();
        mapEntry.put("id", "entryentity");
        mapEntry.put("columns", columns);
        metasArgs.getItems().add(mapEntry);

    }

    /**
     * Supplies an entity type that contains the salary item properties. The first clone leaves the
     * original type untouched while registerProp adds properties to its "entryentity" entry type.
     * The result is cloned once more before it is returned. A CloneNotSupportedException is
     * rethrown as a KDBizException with an empty error code.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        MainEntityType newMainType;
        MainEntityType oldMainType = eventArgs.getOriginalEntityType();
        try {
            newMainType = (MainEntityType)oldMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
        }
        Map<String, Map<String, String>> salaryItemMap =
            CalResultCoverHelper.getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        EntryType entryType = (EntryType)newMainType.getAllEntities().get("entryentity");
        CalResultCoverHelper.registerProp(entryType, salaryItemMap, this.getCoverType(), this.getTaskId(), false);
        try {
            newMainType = (MainEntityType)newMainType.clone();
        } catch (CloneNotSupportedException e1) {
            throw new KDBizException(e1, new ErrorCode("", e1.getMessage()));
        }
        eventArgs.setNewEntityType(newMainType);
    }

    /**
     * New data always starts on page 1, using the page size from getPageRow (the user setting
     * first, then the grid default).
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        CalResultCoverHelper.loadGridData(this.getModel(), 1, this.getPageRow(), this.getView().getPageCache(),
            "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
    }

    /**
     * only for paging
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        Map<String, List<Tuple<Integer, Object>>> values = event.getValues();
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        Integer pageRows = entryGrid.getEntryState().getPageRows();
        Integer pageIndex = entryGrid.getEntryState().getCurrentPageIndex();
        Integer maxRowIndex = pageRows * pageIndex;
        for (Map.Entry<String, List<Tuple<Integer, Object>>> entry : values.entrySet()) {
            List<Tuple<Integer, Object>> value = entry.getValue();
            Iterator<Tuple<Integer, Object>> iterator = value.iterator();
            while (iterator.hasNext()) {
                Tuple<Integer, Object> next = iterator.next();
                Integer rowIndex = next.item1;
                if (rowIndex >= maxRowIndex) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Rebuilds the grid's runtime field controls from the salary items before data is bound, and
     * stores the item map and a fresh field map so that initItemField can reuse the editors it
     * creates.
     */
    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formShowParam = this.getView().getFormShowParameter();
        Long taskId = (Long)formShowParam.getCustomParam("taskId");
        String personPageId = (String)formShowParam.getCustomParam("personPageId");
        String coverType = (String)formShowParam.getCustomParam("coverType");
        int precision = (int)formShowParam.getCustomParam("precision");// 从参数获取金额控件精度
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_calresultcoverlist",
            MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap =
            CalResultCoverHelper.getCacheSalaryItemMap(taskId, personPageId);// 从缓存获取薪资项目
        // 缓存薪资项目信息，用于后面的控件创建、初始化
        this.cachedSalaryItemMap = salaryItemMap;
        // Capacity is twice the item count, for example 40 for 20 items, and 0 when the cache
        // holds no items; initItemField fills this map lazily.
        this.cachedFieldControlMap = new HashMap<>(salaryItemMap == null ? 0 : salaryItemMap.size() * 2);
        // 构造列表控件
        EntryAp entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, coverType, false);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        // Every runtime control built from the EntryAp gets this view and is appended to the
        // current grid's items; existing items are not cleared first.
        List<Control> controlList = ((Container)entryAp.buildRuntimeControl()).getItems();
        for (Control fieldEdit : controlList) {
            fieldEdit.setView(this.getView());
            entryGrid.getItems().add(fieldEdit);
        }
        entryGrid.addDataBindListener(this);
    }

    /**
     * "entryentity" always gets a newly built grid with the set-row-data listener attached. Any
     * other key is treated as a possible salary item field, and initItemField leaves keys that
     * match no item unresolved.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        String key = args.getKey();
        if (SWCStringUtils.equals(key, "entryentity")) {
            EntryGrid entryGrid = this.createEntryControl();
            entryGrid.addSetRowDataListener(this);
            args.setControl(entryGrid);
        } else {
            this.initItemField(args, key);
        }
    }

    /**
     * Exits quietly when there is no result. Otherwise it hides the platform's operation message,
     * because each branch shows its own notifications, and runs the matching action only when the
     * operation succeeded.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String opKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (operationResult == null) {
            return;
        }
        operationResult.setShowMessage(false);
        if (operationResult != null && operationResult.isSuccess()) {
            switch (opKey) {
                case BTN_SAVE:
                case BTN_SAVE_AND_CAL:
                    // 保存计算结果覆盖
                    this.saveCoverResult(opKey);
                    break;
                case BTN_CLEAR:
                    // 清除计算结果覆盖
                    this.clearCalResultCover();
                    break;
                case BTN_DELETE:
                    // 从缓存中删除所选数据
                    this.deleteCalResultCover();
                    break;
                case BTN_ADD:
                    // 添加核算人员
                    this.addCalPerson();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Routes confirm answers. For the formula version prompt, any answer leads to
     * save-and-recalculate: Yes uses the new version and other answers the old one. For the close
     * prompt, only Yes discards the cached edits and closes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        Long taskId = this.getTaskId();
        this.getPersonPageId();
        String opName = ResManager.loadKDString("计算结果覆盖", "ResultCoverListPlugin_2", "swc-hsas-formplugin");
        switch (callBackId) {
            case NEW_CALVERSION_CALLBACK:
                // 按所选版本保存并重新计算
                this.execSaveAndReCal(this.getCacheVersionNo(result), opName, this.getIsCurPage(), taskId, false);
                break;
            case CONTINUE_CLOSE_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    this.deleteCacheData();
                    // forceClose "1" makes beforeClosed return at once, so the close invoked next
                    // is not interrupted by the same prompt again.
                    this.getView().getPageCache().put("forceClose", "1");
                    this.getView().invokeOperation("close");
                }
                break;
            case KEY_CONFIRM_CALRULE_VERSION_CHANGE:
                this.handleCalRuleVersionChangeConfirm(result);
                break;
            default:
                break;
        }
    }

    /**
     * Yes applies the new calculation rule versions held in the page cache, rebuilds the task's
     * operation parameters, creates a formula and grade version and recalculates with the
     * rule-change flag set. Any other answer falls back to the formula and grade check. If that
     * check raises its own prompt, it returns false and the flow continues in confirmCallBack.
     */
    private void handleCalRuleVersionChangeConfirm(MessageBoxResult result) {
        Long taskId = this.getTaskId();
        String opName = ResManager.loadKDString("计算结果覆盖", "ResultCoverListPlugin_2", "swc-hsas-formplugin");
        if(MessageBoxResult.Yes.equals(result)) {
            // 使用新的
            SWCPageCache swcPageCache = new SWCPageCache(this.getView());
            Map<Long, Long> calRuleVersionIdMap = CalHelper.getCalRuleVersionIdMapFromCache(swcPageCache);
            CalHelper.updateCalRuleVersion(calRuleVersionIdMap);

            // Each call deserializes the task from the parent's context, so the parameter changes
            // below apply only to this copy.
            CalPayRollTask calPayRollTask = this.getCalPayRollTask();

            DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
            Map<String, String> operationParam = calPayRollTask.getOperationParam();
            // Dates are formatted as yyyy-MM-dd; "ENDDATE" and "startdate" are read from the task
            // object as written.
            operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("ENDDATE"), "yyyy-MM-dd"));
            operationParam.put("startdate", SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
            operationParam.put("calType", "preTaxCal");

            long taxItemSchemeVid = taskDyObj.getLong("taxitemschemev.id");
            operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
            DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
            operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));

            Map<String, Object> versionData = new HashMap<>(16);

            // Fills versionData, including the "formula_grade_cachekey" map that createCalVersion
            // turns into a version number. The returned confirm message is not used on this path.
            CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionData);
            versionData.put("isCurPage", this.getIsCurPage());
            String versionNo = CalTableCalHelper.createCalVersion((Map<String, Object>)versionData.get("formula_grade_cachekey"));
            this.execSaveAndReCal(versionNo, opName, this.getIsCurPage(), taskId, true);
        }else {
            // Passing false stores isCurPage false with the version data; a false result means a
            // new-version prompt is now open and its callback takes over.
            boolean flag = this.checkNewCalVersion(false);
            if(flag) {
                String versionStr = this.getView().getPageCache().get(RECAL_VERSION_DATA_KEY);
                String versionNo = "";
                // With no cached version data, versionNo stays an empty string and the
                // recalculation still runs.
                if(!SWCStringUtils.isEmpty(versionStr)) {
                    try {
                        Map<String, Object> versionMap = (Map<String, Object>)JSONUtils.cast(versionStr, Map.class);
                        Map<String, Object> versionData =
                            (Map<String, Object>)versionMap.get("formula_grade_cachekey");
                        if (versionData != null) {
                            // A pending "formula_grade_cachekey" map means a new version is
                            // created. Otherwise the number stored under "formula_grade_verion" is
                            // reused.
                            versionNo = CalTableCalHelper.createCalVersion(versionData);
                        } else {
                            Map<String, Object> oldVersionData = (Map<String, Object>)versionMap.get("formula_grade_verion");
                            versionNo = (String)oldVersionData.get("calVersionNo");
                        }
                    }catch (IOException e) {
                        throw new KDBizException(e.getMessage());
                    }
                }
                this.execSaveAndReCal(versionNo, opName, this.getIsCurPage(), taskId, false);
            }
        }
    }

    /**
     * An empty return, such as the picker closed without a choice, just reloads page 1 and stops.
     * For ADD_PERSON_CALLBACK the combined row count is checked against two limits before the
     * selected persons are added to the cache.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection)event.getReturnData();
        if (SWCListUtils.isEmpty(returnData)) {
            // 未选择数据时重新加载表格数据
            CalResultCoverHelper.loadGridData(this.getModel(), 1, this.getPageRow(), this.getView().getPageCache(),
                "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
            this.getView().updateView("entryentity");
            return;
        }

        String coverType = this.getCoverType();
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(coverType);
        switch (actionId) {
            case ADD_PERSON_CALLBACK:
                List<Long> personIdList =
                    returnData.stream().map(single -> (Long)single.getPrimaryKeyValue()).collect(Collectors.toList());
                Long taskId = this.getTaskId();
                String pageId = this.getPersonPageId();
                int total;
                if (SWCStringUtils.equals("1", coverType)) {
                    // Proration total is the cached proration rows plus the proration item rows of
                    // the selected persons. For example, 18,000 existing rows and 3,000 new rows
                    // make 21,000, which exceeds 20,000.
                    List<Map<String, String>> existDataList =
                        CalResultCoverHelper.getCacheProrationCoverDataList(taskId, pageId, false);
                    DynamicObject task = CalPayrollTaskHelper.queryTaskInfoById(taskId);
                    DynamicObject calRuleHisObj = task.getDynamicObject("calrulev");
                    List<DynamicObject> prorationItemDataList =
                        CalResultCoverHelper.getProrationItemDataList(calRuleHisObj.getLong("id"), personIdList,
                            false, taskId, this.getCheckRightAppId("/UHMBBGZQ65X"));
                    total = prorationItemDataList.size() + existDataList.size();
                } else {
                    // Sum total is one row per selected person plus one per person already cached.
                    // This count includes persons who are already in the grid.
                    Map<String, Map<String, String>> existSumDataMap =
                        CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, pageId, false);
                    total = personIdList.size() + existSumDataMap.size();
                }
                String msg = "";
                logger.info("total_addpersonata_size:{}", total);
                // Over 20,000 rows only prepares a tip. The 100,000 cell check below runs first,
                // so for sum cover it can stop the add with an error instead.
                if (total > 20000) {
                    msg = ResManager.loadKDString("添加的数据会导致弹窗总数据超过最大限制2万行，请重新选择。", "ResultCoverListPlugin_10", "swc-hsas-formplugin");
                }
                int coverCount = total;
                if (!SWCStringUtils.equals("1", coverType)) {
                    Map<String, Map<String, String>> salaryItemMap =
                        CalResultCoverHelper.getCacheSalaryItemMap(taskId, pageId);
                    // For sum cover each person row carries one value per salary item. For
                    // example, 500 persons × 150 items = 75,000, which passes, while 800 × 150 =
                    // 120,000 is refused.
                    coverCount *= salaryItemMap.size();

                }
                if (coverCount > 100000) {
                    this.getView().showErrorNotification(ResManager.loadKDString("计算结果覆盖总数据超过100000，请减少选择的核算名单或者薪酬项目范围。", "CalResultCoverSalaryItemBillPlugin_3", "swc-hsas-formplugin"));
                    return;
                }
                // The row-limit tip ends the callback without adding anyone; addNewPersonData is
                // reached only when both limits pass.
                if (SWCStringUtils.isNotEmpty(msg)) {
                    this.getView().showTipNotification(msg);
                    break;
                }
                service.addNewPersonData(personIdList, taskId, pageId, this.getCheckRightAppId("/UHMBBGZQ65X"));
                // 刷新表格数据
                CalResultCoverHelper.loadGridData(this.getModel(), 1, this.getPageRow(), this.getView().getPageCache(),
                    "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    /**
     * The visible page is always flushed first, so getDataChanged also sees edits that were typed
     * but not yet paged away. After that, a forced close passes straight through.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String currentPageIndex = this.getCurrentPageIndex();

        // 把之前输入框的数据存入缓存
        CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), currentPageIndex, this.getCoverType(),
            entryEntity, this.getTaskId(), this.getPersonPageId());
        boolean isChange = this.getDataChanged();

        String forceClose = this.getView().getPageCache().get("forceClose");
        if (SWCStringUtils.equals("1", forceClose)) {
            return;
        }
        // Closing is cancelled only when cached changes exist and the platform asks for a change
        // check. The prompt's Cancel button returns to editing and Yes discards and closes through
        // CONTINUE_CLOSE_CALLBACK.
        if (isChange && event.isCheckDataChange()) {
            event.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONTINUE_CLOSE_CALLBACK, this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("返回编辑", "HSASCalTableList_0", "swc-hsas-formplugin"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("直接退出", "HSASCalTableList_88", "swc-hsas-formplugin"));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                "ResultCoverListPlugin_14", "swc-hsas-formplugin");
            String changeMsg = ResManager.loadKDString("变动数据：“{0}”。", "ResultCoverListPlugin_13", "swc-hsas-formplugin");
            // The detail line lists the file numbers of changed or cleared rows, joined by commas,
            // from getChangeItemMsg.
            String changeDesc = MessageFormat.format(changeMsg, this.getChangeItemMsg());
            this.getView().showConfirm(msg, changeDesc, options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);

        }
    }

    /**
     * Removes this page's working keys from the task's application cache
     * "calResultCover_<taskId>", then releases the task lock held under the result cover operation
     * key.
     */
    @Override
    public void pageRelease(EventObject event) {
        super.pageRelease(event);
        Long calPayRollTaskId = this.getTaskId();
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calPayRollTaskId));
        String curSearchTextcacheKey =
            String.format(Locale.ROOT, "curSearchText_%d_%s", calPayRollTaskId, this.getPersonPageId());
        // This key formats the task id with %s while the others use %d; both render the Long in
        // the same decimal form.
        String curPersoncacheKey =
            String.format(Locale.ROOT, "curPersonIdList_%s_%s", calPayRollTaskId, this.getPersonPageId());
        String itemIndexcacheKey =
            String.format(Locale.ROOT, "itemIndex_%d_%s", calPayRollTaskId, this.getPersonPageId());
        String changeDatacacheKey =
            String.format(Locale.ROOT, "changeData_%d_%s", calPayRollTaskId, this.getPersonPageId());
        String prorationChangeDatacacheKey =
            String.format(Locale.ROOT, "prorationChangeData_%d_%s", calPayRollTaskId, this.getPersonPageId());
        String rowsIdMapcacheKey =
            String.format(Locale.ROOT, "rowsIdMap_%d_%s", calPayRollTaskId, this.getPersonPageId());
        String waitDeletecacheKey =
            String.format(Locale.ROOT, "waitDeleteData_%d_%s", calPayRollTaskId, this.getPersonPageId());
        appCache.remove(curSearchTextcacheKey);
        appCache.remove(curPersoncacheKey);
        appCache.remove(itemIndexcacheKey);
        appCache.remove(changeDatacacheKey);
        appCache.remove(rowsIdMapcacheKey);
        appCache.remove(waitDeletecacheKey);
        appCache.remove(prorationChangeDatacacheKey);
        // Memo change data is removed here only; deleteCacheData does not touch it.
        String memoCacheKey = String.format(Locale.ROOT, "memoChangeData_%d_%s",
            calPayRollTaskId, this.getPersonPageId());
        appCache.remove(memoCacheKey);
        // 释放锁
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(this.getTaskId()),
            CalPersonOperationEnum.OP_CAL_RESULT_COVER.getOperationKey());
    }

    /**
     * Sets the title label from the cover type passed by the caller.
     */
    private void initTitle() {
        FormShowParameter formShowParameter = this.getFormShowParameter();
        String coverType = (String)formShowParameter.getCustomParam("coverType");
        String captionName = this.getCaption(coverType);
        Label caption = this.getView().getControl("labelap");
        caption.setText(captionName);
    }

    /**
     * "2" gives the result cover caption. Any other value, including null, gives the proration
     * (segmented) result cover caption.
     */
    private String getCaption(String type) {
        String caption;
        if (SWCStringUtils.equals("2", type)) {
            caption = ResManager.loadKDString("计算结果覆盖", "CalPersonResultCoverOperateList_16", "swc-hsas-formplugin");
        } else {
            caption = ResManager.loadKDString("分段结果覆盖", "CalPersonResultCoverOperateList_17", "swc-hsas-formplugin");
        }
        return caption;
    }

    /**
     * 初始化薪资项列表字段
     *
     * @param args
     */
    private void initItemField(OnGetControlArgs args, String key) {
        Map<String, Map<String, String>> salaryItemMap =
            this.cachedSalaryItemMap != null ? this.cachedSalaryItemMap : CalResultCoverHelper
                .getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        // 初始化表头薪资项列表
        if (salaryItemMap == null) {
            return;
        }
        // 获取薪资项Id
        String itemId = key.substring(4);
        Map<String, String> itemMap = salaryItemMap.get(itemId);
        if (itemMap == null || itemMap.size() == 0) {
            return;
        }
        // Before beforeBindData runs, the map is null, so a new editor is built on every lookup
        // and not kept.
        FieldEdit field = this.cachedFieldControlMap != null ? this.cachedFieldControlMap.get(key) : null;
        if (field == null) {
            // 设置字段类型
            if (SWCShowType.DATE.getCode().equals(itemMap.get("datatype"))) {
                field = new DateEdit();
            } else if (SWCShowType.AMOUNT.getCode().equals(itemMap.get("datatype"))) {
                field = new AmountEdit();
            } else if (SWCShowType.NUM.getCode().equals(itemMap.get("datatype"))) {
                field = new DecimalEdit();
            } else {
                field = new TextEdit();
            }
            // 设置列表属性
            field.setFieldKey(key);
            field.setEntryKey("entryentity");
            field.setEntryControlKey("entryentity");
            field.setView(this.getView());
            field.setKey(key);
            field.setModel(this.getView().getModel());
            if (this.cachedFieldControlMap != null) {
                this.cachedFieldControlMap.put(key, field);
            }
        }
        args.setControl(field);
    }

    /**
     * 变动详情
     * 
     * @return 变动数据的档案编号
     */
    private String getChangeItemMsg() {
        StringBuilder sb = new StringBuilder();
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData =
            CalResultCoverHelper.getProrationChangeData(personPageId, taskId);
        List<String> waitDeleteData = CalResultCoverHelper.getWaitDeleteData(personPageId, taskId);
        Map<String, Map<String, String>> personMap =
            CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);
        List<Map<String, String>> prorationDataList =
            CalResultCoverHelper.getCacheProrationCoverDataList(taskId, personPageId, false);
        // Proration rows are indexed by "idstr"; a duplicate idstr keeps the first row.
        Map<String, Map<String, String>> prorationDataMap = prorationDataList.stream()
            .collect(Collectors.toMap((Map<String, String> dataKey) -> dataKey.get("idstr"), Function.identity(),
                (v1, v2) -> v1));
        String coverType = this.getCoverType();
        if (SWCStringUtils.equals("2", coverType) && sumChangeData.size() > 0) {
            for (Map.Entry<String, Map<String, Object>> entry : sumChangeData.entrySet()) {
                Map<String, String> map = personMap.get(entry.getKey());
                if (map == null || map.size() == 0) {
                    continue;
                }
                // Sum change keys are person ids, so each appears once and no duplicate check is
                // needed in this loop.
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(map.get("filenumber"));
            }
        }
        if (SWCStringUtils.equals("1", coverType) && prorationChangeData.size() > 0) {
            for (Map.Entry<String, Object> entry : prorationChangeData.entrySet()) {
                String idstr = entry.getKey();
                Map<String, String> map = prorationDataMap.get(idstr);
                // Several proration segments can belong to one person. indexOf keeps a file number
                // from being added twice; for example, two changed segments of "F001" produce
                // "F001" once.
                if (map != null && map.size() != 0 && sb.indexOf(map.get("filenumber")) == -1) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(map.get("filenumber"));
                }
            }
        }
        // Waiting-delete ids are looked up in the proration map for cover type "1" and in the
        // person map otherwise, with the same duplicate check.
        if (waitDeleteData.size() > 0) {
            for (String personId : waitDeleteData) {
                Map<String, String> map;
                if (SWCStringUtils.equals("1", coverType)) {
                    map = prorationDataMap.get(personId);
                } else {
                    map = personMap.get(String.valueOf(personId));
                }
                if (map == null || map.size() == 0) {
                    continue;
                }
                if (sb.indexOf(map.get("filenumber")) == -1) {
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(map.get("filenumber"));
                }
            }
        }
        return sb.toString();
    }

    /**
     * 检查表单是否被改动过
     * 
     * @return
     */
    protected boolean getDataChanged() {
        String personPageId = this.getPersonPageId();
        Long taskId = this.getTaskId();
        String coverType = this.getCoverType();
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData =
            CalResultCoverHelper.getProrationChangeData(personPageId, taskId);

        if (SWCStringUtils.equals("1", coverType)) {
            if (prorationChangeData.size() == 0) {
                return false;
            }
        } else {
            if (SWCStringUtils.equals("2", coverType)) {
                if (sumChangeData.size() == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 仅保存计算结果覆盖数据
     * 
     * @param taskId 核算任务id
     * @param personPageId 发起页面id
     * @param opName 操作名称
     */
    private void onlySaveCoverData(Long taskId, String personPageId, String opName) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(this.getCoverType());

        // 仅保存
        Map<String, Object> calParam = service.doOnlySave(true, "1", taskId, personPageId);
        Long recordId = 0L;
        Integer calCount = 0;
        // A null result from doOnlySave leaves recordId 0 and calCount 0, which takes the success
        // branch below.
        if (calParam != null) {
            recordId = (Long)calParam.getOrDefault("calRecordId", 0L);
            calCount = (Integer)calParam.getOrDefault("calCount", 0);
        }

        IPageCache pageCache = this.getView().getPageCache();
        String currentPageIndex = pageCache.get("currentPageIndex");
        // The reload page comes from the page cache key, with 1 as the default when it is absent.
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        // 删除缓存数据
        this.deleteCacheData();
        IFormView parentView = this.getView().getParentView();
        // 显示提示信息的页面
        IFormView showView = this.getIsCurPage() ? this.getView() : parentView;
        this.getView().getPageCache().put("forceClose", "1");

        // 更新表格数据
        CalResultCoverHelper.loadGridData(this.getModel(), Integer.parseInt(currentPageIndex), this.getPageRow(),
            pageCache, "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
        this.getView().updateView("entryentity");
        // 记录操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算结果覆盖", "ResultCoverListPlugin_2",
            "swc-hsas-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。", "ResultCoverListPlugin_6",
            "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), BTN_SAVE, opNameBridge, null, opDescBridge);
        if (calCount <= 0) {
            // 当前页面显示操作成功的提示
            String successMsg =
                ResManager.loadKDString("操作成功。", "ResultCoverListPlugin_6", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), BTN_SAVE, opNameBridge, null, opDescBridge);
            this.getView().showSuccessNotification(successMsg);
            return;
        }

        // showView 中显示正在计算回滚的提示
        String successMsg;
        successMsg = ResManager.loadKDString("已经计算的人员正在计算回滚，请稍后刷新页面查看数据。", "ResultCoverListPlugin_16",
            "swc-hsas-formplugin");
        showView.showTipNotification(successMsg);

        // 回传数据给父页面
        Map<String, Object> backData = new HashMap<>(16);
        backData.put("calTaskId", taskId);
        backData.put("calRecordId", recordId);
        backData.put("cancelCount", calCount);
        backData.put("calTaskName", this.getFormShowParameter().getCustomParam("taskName"));
        backData.put("type", "cancelCal");
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        this.getView().returnDataToParent(backData);
        this.getView().invokeOperation("close");
        // sendFormAction pushes the parent's pending client actions, such as the notice above, in
        // this response.
        this.getView().sendFormAction(parentView);
    }

    /**
     * Opens a modal person picker limited to this task's persons in states that may take a cover.
     * It flushes the current page first, so edits survive the grid reload that closedCallBack
     * performs after the picker closes.
     */
    private void addCalPerson() {

        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        String coverType = this.getCoverType();
        // 人员过滤
        Boolean taxCalEnable = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(taskId);
        ListShowParameter showParameter = this.setListShowParam(taskId);
        ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
        List<QFilter> qFilters = listFilterParameter.getQFilters();
        // 按个税计算是否启用，过滤可添加人员的核算状态
        List<String> taxOnValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.PUSHTAX_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(), CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.CANCELCAL_ERROR.getCode());
        List<String> taxOffValidCalStatus = Arrays.asList(CalStateEnum.UNCAL.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(),
            CalStateEnum.PRECAL_ERROR.getCode(), CalStateEnum.AFTERCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode());
        qFilters.add(new QFilter("caltask", "=", taskId));
        if (taxCalEnable) {
            qFilters.add(new QFilter("calstatus", "in", taxOnValidCalStatus));
        } else {
            qFilters.add(new QFilter("calstatus", "in", taxOffValidCalStatus));
        }
        // 总额覆盖项目过滤掉已存在的；分段覆盖项目进行分段项目过滤
        if (SWCStringUtils.equals("2", coverType)) {
            Map<String, Map<String, String>> personSimpleDataMap =
                CalResultCoverHelper.getCachePersonSimpleDataMap(taskId, personPageId, false);
            List<Long> existPersonIdList = personSimpleDataMap.keySet().stream()
                .map(personIdStr -> Long.valueOf(personIdStr)).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "not in", existPersonIdList));
        } else {
            Set<Long> validPersonIdSet = CalResultCoverHelper.assembleValidProrationPersonIdSet(taskId, personPageId,
                this.getCheckRightAppId("/UHMBBGZQ65X"));
            qFilters.add(new QFilter("id", "in", validPersonIdSet));
        }
        // 把当前列表编辑的数据存入缓存
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String currentPageIndex = this.getCurrentPageIndex();
        CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), currentPageIndex, getCoverType(), entryEntity,
            taskId, personPageId);
        // 回调，获取打开的列表里选择的数据，放入缓存中
        CloseCallBack closeCallBack = new CloseCallBack(this, ADD_PERSON_CALLBACK);
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    /**
     * 设置薪资档案参数
     *
     * @param calTaskId 核算任务Id
     */
    protected ListShowParameter setListShowParam(Long calTaskId) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("hsas_retcoverpersonf7");
        listShowParameter.setCaption(ResManager.loadKDString("薪资核算记录", "HSASCalTableApprovalPlugin_1", "swc-hsas-formplugin"));

        // 设置打开视窗大小
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        listShowParameter.setLookUp(true);
        listShowParameter.setMultiSelect(true);
        // 不显示标题
        listShowParameter.setShowTitle(false);
        listShowParameter.setHasRight(true);
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // The task id is passed under both "calTaskId" and "payrolltaskdataid".
        listShowParameter.setCustomParam("calTaskId", calTaskId);
        listShowParameter.setCustomParam("payrolltaskdataid", calTaskId);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", calTaskId);
        DynamicObject taskDy = helper.queryOne("id,callistviewv.id,tasktype", new QFilter[] {filter});
        listShowParameter.setCustomParam("calTaskType", taskDy.getString("tasktype"));
        listShowParameter.setCustomParam("calListViewVid", taskDy.getString("callistviewv.id"));
        listShowParameter.setCustomParam("pageType", "approvecalperson");
        return listShowParameter;
    }

    /**
     * Saves the overrides and starts recalculation with the given version number. The certificate
     * check comes first; if it fails, prompts are shown and nothing is saved or cleared. Otherwise
     * a fresh UUID ties the calculation parameters, any error text and the parent's follow-up
     * together.
     */
    private void execSaveAndReCal(String versionNo, String opName, Boolean isCurPage, Long taskId,
        boolean isCalRuleVersionChange) {
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(this.getCoverType());
        // 校验证书授权
        Map<String, Object> checkCertResult = this.checkCertForReCal(taskId, service);
        if (!Boolean.TRUE.equals(checkCertResult.get("success"))) {
            // 校验不通过，提示用户
            CalHelper.handlePrompts(checkCertResult, this.getView());
            return;
        }
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheUUID = UUID.randomUUID().toString();
        // The UUID and the rule-change flag ("1" or "0") go into the task's application cache
        // before the service call; both keys are removed again if the call throws.
        appCache.put("cacheUUID", cacheUUID);
        appCache.put("isCalRuleVersionChange", isCalRuleVersionChange ? "1" : "0");
        List<Map<String, Object>> calParamList = new ArrayList<>(1);
        String errorMsg = null;

        Integer calCount = 0;
        try {
            Map<String, Object> calParam =
                service.doSaveAndReCal(versionNo, false, this.getTaskId(), this.getPersonPageId(), "1");
            if (calParam != null) {
                calParam.put("calTaskName", this.getFormShowParameter().getCustomParam("taskName"));
                calCount = (Integer)calParam.getOrDefault("calCount", 0);
            }
            // On success the list holds the single parameter map, possibly null. On an exception
            // it stays empty and errorMsg keeps the exception message.
            calParamList.add(calParam);
        } catch (Exception exception) {
            logger.error("saveAndRecal error", exception);
            appCache.remove("cacheUUID");
            appCache.remove("isCalRuleVersionChange");
            errorMsg = exception.getMessage();
        }
        ISWCAppCache calParamCache =
            SWCAppCache.get(String.format(Locale.ROOT, "swc_cal_param_%s", cacheUUID));
        // The parameter list is always written under "swc_cal_param_<uuid>"; the error text is
        // added under "SWC_CALCHECK_ERRMSG_<uuid>" only when one exists.
        calParamCache.put("cal_param", calParamList);
        if (SWCStringUtils.isNotEmpty(errorMsg)) {
            ISWCAppCache errMsgCache = SWCAppCache
                .get(String.format(Locale.ROOT, "SWC_CALCHECK_ERRMSG_%s", cacheUUID));
            errMsgCache.put("cal_param", errorMsg);
            this.getView().showErrorNotification(errorMsg);
            return;
        }

        // 删除缓存数据
        this.deleteCacheData();
        IFormView parentView = this.getView().getParentView();
        // 显示提示信息的页面
        IFormView showView = isCurPage ? this.getView() : parentView;
        this.getView().getPageCache().put("forceClose", "1");

        // 显示证书授权后，即将超过有效期、即将超过人员上限的警告，或者超过有效期、超过人员上限的报错信息
        SWCCertCommonHelper.showWarningOrErrorTip("/UHMBBGZQ65X", "hsas_calperson", showView);
        // 记录操作日志
        MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("计算结果覆盖", "ResultCoverListPlugin_2",
            "swc-hsas-formplugin");
        MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("操作成功。", "ResultCoverListPlugin_6",
            "swc-hsas-formplugin");
        SWCOpLogServiceHelper.addOpLog(this.getView(), BTN_SAVE_AND_CAL, opNameBridge, null, opDescBridge);
        // When no person needs calculation, the page shows success and stays open without
        // returning anything to the parent.
        if (calCount <= 0) {
            // 当前页面显示操作成功的提示
            String successMsg =
                ResManager.loadKDString("操作成功。", "ResultCoverListPlugin_6", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog(this.getView(), BTN_SAVE, opNameBridge, null, opDescBridge);
            this.getView().showSuccessNotification(successMsg);
            return;
        }

        // showView 中显示正在计算的提示
        String successMsg = ResManager.loadKDString("正在计算，请稍后刷新页面查看数据。", "ResultCoverListPlugin_17",
            "swc-hsas-formplugin");
        showView.showTipNotification(successMsg);

        // 回传数据给父页面
        Map<String, Object> backData = new HashMap<>(16);
        Map<String, Integer> taskPersonMap = new HashMap<>(1);
        taskPersonMap.put("personCount", calCount);
        backData.put("taskInfo", taskPersonMap); // 计算人数
        backData.put("cacheUUID", cacheUUID);
        backData.put("type", "cal");
        this.getView().getParentView().getPageCache().put("invokeOperation", "true");
        this.getView().returnDataToParent(backData);
        this.getView().invokeOperation("close");
        this.getView().sendFormAction(parentView);
    }

    /**
     * 重新计算时的证书授权校验
     * 
     * @param taskId 计算任务Id
     * @param service 结果覆盖Sevice
     * @return 授权校验结果
     */
    private Map<String, Object> checkCertForReCal(Long taskId, ResultCoverService service) {
        List<CalPayRollTask> calPayRollTaskList = new ArrayList<>(1);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "=", taskId);
        DynamicObject taskDy = helper.queryOriginalOne("calrulev.opentaxcal", new QFilter[] {filter});
        CalPayRollTask calPayRollTask = new CalPayRollTask();
        String openTaxCal = taskDy.getString("calrulev.opentaxcal");
        if (SWCStringUtils.isEmpty(openTaxCal)) {
            calPayRollTask.setOpenTaxCal("0");
        } else {
            calPayRollTask.setOpenTaxCal(openTaxCal);
        }
        calPayRollTaskList.add(calPayRollTask);
        List<Long> calPersonIdList = service.getNeedRecalPersonIdList(this.getTaskId(), this.getPersonPageId());
        calPayRollTask.setCalPersons(calPersonIdList);
        return CalHelper.checkCert(calPersonIdList, calPayRollTaskList);
    }

    /**
     * Returns false when no version data is cached. Otherwise it returns the "isCurPage" flag that
     * checkNewCalVersion stored. A parse failure or a missing flag is rethrown as a KDBizException
     * carrying the full stack trace.
     */
    private boolean getIsCurPage() {
        String versionStr = this.getView().getPageCache().get(RECAL_VERSION_DATA_KEY);
        if (SWCStringUtils.isEmpty(versionStr)) {
            return false;
        }
        try {
            Map<String, Object> versionMap = (Map<String, Object>)JSONUtils.cast(versionStr, Map.class);
            return (boolean)versionMap.get("isCurPage");
        } catch (Exception exception) {
            logger.error("cast versionMap error :", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * Yes means the new version: it is created from a pending "formula_grade_cachekey" map, or,
     * when that map is absent, the number under "formula_grade_verion" is reused. Any other answer
     * reads the old number from "formula_grade_verionold". With no cached data the result is an
     * empty string.
     */
    private String getCacheVersionNo(MessageBoxResult result) {
        String versionStr = this.getView().getPageCache().get(RECAL_VERSION_DATA_KEY);
        if (SWCStringUtils.isEmpty(versionStr)) {
            return "";
        }
        String versionNo = "";
        try {
            Map<String, Object> versionMap = (Map<String, Object>)JSONUtils.cast(versionStr, Map.class);
            if (MessageBoxResult.Yes.equals(result)) {
                Map<String, Object> versionData = (Map<String, Object>)versionMap.get("formula_grade_cachekey");
                if (versionData != null) {
                    versionNo = CalTableCalHelper.createCalVersion(versionData);
                } else {
                    Map<String, Object> oldVersionData = (Map<String, Object>)versionMap.get("formula_grade_verion");
                    versionNo = (String)oldVersionData.get("calVersionNo");
                }

            } else {
                Map<String, Object> versionData = (Map<String, Object>)versionMap.get("formula_grade_verionold");
                versionNo = (String)versionData.get("calVersionNo");
            }
            return versionNo;
        } catch (Exception exception) {
            logger.error("cast versionMap error :", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
    }

    /**
     * Fills the task's operation parameters and lets CalHelper compare formula and data grade
     * versions. In both outcomes the version data plus isCurPage is cached as JSON. When a confirm
     * message comes back, the prompt is shown and false is returned, so the caller must stop and
     * wait for NEW_CALVERSION_CALLBACK. True means it can go on at once.
     */
    public boolean checkNewCalVersion(boolean isCurPage) {
        CalPayRollTask calPayRollTask = this.getCalPayRollTask();

        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        Map<String, String> operationParam = calPayRollTask.getOperationParam();
        operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("ENDDATE"), "yyyy-MM-dd"));
        operationParam.put("startdate", SWCDateTimeUtils.format(taskDyObj.getDate("startdate"), "yyyy-MM-dd"));
        operationParam.put("calType", "preTaxCal");

        long taxItemSchemeVid = taskDyObj.getLong("taxitemschemev.id");
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taxItemSchemeVid));
        DynamicObject calRuleHisObj = taskDyObj.getDynamicObject("calrulev");
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisObj.getLong("id")));
        Map<String, Object> versionData = new HashMap<>(16);
        String confirmMessage = CalHelper.initCalFormulaGradeInfo(calPayRollTask, versionData);
        if (SWCStringUtils.isNotEmpty(confirmMessage)) {
            String message;
            versionData.put("isCurPage", isCurPage);
            try {
                this.getView().getPageCache().put(RECAL_VERSION_DATA_KEY, JSONUtils.toString(versionData));
            } catch (IOException exception) {
                logger.error("json tostring error", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
            message = ResManager.loadKDString("薪资核算使用的计算公式或数据分级发生变更产生了新的版本，是否使用新版本参与计算？",
                "ResultCoverListPlugin_8", "swc-hsas-formplugin");
            CalHelper.showChangeConfirm(this.getView(), this, NEW_CALVERSION_CALLBACK, message);
            return false;
        }
        versionData.put("isCurPage", isCurPage);
        try {
            this.getView().getPageCache().put(RECAL_VERSION_DATA_KEY, JSONUtils.toString(versionData));
        } catch (IOException exception) {
            logger.error("json tostring error", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        return true;
    }

    /**
     * Requires a parent view whose page cache holds the serialized task context; each call
     * deserializes a new copy.
     */
    public CalPayRollTaskContext getCalPayRollTaskContext() {
        return SerializationUtils
            .fromJsonString(this.getView().getParentView().getPageCache().get("calPayRollTaskContext"),
                CalPayRollTaskContext.class);
    }

    /**
     * Only the first valid task of the parent's context is used, so this page always works on
     * exactly one payroll task.
     */
    public CalPayRollTask getCalPayRollTask() {
        return this.getCalPayRollTaskContext().getValidDatas().get(0);
    }

    /**
     * Runs the checks that must pass before saving. It checks the save permission on
     * "hsas_calperson", checks whether the launching page's data rights were cancelled, and
     * requires a change to exist and at least one changed person to still be within the user's
     * data rights. Only then does it hand over to saveCoverData.
     */
    private void saveCoverResult(String opKey) {
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        if (!SWCPermissionServiceHelper.hasPerm(checkRightAppId, "hsas_calperson", "2DXPSF5JTISP")) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“核算名单”的“计算结果覆盖”权限，请联系管理员。",
                "ResultCoverListPlugin_12", "swc-hsas-formplugin"));
            return;
        }
        String source = (String)getView().getFormShowParameter().getCustomParam("source");
        IFormView view;
        // Source "1" means this page's own parent page id is checked; any other source checks the
        // parent view's parent page. A cancelled data right is passed on to that view and the user
        // is told to reopen the page.
        if (SWCStringUtils.equals("1", source)) {
            view = this.getView();
        } else {
            view = this.getView().getParentView();
        }
        FormShowParameter parentViewParameter =
            SessionManager.getCurrent().getFormShowParameter(view.getFormShowParameter().getParentPageId());
        if (parentViewParameter != null && parentViewParameter.isCancelDataRight()) {
            view.getFormShowParameter().setCancelDataRight(true);
            this.getView().showConfirm(
                ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "ResultCoverListPlugin_11",
                    "swc-hsas-formplugin"),
                MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener("1000200"));
            return;
        }

        String personPageId = this.getPersonPageId();
        Long taskId = this.getTaskId();

        // 把当前列表编辑的数据存入缓存
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String currentPageIndex = this.getCurrentPageIndex();
        CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), currentPageIndex, this.getCoverType(),
            entryEntity, taskId, personPageId);
        Map<String, Map<String, Object>> sumChangeData = CalResultCoverHelper.getSumChangeData(personPageId, taskId);
        Map<String, Object> prorationChangeData =
            CalResultCoverHelper.getProrationChangeData(personPageId, taskId);

        // Change data is read only after the flush above, so edits on the visible page count. With
        // neither map holding entries, nothing is saved.
        if (prorationChangeData.size() == 0 && sumChangeData.size() == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("数据未作修改，无需保存。", "ResultCoverListPlugin_9", "swc-hsas-formplugin"));
            return;
        }

        // 校验变动人员的数据权限
        Set<Long> personIdSet = new HashSet<>(16);
        // 判断覆盖类型
        if (SWCStringUtils.equals("1", this.getCoverType())) {
            for (String idStr : prorationChangeData.keySet()) {
                String[] split = idStr.split("#");
                personIdSet.add(Long.parseLong(split[0]));
            }
        } else {
            personIdSet = sumChangeData.keySet().stream().map(single -> Long.parseLong(single))
                .collect(Collectors.toSet());
        }
        List<Long> validPersonIdList =
            CalResultCoverHelper.getValidPersonIdList(taskId, new ArrayList<>(personIdSet), checkRightAppId);
        // Saving stops only when no changed person remains valid; a partial loss still goes on to
        // save.
        if (SWCListUtils.isEmpty(validPersonIdList)) {
            this.getView().showConfirm(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrInfo(),
                MessageBoxOptions.OK, ConfirmTypes.Default,
                new ConfirmCallBackListener(SWCErrorInfoEnum.COMMON_DATA_RIGHT_CHANGED.getErrCode()));
            return;
        }
        saveCoverData(opKey);
    }

    /**
     * 获取当前表格所在的页面索引
     * 
     * @return
     */
    private String getCurrentPageIndex() {
        return ((EntryGrid)this.getView().getControl("entryentity")).getEntryState().getCurrentPageIndex() + "";
    }

    /**
     * 只保存或保存重新计算
     * 
     * @param opKey 操作标识
     */
    private void saveCoverData(String opKey) {
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        String opName = ResManager.loadKDString("计算结果覆盖", "ResultCoverListPlugin_2",
            "swc-hsas-formplugin");

        if (BTN_SAVE.equals(opKey)) {
            this.onlySaveCoverData(taskId, personPageId, opName);
        } else if (BTN_SAVE_AND_CAL.equals(opKey)) {
            this.getView().getParentView().getPageCache().put("invokeOperation", "true");
            // The rule version check is switched on or off by CalHelper; when it raises a prompt,
            // the rest continues in handleCalRuleVersionChangeConfirm.
            if (CalHelper.isCheckCalRuleVersionChange()) {
                // 计算规则版本发生变更时，等待用户确认
                if(this.checkCalVersionChange()) {return;}
            }
            boolean flag = this.checkNewCalVersion(false);
            if (flag) {
                this.execSaveAndReCal(this.getCacheVersionNo(MessageBoxResult.Yes), opName,
                    this.getIsCurPage(), taskId, false);
            }
        }
    }

    /**
     * 删除页面缓存数据
     */
    private void deleteCacheData() {
        this.clearChangeData();
        this.cleanWaitDeleteData();
    }

    /**
     * 清空待删除数据
     */
    private void cleanWaitDeleteData() {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", this.getTaskId()));
        String cacheKey =
            String.format(Locale.ROOT, "waitDeleteData_%d_%s", this.getTaskId(), this.getPersonPageId());
        appCache.remove(cacheKey);
    }

    /**
     * 清空变动数据
     */
    private void clearChangeData() {
        Long calTaskId = this.getTaskId();
        String coverType = this.getCoverType();
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String cacheKey;
        if (SWCStringUtils.equals("2", coverType)) {
            cacheKey = String.format(Locale.ROOT, "changeData_%d_%s", calTaskId, this.getPersonPageId());
        } else {
            cacheKey = String.format(Locale.ROOT, "prorationChangeData_%d_%s", calTaskId, this.getPersonPageId());
        }
        appCache.remove(cacheKey);
        this.getModel().setDataChanged(false);
    }

    /**
     * 从缓存中删除所选人员的计算结果覆盖数据
     * 
     * @throws NumberFormatException
     */
    private void deleteCalResultCover() {
        List<String> idList = this.getSelectedIdList();
        if (idList == null) {
            return;
        }
        // 获取EntryEntity
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String curPageIndex = this.getCurrentPageIndex();
        // 更新修改到缓存数据
        CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), curPageIndex, this.getCoverType(),
            entryEntity, this.getTaskId(), this.getPersonPageId());

        // 缓存中删除被删除的人员
        this.removePersonFromCache(idList);

        // 重新加载表格数据
        IPageCache pageCache = this.getView().getPageCache();
        // The reload reads the page index from the page cache key, while the flush above used the
        // grid's state; the page cache value defaults to 1 when absent.
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        CalResultCoverHelper.loadGridData(this.getModel(), Integer.parseInt(currentPageIndex), this.getPageRow(),
            pageCache, "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
        this.getView().updateView("entryentity");
    }

    /**
     * The service removes the rows for the given ids from the cached data. The same ids are also
     * dropped from the waiting-delete list, so a row that was cleared and then deleted is not
     * reported as a pending change. The list is written back only when it had entries.
     */
    private void removePersonFromCache(List<String> idList) {
        Long taskId = this.getTaskId();
        String personPageId = this.getPersonPageId();
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String waitClearCacheKey =
            String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, personPageId);
        List<String> waitClearCachePersonIdList = (List<String>)appCache.get(waitClearCacheKey, List.class);
        ResultCoverService service = CalResultCoverHelper.getResultCoverService(this.getCoverType());
        String curPageIndex = this.getCurrentPageIndex();
        service.removeCacheDataByIdList(curPageIndex, taskId, personPageId, idList);
        if (waitClearCachePersonIdList != null && waitClearCachePersonIdList.size() > 0) {
            waitClearCachePersonIdList.removeAll(idList);
            appCache.put(waitClearCacheKey, waitClearCachePersonIdList);
        }
    }

    /**
     * 获取控件每页行数，优先取用户设置
     * 
     * @return
     */
    private int getPageRow() {
        EntryGrid grid = this.getView().getControl("entryentity");
        String setting = UserConfigServiceHelper.getSetting(RequestContext.get().getCurrUserId(),
            "entrygridrowconfig_hsas_calresultcoverlist_entryentity");
        if (SWCStringUtils.isNotEmpty(setting)) {
            Map<String, Object> settingMap = JSONObject.parseObject(setting, Map.class);
            Object pageRows = settingMap.get("PageRows");
            if (pageRows != null) {
                return Integer.parseInt(pageRows + "");
            }
        }
        return grid.getPageRow();
    }

    /**
     * 清除计算结果覆盖
     * 
     * @throws NumberFormatException
     */
    private void clearCalResultCover() {
        List<String> idList = this.getSelectedIdList();
        if (idList == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String curPageIndex = this.getCurrentPageIndex();
        CalResultCoverHelper.updateModelToChangeData(this.getPageRow(), curPageIndex, this.getCoverType(),
            entryEntity, this.getTaskId(), this.getPersonPageId());

        this.cacheWaitDeleteData(idList);

        this.clearPersonChangeData(idList, this.getCoverType());
        IPageCache pageCache = this.getView().getPageCache();
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }

        CalResultCoverHelper.loadGridData(this.getModel(), Integer.parseInt(currentPageIndex), this.getPageRow(),
            pageCache, "entryentity", this.getClientService(), false, this.getCheckRightAppId("/UHMBBGZQ65X"));
        this.getView().updateView("entryentity");
    }

    /**
     * 获取当前选择的选中行的id列表
     * 
     * @return
     * @throws NumberFormatException
     */
    private List<String> getSelectedIdList() {
        EntryGrid grid = this.getView().getControl("entryentity");
        int[] selectRows = grid.getSelectRows();
        if (selectRows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一个薪资档案。",
                "ResultCoverListPlugin_7", "swc-hsas-formplugin"));
            return null;
        }

        List<String> idList = new ArrayList<>(10);
        IPageCache pageCache = this.getView().getPageCache();
        String currentPageIndex = pageCache.get("currentPageIndex");
        if (SWCStringUtils.isEmpty(currentPageIndex)) {
            currentPageIndex = "1";
        }
        int pageIndex = Integer.parseInt(currentPageIndex);
        int pageRow = this.getPageRow();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int selectIndex : selectRows) {
            int index = selectIndex - (pageIndex - 1) * pageRow;
            if (index < entryEntity.size()) {
                DynamicObject entryObj = entryEntity.get(index);
                idList.add(entryObj.get("idstr") + "");
            }
        }
        return idList;
    }

    /**
     * 清空变动数据中数据
     * 
     * @param personIdList 待清除的数据id
     * @param coverType 覆盖类型
     */
    private void clearPersonChangeData(List<String> personIdList, String coverType) {
        Long calTaskId = this.getTaskId();
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", calTaskId));
        String personPageId = this.getPersonPageId();
        if (SWCStringUtils.equals("2", coverType)) {
            Map<String, Map<String, Map<String, Object>>> sumChangeDataAllPage =
                CalResultCoverHelper.getSumChangeDataAllPage(personPageId, calTaskId);
            for (Map<String, Map<String, Object>> changeData : sumChangeDataAllPage.values()) {
                if (!SWCListUtils.isEmpty(personIdList)) {
                    for (String personId : personIdList) {
                        changeData.remove(personId);
                    }
                }
            }
            CalResultCoverHelper.updateCacheChangeData(sumChangeDataAllPage, calTaskId, personPageId);
        } else {
            if (SWCStringUtils.equals("1", coverType)) {
                String cacheKeyProration =
                    String.format(Locale.ROOT, "prorationChangeData_%d_%s",
                        calTaskId, personPageId);
                Map<String, Object> changeData = (Map<String, Object>)appCache.get(cacheKeyProration, Map.class);
                if (changeData == null) {
                    return;
                }
                if (!SWCListUtils.isEmpty(personIdList)) {
                    for (String personId : personIdList) {
                        changeData.remove(personId);
                    }
                }
                appCache.put(cacheKeyProration, changeData);
            }
        }
    }

    /**
     * 缓存待删除的数据
     * 
     * @param personIdList 被选中的薪资档案id
     */
    private void cacheWaitDeleteData(List<String> personIdList) {
        Long taskId = this.getTaskId();
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", taskId));
        String cacheKey =
            String.format(Locale.ROOT, "waitDeleteData_%d_%s", taskId, this.getPersonPageId());
        @SuppressWarnings("unchecked")
        List<String> list = (List<String>)appCache.get(cacheKey, List.class);
        if (list == null) {
            list = new ArrayList<>(10);
        }
        list.addAll(personIdList);
        appCache.put(cacheKey, list);
    }

    /**
     * Returns an empty list rather than null when no waiting-delete list is cached.
     */
    private List<String> getWaitDeleteIdList() {
        ISWCAppCache appCache =
            SWCAppCache.get(String.format(Locale.ROOT, "calResultCover_%s", this.getTaskId()));
        String cacheKey =
            String.format(Locale.ROOT, "waitDeleteData_%d_%s", this.getTaskId(), this.getPersonPageId());
        @SuppressWarnings("unchecked")
        List<String> idList = (List<String>)appCache.get(cacheKey, List.class);
        return idList == null ? new ArrayList<>(0) : idList;
    }

    /**
     * Client proxy passed to loadGridData so the helper can push grid updates to the browser.
     */
    protected IClientViewProxy getClientService() {
        return (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
    }

    /**
     * Puts the generated grid at the same position as the designed one inside
     * "advconchildpanelap", keeping the layout. If no "entryentity" is found there, nothing is
     * replaced, but the grid's fields are still registered with the view.
     */
    private void createAndReplaceEntryControl() {
        EntryGrid grid = this.createEntryControl();
        // 2、替换掉容器下的目标列表
        // 2-1、找到容器然后获取其控件列表
        Container entryParentAp =
            (Container)CalResultCoverHelper.findControl(((Container)this.getView().getRootControl()).getItems(),
                "advconchildpanelap");
        // 2-2、找到列表的索引，然后进行替换
        List<Control> subItems = entryParentAp.getItems();
        int index = CalResultCoverHelper.findControlIndex(subItems, "entryentity");
        if (index >= 0) {
            subItems.set(index, grid);
        }
        // 3、把新列表注册到view中
        this.getView().createControlIndex(grid.getItems());
    }

    /**
     * Loads each piece at most once per plugin instance, in dependency order: metadata, salary
     * items and precision all feed createEntryAp. Precision comes from the task currency and is
     * parsed from its string form.
     */
    private void initEntryControlCache() {
        if (this.cachedEntityMetadata == null) {
            this.cachedEntityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber("hsas_calresultcoverlist",
                MetaCategory.Entity), MetaCategory.Entity);
        }
        if (this.cachedSalaryItemMap == null) {
            this.cachedSalaryItemMap =
                CalResultCoverHelper.getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        }
        if (this.cachedPrecision == null) {
            Map<String, Object> taskMap = CalResultCoverHelper.getTaskCurrencyPrecision(this.getTaskId());
            this.cachedPrecision = Integer.parseInt(taskMap.get("precision") + "");
        }
        if (this.cachedEntryAp == null) {
            this.cachedEntryAp = CalResultCoverHelper.createEntryAp(this.cachedPrecision, this.cachedEntityMetadata,
                this.cachedSalaryItemMap, this.getCoverType(), false);
        }

    }

    /**
     * Builds a paged ResultCoverEntryGridControl. Any cached piece that is missing is loaded
     * again, so it also works before initEntryControlCache has run. Items are cleared before the
     * runtime fields are added, so they are never doubled. The grid is registered with the view
     * before endInit completes it.
     */
    private EntryGrid createEntryControl() {
        EntityMetadata entityMetadata =
            this.cachedEntityMetadata != null ? this.cachedEntityMetadata : (EntityMetadata)MetadataDao
                .readRuntimeMeta(MetadataDao.getIdByNumber("hsas_calresultcoverlist", MetaCategory.Entity), MetaCategory.Entity);
        Map<String, Map<String, String>> salaryItemMap =
            this.cachedSalaryItemMap != null ? this.cachedSalaryItemMap : CalResultCoverHelper
                .getCacheSalaryItemMap(this.getTaskId(), this.getPersonPageId());
        EntryAp entryAp;
        if (this.cachedEntryAp != null) {
            entryAp = this.cachedEntryAp;
        } else {
            int precision = this.cachedPrecision != null ? this.cachedPrecision
                : Integer
                    .parseInt(CalResultCoverHelper.getTaskCurrencyPrecision(this.getTaskId()).get("precision") + "");
            entryAp = CalResultCoverHelper.createEntryAp(precision, entityMetadata, salaryItemMap, this.getCoverType(),
                false);
        }
        ResultCoverEntryGridControl grid = new ResultCoverEntryGridControl();
        grid.setEntryKey("entryentity");
        grid.setKey("entryentity");
        grid.setSplitPage(true);
        grid.getItems().clear();
        grid.getItems().addAll(((Container)entryAp.buildRuntimeControl()).getItems());
        this.getView().createControlIndex(Lists.newArrayList(new Control[] {grid}));
        grid.endInit();
        return grid;
    }

    /**
     * 初始化任务信息
     */
    private void initTaskInfo() {
        FormShowParameter formShowParameter = this.getFormShowParameter();

        String taskName = (String)formShowParameter.getCustomParam("taskName");
        String periodName = (String)formShowParameter.getCustomParam("periodName");
        String currencyName = (String)formShowParameter.getCustomParam("currencyName");

        Label taskLabel = this.getView().getControl("caltasknamevalue");
        taskLabel.setText(taskName);
        Label periodLabel = this.getView().getControl("calperiodvalue");
        periodLabel.setText(periodName);
        Label taskCurrencyLabel = this.getView().getControl("taskcurrencyvalue");
        taskCurrencyLabel.setText(currencyName);
    }

    /**
     * 获取并缓存核算任务id
     * 
     * @return 核算任务id
     */
    private Long getTaskId() {
        FormShowParameter formShowParameter = this.getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("taskId");
        this.getPageCache().put("taskId", taskId + "");

        // 从参数中获取金额控件精度
        int precision = (int)formShowParameter.getCustomParam("precision");
        this.getPageCache().put("precision", precision + "");

        return taskId;
    }

    private FormShowParameter getFormShowParameter() {
        return this.getView().getFormShowParameter();
    }

    /**
     * 获取并缓存覆盖类型
     * 
     * @return 覆盖类型
     */
    private String getCoverType() {
        FormShowParameter formShowParameter = this.getFormShowParameter();
        String coverType = (String)formShowParameter.getCustomParam("coverType");
        this.getPageCache().put("coverType", coverType);
        return coverType;
    }

    /**
     * 获取并缓存发起页面id
     * 
     * @return 发起页面id
     */
    private String getPersonPageId() {
        FormShowParameter formShowParameter = this.getFormShowParameter();
        String personPageId = (String)formShowParameter.getCustomParam("personPageId");
        this.getPageCache().put("personPageId", personPageId);
        return personPageId;
    }

    /**
     * 保存重新计算时当前计算规则版本校验
     *
     * @return 计算规则版本是否发生变更
     */
    private boolean checkCalVersionChange() {
        List<CalPayRollTask> validDatas = new ArrayList<>(1);
        validDatas.add(this.assembleCalPayRollTask());

        Map<Long, Long> calRuleVersionIdMap = CalHelper.matchCalRuleVersionIdMap(validDatas, null);
        Set<Long> checkTaskIdSet = new HashSet<>(1);
        checkTaskIdSet.add(validDatas.get(0).getCalPayRollTaskId());
        Set<Long> unCalTaskIdSet = CalHelper.getUnCalTaskIdSet(checkTaskIdSet);
        boolean hasChange = false;
        CalPayRollTask validData = validDatas.get(0);
        // 只需校验未计算任务
        if (unCalTaskIdSet.contains(validData.getCalPayRollTaskId())) {
            if (calRuleVersionIdMap.containsKey(validData.getCalPayRollTaskId())) {
                hasChange = true;
            }
        }
        if(!hasChange) {
            return false;
        }
        String message = ResManager.loadKDString("薪资核算使用的计算规则发生变更，产生生效日期处于当前薪资期间的版本，是否使用新版本参与计算？",
            "ResultCoverListPlugin_15", "swc-hsas-formplugin");
        String callBackId = KEY_CONFIRM_CALRULE_VERSION_CHANGE;
        CalHelper.showChangeConfirm(this.getView(), this, callBackId, message);
        // The matched task-to-version map is stored under the callback key for the confirm
        // handler, which later reads the map through CalHelper.
        SWCPageCache swcPageCache = new SWCPageCache(this.getView());
        swcPageCache.put(KEY_CONFIRM_CALRULE_VERSION_CHANGE, calRuleVersionIdMap);
        return true;
    }

    /**
     * Rebuilds the task's operation parameters for the rule version check. The previous map is
     * replaced entirely, and dates use the default format of SWCDateTimeUtils rather than
     * yyyy-MM-dd.
     */
    private CalPayRollTask assembleCalPayRollTask() {
        CalPayRollTask calPayRollTask = this.getCalPayRollTask();

        // 组装计算规则版本校验所需的任务参数
        DynamicObject taskDyObj = CalPayrollTaskHelper.queryTaskInfoById(calPayRollTask.getCalPayRollTaskId());
        long calRuleHisVid = taskDyObj.getLong("calrulev.id");
        SWCDataServiceHelper calRuleHisHelper = new SWCDataServiceHelper("hsas_calrule");
        QFilter calRuleHisFilter = new QFilter("id", "=", calRuleHisVid);
        DynamicObjectCollection calRuleData = calRuleHisHelper
            .queryOriginalCollection("id,calruleitementry.id", new QFilter[] {calRuleHisFilter});
        // "salaryItemCount" is the number of rows the rule query returns, or 0 when it returns
        // null.
        int salaryItemCount = calRuleData == null ? 0 : calRuleData.size();

        Map<String, String> operationParam = new HashMap<>(6);
        operationParam.put("startdate", SWCDateTimeUtils.format(taskDyObj.getDate("startdate")));
        operationParam.put("enddate", SWCDateTimeUtils.format(taskDyObj.getDate("enddate")));
        operationParam.put("calRuleHisId", String.valueOf(calRuleHisVid));
        operationParam.put("TAXITEMSCHEMEVID", String.valueOf(taskDyObj.getLong("taxitemschemev.id")));
        operationParam.put("calType", "preTaxCal");
        operationParam.put("salaryItemCount", String.valueOf(salaryItemCount));
        calPayRollTask.setOperationParam(operationParam);
        return calPayRollTask;
    }

}
