/*
 * Backs the formula edit form. It fills a salary-item tree, a function and data-grade tree and a
 * custom formula editor control from one data map fetched per record, and keeps the record's
 * originalexp field in step with the editor's text. Updates go to the editor as maps of method,
 * value, readOnly and date through CustomControl.setData, and the editor's text comes back through
 * customEvent. Before save, submit or confirm-change, the text is parsed and the executable
 * expression, unique-code expression and dependency lists are written into the model. Changes to
 * use type, area type, country or salary item may ask for confirmation, then clear or reload the
 * trees and the editor; the page cache carries the loaded data maps and several flags between
 * requests.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsas.business.formula.FormulaParseService;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.business.formula.utils.FormulaOperatorUtils;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**   
 * @Title: FormulaSettingEdit  
 * @Description:计算公式标准界面
 */
public final class FormulaSettingEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class, so each
     * message key is looked up in this project's resources.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static Log logger = LogFactory.getLog(FormulaSettingEdit.class);
    /**
     * 公式编辑区域
     */
    private static final String[] BTNKEYARRAY = { "oper_plus", "oper_subtract", "oper_multiply", "oper_divide",
            "oper_gt", "oper_lt", "oper_ltorequal", "oper_gtorequal", "oper_equal", "oper_unequal", "oper_quot",
            "oper_parentheses", "oper_linecomment", "oper_blockcomment", "datatype_num", "datatype_date",
            "datatype_text", "condition_if", "condition_then", "condition_elseif", "condition_else", "condition_and",
            "condition_or", "condition_like", "condition_result", "condition_endif", "imageap", "oper_assignment",
            "condition_null", "condition_exit"};

    /**
     * Key of the custom editor control; customEvent accepts only events from this key and ignores
     * all others.
     */
    private static final String FORMULAEDITOR = "formulaeditor";
    private static final String ISDRAFT = "isdraft";
    private static final String FIELD_AREATYPE = "areatype";

    private static final String FIELD_SALARYITEM = "salaryitem";

    private static final String CHANGE_AREATYPE_CONFIRMCALLBACK = "change_areatype_confirmcallback";
    private static final String CHANGE_COUNTRY_CONFIRMCALLBACK = "change_country_confirmcallback";
    private static final String CHANGE_SALARYITEM_CONFIRMCALLBACK = "change_salaryitem_confirmcallback";
    private static final String CHANGE_USETYPE_CONFIRMCALLBACK = "change_usetype_confirmcallback";
    private static final String FIELD_COUNTRY = "country";
    private static final String FIRST = "first";
    private static final String PREVIOUS = "previous";
    private static final String NEXT = "next";
    private static final String LAST = "last";
    private static final String ORIGINALEXP = "originalexp";

    /**
     * Set to true when use type 0 has no salary item yet and after a successful delete;
     * reloadFormulaConfig removes it again.
     */
    private static final String CLOSEFLAG = "closeFlag";
    /**
     * Set together with CLOSEFLAG when the editor was never initialised because no salary item is
     * chosen; the formulapreview branch reads it to show a tip instead of opening the preview, and
     * reloadFormulaConfig removes it.
     */
    private static final String NOT_INIT_EDITOR_FLAG = "notInitEditor";
    private static final String FORMULAPREVIEW = "formulapreview";
    private static final String CONFIRMCHANGE = "confirmchange";

    private static final String DESCHTML = "deschtml";
    private static final String ITEMTREEVIEW = "itemtreeview";
    private static final String FUNCTREE = "functree";
    /**
     * Prefix of page cache keys holding the item and function data map; checkAndParseExpBeforeSave
     * reads the entry for the current use type, for example allItemAndFuncData0 for use type 0,
     * while clearCache and reloadFormulaConfig remove entries so the next load fetches afresh.
     */
    private static final String CACHE_ALLDATA = "allItemAndFuncData";
    // 显示公式
    private static final String SHOWFORMULA = "showformula";
    // 公式模拟计算
    private static final String ANALOGCAL = "analogcal";
    /**
     * Permission item id checked against the hsas_formulaanalogcal form before the analog
     * calculation may run.
     */
    private static final String ANALOGCAL_PERMS_ID = "50YS8W+/W0ZD";
    private static final String FORMAT = "format";

    @Override
    public void registerListener(EventObject evt) {
        // The parent registers its own listeners first; then all toolbar keys share one click
        // handler, and this class becomes the F7 listener of the salary item field so
        // beforeF7Select can filter its list.
        super.registerListener(evt);
        this.addClickListeners(BTNKEYARRAY);
        BasedataEdit salaryItem = getView().getControl("salaryitem");
        salaryItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        DynamicObject formulaObj = this.getModel().getDataEntity();
        DynamicObject salaryItem = formulaObj.getDynamicObject("salaryitem");

        String useType = formulaObj.getString("usetype");
        // Use type 0 needs a salary item, so the field is shown and required; the trees and editor
        // are loaded only once an item is chosen.
        if (SWCStringUtils.equals(useType, "0")) {

            this.getView().setVisible(Boolean.TRUE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
            if (null != salaryItem) {
                this.initFormulaConfigParams(formulaObj, true);
            } else {
                // With no salary item nothing is loaded: both flags record that the editor is not
                // initialised, and the search boxes stay disabled until reloadFormulaConfig
                // enables them again.
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                pageCache.put(NOT_INIT_EDITOR_FLAG, Boolean.TRUE);
                this.getView().setEnable(Boolean.FALSE, new String[] {"searchap", "searchfunc"});
            }
        } else {

            // Any other use type works without a salary item, so the field is hidden, made
            // optional, and the trees and editor load at once.
            this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);
            this.initFormulaConfigParams(formulaObj, true);
        }

        // Area type and country field states are set for every use type, after the trees and
        // editor are filled.
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
        // 来自历史界面，都为不可编辑
        if (BaseDataHisHelper.isCurrPage(this.getView())
                && SWCStringUtils.equals("A", formulaObj.getString("status"))) {
            // Use type and salary item stay editable only on the current page with status A; every
            // other case locks both.
            this.getView().setEnable(Boolean.TRUE, new String[] {"usetype", FIELD_SALARYITEM});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[] {"usetype", FIELD_SALARYITEM});
        }
    }

    /**
     * initFormulaConfigParams: 初始化公式配置参数<br>
     * @param formulaObj
     * @param isInit 
     */
    private void initFormulaConfigParams(DynamicObject formulaObj, boolean isInit) {
        // One data map is fetched per call and shared by both trees and the editor, so all three
        // show the same record state.
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        this.initItemTree(dataMap);
        this.initCalculateToolsTree(dataMap);
        // With isInit true the stored expression is loaded into the editor; reloadFormulaConfig
        // passes false so the editor starts empty after a confirmed switch.
        this.initFormulaEditor(dataMap, isInit);
    }

    /**
     * afterCreateNewData
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 创建一条新数据，清空薪酬项目列表和计算工具列表
        this.clearItemTreeAndFuncTree();
    }

    @Override
    public void afterBindData(EventObject evt) {
        DynamicObject formula = this.getModel().getDataEntity();
        String status = formula.getString("status");
        Container baseInfo = this.getView().getControl("fs_baseinfo");

        // The base-info group is collapsed for every status other than A and expanded for A.
        if (!"A".equals(status)) {
            baseInfo.setCollapse(true);
        } else {
            baseInfo.setCollapse(false);
        }

        // Buttons are hidden here when the form was opened with the comefromcalruleorgroup
        // parameter.
        this.setFieldUnable();
        
        // Consumes the flag that beforeDoOperation sets for save-and-new: it is removed before the
        // reset so it fires only once, then the editor is re-initialised empty and read-only for
        // the new record.
        if (Boolean.parseBoolean(this.getPageCache().get("_needResetEditor"))) {
            this.getPageCache().remove("_needResetEditor");
            this.resetFormulaEditor();
        }
    }

    /**
     * 重置编辑器
     */
    private void resetFormulaEditor() {
        // Sends an init payload with an empty value; getEditorKey gets a null data map because no
        // tree data was loaded for the new record.
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        data.put("key", FormulaDataServiceHelper.getEditorKey(getView(), null, this.getModel().getDataEntity()));

        data.put("method", "init");
        data.put("value", "");
        data.put("readOnly", "true");
        // The timestamp makes each payload differ from the previous one even when method and value
        // are unchanged.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    @Override
    public void afterLoadData(EventObject evt) {
        // A record that has just been loaded starts with its dirty flag cleared.
        this.getModel().setDataChanged(false);
    }

    /**
     * setFieldUnable-根据来源调整界面状态<br>
     */
    private void setFieldUnable() {
        // The custom parameter is absent on a normal open, giving null, and then both buttons stay
        // visible.
        Boolean comeFromCalRuleOrGroup = (Boolean) this.getView().getFormShowParameter()
            .getCustomParam("comefromcalruleorgroup");
        if (comeFromCalRuleOrGroup != null && comeFromCalRuleOrGroup) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"insertdatabtn", "hisversionbtn"});
        }
    }

    /**
     * @Description: 初始化公式编辑器
     */
    private void initFormulaEditor(Map<String, Map<String, Map<String, Object>>> dataMap, boolean isInit) {
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, Object> data = new HashMap<>(16);
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // The editor key comes from getEditorKey using the same data map the trees were built
        // from.
        data.put("key", FormulaDataServiceHelper.getEditorKey(getView(), dataMap, formulaObj));
        data.put("method", "init");
        if (isInit) {
            String originalExp = this.getOriginalExp();
            // 优化：此处进行初始化时，若配置了使用唯一码的公式更新原始中文，则加载时数据库取出的公式为唯一码，所以需要把公式内容设置为当前语言中文。
            boolean isDraft = formulaObj.getBoolean(ISDRAFT);
            // Only for a non-empty, non-draft expression when unique-code expressions are on: the
            // text is rebuilt in the current language from the two relation maps held in the page
            // cache, written back to originalexp, and the dirty flag is cleared so this conversion
            // alone does not mark the record changed.
            if (SWCStringUtils.isNotEmpty(originalExp) && FormulaUtils.isUseUniqueCodeExp() && !isDraft) {
                // 不是草稿公式才进行替换，获取换码时的语言公式数据
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                Map<String, String> uniqueCodeRelMap = (Map)pageCache.get("uniqueCodeRelMap", Map.class);
                Map<String, Map<String, String>> dmResultRelMap = pageCache.get("dmResultRelMap", Map.class);
                FormulaDataServiceHelper formulaDataServiceHelper = new FormulaDataServiceHelper();
                originalExp = formulaDataServiceHelper.getCurrentLangFormulaExp(this.getModel().getDataEntity(), uniqueCodeRelMap, dmResultRelMap);
                this.getModel().setValue(ORIGINALEXP, originalExp);
                this.getModel().setDataChanged(false);
            }
            data.put("value", originalExp);
        } else {
            data.put("value", "");
        }

        BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();
        BillOperationStatus formStatus = bsp.getBillStatus();
        // Edit and add-new are the writable statuses and every other status gives a read-only
        // editor; the same test recurs in addOperationToEditor, beforeDoOperation,
        // formatFormulaContent and afterDoOperation.
        boolean isEdit =
                BillOperationStatus.EDIT.equals(formStatus) || BillOperationStatus.ADDNEW.equals(formStatus);
        if (isEdit) {
            data.put("readOnly", Boolean.FALSE);
        } else {
            data.put("readOnly", "true");
        }
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * @Description:初始化薪资项目树
     */
    private void initItemTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);

        DynamicObject formulaObj = this.getModel().getDataEntity();
        // 增加判断，公式类型为：分摊公式，显示不同的项目类型。
        boolean isProrationFormula = false;
        String useType = formulaObj.getString("usetype");
        // Use types 1 and 2 get only the FT, BS and SD nodes; any other value, including 0, gets
        // FT, SL, SD, BS, SP and AC nodes. The order of the addAll calls is the order of the
        // groups in the tree.
        if ("1".equals(useType) || "2".equals(useType)) {
            isProrationFormula = true;
        }

        List<TreeNode> list = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(null, false, dataMap);
        if (isProrationFormula) {
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(null, false, dataMap));
        } else {
            list.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(null, false, dataMap));
            list.addAll(FormulaItemOrFuncTreeHelper.loadACTreeNodeList(null, false, dataMap));
        }
        // All old nodes are removed before the new list is added, so a reload never shows
        // duplicates.
        treeView.deleteAllNodes();
        treeView.addNodes(list);
    }

    /**
     * initCalculateToolsTree:初始化工具函数列表和数据定级列表<br>
     * @param dataMap
     */
    private void initCalculateToolsTree(Map<String, Map<String, Map<String, Object>>> dataMap) {
        TreeView treeView = this.getView().getControl(FUNCTREE);
        // Function definitions come first, followed by data-grade definitions, and the tree is
        // replaced in the same delete-then-add way as the item tree.
        List<TreeNode> nodeList = FormulaItemOrFuncTreeHelper.queryFuncDefineList(null, false, dataMap);
        nodeList.addAll(FormulaItemOrFuncTreeHelper.queryDataGradeDefineList(null, false, dataMap));
        treeView.deleteAllNodes();
        treeView.addNodes(nodeList);
    }

    /**
     * 获取公式原始表达式
     *
     * @return
     */
    private String getOriginalExp() {
        // The model cache is updated before the read; preview, format, change, save, submit and
        // customEvent all get the editor text through this method.
        this.getModel().updateCache();
        return (String)this.getModel().getValue(ORIGINALEXP);
    }

    /**
     * 点击key click
     *
     * @param evt click事件参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Only keys starting with datatype_, oper_ or condition_ are sent to the editor; any other
        // registered key gets only the parent's handling.
        String key = control.getKey();
        // 根据key 判断插入参数
        if (key.startsWith("datatype_") || key.startsWith("oper_") || key.startsWith("condition_")) {
            this.addOperationToEditor(key);
        }

    }

    /**
     * @Description: 添加运算符/条件语句/公式描述到编辑器中
     */
    private void addOperationToEditor(String key) {

        // Inserts are ignored unless the bill is in edit or add-new status.
        BillShowParameter bsp = (BillShowParameter)this.getView().getFormShowParameter();
        BillOperationStatus formStatus = bsp.getBillStatus();
        boolean isEdit =
                BillOperationStatus.EDIT.equals(formStatus) || BillOperationStatus.ADDNEW.equals(formStatus);
        // 判断是否是修改和新增
        if (!isEdit) {
            return;
        }
        DynamicObject formulaObj = this.getModel().getDataEntity();
        DynamicObject salaryItem = formulaObj.getDynamicObject("salaryitem");
        String useType = formulaObj.getString("usetype");
        // Use type 0 without a salary item is the state in which beforeBindData left the editor
        // uninitialised, so nothing is inserted then.
        if (SWCStringUtils.equals(useType, "0") && salaryItem == null) {
            return;
        }
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        Map<String, String> data = new HashMap<>(16);
        data.put("method", "insertValue");
        // The operator text comes from FormulaOperatorUtils for the clicked key and is sent with a
        // single space in front of it.
        String value = FormulaOperatorUtils.getOperatorValue(key);
        value = " " + value;
        data.put("value", value);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        String operateKey = evt.getOperationKey();
        // The four save-like keys parse the formula before the operation starts; a parse failure
        // propagates from checkAndParseExpBeforeSave as a KDBizException, and a true return value
        // cancels the click.
        switch (operateKey) {
            case "save":// 保存
            case "saveandnew":// 保存并新增
            case "submit":// 提交
            case "confirmchange":// 生效
                if (this.checkAndParseExpBeforeSave()) {
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * beforeDoOperation:操作前事件<br>
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String oriOperateKey = operate.getOperateKey();
        // SaveAndNew carries its own operation key, so the original key is read from it; this lets
        // a save-and-new set _needResetEditor, which afterBindData consumes when the new record is
        // bound.
        if(operate instanceof SaveAndNew) {
            SaveAndNew saveAndNew = (SaveAndNew)operate;
            oriOperateKey = saveAndNew.getOriOperateKey();
        }
        if("saveandnew".equals(oriOperateKey)) {
            this.getPageCache().put("_needResetEditor", Boolean.TRUE.toString());
        }
        switch (operate.getOperateKey()) {
            case "save":// 保存
            case "submit":// 提交
            case "confirmchange":// 生效
                // Marks the operation option with save set to "true" for save, submit and
                // confirm-change.
                operate.getOption().setVariableValue("save", Boolean.TRUE.toString());
                break;
            case "donothing_refresh":
                // Drops the cached data and rebuilds the trees and the editor from the current
                // record, then clears the description pane.
                this.refresh();
                break;
            case FORMULAPREVIEW:
                Boolean isNotInitEditor = (Boolean)pageCache.get(NOT_INIT_EDITOR_FLAG, Boolean.class);
                // Without an initialised editor there is no expression to preview, so a tip is
                // shown; in both cases the operation is cancelled because the preview page is
                // opened here as a modal.
                if (isNotInitEditor != null && isNotInitEditor.booleanValue()) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请维护“公式配置”。", "FormulaSettingEdit_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
                } else {
                    FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(),
                        "hsas_formulapreview", ShowType.Modal, this.getOriginalExp());
                }
                args.setCancel(true);
                break;
            case FIRST:
            case PREVIOUS:
            case NEXT:
            case LAST:
                // Moving to another record drops the cached data map and unique-code map so the
                // next record loads its own.
                this.clearCache(pageCache);
                break;
            case "change":
                // Before the change operation runs, the editor receives the current expression and
                // is made writable.
                this.setFormulaEditorValue(this.getOriginalExp(), false);
                break;
            case "newsaveasdraft":
                // The draft action cancels itself, sets isdraft to true and invokes save instead,
                // so a draft is stored through the ordinary save operation.
                args.setCancel(true);
                this.getModel().setValue("isdraft", Boolean.TRUE);
                OperateOption operateOption = OperateOption.create();
                this.getView().invokeOperation("save", operateOption);
                break;
            case ANALOGCAL:// 模拟计算
                // The permission is checked in the app returned by getCheckRightAppId; without it
                // an error is shown and the operation is cancelled.
                boolean checkPerm = SWCPermissionServiceHelper.hasPerm(this.getCheckRightAppId("/UHMBBGZQ65X"),
                        "hsas_formulaanalogcal", ANALOGCAL_PERMS_ID);
                if (!checkPerm) {
                    this.getView().showErrorNotification(
                        ResManager.loadKDString("无“公式模拟计算”的“模拟计算”权限，请联系管理员。", "FormulaSettingEdit_38", SWC_HSAS_FORMPLUGIN,
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                DynamicObject formulaData = this.getModel().getDataEntity();
                String executeExp = formulaData.getString("executeexp");
                long formulaId = formulaData.getLong("id");
                BillShowParameter bsf = (BillShowParameter)this.getView().getFormShowParameter();
                BillOperationStatus formstatus = bsf.getBillStatus();
                boolean isEdit =
                        BillOperationStatus.EDIT.equals(formstatus) || BillOperationStatus.ADDNEW.equals(formstatus);
                // Example: a new record with id 0, a draft, a formula with no executable
                // expression, or an edit-status form with unsaved changes all get the tip and are
                // cancelled; only a saved, parsed, non-draft formula reaches afterDoOperation,
                // which opens the calculation page.
                if (SWCStringUtils.isEmpty(executeExp) || formulaId == 0L || formulaData.getBoolean("isdraft")
                        || (this.getModel().getDataChanged() && isEdit)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请保存计算公式后再操作。", "FormulaSettingEdit_36", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
                break;
            case FORMAT:
                // 独立格式化
                String originalExp = this.getOriginalExp();
                // An empty expression gets the same tip as an uninitialised editor instead of
                // being formatted.
                if (SWCStringUtils.isEmpty(originalExp)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请维护“公式配置”。", "FormulaSettingEdit_16", SWC_HSAS_FORMPLUGIN, new Object[0]));
                } else {
                    this.formatFormulaContent(originalExp);
                }
                // Always cancelled, because the formatting is done here and the operation has
                // nothing further to run.
                args.setCancel(true);
                break;
            default:
                break;
        }
    }

    /**
     * formatFormulaContent:公式格式化<br>
     * @param exp
     */
    private void formatFormulaContent(String exp) {
        try {
            // The dirty flag is captured before the formatted text is written to the model, so it
            // can be restored afterwards.
            boolean isDataChanged = this.getModel().getDataChanged();
            String originalExp = this.doFormatFormulaExp(exp);
            BillShowParameter bsf = (BillShowParameter)this.getView().getFormShowParameter();
            BillOperationStatus formstatus = bsf.getBillStatus();
            boolean isEdit =
                    BillOperationStatus.EDIT.equals(formstatus) || BillOperationStatus.ADDNEW.equals(formstatus);
            // Only writable statuses update the model; in read-only statuses only the shown text
            // changes and the editor stays read-only, because readOnly is passed as the negation
            // of isEdit.
            if (isEdit) {
                // 更新到模型里面
                this.getModel().setValue(ORIGINALEXP, originalExp);
            }
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // customEvent reads this entry once, after it writes a changed expression, sets the
            // dirty flag back to the captured value and removes the entry.
            pageCache.put("isDataChanged", isDataChanged);
            // 设置前端内容
            this.setFormulaEditorValue(originalExp, !isEdit);
            this.getView().showSuccessNotification(
                ResManager.loadKDString("公式格式化成功。", "FormulaSettingEdit_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
        } catch (Exception ex) {
            // Any formatting failure is logged and shown with its message; the model is changed
            // only after doFormatFormulaExp has returned successfully.
            logger.error("formatFormulaContent error", ex);
            this.getView()
                .showErrorNotification(ResManager.loadKDString("公式格式化失败，错误信息如下：{0}", "FormulaSettingEdit_5",
                    SWC_HSAS_FORMPLUGIN, new Object[] {ex.getMessage()}));
        }
    }

    /**
     * 刷新
     */
    private void refresh() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());

        this.clearCache(pageCache);
        DynamicObject formulaObj = this.getModel().getDataEntity();
        DynamicObject salaryItem = formulaObj.getDynamicObject(FIELD_SALARYITEM);
        String useType = formulaObj.getString("usetype");
        // Same branching as beforeBindData: use type 0 without a salary item sets both flags and
        // disables search, and every other case loads the trees and editor with the stored
        // expression.
        if (SWCStringUtils.equals(useType, "0")) {
            if (null != salaryItem) {
                this.initFormulaConfigParams(formulaObj, true);
            } else {
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                pageCache.put(NOT_INIT_EDITOR_FLAG, Boolean.TRUE);
                this.getView().setEnable(Boolean.FALSE, new String[] {"searchap", "searchfunc"});
            }
        } else {
            this.initFormulaConfigParams(formulaObj, true);
        }
        Html html = this.getView().getControl(DESCHTML);
        // The description HTML pane is emptied on every refresh.
        html.setConent(null);
    }

    /**
     * clearCache:清空缓存数据<br>
     * @param pageCache
     */
    private void clearCache(SWCPageCache pageCache) {
        // 删除薪酬公式配置内容
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // Removes the entry for the current use type plus those for 0 and 1, and the unique-code
        // map; for example use type 2 removes the entries for 2, 0 and 1.
        pageCache.remove(CACHE_ALLDATA + formulaObj.getString("usetype"));
        pageCache.remove(CACHE_ALLDATA + "0");
        pageCache.remove(CACHE_ALLDATA + "1");
        pageCache.remove("uniqueCodeRelMap");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        BillShowParameter bsf = (BillShowParameter)this.getView().getFormShowParameter();
        BillOperationStatus formstatus = bsf.getBillStatus();
        // Computed once here and used only by the save branch, which keeps the editor writable
        // while the bill is still in edit or add-new status.
        boolean isEdit =
                BillOperationStatus.EDIT.equals(formstatus) || BillOperationStatus.ADDNEW.equals(formstatus);

        FormOperate operate = (FormOperate)args.getSource();
        switch (operate.getOperateKey()) {
            case SHOWFORMULA:
                // The example page opens in a new main tab with the text returned by
                // getFormulaExample.
                FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(),
                    "hsas_formulaexamplepage", ShowType.MainNewTabPage, FormulaItemOrFuncTreeHelper.getFormulaExample());
                break;
            case "unsubmit":// 反提交
            	// After unsubmit the editor becomes writable again without its text being resent.
            	this.setFormulaEditorReadOnly(false);
                // 反提交后，当前页面且状态为A时可修改用途类型
                if (BaseDataHisHelper.isCurrPage(this.getView())
                        && SWCStringUtils.equals("A", this.getModel().getDataEntity().getString("status"))) {
                	this.getView().setEnable(Boolean.TRUE, new String[] {"usetype"});
                } else {
                	this.getView().setEnable(Boolean.FALSE, new String[] {"usetype"});
                }
                break;
            case "delete":
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // A successful delete only marks CLOSEFLAG in the page cache.
                pageCache.put(CLOSEFLAG, Boolean.TRUE);
                break;
            case "save":
                // A failed save leaves the editor untouched; on success the editor shows the
                // formatted expression that checkAndParseExpBeforeSave wrote into originalexp.
                if (!args.getOperationResult().isSuccess()) {
                    // 操作失败时不处理
                    return;
                }
            	this.setFormulaEditorValue(this.getOriginalExp(), !isEdit);
                break;
            case "submit":
                if (!args.getOperationResult().isSuccess()) {
                    return;
                }
            	// After a successful submit the editor always becomes read-only, whatever the bill
            	// status.
            	this.setFormulaEditorValue(this.getOriginalExp(), true);
                break;
            case CONFIRMCHANGE:
                if (!args.getOperationResult().isSuccess()) {
                    // 操作失败时不处理
                    return;
                }
            	this.setFormulaEditorValue(this.getOriginalExp(), true);
                // After a successful confirm-change the editor is read-only and both buttons are
                // hidden.
                this.getView().setVisible(Boolean.FALSE, new String[] {"bar_confirmchange_new", "tblclosehis"});
                break;
            case "change":
                // After change the salary item and use type are locked so the new version keeps
                // them.
                this.getView().setEnable(Boolean.FALSE, new String[] {FIELD_SALARYITEM, "usetype"});
                break;
            case ANALOGCAL:
                // Runs only after beforeDoOperation let the operation through, that is with the
                // permission and a saved, non-draft formula.
                this.opeanFormulaAnalogCalPage();
                break;
            default:
                break;
        }
    }

    private void opeanFormulaAnalogCalPage() {
        DynamicObject formulaData = this.getModel().getDataEntity();
        long formulaId = formulaData.getLong("id");
        DynamicObject salaryItem = formulaData.getDynamicObject(FIELD_SALARYITEM);
        // 薪酬项目唯一码
        String resultCode = null;
        // 薪酬项目数据类型主键
        String dataType = null;
        // 公式BOID，为0时取公式ID
        Long boid = formulaData.getLong("boid");
        Long formulaBoId = null;
        // Example: boid 0 with id 100 gives formulaBoId 100, while boid 77 gives 77 whatever the
        // id is.
        if (boid != 0L) {
            formulaBoId = boid;
        } else {
            formulaBoId = formulaId;
        }
        // 薪酬项目数据精度
        String dataPrecision = null;
        // 薪酬项目进位方式
        String dataRound = null;
        // Without a salary item the result code is the BO id as text, the data type is the db id
        // of NUMBERIC, and rounding and precision stay null; with an item, all four come from the
        // item's unique code and referenced ids, as text.
        if (salaryItem == null) {// 公式属性为分摊/推算公式
            resultCode = String.valueOf(formulaBoId);// 没有薪酬项目唯一码，使用公式BOID
            dataType = String.valueOf(DataTypeEnum.NUMBERIC.getDbId());// 结果值固定为数值型
        } else {
            resultCode = salaryItem.getString("uniquecode");
            dataType = String.valueOf(salaryItem.getLong("datatype.id"));
            dataRound = String.valueOf(salaryItem.getLong("dataround.id"));
            dataPrecision = String.valueOf(salaryItem.getLong("dataprecision.id"));
        }
        // 依赖的数据定级
        String dataGradeCode = formulaData.getString("dependondatagrade");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_formulaanalogcal");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("formulaId", formulaId);// 公式ID
        // A fresh random key on every opening, 32 hex characters once the hyphens are removed.
        String uniqueKey = UUID.randomUUID().toString().replace("-", "").replace("#", "");
        parameter.setCustomParam("uniqueKey", uniqueKey);
        parameter.setCustomParam("dataGradeCode", dataGradeCode);// 依赖的数据定级
        parameter.setCustomParam("resultCode", resultCode);// 薪酬项目唯一码
        parameter.setCustomParam("dataType", dataType);// 薪酬项目数据类型
        parameter.setCustomParam("formulaBoId", formulaBoId);// 公式的BOID
        parameter.setCustomParam("dataRound", dataRound);// 薪酬项目进位方式
        parameter.setCustomParam("dataPrecision", dataPrecision);// 薪酬项目数据精度
        // The formula id, BO id, data-grade codes and result settings reach the modal page only as
        // these custom parameters.
        this.getView().showForm(parameter);
    }

    /**
     * setFormulaEditorReadOnly:设置公式编辑器只读属性<br>
     * @param readOnly
     */
    private void setFormulaEditorReadOnly(boolean readOnly) {
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        // Changes only the read-only state; the editor text stays as it is.
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setReadOnly");
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * setFormulaEditorValue:设置公式编辑器内容<br>
     * @param origialExp
     * @param readOnly
     */
    private void setFormulaEditorValue(String origialExp, boolean readOnly) {
        CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
        // Replaces the editor text and sets its read-only state in one payload, unlike
        // setFormulaEditorReadOnly, which leaves the text alone.
        Map<String, Object> data = new HashMap<>(3);
        data.put("method", "setValue");
        data.put("value", origialExp);
        data.put("readOnly", readOnly);
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaeditor.setData(data);
    }

    /**
     * 自定义控件的事件 customEvent
     * 
     * @param evt 自定事件样参数
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        String key = evt.getKey();
        // The editor reports its full text as the event arguments.
        String args = evt.getEventArgs();
        if (!FORMULAEDITOR.equals(key)) {
            return;
        }
        // The model is written only when the text differs from originalexp, so an echo of
        // unchanged text neither changes the model nor uses up the stored dirty flag.
        if (!SWCStringUtils.equals(args, getOriginalExp())) {
            this.getModel().setValue(ORIGINALEXP, args);
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            // Present only after formatFormulaContent; restoring it sets the dirty state back to
            // what it was before formatting.
            Boolean isDataChanged = pageCache.get("isDataChanged", Boolean.class);
            if (isDataChanged != null) {
                this.getModel().setDataChanged(isDataChanged.booleanValue());
                pageCache.remove("isDataChanged");
            }
        }
    }

    /**
     * 保存前检查，解析公式并回写相关属性值
     *
     * @return 检查是否不通过
     */
    private boolean checkAndParseExpBeforeSave() {
        boolean isNoPassCheck = false;
        FormulaParseService formulaParse = new FormulaParseService();
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Uses whatever map is cached under the prefix plus the current use type and passes it to
        // the parser as it is.
        Map<String, Map<String, Map<String, Object>>> dataMap =
                (Map)pageCache.get(CACHE_ALLDATA + this.getModel().getValue("usetype"), Map.class);
        try {
            // 解析公式校验是否为合法公式
            // 因为解析的时候需要使用到id，这里需要先获取一个id出来供解析使用
            if (this.getModel().getValue("id") == null || ((Long)this.getModel().getValue("id")).longValue() == 0) {
                this.getModel().setValue("id", DB.genLongId("t_hsas_formula"));
            }
            FormulaInfo formulaInfo = formulaParse.parseFormula(this.getModel().getDataEntity(), dataMap);
            // Both the original code and the unique-key code returned by the parser are
            // reformatted before they are stored.
            String originalExp = this.doFormatFormulaExp(formulaInfo.getOriginalCode());
            // 解析后得到uniqueKey表达式
            String uniqueKeyExp = this.doFormatFormulaExp(formulaInfo.getUniqueKeyCode());
            // The derived values are written between beginInit and endInit, so they do not trigger
            // property-change handling such as the confirmation prompts in propertyChanged.
            this.getModel().beginInit();
            this.getModel().setValue("executeexp", formulaInfo.getExecuteCode());
            this.getModel().setValue("uniquecodeexp", uniqueKeyExp);
            this.getModel().setValue(ORIGINALEXP, originalExp);
            // A successful parse always clears the draft flag, so even a former draft is saved as
            // a regular formula.
            this.getModel().setValue(ISDRAFT, Boolean.FALSE);
            // 更新showcode
            boolean allowDuplicate = SWCSalaryParameterServiceHelper.isAllowSalaryItemDuplicateName();
            String currentLang = RequestContext.get().getLang().toString();
            // showcode is set straight on the data entity to the duplicate-name parameter, and
            // savelang records the language of the current request.
            this.getModel().getDataEntity().set("showcode", allowDuplicate);
            this.getModel().setValue("savelang", currentLang);
            // Each set of unique codes from the parser is stored as one comma-joined string; for
            // example a set with the codes a and b becomes "a,b".
            this.getModel().setValue("dependonfunc", SWCListUtils.join(formulaInfo.getFcUniqueCodeSet(), ","));
            this.getModel().setValue("dependonsitem", SWCListUtils.join(formulaInfo.getSlUniqueCodeSet(), ","));
            this.getModel().setValue("dependonbsitem", SWCListUtils.join(formulaInfo.getBsUniqueCodeSet(), ","));
            this.getModel().setValue("dependonspitem", SWCListUtils.join(formulaInfo.getSpUniqueCodeSet(), ","));
            this.getModel().setValue("dependondatagrade", SWCListUtils.join(formulaInfo.getDmUniqueCodeSet(), ","));
            this.getModel().setValue("dependonacc", SWCListUtils.join(formulaInfo.getAcUniqueCodeSet(), ","));
            this.getModel().setValue("dependonsditem", SWCListUtils.join(formulaInfo.getSdUniqueCodeSet(), ","));
            this.getModel().setValue("dependonadjproperty", SWCListUtils.join(formulaInfo.getSdpUniqueCodeSet(), ","));
            this.getModel().setValue("dependonftitem", SWCListUtils.join(formulaInfo.getFtUniqueCodeSet(), ","));
            this.getModel().setValue("bsitemprop", SWCListUtils.join(formulaInfo.getBspUniqueCodeSet(), ","));
            this.getModel().endInit();
        } catch (Exception e) {
            // Every failure is logged and rethrown as a KDBizException with the original message,
            // or a default text when the message is null, so the exception stops beforeItemClick.
            logger.error(e);
            String msg = e.getMessage();
            if (msg == null) {
                msg = ResManager.loadKDString("公式配置不正确。", "FormulaSettingEdit_19", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
            throw new KDBizException(msg);
        }
        // Returns false whenever no exception was thrown.
        return isNoPassCheck;
    }

    /**
     * 字段值变化事件 propertyChanged
     * 
     * @param evt
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        final String fieldKey = evt.getProperty().getName();
        final ChangeData[] changeSets = evt.getChangeSet();
        // Only area type, country, salary item and use type changes are handled; writes done
        // inside beginInit and endInit elsewhere in this class do not arrive here.
        switch (fieldKey) {
            case FIELD_AREATYPE:
                this.checkConfirmPage(changeSets, Boolean.TRUE);
                break;
            case FIELD_COUNTRY:
                this.checkConfirmPage(changeSets, Boolean.FALSE);
                break;
            case FIELD_SALARYITEM:
                this.checkSalaryItemConfirmPage(changeSets);
                break;
            case "usetype":
                this.checkUseTypeConfirmPage(changeSets);
                break;
            default:
                break;
        }
    }

    /**
     * @Description: 清空薪资项目和计算工具列表中的数据
     */
    private void clearItemTreeAndFuncTree() {
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        treeView.deleteAllNodes();
        TreeView funcTree = this.getView().getControl(FUNCTREE);
        funcTree.deleteAllNodes();
    }

    /**
     * 检查是否需要进行确认
     * 
     * @param changeSets
     */
    private void checkSalaryItemConfirmPage(ChangeData[] changeSets) {
        // An empty change set is ignored; the first choice of a salary item, with a null old
        // value, reloads at once without asking.
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        ChangeData changeData = changeSets[0];
        DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
        if (oldValue == null) {
            this.reloadFormulaConfig();
            return;
        } else {
            // The old item id is kept as the prompt's custom value so a cancel can put it back.
            customValue = String.valueOf(oldValue.getLong("id"));
        }

        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换后，将清空公式体内容。是否切换？", "FormulaSettingEdit_3", SWC_HSAS_FORMPLUGIN, new Object[0]),
                "", MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(FormulaSettingEdit.CHANGE_SALARYITEM_CONFIRMCALLBACK), null, customValue);
    }

    /**
     * 确认框回调方法 confirmCallBack
     * 
     * @param event 提示框关闭事件参数
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {

        String callBackId = event.getCallBackId();
        // Passed to AreaHelper as the field keys affected by an area or country switch.
        String[] keys = {FIELD_SALARYITEM};
        switch (callBackId) {
            case FormulaSettingEdit.CHANGE_AREATYPE_CONFIRMCALLBACK:
                // AreaHelper handles the answer for the area field; the editor and both trees are
                // then cleared only when the answer was not Cancel, because both helpers return
                // early on Cancel.
                AreaHelper.confirmAfterModifyAraeType(event, this.getModel(), this.getView(), keys, null);
                this.clearFormulaCongfig(event);
                this.clearItemTree(event);
                break;
            case FormulaSettingEdit.CHANGE_COUNTRY_CONFIRMCALLBACK:

                // Same handling as the area-type branch, using the country confirmation helper.
                AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(), keys, null);
                this.clearFormulaCongfig(event);
                this.clearItemTree(event);
                break;
            case FormulaSettingEdit.CHANGE_SALARYITEM_CONFIRMCALLBACK:
                // Cancel puts the previous salary item back by its id inside init mode, so
                // propertyChanged does not ask again for the restore.
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    // 设置为编辑前的选项内容。
                    String customVaule = event.getCustomVaule();
                    this.getModel().beginInit();
                    this.getModel().setValue(FIELD_SALARYITEM, Long.valueOf(customVaule));
                    this.getModel().endInit();
                    this.getView().updateView(FIELD_SALARYITEM);
                    break;
                }
                // On OK the configuration is reloaded for the new item; if the item was cleared,
                // both trees are emptied and the editor is set blank and read-only.
                this.reloadFormulaConfig();
                Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
                if (salaryItem == null) {
                    this.clearItemTreeAndFuncTree();
                    this.setFormulaEditorValue("", true);
                }
                break;
            case FormulaSettingEdit.CHANGE_USETYPE_CONFIRMCALLBACK:
                // Cancel puts the previous use type code back inside init mode, with the same
                // reason as for the salary item.
                if (MessageBoxResult.Cancel.equals(event.getResult())) {
                    // 设置为编辑前的选项内容。
                    String customVaule = event.getCustomVaule();
                    this.getModel().beginInit();
                    this.getModel().setValue("usetype", customVaule);
                    this.getModel().endInit();
                    this.getView().updateView("usetype");
                    break;
                }
                // On OK the field rules for the new use type are applied and the configuration is
                // reloaded; use type 0 then also clears both trees, since no item data applies
                // until a salary item is chosen.
                this.clearValueByUseType();
                String useType = this.getModel().getDataEntity().getString("usetype");
                if (SWCStringUtils.equals("0", useType)) {
                    this.clearItemTreeAndFuncTree();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 检查是否需要进行确认
     * 
     * @param changeSets
     */
    private void checkUseTypeConfirmPage(ChangeData[] changeSets) {
        // An empty change set is ignored.
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String orignalExp = (String)this.getModel().getValue("originalexp");
        Object salaryItem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
        String areaType = (String)this.getModel().getDataEntity().get("areatype");
        DynamicObject countryObj = this.getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);
        // Area type 2 with no country selected: the switch is applied at once without asking, and
        // both trees are cleared.
        if (SWCStringUtils.equals("2", areaType) && countryObj == null) {
            clearValueByUseType();
            clearItemTreeAndFuncTree();
            return;
        }
        // No salary item and an empty expression also switch without asking; the trees are cleared
        // only when the new use type is 0.
        if (salaryItem == null && SWCStringUtils.isEmpty(orignalExp)) {
            clearValueByUseType();
            if (SWCStringUtils.equals("0", (String)changeSets[0].getNewValue())) {
                this.clearItemTreeAndFuncTree();
            }
            return;
        }
        ChangeData changeData = changeSets[0];
        // Otherwise the old use type code becomes the prompt's custom value for a possible
        // restore.
        String oldValue = (String)changeData.getOldValue();

        this.getView()
            .showConfirm(
                ResManager.loadKDString("切换后，将清空计算公式内容。是否切换？", "FormulaSettingEdit_35", SWC_HSAS_FORMPLUGIN,
                    new Object[0]),
                "", MessageBoxOptions.OKCancel, null,
                new ConfirmCallBackListener(FormulaSettingEdit.CHANGE_USETYPE_CONFIRMCALLBACK), null, oldValue);
    }

    /**
     * 根据用途类型设置薪酬项目字段并重新加载配置
     */
    private void clearValueByUseType() {
        // Use types 1 and 2 clear the salary item inside init mode, then hide it and make it
        // optional; every other value shows it and makes it required. Both paths end in a reload.
        String useType = (String)this.getModel().getValue("usetype");
        // 如果是分摊的形式，不用选择薪酬项目
        if ("1".equals(useType) || "2".equals(useType)) {
            this.getModel().beginInit();
            this.getModel().setValue(FIELD_SALARYITEM, null);
            this.getModel().endInit();
            this.getView().updateView(FIELD_SALARYITEM);
            this.getView().setVisible(Boolean.FALSE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(false);
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {FIELD_SALARYITEM});
            FieldEdit salaryItemEdit = this.getControl(FIELD_SALARYITEM);
            salaryItemEdit.setMustInput(true);
        }
        this.reloadFormulaConfig();
    }

    /**
     * 重新加载配置。
     */
    private void reloadFormulaConfig() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // Removes the cached maps for use types 0, 1 and 2, the bare-prefix entry and both flags,
        // so initFormulaConfigParams fetches fresh data and preview is allowed again.
        pageCache.remove(CACHE_ALLDATA + "1");
        pageCache.remove(CACHE_ALLDATA + "0");
        pageCache.remove(CACHE_ALLDATA + "2");
        pageCache.remove(CACHE_ALLDATA);
        pageCache.remove(CLOSEFLAG);
        pageCache.remove(NOT_INIT_EDITOR_FLAG);

        // Search boxes disabled by beforeBindData or refresh are enabled here.
        this.getView().setEnable(Boolean.TRUE, new String[] {"searchap", "searchfunc"});
        // The editor starts empty because isInit is false, and originalexp is then cleared to
        // match; this write is made outside init mode.
        this.initFormulaConfigParams(this.getModel().getDataEntity(), false);
        this.getModel().setValue(ORIGINALEXP, "");
    }

    /**
     * 清空树上的节点
     * 
     * @param event
     */
    private void clearItemTree(MessageBoxClosedEvent event) {
        // Cancel leaves both trees as they are.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        this.clearItemTreeAndFuncTree();

    }

    /**
     * 重新加载计算工具树
     */
    private void clearDataGradeTreeNode() {
        DynamicObject formulaObj = this.getModel().getDataEntity();
        // Fetches a fresh data map and rebuilds only the function and data-grade tree from it.
        Map<String, Map<String, Map<String, Object>>> dataMap =
                FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        this.initCalculateToolsTree(dataMap);
    }

    /**
     * 清空公式的值
     * 
     * @param event
     */
    private void clearFormulaCongfig(MessageBoxClosedEvent event) {
        // Cancel leaves the editor as it is; otherwise it is blanked and made read-only.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        this.setFormulaEditorValue("", true);
    }

    /**
     * 检查是否需要进行确认
     * 
     * @param changeSets
     * @param isAraeType
     */
    private void checkConfirmPage(ChangeData[] changeSets, Boolean isAraeType) {
        // With no salary item there is nothing to clear, so no confirmation is asked; AreaHelper
        // sets the field states, and the trees are either cleared or reloaded.
        Object salaryitem = this.getModel().getDataEntity().get(FIELD_SALARYITEM);
        if (null == salaryitem) {
            AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
            String useType = this.getModel().getDataEntity().getString("usetype");
            DynamicObject countryObj = this.getModel().getDataEntity().getDynamicObject(FIELD_COUNTRY);
            if (isAraeType) {
                // Example: area type changed to 1 with use type 0 clears the trees while waiting
                // for a salary item; with use type 1 or 2 it reloads. Any other new area type
                // clears the trees when no country is chosen.
                if (SWCStringUtils.equals("1", String.valueOf(changeSets[0].getNewValue()))) {
                    if (SWCStringUtils.equals("0", useType)) {
                        this.clearItemTreeAndFuncTree();
                    } else {
                        this.reloadFormulaConfig();
                    }
                } else if (countryObj == null) {
                    this.clearItemTreeAndFuncTree();
                }
            } else {
                // A country change clears the trees when the country is removed or the use type is
                // 0, and reloads otherwise.
                if (countryObj == null) {
                    this.clearItemTreeAndFuncTree();
                } else if (SWCStringUtils.equals("0", useType)) {
                    this.clearItemTreeAndFuncTree();
                } else {
                    this.reloadFormulaConfig();
                }
            }
            return;
        }
        if (null == changeSets || changeSets.length == 0) {
            return;
        }
        String customValue = "";
        String callBack = "";
        // The custom value is the old area type text, or the old country id as text, and stays
        // empty when there was no old value.
        if (isAraeType) {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                customValue = (String)changeData.getOldValue();
            }
            callBack = CHANGE_AREATYPE_CONFIRMCALLBACK;
        } else {
            ChangeData changeData = changeSets[0];
            Object oldValue = changeData.getOldValue();
            if (oldValue != null) {
                DynamicObject country = (DynamicObject)oldValue;
                Object countryId = country.get("id");
                customValue = String.valueOf(countryId);
            }
            callBack = CHANGE_COUNTRY_CONFIRMCALLBACK;
        }

        // The same question is asked for both fields; the callback id decides which AreaHelper
        // confirmation runs in confirmCallBack.
        this.getView().showConfirm(
            ResManager.loadKDString("切换后，将清空“薪酬项目”。是否切换？", "FormulaSettingEdit_1", SWC_HSAS_FORMPLUGIN, new Object[0]), "",
            MessageBoxOptions.OKCancel, null, new ConfirmCallBackListener(callBack), null, customValue);

    }

    /**
     * @Title: doFormatFormulaExp
     * @Description: 格式化公式输出
     * @param originalExp
     * @return
     * @throws Exception
     */
    private String doFormatFormulaExp(String originalExp) throws Exception {
        FormulaSplitHelper formulaSplitHelper = new FormulaSplitHelper();
        // The expression is split into nodes with getOriginalNodesWithComment and rebuilt as text
        // by formatFormula; any failure propagates to the caller.
        List<OriginalNode> nodes = formulaSplitHelper.getOriginalNodesWithComment(originalExp);
        return FormulaFormatHelper.formatFormula(nodes);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case FIELD_SALARYITEM:
                DynamicObject formula = this.getModel().getDataEntity();
                // Without a valid area setting the list is not opened and an error asks for a
                // country first.
                boolean checkArea = AreaHelper.checkArea(formula);
                if (!checkArea) {
                    beforeF7SelectEvent.setCancel(true);
                    this.getView()
                        .showErrorNotification(ResManager.loadKDString("请选择国家/地区后再选择“薪酬项目”。",
                            "FormulaSettingEdit_0", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    return;
                }
                List<QFilter> qFilters = new ArrayList<>(10);

                MainEntityType billEntityType = this.getModel().getDataEntityType();
                String mainOrgProp = billEntityType.getMainOrg();
                // Filters are added only when the entity has a main-org property with a selected
                // org; otherwise the empty list is set, leaving the list without these filters.
                if (StringUtils.isNotBlank(mainOrgProp)) {
                    final DynamicObject mainOrgObj = (DynamicObject)this.getModel().getValue(mainOrgProp);
                    if (mainOrgObj != null && mainOrgObj.getPkValue() != null) {
                        // 设置基础资料过滤
                        final long orgID = (long)mainOrgObj.getPkValue();
                        final IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
                        final QFilter qFilter = baseDataService.getBaseDataFilter("hsbs_salaryitem", orgID);
                        qFilters.add(qFilter);
                        // The area filter is built from the country id and area type and added
                        // only when AreaHelper returns one.
                        QFilter areaFilter = AreaHelper.addAreaFilter(formula.getLong("country.id"),formula.getString(FIELD_AREATYPE));
                        if (null != areaFilter) {
                            qFilters.add(areaFilter);
                        }
                    }
                }
                final ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
                // The list's filters are replaced by the ones built here.
                showParameter.getListFilterParameter().setQFilters(qFilters);
                break;
            default:
                break;
        }

    }

}
