/*
 * Drives the edit form of a history-data migration template, whose entry grid hsas_migrationtplent
 * maps match columns to fixed fields and to salary, support, business and fetch items. Form events
 * (new data, bind, property change, operations, dialog callbacks) lead into helpers that rebuild
 * entry rows in TableValueSetter batches wrapped in beginInit/endInit, then relabel every row's
 * matchcolumn by its position. The page cache holds state shared between calls: flags that
 * suppress repeated confirmations and delete interception, old values kept for rollback, the row
 * indices waiting for delete confirmation, and the row whose business item is being chosen. Each
 * dialog is opened with a callback id that closedCallBack or confirmCallBack later switches on, so
 * those ids must match the constants below.
 */
package kd.swc.hsas.formplugin.web.basedata.migration;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.common.enums.ApplicableSceneEnum;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCSalaryParameterServiceHelper;
import kd.swc.hsbp.common.constants.WtcInteCfgConstants;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 历史数据迁移模版编辑页面
 */
public final class MigrationTemplateEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    /**
     * Used only to log row indices read back from the page cache that fail to parse as integers.
     */
    Log LOGGER = LogFactory.getLog(MigrationTemplateEdit.class);
    /**
     * pageCache 键
     */
    private static final String WRITE_TASK_TYPE_CHANGE = "write_task_type_change";
    /**
     * Holds the previous writetasktype while the confirmation dialog is open, so that a cancel can
     * write it back.
     */
    private static final String WRITE_TASK_TYPE_CHANGE_OLD_VALUE = "write_task_type_change_old";
    /**
     * Serves both as the confirm-callback id for the one-period-multiple-times switch and as a
     * page-cache flag. While the flag is "1", propertyChanged treats a change to
     * ismultimeoneperiod as made by the program and shows no dialog.
     */
    private static final String IS_MULTI_TIME_CHANGE = "is_multi_time_change";
    private static final String IS_MULTI_TIME_CHANGE_OLD_VALUE = "is_multi_time_change_old";
    /**
     * Action id of the close callback for the delete confirmation form; closedCallBack matches on
     * this same constant.
     */
    private static final String DELETE_ENTRY_CALLBACK = "deleteentry_callback";
    /**
     * While this cache value is "1", beforeDeleteRow lets a row deletion through instead of
     * cancelling it and rerouting it to deleteEntryWithCheck.
     */
    private static final String HAS_CHECK_DELETE = "hasCheckDelete";
    /**
     * Comma-separated row indices, built by arrayToString, that wait for the delete confirmation
     * form to return.
     */
    private static final String DELETE_ROW_INDEX = "delete_row_index";
    /**
     * Row index, stored as a string, whose business item is being picked in hsas_sencebizitemf7;
     * setBizItemFromF7 reads it when the callback arrives.
     */
    private static final String ITEM_NAME_CLICK_ROW = "item_name_click_row";

    /**
     * Hooks the itemname click and the four item F7 controls. One listener, this class, serves all
     * four, so beforeF7Select must tell them apart by property name.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 添加项目名称点击监听器
        addClickListeners("itemname");

        // 注册薪酬项目 F7 前监听器以实现过滤
        BasedataEdit salaryItemEdit = (BasedataEdit) this.getView().getControl("salaryitem");
        // Each control is checked for null, so a form layout without one of these fields skips
        // that registration rather than failing with a NullPointerException.
        if (salaryItemEdit != null) {
            salaryItemEdit.addBeforeF7SelectListener(this);
        }

        // 注册支持项目 F7 前监听器以实现过滤
        BasedataEdit supportItemEdit = (BasedataEdit) this.getView().getControl("supportitem");
        if (supportItemEdit != null) {
            supportItemEdit.addBeforeF7SelectListener(this);
        }

        // 注册取数项目 F7 前监听器以实现过滤
        BasedataEdit fetchItemEdit = (BasedataEdit) this.getView().getControl("fetchitem");
        if (fetchItemEdit != null) {
            fetchItemEdit.addBeforeF7SelectListener(this);
        }

        // 注册固定字段 F7 前监听器以实现过滤
        BasedataEdit fixedFieldEdit = (BasedataEdit) this.getView().getControl("fixedfield");
        if (fixedFieldEdit != null) {
            fixedFieldEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Hands the framework a clone of the original main entity type as this page's entity type.
     * prepareForSaveOrSubmit later changes the itemname property's must-input flag through the
     * control's property.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();
        try {
            e.setNewEntityType((MainEntityType) originalEntityType.clone());
        } catch (CloneNotSupportedException ex) {
            // clone() declares a checked exception; it is rethrown unchecked so the event
            // signature is unchanged.
            throw new RuntimeException(ex);
        }
    }

    /**
     * Only clicks on itemname are acted on here; every other control's click goes to the
     * superclass alone.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();

        // 点击项目名称时按项目类型打开对应的选择
        if ("itemname".equals(clickedKey)) {
            onItemNameClick();
        }
    }

    /**
     * New records get their preset fixed-field rows straight away, built from the default
     * writetasktype and ismultimeoneperiod values, and the grid is then refreshed.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        //创建新单据预置数据
        createPresetData();
    }

    /**
     * Runs after data is bound. Display columns are filled first and the dirty flag is reset, then
     * the multi-time field's visibility is set without changing its value, because isPropChange is
     * false.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        loadMatchRelationInfo();
        hideOrShowFields(false);
        // 项目名称必录
        TextEdit itemName = (TextEdit) this.getView().getControl("itemname");
        if (itemName != null) {
            // Makes itemname mandatory at the control level on every bind. The save path also sets
            // the flag on the property.
            itemName.setMustInput(true);
        }
    }

    /**
     * 根据写入核算任务类型 控制 一期多次字段显隐逻辑
     *
     * @param isPropChange 是否由字段值改变触发
     *                     写入核算任务类型为 0 时隐藏一期多次字段，否则显示。
     *                     由字段值改变触发且字段被隐藏时，字段值自动置为false。
     */
    private void hideOrShowFields(boolean isPropChange) {
        // Reads writetasktype from the header entity, not from a change event, so it reflects the
        // value already written to the model.
        DynamicObject data = this.getModel().getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        // An empty task type hides the switch and returns early, so even when called from a
        // property change the switch keeps its value.
        if (SWCStringUtils.isEmpty(writeTaskType)) {
            this.getView().setVisible(Boolean.FALSE, "ismultimeoneperiod");
            return;
        }
        // Example: writetasktype "0" makes isShow false and hides ismultimeoneperiod; any other
        // non-empty code, such as "1", shows it.
        Boolean isShow = false;
        if ("0".equals(writeTaskType)) {
            isShow = false;
        } else {
            isShow = true;
        }
        this.getView().setVisible(isShow, "ismultimeoneperiod");
        if (isPropChange) {
            if (!isShow) {
                // The flag makes the ismultimeoneperiod handler skip its confirmation dialog for
                // this forced reset to false. It is removed right afterwards in case no change
                // event consumed it, for example when the value was already false.
                this.getPageCache().put(IS_MULTI_TIME_CHANGE, "1");
                this.getModel().setValue("ismultimeoneperiod", false);
                this.getPageCache().remove(IS_MULTI_TIME_CHANGE);
            }
        }

    }

    /**
     * Single entry point for toolbar operations. Delete, row-delete and auto-identify are
     * cancelled so the platform default does not run, while save and submit only get their options
     * adjusted.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // The selected rows of the entry grid are read once here and used by every branch. An
        // empty array is the "nothing selected" case that each row operation checks.
        int[] selectRowIndexs = ((EntryGrid) this.getControl("hsas_migrationtplent")).getSelectRows();
        switch (opKey) {
            // The operation is not cancelled; it only opens the item picker, whose close callback
            // writes the chosen items back.
            case "donothing_addmaprelation":
                //打开添加项目页面
                openAddMatchRelationPage();
                break;
            case "donothing_deleteentry":
                // Cancelled before the selection check so the platform never deletes rows
                // directly. Deletion happens later, only after the must-input check and the
                // confirmation form.
                args.setCancel(true);
                // 删除分录 选择行非空校验 及 必填性校验
                if (selectRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "MigrationTemplateEdit_4", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                this.deleteEntryWithCheck(selectRowIndexs);
                break;
            // Same route as donothing_deleteentry: cancel, check the selection, then go through
            // the checked delete with confirmation.
            case "donothing_deleterow":
                //删除行前选择行非空校验
                args.setCancel(true);
                if (selectRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "MigrationTemplateEdit_3", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                this.deleteEntryWithCheck(selectRowIndexs);
                break;
            // Move up and move down are not cancelled. The plugin moves the rows itself and then
            // renumbers matchcolumn.
            case "donothing_moveup":
                //分录上移选择行非空校验
                if (selectRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "MigrationTemplateEdit_3", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                this.moveUpEntry(selectRowIndexs);
                break;
            case "donothing_movedown":
                //分录下移选择行非空校验
                if (selectRowIndexs.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选中一行再进行操作。", "MigrationTemplateEdit_3", "swc-hsas-formplugin", new Object[0]));
                    break;
                }
                moveDownEntry(selectRowIndexs);
                break;
            // Submit writes isList=false into the operation options, then takes the same
            // preparation as save.
            case "submit":
                // 标记为非列表操作
                ((FormOperate) args.getSource()).getOption().setVariableValue("isList", Boolean.FALSE.toString());
                // 提交前适配保存前预处理
                this.prepareForSaveOrSubmit(args);
                break;
            case "save":
                // 保存前预处理
                this.prepareForSaveOrSubmit(args);
                break;
            // Cancelled so that only the identification dialog opens; the rows are appended later
            // in the excel_identify_callback branch of closedCallBack.
            case "donothing_autoidentify":
                //智能识别 - 阻止默认操作，打开智能识别页面
                args.setCancel(true);
                openAutoIdentificationPage();
                break;
            default:
                break;
        }

    }

    /**
     * 保存表单/提交前的预处理
     *
     * @param args
     */
    private void prepareForSaveOrSubmit(BeforeDoOperationEventArgs args) {
        // 项目名称必录校验
        TextEdit itemName = (TextEdit) this.getView().getControl("itemname");
        // Both the control and its property are checked for null. Only the property's must-input
        // flag is changed here, not the control's.
        if (itemName != null) {
            TextProp itemNameProp = (TextProp) itemName.getProperty();
            if (itemNameProp != null) {
                // 设置为必录
                itemNameProp.setMustInput(true);
            }
        }

        // 标记保存
        ((FormOperate) args.getSource()).getOption().setVariableValue("save", Boolean.TRUE.toString());
    }

    /**
     * Only the first entry of the change set is read in each branch. Handlers for the item fields
     * write linked fields on the same row index.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        switch (fieldName) {
            case "org":
                this.clearUnPresetItemData();
                break;
            case "writetasktype":
                // Values are cast to String because writetasktype is read as a string code
                // everywhere in this class.
                String newValue = (String) e.getChangeSet()[0].getNewValue();
                String oldValue = (String) e.getChangeSet()[0].getOldValue();
                // Going from empty to a value rebuilds the preset rows without asking, unless it is
                // the rollback of a cancelled dialog. Every other change, including clearing the
                // value, goes through the confirmation path below.
                if (SWCStringUtils.isEmpty(oldValue) && SWCStringUtils.isNotEmpty(newValue)
                        && !SWCStringUtils.equals("1", this.getPageCache().get(WRITE_TASK_TYPE_CHANGE))) {
                    //从空值改为非空值直接切换数据
                    this.changePresetItemData();
                    //hide or show 一期多次字段
                    hideOrShowFields(true);
                } else {
                    //弹框防止重复弹出
                    if (!SWCStringUtils.equals("1", this.getPageCache().get(WRITE_TASK_TYPE_CHANGE))) {
                        // The flag stays "1" while the dialog is open. If the user cancels,
                        // confirmCallBack writes the old value back, and that second change lands
                        // in the else branch, which only clears the flag.
                        this.getPageCache().put(WRITE_TASK_TYPE_CHANGE, "1");
                        //存取旧值便于回滚
                        this.getPageCache().put(WRITE_TASK_TYPE_CHANGE_OLD_VALUE, oldValue);
                        // The model already holds the new value while the dialog is shown. Nothing
                        // is rebuilt until the user answers in confirmCallBack.
                        this.getView().showConfirm(ResManager.loadKDString("写入薪资核算任务类型切换，将清除映射关系配置分录预置内容，是否确认切换？", "MigrationTemplateEdit_5", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(WRITE_TASK_TYPE_CHANGE));
                    } else {
                        //回滚触发的变更，不再弹框
                        this.getPageCache().remove(WRITE_TASK_TYPE_CHANGE);

                    }
                }
                break;
            // Every change to the switch, whether from the user or from a rollback, passes through
            // here. The IS_MULTI_TIME_CHANGE flag tells the two apart.
            case "ismultimeoneperiod":
                // When the flag is absent the change came from the user, so the old value is saved
                // and a confirmation is requested. When the flag is "1" the change came from the
                // program and only the flag is cleared.
                if (!SWCStringUtils.equals("1", this.getPageCache().get(IS_MULTI_TIME_CHANGE))) {
                    // The old Boolean is stored with String.valueOf, so a null old value is saved
                    // as "null". Boolean.valueOf("null") later restores it as false.
                    Boolean oldIsMultiValue = (Boolean) e.getChangeSet()[0].getOldValue();
                    this.getPageCache().put(IS_MULTI_TIME_CHANGE, "1");
                    this.getPageCache().put(IS_MULTI_TIME_CHANGE_OLD_VALUE, String.valueOf(oldIsMultiValue));
                    this.getView().showConfirm(ResManager.loadKDString("一期多次开关切换，将清除映射关系配置分录预置内容，是否确认切换？", "MigrationTemplateEdit_19", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(IS_MULTI_TIME_CHANGE));
                } else {
                    //程序触发的变更，不再弹框
                    this.getPageCache().remove(IS_MULTI_TIME_CHANGE);
                }
                break;
            // Each item-type field has its own handler that fills itemnumber, itemname, itemid,
            // datatype and mustinput on the same row.
            case "fixedfield":
                // 固定字段变更：联动基础信息
                onFixedFieldChanged(e);
                break;
            case "salaryitem":
                // 薪酬项目变更：联动基础信息
                onSalaryItemChanged(e);
                break;
            case "supportitem":
                // 支持项目变更：联动基础信息
                onSupportItemChanged(e);
                break;
            case "fetchitem":
                // 取数项目变更：联动基础信息
                onFetchItemChanged(e);
                break;
            // A change of item type clears the row. The clears of the item fields fire their own
            // handlers, which clear the linked fields again.
            case "itemtype":
                // 项目类型变更
                onItemTypeChanged(e);
                break;
            // Only clearing itemname triggers any work; a non-empty new name returns at once.
            case "itemname":
                // 项目名称变更
                onItemNameChanged(e);
                break;
            default:
                break;
        }
    }

    /**
     * Dispatches on the action id given to each CloseCallBack. Every id used below must match the
     * one passed when the form was opened.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            // The item picker returns a DynamicObjectCollection of chosen items, or null when it
            // is closed without a choice, which addMatchRelationCloseEvent ignores.
            case "donothing_addmaprelation":
                //添加项目页面关闭后回写分录
                addMatchRelationCloseEvent((DynamicObjectCollection) evt.getReturnData());
                break;
            case "hsas_sencebizitemf7":
                // 场景化业务项目 F7 回调
                Object returnData = evt.getReturnData();
                if (returnData != null) {
                    // The form is opened with isMulti false, so only the first returned id is used
                    // even if more are present.
                    Object[] ids = (Object[]) returnData;
                    if (ids.length > 0) {
                        setBizItemFromF7(ids[0]);
                    }
                }
                // The stored row index is cleared whether or not anything was chosen, so a later
                // callback cannot write to an old row.
                this.getPageCache().remove(ITEM_NAME_CLICK_ROW);
                break;
            case DELETE_ENTRY_CALLBACK:
                // 删除分录确认页面回调
                returnData = evt.getReturnData();
                // Rows are deleted only when the form returns a Map whose confirm entry is
                // Boolean.TRUE. Any other close leaves the entries alone, and the stored indices
                // are replaced by the next deleteEntryWithCheck.
                if (returnData instanceof Map && Boolean.TRUE.equals(((Map<?, ?>) returnData).get("confirm"))) {
                    deleteEntryAfterConfirm();
                }
                break;
            case "excel_identify_callback":
                // 智能识别处理完成回调
                returnData = evt.getReturnData();
                // The list is cast without checking its element type; the identification form must
                // return column names as strings.
                if (returnData instanceof List) {
                    List<String> columnNameList = (List<String>) returnData;
                    if (!columnNameList.isEmpty()) {
                        applyAutoIdentification(columnNameList);
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Handles the answers to both switch confirmations. Yes rebuilds the preset rows; any other
     * result writes the old value back.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case WRITE_TASK_TYPE_CHANGE:
                // On Yes the flag is cleared and the presets are rebuilt for the new type.
                // Otherwise the old type is written back; that setValue re-enters propertyChanged,
                // which finds the flag "1", clears it and shows no second dialog.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.getPageCache().remove(WRITE_TASK_TYPE_CHANGE);
                    //正常切换
                    this.changePresetItemData();
                    //hide or show 一期多次字段
                    hideOrShowFields(true);
                } else {
                    //还原旧写入核算任务类型
                    this.getModel().setValue("writetasktype", this.getPageCache().get(WRITE_TASK_TYPE_CHANGE_OLD_VALUE));
                }
                // The stored old value is removed on both outcomes, so a later dialog never reuses
                // it.
                this.getPageCache().remove(WRITE_TASK_TYPE_CHANGE_OLD_VALUE);
                break;
            case IS_MULTI_TIME_CHANGE:
                // Unlike the task-type branch, Yes does not call hideOrShowFields, because the
                // switch's own value does not change its visibility.
                if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                    this.changePresetItemData();
                } else {
                    //找到旧值，设置旧值回去
                    if (SWCStringUtils.isNotEmpty(this.getPageCache().get(IS_MULTI_TIME_CHANGE_OLD_VALUE))) {
                        // The rollback setValue re-enters propertyChanged while
                        // IS_MULTI_TIME_CHANGE is still "1", so no new dialog opens. Both cache
                        // keys are then removed below.
                        this.getModel().setValue("ismultimeoneperiod", Boolean.valueOf(this.getPageCache().get(IS_MULTI_TIME_CHANGE_OLD_VALUE)));
                    }
                }
                // Removed after the rollback so the flag stays set during the re-entrant change
                // event it is meant to silence.
                this.getPageCache().remove(IS_MULTI_TIME_CHANGE);
                this.getPageCache().remove(IS_MULTI_TIME_CHANGE_OLD_VALUE);
                break;
        }


    }

    /**
     * Shared listener for all four item F7 controls. It adds QFilters to the selection list before
     * it opens, so that items already used in other rows cannot be picked again.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        // The row index of the F7 being opened is passed on so that the row's own current value is
        // not filtered out.
        int currentRowIndex = evt.getRow();

        // 根据字段类型过滤掉当前分录中已存在的项目
        switch (fieldKey) {
            case "salaryitem":
                // The codes match getEntityNameByItemType: "1" is hsbs_salaryitem, "2" is
                // hsbs_supportitem and "4" is hsbs_fetchitem. Business items ("3") use their own
                // form and are not handled here.
                filterExistingItems(evt, "1", "salaryitem", currentRowIndex);
                break;
            case "supportitem":
                filterExistingItems(evt, "2", "supportitem", currentRowIndex);
                break;
            case "fetchitem":
                filterExistingItems(evt, "4", "fetchitem", currentRowIndex);
                break;
            case "fixedfield":
                // 固定字段：使用场景化字段过滤
                filterFixedFieldItems(evt, currentRowIndex);
                break;
            default:
                break;
        }
    }

    /**
     * 根据字段类型过滤掉当前分录中已存在的项目
     *
     * @param evt             前 F7 选择事件
     * @param itemType        项目类型
     * @param fieldKey        字段键名
     * @param currentRowIndex 当前行索引
     */
    private void filterExistingItems(BeforeF7SelectEvent evt, String itemType, String fieldKey, int currentRowIndex) {
        // The entity name is derived from the type code and decides which base filters apply;
        // fetch items skip both the status and the permission filters.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        String entityName = getEntityNameByItemType(itemType);
        List<QFilter> filterList = new ArrayList<>();

        // 默认条件：状态 + 启用（取数项目不过滤状态）
        if (!"hsbs_fetchitem".equals(entityName)) {
            // Non-fetch items must have status equal to "C"; the enable filter below applies to
            // every type.
            filterList.add(new QFilter("status", "=", "C"));
        }
        filterList.add(new QFilter("enable", "=", "1"));

        // 基础数据权限范围过滤（取数项目除外）
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        // Without an org on the header no permission filter is added, so the list is limited only
        // by status, enable and the exclusion set.
        Long orgId = org != null ? org.getLong("id") : null;
        if (orgId != null && !"hsbs_fetchitem".equals(entityName)) {
            QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, orgId);
            if (useOrgFilter != null) {
                filterList.add(useOrgFilter);
            }
        }

        // 收集当前分录中已存在的项目ID
        if (!CollectionUtils.isEmpty(entryDatas)) {
            Set<Long> existItemIds = new HashSet<>();
            for (int i = 0; i < entryDatas.size(); i++) {
                DynamicObject entryData = entryDatas.get(i);
                String entryItemType = entryData.getString("itemtype");
                // Only rows of the same item type count, because the ids come from different
                // entities and the same number can belong to different types.
                if (itemType.equals(entryItemType)) {
                    Long itemId = entryData.getLong(fieldKey + ".id");
                    // 排除当前行本身的项目，避免无法编辑自己的值
                    if (itemId != null && itemId > 0 && i != currentRowIndex) {
                        existItemIds.add(itemId);
                    }
                }
            }

            // 添加过滤条件：排除已存在的项目
            if (!existItemIds.isEmpty()) {
                // A "not in" filter is added only when the set is non-empty, so the query never
                // gets an empty list.
                filterList.add(new QFilter("id", "not in", existItemIds));
            }
        }

        // 添加过滤条件到 F7 面板
        for (QFilter filter : filterList) {
            // All filters are added to the event one by one, and the F7 list applies them
            // together.
            evt.addCustomQFilter(filter);
        }
    }

    /**
     * 根据项目类型获取对应的实体名称
     *
     * @param itemType 项目类型
     * @return 实体名称
     */
    private String getEntityNameByItemType(String itemType) {
        // Maps item type codes to base-data entity names; any code outside "0" to "4" returns
        // null.
        if ("1".equals(itemType)) {
            return "hsbs_salaryitem";
        } else if ("2".equals(itemType)) {
            return "hsbs_supportitem";
        } else if ("3".equals(itemType)) {
            return "hsbs_bizitem";
        } else if ("4".equals(itemType)) {
            return "hsbs_fetchitem";
        } else if ("0".equals(itemType)) {
            return "hsbs_fixedfield";
        }
        return null;
    }

    /**
     * 过滤掉当前分录中已存在的固定字段，并根据适用场景过滤
     *
     * @param evt             前 F7 选择事件
     * @param currentRowIndex 当前行索引
     */
    private void filterFixedFieldItems(BeforeF7SelectEvent evt, int currentRowIndex) {
        // Scene and exclusion are both taken from the current model, so the F7 shows only fixed
        // fields valid for the current task type and multi-time setting.
        DynamicObject data = this.getModel().getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");

        // 1. 构建场景编码
        String applicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);

        List<QFilter> filterList = new ArrayList<>();

        // 2. 使用 QFilter like 过滤适用场景
        if (SWCStringUtils.isNotEmpty(applicableScene)) {
            // A like filter wrapped in % matches the scene code anywhere inside applicablescene,
            // so one fixed field can list several scenes. When the scene code is empty, no scene
            // filter is added.
            filterList.add(new QFilter("applicablescene", "like", "%" + applicableScene + "%"));
        }

        // 3. 过滤已存在的固定字段
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        if (!CollectionUtils.isEmpty(entryDatas)) {
            Set<Long> existFixedFieldIds = new HashSet<>();
            for (int i = 0; i < entryDatas.size(); i++) {
                DynamicObject entryData = entryDatas.get(i);
                String itemType = entryData.getString("itemtype");
                // Only rows of type "0" hold a fixedfield value, so other rows are ignored. The
                // current row is excluded from the set, as in filterExistingItems.
                if ("0".equals(itemType)) {
                    Long fixedFieldId = entryData.getLong("fixedfield.id");
                    // 排除当前行本身的固定字段，避免无法编辑自己的值
                    if (fixedFieldId != null && fixedFieldId > 0 && i != currentRowIndex) {
                        existFixedFieldIds.add(fixedFieldId);
                    }
                }
            }
            if (!existFixedFieldIds.isEmpty()) {
                filterList.add(new QFilter("id", "not in", existFixedFieldIds));
            }
        }

        // 4. 添加过滤条件到 F7 面板
        for (QFilter qFilter : filterList) {
            evt.addCustomQFilter(qFilter);
        }
    }

    /**
     * 新增分录行时 联动回传匹配列自动填充
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

        // Renumbers every row's matchcolumn by position whenever a row is added, so a new row in
        // the middle shifts the labels of the rows after it.
        this.updateMatchColumnBySeq();
    }

    /**
     * 删除分录行前校验：已通过校验的删除直接放行，否则拦截并改走带校验的删除
     *
     * @param e
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // The flag is set to "0" rather than removed, so only the deletion already under way
        // passes. The caller's finally block removes the key afterwards.
        if (SWCStringUtils.equals(this.getPageCache().get(HAS_CHECK_DELETE), "1")) {
            //已校验通过，可以删除
            this.getPageCache().put(HAS_CHECK_DELETE, "0");
            return;
        }
        // Any deletion not started by this class, for example from the grid itself, is cancelled
        // and sent through the must-input check and the confirmation form.
        e.setCancel(true);
        this.deleteEntryWithCheck(e.getRowIndexs());
    }

    /**
     * 清理非预置分录数据
     */
    private void clearUnPresetItemData() {
        // Collects the indices of all rows that are not fixed fields and deletes them; preset
        // fixed-field rows are kept. With no such rows, deleteEntry returns without doing anything.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        List<Integer> indexList = new ArrayList<>(entryDatas.size());
        for (int index = 0; index < entryDatas.size(); index++) {
            if (!SWCStringUtils.equals(entryDatas.get(index).getString("itemtype"), "0")) {
                indexList.add(index);
            }
        }
        int[] allRowIndex = indexList.stream().mapToInt(Integer::intValue).toArray();
        this.deleteEntry(allRowIndex);
    }


    /**
     * 创建时预置数据逻辑 依据写入核算任务类型和一期多次开关
     */
    private void createPresetData(boolean needUpdateView) {
        // Archived records keep their entries unchanged. This check comes before anything reads
        // the task type.
        Boolean isArchivedData = (Boolean) this.getModel().getValue("isarchiveddata");
        if (isArchivedData) {
            //归档单据分录不改动
            return;
        }
        // The setter is created before the early returns, so on those paths it is simply never
        // used.
        TableValueSetter tableValueSetter = createTableValueSetter();

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject data = model.getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        //预置固定字段
        if (SWCStringUtils.isEmpty(writeTaskType)) {
            // Without a task type no scene code can be built, so no rows are preset.
            return;
        }
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");

        // 构建场景编码
        String buildApplicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);
        // The fixed fields for the scene come from MigrationTemplateHelper; when there are none
        // the method returns before beginInit, so no init block is left open.
        DynamicObjectCollection fixedFields = MigrationTemplateHelper.queryFixedField(buildApplicableScene);
        if (CollectionUtils.isEmpty(fixedFields)) {
            return;
        }
        // beginInit and endInit wrap the batch insert so that creating the rows does not fire the
        // property-change handlers above.
        model.beginInit();
        for (DynamicObject fixedField : fixedFields) {
            //计算必填字段值：需要根据主类型中的场景进行判断
            String defaultMustInput = fixedField.getString("defaultmustinput");
            String mustInputValue = convertMustInputValue(defaultMustInput, buildApplicableScene);
            // Values follow the field order of createTableValueSetter. itemtype is "0", the fixed
            // field id goes into both itemid and fixedfield, and the four other item ids are 0.
            // matchcolumn and uniquecode are empty, and mustinput comes from the scene.
            tableValueSetter.addRow(new Object[]{
                    "", "0", fixedField.getLong("id"), 0L, 0L, 0L, 0L,
                    '-', fixedField.getString("name"), fixedField.getLong("datatype.id"), fixedField.getString("description"),
                    "", fixedField.getLong("id"), mustInputValue
            });
        }

        // All rows are created in one batch call at the end of the entry grid.
        model.batchCreateNewEntryRow("hsas_migrationtplent", tableValueSetter);
        // 全部加载完毕，模型属性修改全部结束。
        model.endInit();

        // Runs after endInit so that setValue on matchcolumn works as normal. The rows were
        // created with an empty matchcolumn and get their labels here.
        updateMatchColumnBySeq();
        // The parameterless overload always passes true, so a new record's grid is redrawn.
        if (needUpdateView) {
            this.getView().updateView("hsas_migrationtplent");
        }
    }

    /**
     * Default entry used by afterCreateNewData; it always refreshes the grid.
     */
    private void createPresetData() {
        this.createPresetData(true);
    }

    /**
     * TableValueSetter 初始化，按顺序指定分录字段
     *
     * @return TableValueSetter
     */
    private TableValueSetter createTableValueSetter() {
        // Field order is a contract: every addRow in this class passes an Object[] whose positions
        // line up with these fields, from matchcolumn to mustinput. Adding or moving a field means
        // changing every row array.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        setter.addField("matchcolumn", new Object[0]);
        setter.addField("itemtype", new Object[0]);
        setter.addField("itemid", new Object[0]);
        setter.addField("salaryitem", new Object[0]);
        setter.addField("bizitem", new Object[0]);
        setter.addField("supportitem", new Object[0]);
        setter.addField("fetchitem", new Object[0]);
        setter.addField("itemnumber", new Object[0]);
        setter.addField("itemname", new Object[0]);
        setter.addField("datatype", new Object[0]);
        setter.addField("comment", new Object[0]);
        setter.addField("uniquecode", new Object[0]);
        // 固定字段：预置数据添加
        setter.addField("fixedfield", new Object[0]);
        // 必填：预置数据添加
        setter.addField("mustinput", new Object[0]);
        return setter;
    }

    /**
     * 智能识别用的 TableValueSetter：在基本字段基础上增加 Excel 列名
     *
     * @return 支持 excelcolumnname 的 TableValueSetter
     */
    private TableValueSetter createTableValueSetterForAutoIdentify() {
        // Adds excelcolumnname as a fifteenth column after mustinput; the rows in
        // applyAutoIdentification have fifteen values to match.
        TableValueSetter tableValueSetter = this.createTableValueSetter();
        tableValueSetter.addField("excelcolumnname", new Object[0]);
        return tableValueSetter;
    }

    /**
     * 统一删除分录
     *
     * @param rowIndexs
     */
    private void deleteEntry(int[] rowIndexs) {
        // An empty index array returns early, so no flag is set and no refresh happens.
        if (rowIndexs.length == 0) {
            //选择行为空直接跳过
            return;
        }
        // 标记已通过校验，防止 beforeDeleteRow 再次校验
        this.getPageCache().put(HAS_CHECK_DELETE, "1");
        // The finally block removes the bypass flag even if the model throws, so later deletions
        // are intercepted again.
        try {
            this.getModel().deleteEntryRows("hsas_migrationtplent", rowIndexs);
        } finally {
            this.getPageCache().remove(HAS_CHECK_DELETE);
        }
        // Labels are renumbered after removal so that the remaining rows stay in sequence, then
        // the grid is redrawn.
        this.updateMatchColumnBySeq();
        // 渲染分录数据
        this.getView().updateView("hsas_migrationtplent");
    }

    /**
     * 校验必填性（当前场景下必填的固定字段不允许删除，否则弹出确认页面展示删除结果）
     *
     * @param rowIndexs 要删除的行索引数组
     */
    private void deleteEntryWithCheck(int[] rowIndexs) {
        // Decides which selected rows may be deleted; nothing is deleted here. The result is
        // stored in the cache and shown in the confirmation form first.
        if (rowIndexs.length == 0) {
            return;
        }

        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");

        // 构建场景编码
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        DynamicObject data = model.getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // The scene is built from the current header values, so whether a fixed field is mandatory
        // depends on the task type and switch as they are now.
        String applicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);

        // 查询当前场景下的全量固定字段
        Map<Long, DynamicObject> fixedFieldMap = MigrationTemplateHelper.queryFixedFieldMap(applicableScene);

        // 校验每行的必填性，收集可删除的行索引
        List<Integer> deletableIndexList = new ArrayList<>(rowIndexs.length);
        int undeletableCount = 0;

        for (int rowIndex : rowIndexs) {
            // Indices outside the entry collection are skipped and counted neither as deletable
            // nor as undeletable.
            if (rowIndex < 0 || rowIndex >= entryDatas.size()) {
                continue;
            }
            DynamicObject entryData = entryDatas.get(rowIndex);
            String itemType = entryData.getString("itemtype");

            // 非固定字段类型：直接收集
            if (!"0".equals(itemType)){
                // Rows of every item type except fixed fields can always be deleted.
                deletableIndexList.add(rowIndex);
                continue;
            }

            // 固定字段类型：校验当前场景下是否必填
            long fixedFieldId = entryData.getLong("fixedfield.id");
            // A fixed-field row is blocked only when its id is set, the field exists in the
            // current scene, and convertMustInputValue returns "1". Every other fixed-field row
            // can be deleted.
            if(fixedFieldId > 0){
                DynamicObject fixedField = fixedFieldMap.get(fixedFieldId);
                if (fixedField != null) {
                    String defaultMustInput = fixedField.getString("defaultmustinput");
                    String mustInput= convertMustInputValue(defaultMustInput,applicableScene);
                    if ("1".equals(mustInput)) {
                        undeletableCount++;
                    } else {
                        deletableIndexList.add(rowIndex);
                    }
                }else {
                    //当前场景下未找到该固定字段,视为可删除
                    deletableIndexList.add(rowIndex);
                }
            }else {
                //固定字段id为空,视为可删除
                deletableIndexList.add(rowIndex);
            }
        }



        int deleteableCount = deletableIndexList.size();
        // When every selected row is blocked, an error is shown and no confirmation form opens;
        // nothing is written to the cache either.
        if (deleteableCount == 0) {
            // 没有可删除的行（如选中行均为当前场景下必填的固定字段），不允许删除
            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "所选行的字段为历史数据迁移任务的必填字段，无法删除。",
                            "MigrationTemplateEdit_14",
                            "swc-hsas-formplugin", new Object[]{}));
            return;
        }

        // 存在可删除的行（含混合情况）：记录行索引并打开确认页面，确认后才执行删除
        int[] deletableIndexArray = deletableIndexList.stream().mapToInt(Integer::intValue).toArray();
        // Example: selecting row 0 (a salary item), row 1 (a mandatory fixed field) and row 2 (an
        // optional fixed field) stores "0,2" and opens the form with totals 3, 2 and 1.
        this.getPageCache().put(DELETE_ROW_INDEX, arrayToString(deletableIndexArray));
        openDeleteConfirmPage(rowIndexs.length, deleteableCount, undeletableCount);
    }

    /**
     * 打开删除分录确认页面
     *
     * @param totalNum   总数量
     * @param successNum 成功数量
     * @param failNum    失败数量
     */
    private void openDeleteConfirmPage(int totalNum, int successNum, int failNum) {
        // The counts are passed as custom parameters of hsas_commondeleteconfirm, which is shown
        // modally. Its result comes back through DELETE_ENTRY_CALLBACK.
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_commondeleteconfirm");
        parameter.setCaption(ResManager.loadKDString("操作确认", "MigrationTemplateEdit_16", "swc-hsas-formplugin", new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, DELETE_ENTRY_CALLBACK);
        parameter.setCloseCallBack(closeCallBack);
        parameter.setCustomParam("totalnum", totalNum);
        parameter.setCustomParam("successnum", successNum);
        parameter.setCustomParam("failnum", failNum);
        this.getView().showForm(parameter);
    }

    /**
     * 确认后执行删除分录（从 pageCache 读取行索引）
     */
    private void deleteEntryAfterConfirm() {
        // Parses the stored indices one by one. A piece that fails to parse is logged and skipped,
        // and the other indices are still deleted.
        String rowIndexStr = this.getPageCache().get(DELETE_ROW_INDEX);
        if (SWCStringUtils.isNotEmpty(rowIndexStr)) {
            String[] indexStrArr = rowIndexStr.split(",");
            List<Integer> validIndexList = new ArrayList<>(indexStrArr.length);

            for (int i = 0; i < indexStrArr.length; i++) {
                try {
                    int index = Integer.parseInt(indexStrArr[i].trim());
                    validIndexList.add(index);
                } catch (NumberFormatException e) {
                    LOGGER.error("Invalid row index format: {}", indexStrArr[i], e);
                }
            }

            if (!validIndexList.isEmpty()) {
                int[] rowIndexs = validIndexList.stream().mapToInt(Integer::intValue).toArray();
                this.deleteEntry(rowIndexs);
            }
        }
        // The stored indices are removed whether or not any row was deleted, so a later
        // confirmation cannot repeat this deletion.
        this.getPageCache().remove(DELETE_ROW_INDEX);
    }

    /**
     * 将整型数组转为逗号分隔的字符串
     */
    private String arrayToString(int[] arr) {
        // Example: [0, 2, 5] becomes "0,2,5"; an empty array becomes "", which
        // deleteEntryAfterConfirm treats as nothing to delete.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(arr[i]);
        }
        return sb.toString();
    }

    /**
     * 分录上移
     */
    private void moveUpEntry(int[] rowIndexs) {
        // An empty selection returns without a message; the calling operation has already checked
        // for it.
        if (rowIndexs.length == 0) {
            return;
        }
        //选中行包含首行时不允许上移
        for (int rowIndex : rowIndexs) {
            // If any selected row is row 0, nothing moves and a tip is shown.
            if (rowIndex == 0){
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "选中行包含首行，无法上移。",
                                "MigrationTemplateEdit_17",
                                "swc-hsas-formplugin", new Object[]{}));
                return ;
            }
        }
        // Labels are renumbered after the move, because matchcolumn follows row position and not
        // the item.
        this.getModel().moveEntryRowsUp("hsas_migrationtplent", rowIndexs);
        this.updateMatchColumnBySeq();
    }

    /**
     * 下移
     */
    private void moveDownEntry(int[] rowIndexs) {
        if (rowIndexs.length == 0) {
            return;
        }
        //选中行包含末行时不允许下移
        int lastRowIndex = this.getModel().getEntryEntity("hsas_migrationtplent").size() - 1;
        // Example: with 5 rows the last index is 4, so a selection containing 4 is rejected and
        // nothing moves.
        for (int rowIndex : rowIndexs) {
            if (rowIndex == lastRowIndex){
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "选中行包含末行，无法下移。",
                                "MigrationTemplateEdit_18",
                                "swc-hsas-formplugin", new Object[]{}));
                return ;
            }
        }
        // After a successful move down, labels are renumbered exactly as after a move up.
        this.getModel().moveEntryRowsDown("hsas_migrationtplent", rowIndexs);
        this.updateMatchColumnBySeq();
    }

    /**
     * 打开添加项目页面
     */
    private void openAddMatchRelationPage() {
        //非空校验
        if (this.getModel().getValue("org") == null) {
            // The picker needs an org first; without one a tip is shown and no form opens.
            getView().showTipNotification(
                    ResManager.loadKDString(
                            "请先选择算发薪管理组织后，再添加映射关系。",
                            "MigrationTemplateEdit_1",
                            "swc-hsas-formplugin", new Object[]{}));
            return;
        }
        // 添加匹配关系打开【添加项目】页面
        FormShowParameter showParameter = new FormShowParameter();
        // hsas_calitemselect is opened modally as a child of this page, and its result comes back
        // through the donothing_addmaprelation action id.
        showParameter.setFormId("hsas_calitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString(
                "添加项目",
                "MigrationTemplateEdit_2",
                "swc-hsas-formplugin", new Object[]{}));
        showParameter.setCloseCallBack(new CloseCallBack(this, "donothing_addmaprelation"));
        this.getView().showForm(showParameter);
    }


    /**
     * 添加项目页面关闭后，将选择的项目写入分录（保留已有项目的匹配列和说明）
     *
     * @param itemDatas
     */
    public void addMatchRelationCloseEvent(DynamicObjectCollection itemDatas) {
        // A null or empty result, such as a cancelled picker, leaves the entry unchanged.
        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }

        //现有分录数据，固定字段不移除，其余项目记录匹配列和说明后移除
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        // Keyed by itemid, so the matchcolumn and comment of an existing non-fixed row can be
        // carried over if the same id is chosen again.
        Map<Long, Map<String, Object>> existItemDataMap = new HashMap(entryDatas.size());
        List<Integer> needDeleteRowIndexList = new ArrayList<Integer>(entryDatas.size());
        for (int index = 0; index < entryDatas.size(); index++) {
            DynamicObject entryData = entryDatas.get(index);
            // Fixed-field rows stay in place. Every other row is recorded and removed, and the
            // picker's result then becomes the full set of non-fixed rows.
            if (!SWCStringUtils.equals(entryData.getString("itemtype"), "0")) {
                Map<String, Object> existItemData = new HashMap(2);
                existItemData.put("matchcolumn", entryData.getString("matchcolumn"));
                existItemData.put("comment", entryData.getString("comment"));
                existItemDataMap.put(entryData.getLong("itemid"), existItemData);
                needDeleteRowIndexList.add(index);

            }
        }
        if (needDeleteRowIndexList.size() != 0) {
            int[] needDeleteRowIndexArray = new int[needDeleteRowIndexList.size()];
            for (int i = 0; i < needDeleteRowIndexList.size(); i++) {
                needDeleteRowIndexArray[i] = needDeleteRowIndexList.get(i);
            }

            // 标记已通过校验，防止 beforeDeleteRow 再次校验
            this.getPageCache().put(HAS_CHECK_DELETE, "1");
            // The flag lets beforeDeleteRow pass this removal without the must-input check, and
            // the finally block clears it afterwards.
            try {
                this.getModel().deleteEntryRows("hsas_migrationtplent", needDeleteRowIndexArray);
            } finally {
                this.getPageCache().remove(HAS_CHECK_DELETE);
            }
        }

        // 分析 <key>unicode编码</key><val>项目类型、说明、数据类型、id</val>
        Map<String, Map<String, Object>> itemParamMap = MigrationTemplateHelper.analyzeItemDatas(itemDatas, existItemDataMap);

        //放入分录中
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter tableValueSetter = this.createTableValueSetter();
        for (DynamicObject dataObj : itemDatas) {
            // Items are matched to the analysis result by itemunicodeid, and the same value is
            // written to uniquecode.
            String unicode = dataObj.getString("itemunicodeid");
            Map<String, Object> itemParam = itemParamMap.get(unicode);

            // Items that analyzeItemDatas did not return are skipped without a row.
            if (itemParam == null) {
                continue;
            }

            // Items that were already in the entry keep their earlier comment. The kept
            // matchcolumn is overwritten by updateMatchColumnBySeq after the batch.
            Map<String, Object> existItemData = existItemDataMap.get((Long) itemParam.get("id"));
            String common;
            String matchColumn;
            if (existItemData != null) {
                common = (String) existItemData.get("comment");
                matchColumn = (String) existItemData.get("matchcolumn");
            } else {
                common = (String) itemParam.get("comment");
                matchColumn = "";
            }
            String itemType = (String) itemParam.get("itemType");
            Long itemId = (Long) itemParam.get("id");
            // Each type puts its id in both itemid and its own slot: salary at position 3,
            // business at 4, support at 5 and fetch at 6. The other slots and fixedfield get 0,
            // and mustinput gets "0".
            if ("1".equals(itemType)) {
                //薪酬项目 所有id字段信息填充
                tableValueSetter.addRow(new Object[]{
                        matchColumn, itemParam.get("itemType"), itemId, itemId, 0L, 0L, 0L,
                        dataObj.get("itemnumber"), dataObj.get("itemname"), itemParam.get("dataTypeId"), common, unicode, 0L, "0"
                });
            } else if ("2".equals(itemType)) {
                //支持项目 所有id字段信息填充
                tableValueSetter.addRow(new Object[]{
                        matchColumn, itemParam.get("itemType"), itemId, 0L, 0L, itemId, 0L,
                        dataObj.get("itemnumber"), dataObj.get("itemname"), itemParam.get("dataTypeId"), common, unicode, 0L, "0"
                });
            } else if ("4".equals(itemType)) {
                //取数项目 所有id字段信息填充
                tableValueSetter.addRow(new Object[]{
                        matchColumn, itemParam.get("itemType"), itemId, 0L, 0L, 0L, itemId,
                        dataObj.get("itemnumber"), dataObj.get("itemname"), itemParam.get("dataTypeId"), common, unicode, 0L, "0"
                });
            } else if ("3".equals(itemType)) {
                //业务项目 所有id字段信息填充
                tableValueSetter.addRow(new Object[]{
                        matchColumn, itemParam.get("itemType"), itemId, 0L, itemId, 0L, 0L,
                        dataObj.get("itemnumber"), dataObj.get("itemname"), itemParam.get("dataTypeId"), common, unicode, 0L, "0"
                });
            }
        }

        // The new rows are appended after the fixed-field rows that were kept, so presets stay at
        // the top.
        model.batchCreateNewEntryRow("hsas_migrationtplent", tableValueSetter);
        model.endInit();

        this.updateMatchColumnBySeq();
        // 渲染分录数据
        this.getView().updateView("hsas_migrationtplent");
    }

    /**
     * 加载分录项目的编码、名称和唯一编码
     */
    private void loadMatchRelationInfo() {
        // Fills the display columns of saved rows by looking up every entry's item in one helper
        // call, instead of querying row by row.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        //非空校验
        if (CollectionUtils.isEmpty(entryDatas)) {
            return;
        }
        Map<String, Map<String, Object>> itemParamMap = MigrationTemplateHelper.analyzeMatchItem(entryDatas);
        IDataModel model = this.getModel();
        for (int index = 0; index < entryDatas.size(); index++) {
            DynamicObject entry = entryDatas.get(index);
            String itemType = entry.getString("itemtype");
            Long itemId = entry.getLong("itemid");

            // The lookup key is itemType, "-", itemId; for example item type "1" with id 123 gives
            // "1-123". Rows with no match keep their stored values.
            Map<String, Object> itemParam = itemParamMap.get(itemType + '-' + itemId);
            if (itemParam != null) {
                model.setValue("itemnumber", itemParam.get("itemnumber"), index);
                model.setValue("itemname", itemParam.get("itemname"), index);
                model.setValue("uniquecode", itemParam.get("uniquecode"), index);
            }
        }
        // 渲染分录数据
        this.getView().updateView("hsas_migrationtplent");
        // Filling these display values would otherwise mark the record as modified right after it
        // opens; the flag is reset so that does not happen.
        this.getModel().setDataChanged(false);

    }

    /**
     * 根据写入核算任务类型和一期多次开关 更换 预置项目（固定字段）
     */
    private void changePresetItemData() {
        // Rebuilds the entry so that the fixed-field rows fit the current scene, while keeping
        // every other row with its values.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        // 遍历移除 fixed_field类型的数据
        Iterator<DynamicObject> iterator = entryDatas.iterator();
        // The fixed-field rows are removed from the live collection by the iterator, so only
        // non-fixed rows are left to be copied.
        while (iterator.hasNext()) {
            DynamicObject next = iterator.next();
            String itemType = next.getString("itemtype");
            if (SWCStringUtils.equals(itemType, "0")) {
                iterator.remove();
            }
        }
        // The copy keeps the remaining DynamicObjects after deleteEntryData empties the entry, and
        // their values are read from it below.
        List<DynamicObject> entryList = new ArrayList<>(entryDatas.size());
        entryList.addAll(entryDatas);

        //清空分录，标记已通过校验，防止 beforeDeleteRow 拦截
        this.getPageCache().put(HAS_CHECK_DELETE, "1");
        try {
            // Clearing the whole entry also goes through beforeDeleteRow, so the bypass flag is
            // set around it.
            this.getModel().deleteEntryData("hsas_migrationtplent");
        } finally {
            this.getPageCache().remove(HAS_CHECK_DELETE);
        }

        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();

        // 获取当前值
        DynamicObject data = model.getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        String applicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);
        DynamicObjectCollection fixedFields = MigrationTemplateHelper.queryFixedField(applicableScene);
        model.beginInit();

        TableValueSetter tableValueSetter = this.createTableValueSetter();

        //新增 预置项
        if (!CollectionUtils.isEmpty(fixedFields)) {
            // For the COMMON_AND_ADD scene the comment is taken from description; for every other
            // scene it is taken from hisdescription.
            String descKey = ApplicableSceneEnum.COMMON_AND_ADD.getCode().equals(applicableScene) ? "description" : "hisdescription";
            for (DynamicObject fixedField : fixedFields) {
                //计算必填字段值：需要根据主类型中的场景进行判断
                String defaultMustInput = fixedField.getString("defaultmustinput");
                String mustInputValue = convertMustInputValue(defaultMustInput, applicableScene);
                // Same column layout as the presets in createPresetData, except that itemnumber is
                // taken from the fixed field's number.
                tableValueSetter.addRow(new Object[]{
                        "", "0", fixedField.getLong("id"), 0L, 0L, 0L, 0L,
                        fixedField.getString("number"), fixedField.getString("name"), fixedField.getLong("datatype.id"), fixedField.getString(descKey),
                        "", fixedField.getLong("id"), mustInputValue
                });
            }
        }

        // 新增移除前非固定字段的项目 分录
        for (DynamicObject entryData : entryList) {
            // The kept rows are written after the new presets and copy every setter column,
            // including mustinput. Fixed-field rows therefore always come first after a rebuild.
            tableValueSetter.addRow(new Object[]{
                    entryData.getString("matchcolumn"),
                    entryData.getString("itemtype"),
                    entryData.getLong("itemid"),
                    entryData.getLong("salaryitem.id"),
                    entryData.getLong("bizitem.id"),
                    entryData.getLong("supportitem.id"),
                    entryData.getLong("fetchitem.id"),
                    entryData.getString("itemnumber"),
                    entryData.getString("itemname"),
                    entryData.getLong("datatype.id"),
                    entryData.getString("comment"),
                    entryData.getString("uniquecode"),
                    entryData.getLong("fixedfield.id"),
                    entryData.getString("mustinput")
            });
        }

        model.batchCreateNewEntryRow("hsas_migrationtplent", tableValueSetter);
        // 全部加载完毕，模型属性修改全部结束。
        model.endInit();

        // Labels are renumbered because the row order has changed.
        this.updateMatchColumnBySeq();
        // 渲染分录数据
        this.getView().updateView("hsas_migrationtplent");
    }

    /**
     * 根据默认必填值和适用场景计算必填字段值
     *
     * @param defaultMustInput 默认必填值
     * @param applicableScene  适用场景编码
     * @return 转换后的必填值（0:非必填，1:必填）
     */
    private String convertMustInputValue(String defaultMustInput, String applicableScene) {
        // Thin wrapper, so every must-input decision in this class uses the same helper logic.
        return MigrationTemplateHelper.convertMustInputValue(defaultMustInput, applicableScene);
    }

    /**
     * 按行序更新回传列值
     */
    private void updateMatchColumnBySeq() {
        // Labels come only from row position through MigrationTemplateHelper.indexToLetter. Any
        // matchcolumn typed in by hand is overwritten whenever this runs.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        if (CollectionUtils.isEmpty(entryDatas)) {
            return;
        }
        IDataModel model = this.getModel();
        for (int index = 0; index < entryDatas.size(); index++) {
            String matchColumn = MigrationTemplateHelper.indexToLetter(index);
            model.setValue("matchcolumn", matchColumn, index);
        }
    }

    // ========== 基础信息联动（填充编码、名称、数据类型、必填、唯一编码） ==========

    /**
     * 固定字段变更：联动填充项目编码、项目名称、数据类型、必填
     */
    private void onFixedFieldChanged(PropertyChangedArgs e) {
        // The row index of the change decides which entry row gets the linked values.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject fixedFieldFromEvent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        //清除相关字段
        if (fixedFieldFromEvent == null){
            // Clearing the fixed field also clears number, name, id, data type and mustinput.
            // comment and uniquecode are kept.
            this.getModel().setValue("itemnumber", null, rowIndex);
            this.getModel().setValue("itemname", null, rowIndex);
            this.getModel().setValue("itemid", null, rowIndex);
            this.getModel().setValue("datatype", null, rowIndex);
            this.getModel().setValue("mustinput", null, rowIndex);
            return;
        }

        // 重新获取固定字段数据实体
        DynamicObject fixedField = (DynamicObject) this.getModel().getValue("fixedfield", rowIndex);
        // The value is read back from the model rather than taken from the event, so the fields
        // read below come from the model's copy.
        if (fixedField == null) {
            return;
        }

        String itemNumber = fixedField.getString("number");
        String itemName = fixedField.getString("name");

        // 填充项目编码和名称
        this.getModel().setValue("itemnumber", itemNumber, rowIndex);
        this.getModel().setValue("itemname", itemName, rowIndex);
        this.getModel().setValue("itemid", fixedField.getLong("id"), rowIndex);

        // 填充数据类型
        DynamicObject dataType = fixedField.getDynamicObject("datatype");
        // datatype is written only when the fixed field has one; otherwise the row keeps its
        // previous data type.
        if (dataType != null) {
            this.getModel().setValue("datatype", dataType, rowIndex);
        }

        // 计算并填充必填字段
        DynamicObject data = this.getModel().getDataEntity();
        String writeTaskType = data.getString("writetasktype");
        boolean isMulTimeOnePeriod = data.getBoolean("ismultimeoneperiod");
        // The must-input value is computed against the current header scene, the same way the
        // preset rows get theirs.
        String applicableScene = MigrationTemplateHelper.buildApplicableScene(writeTaskType, isMulTimeOnePeriod);

        String defaultMustInput = fixedField.getString("defaultmustinput");
        String mustInput = convertMustInputValue(defaultMustInput, applicableScene);
        this.getModel().setValue("mustinput", mustInput, rowIndex);
    }

    /**
     * 项目类型变更：清空该行已选择的项目及联动字段
     */
    private void onItemTypeChanged(PropertyChangedArgs e) {
        // Changing the item type empties every item-related column of the row, so that the row
        // cannot keep an item of the wrong type.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String newItemType = (String) e.getChangeSet()[0].getNewValue();
        // An empty new type leaves the row unchanged.
        if(SWCStringUtils.isEmpty(newItemType)){
            return;
        }
        // 1. 清空该行
        this.getModel().setValue("itemname", null, rowIndex);
        this.getModel().setValue("itemnumber", null, rowIndex);
        this.getModel().setValue("uniquecode", null, rowIndex);
        this.getModel().setValue("datatype", null, rowIndex);
        this.getModel().setValue("comment", null, rowIndex);
        this.getModel().setValue("mustinput", null, rowIndex);
        this.getModel().setValue("itemid", null, rowIndex);

        // Each null written to an item field fires that field's handler with a null value, which
        // clears the linked columns again.
        this.getModel().setValue("salaryitem", null, rowIndex);
        this.getModel().setValue("bizitem", null, rowIndex);
        this.getModel().setValue("supportitem", null, rowIndex);
        this.getModel().setValue("fetchitem", null, rowIndex);
        this.getModel().setValue("fixedfield", null, rowIndex);

    }

    /**
     * 薪酬项目变更：联动填充项目编码、项目名称、数据类型、唯一编码、必填
     */
    private void onSalaryItemChanged(PropertyChangedArgs e) {
        // Same pattern as the fixed-field handler, but a cleared salary item also clears
        // uniquecode and comment.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject salaryItemFromEvent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        //清除相关字段
        if (salaryItemFromEvent == null){
            this.getModel().setValue("itemnumber", null, rowIndex);
            this.getModel().setValue("itemname", null, rowIndex);
            this.getModel().setValue("uniquecode", null, rowIndex);
            this.getModel().setValue("itemid", null, rowIndex);
            this.getModel().setValue("datatype", null, rowIndex);
            this.getModel().setValue("comment", null, rowIndex);
            this.getModel().setValue("mustinput", null, rowIndex);
            return;
        }
        // 重新获取薪酬项目数据实体
        DynamicObject salaryItem = (DynamicObject) this.getModel().getValue("salaryitem", rowIndex);
        // Reads the reference back from the model before using its number, name and uniquecode.
        if (salaryItem == null) {
            return;
        }

        String itemNumber = salaryItem.getString("number");
        String itemName = salaryItem.getString("name");
        // uniquecode is copied from the salary item, whereas fixed-field rows leave it untouched.
        String uniqueCode = salaryItem.getString("uniquecode");

        // 填充基础信息
        this.getModel().setValue("itemnumber", itemNumber, rowIndex);
        this.getModel().setValue("itemname", itemName, rowIndex);
        this.getModel().setValue("uniquecode", uniqueCode, rowIndex);
        this.getModel().setValue("itemid", salaryItem.getLong("id"), rowIndex);

        // 填充数据类型
        DynamicObject dataType = salaryItem.getDynamicObject("datatype");
        // datatype is written only when the salary item has one.
        if (dataType != null) {
            this.getModel().setValue("datatype", dataType, rowIndex);
        }

        // 薪酬项目必填为否
        this.getModel().setValue("mustinput", "0", rowIndex);
    }

    /**
     * 支持项目变更：联动填充项目编码、项目名称、数据类型、唯一编码、必填
     */
    private void onSupportItemChanged(PropertyChangedArgs e) {
        // Same steps as for salary items, but for supportitem; mustinput is forced to "0" at the
        // end.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject supportItemFromEvent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        //清除相关字段
        if (supportItemFromEvent == null) {
            this.getModel().setValue("itemnumber", null, rowIndex);
            this.getModel().setValue("itemname", null, rowIndex);
            this.getModel().setValue("uniquecode", null, rowIndex);
            this.getModel().setValue("itemid", null, rowIndex);
            this.getModel().setValue("datatype", null, rowIndex);
            this.getModel().setValue("comment", null, rowIndex);
            this.getModel().setValue("mustinput", null, rowIndex);
            return;
        }
        // The reference is read back from the model and the handler returns if it is absent.
        DynamicObject supportItem = (DynamicObject) this.getModel().getValue("supportitem", rowIndex);
        if (supportItem == null) {
            return;
        }

        String itemNumber = supportItem.getString("number");
        String itemName = supportItem.getString("name");
        String uniqueCode = supportItem.getString("uniquecode");

        // 填充基础信息
        this.getModel().setValue("itemnumber", itemNumber, rowIndex);
        this.getModel().setValue("itemname", itemName, rowIndex);
        this.getModel().setValue("uniquecode", uniqueCode, rowIndex);
        this.getModel().setValue("itemid", supportItem.getLong("id"), rowIndex);

        // 填充数据类型
        DynamicObject dataType = supportItem.getDynamicObject("datatype");
        if (dataType != null) {
            this.getModel().setValue("datatype", dataType, rowIndex);
        }

        // 支持项目必填为否
        this.getModel().setValue("mustinput", "0", rowIndex);
    }

    /**
     * 取数项目变更：联动填充项目编码、项目名称、数据类型、唯一编码、必填
     */
    private void onFetchItemChanged(PropertyChangedArgs e) {
        // Same steps as for salary items, but for fetchitem; mustinput is forced to "0" at the
        // end.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        DynamicObject fetchItemFromEvent = (DynamicObject) e.getChangeSet()[0].getNewValue();
        //清除相关字段
        if (fetchItemFromEvent == null){
            this.getModel().setValue("itemnumber", null, rowIndex);
            this.getModel().setValue("itemname", null, rowIndex);
            this.getModel().setValue("uniquecode", null, rowIndex);
            this.getModel().setValue("itemid", null, rowIndex);
            this.getModel().setValue("datatype", null, rowIndex);
            this.getModel().setValue("comment", null, rowIndex);
            this.getModel().setValue("mustinput", null, rowIndex);
           return;
        }
        // The reference is read back from the model and the handler returns if it is absent.
        DynamicObject fetchItem = (DynamicObject) this.getModel().getValue("fetchitem", rowIndex);
        if (fetchItem == null) {
            return;
        }

        String itemNumber = fetchItem.getString("number");
        String itemName = fetchItem.getString("name");
        String uniqueCode = fetchItem.getString("uniquecode");

        // 填充基础信息
        this.getModel().setValue("itemnumber", itemNumber, rowIndex);
        this.getModel().setValue("itemname", itemName, rowIndex);
        this.getModel().setValue("uniquecode", uniqueCode, rowIndex);
        this.getModel().setValue("itemid", fetchItem.getLong("id"), rowIndex);

        // 填充数据类型
        DynamicObject dataType = fetchItem.getDynamicObject("datatype");
        if (dataType != null) {
            this.getModel().setValue("datatype", dataType, rowIndex);
        }
        // 取数项目必填为否
        this.getModel().setValue("mustinput", "0", rowIndex);
    }

    /**
     * 项目名称点击：触发对应类型的 F7 弹窗选择
     */
    private void onItemNameClick() {
        // The row is taken from the grid's focus state, not its selection. Only the first focused
        // row is used, and there is nothing to do when no row has focus.
        EntryGrid entryGrid = (EntryGrid) this.getControl("hsas_migrationtplent");
        int[] focusRows = entryGrid.getEntryState().getFocusRows();

        if (focusRows.length == 0) {
            return;
        }

        int currentRowIndex = focusRows[0];
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        // A focused index outside the entry collection is ignored.
        if (currentRowIndex < 0 || currentRowIndex >= entryDatas.size()) {
            return;
        }

        DynamicObject entryData = entryDatas.get(currentRowIndex);
        String itemType = entryData.getString("itemtype");

        // 根据项目类型触发对应的 F7 点击
        if ("0".equals(itemType)) {
            triggerHiddenF7Click("fixedfield", currentRowIndex);
        } else if ("1".equals(itemType)) {
            triggerHiddenF7Click("salaryitem", currentRowIndex);
        } else if ("2".equals(itemType)) {
            triggerHiddenF7Click("supportitem", currentRowIndex);
        } else if ("3".equals(itemType)) {
            // Business items open their own modal form instead of a hidden F7 control, so their
            // filters are passed as custom parameters.
            openBizItemF7(currentRowIndex);
        } else if ("4".equals(itemType)) {
            triggerHiddenF7Click("fetchitem", currentRowIndex);
        }
    }

    /**
     * 触发隐藏 F7 控件的点击事件
     */
    private void triggerHiddenF7Click(String fieldKey, int rowIndex) {
        // Clicking the BasedataEdit opens its F7 list, and beforeF7Select then adds the exclusion
        // filters for the focused row.
        BasedataEdit fieldEdit = (BasedataEdit) this.getView().getControl(fieldKey);
        if (fieldEdit != null) {
            fieldEdit.click();
        }
    }

    /**
     * 打开场景化业务项目 F7 弹窗（hsas_sencebizitemf7），需手动传递过滤参数
     */
    private void openBizItemF7(int currentRowIndex) {
        // Row bounds are checked again because this method can be called with any index.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        if (currentRowIndex < 0 || currentRowIndex >= entryDatas.size()) {
            return;
        }

        DynamicObject entryData = entryDatas.get(currentRowIndex);
        Long bizItemId = entryData.getLong("bizitem.id");

        // 打开场景化业务项目 F7 表单
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_sencebizitemf7");
        showParameter.setCloseCallBack(closeCallBack);

        // 自定义参数均以 String 传递
        showParameter.setCustomParam("isMulti", String.valueOf(false));
        // isEnableAtt passes the result of isEnableWtcInte as "true" or "false", because all
        // custom parameters here are sent as strings.
        showParameter.setCustomParam("isEnableAtt", String.valueOf(isEnableWtcInte()));

        // 传递 org 参数
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            // org.id is sent only when the header has an org; otherwise the F7 gets no org
            // parameter.
            showParameter.setCustomParam("org.id", String.valueOf(org.getLong("id")));
        }

        // 标记页面来源
        showParameter.setCustomParam("pageFrom", "hsas_migrationtpl");

        // 收集当前分录中已选的 bizitem，传给 F7 排除
        Set<Long> existBizItemIdSet = collectExistingBizItemIds(currentRowIndex);
        // removeBizItem is sent as JSON only when other rows already hold business items.
        if (!existBizItemIdSet.isEmpty()) {
            try {
                showParameter.setCustomParam("removeBizItem", JSONUtils.toString(existBizItemIdSet));
            } catch (Exception exception) {
                // A serialization failure becomes a KDBizException carrying the full stack trace,
                // and the form is not opened.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }

        // 记录当前操作的是第几行
        this.getPageCache().put(ITEM_NAME_CLICK_ROW, String.valueOf(currentRowIndex));
        // The row index is cached before the form opens, so closedCallBack knows which row to
        // fill.
        this.getView().showForm(showParameter);
    }

    /**
     * 收集当前分录中已选择的业务项目 ID（排除当前行）
     *
     * @param currentRowIndex 当前操作的行索引（该行的值会被 F7 选择结果覆盖，排除）
     * @return 已存在的 bizitemId 集合
     */
    private Set<Long> collectExistingBizItemIds(int currentRowIndex) {
        // Returns an empty set, never null, when the entry is empty or no other row holds a
        // business item.
        Set<Long> existBizItemIdSet = new HashSet<Long>();
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        if (CollectionUtils.isEmpty(entryDatas)) {
            return existBizItemIdSet;
        }
        for (int i = 0; i < entryDatas.size(); i++) {
            DynamicObject entryData = entryDatas.get(i);
            String itemType = entryData.getString("itemtype");
            if ("3".equals(itemType)) {
                Long bizItemId = entryData.getLong("bizitem.id");
                // 排除当前行本身（避免无法编辑自己的值）
                if (bizItemId != null && bizItemId > 0 && i != currentRowIndex) {
                    existBizItemIdSet.add(bizItemId);
                }
            }
        }
        return existBizItemIdSet;
    }

    /**
     * 根据 bizItemId 设置业务项目相关字段
     *
     * @param pkId F7 传回的主键 ID
     */
    private void setBizItemFromF7(Object pkId) {
        // Accepts the returned primary key as Long or any other Number. Null, non-numeric and zero
        // ids are ignored.
        if (pkId == null) {
            return;
        }
        Long bizItemId;
        if (pkId instanceof Long) {
            bizItemId = (Long) pkId;
        } else if (pkId instanceof Number) {
            bizItemId = ((Number) pkId).longValue();
        } else {
            return;
        }
        if (bizItemId == 0) {
            return;
        }

        // Without a cached row index there is nothing to fill, so the returned item is dropped.
        String rowIndexStr = this.getPageCache().get(ITEM_NAME_CLICK_ROW);
        if (SWCStringUtils.isEmpty(rowIndexStr)) {
            return;
        }
        int rowIndex;
        try {
            rowIndex = Integer.parseInt(rowIndexStr);
        } catch (NumberFormatException e) {
            LOGGER.error("Invalid row index format for biz item F7: {}", rowIndexStr, e);
            return;
        }

        SWCDataServiceHelper bizItemHelper = new SWCDataServiceHelper("hsbs_bizitem");
        // Loads only id, name, number and datatype. An id that no longer exists returns null and
        // leaves the row unchanged.
        DynamicObject bizItem = bizItemHelper.queryOne("id,name,number,datatype", bizItemId);
        if (bizItem == null) {
            return;
        }

        // propertyChanged has no case for bizitem, so the linked columns are filled here by hand.
        this.getModel().setValue("bizitem", bizItem, rowIndex);
        this.getModel().setValue("itemnumber", bizItem.getString("number"), rowIndex);
        this.getModel().setValue("itemname", bizItem.getString("name"), rowIndex);
        this.getModel().setValue("itemid", bizItemId, rowIndex);

        DynamicObject dataType = bizItem.getDynamicObject("datatype");
        if (dataType != null) {
            this.getModel().setValue("datatype", dataType, rowIndex);
        }
        // mustinput is "0" for business items, as for the other non-fixed item types.
        this.getModel().setValue("mustinput", "0", rowIndex);

        // 回写完成后刷新分录
        this.getView().updateView("hsas_migrationtplent");
    }

    /**
     * 项目名称变更：如果手动清空，同时清空联动字段
     */
    private void onItemNameChanged(PropertyChangedArgs e) {
        // Handles only the case where itemname has been emptied.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        String newItemName = (String) e.getChangeSet()[0].getNewValue();
        // A non-empty name, such as one written by an item handler, returns at once, which keeps
        // the handlers from clearing each other's values.
        if(SWCStringUtils.isNotEmpty(newItemName)){
            return;
        }
        // 清空该行除项目名称外的相关字段
        this.getModel().setValue("itemnumber", null, rowIndex);
        this.getModel().setValue("uniquecode", null, rowIndex);
        this.getModel().setValue("datatype", null, rowIndex);
        this.getModel().setValue("comment", null, rowIndex);
        this.getModel().setValue("mustinput", null, rowIndex);
        this.getModel().setValue("itemid", null, rowIndex);
        // Only the item field matching the row's type is cleared, and its own handler then clears
        // the linked columns again.
        String itemType = (String)this.getModel().getValue("itemtype", rowIndex);
        if("0".equals(itemType)){
            this.getModel().setValue("fixedfield", null, rowIndex);
        }else if("1".equals(itemType)){
            this.getModel().setValue("salaryitem", null, rowIndex);
        }else if("2".equals(itemType)){
            this.getModel().setValue("supportitem", null, rowIndex);
        }else if("3".equals(itemType)){
            this.getModel().setValue("bizitem", null, rowIndex);
        }else if("4".equals(itemType)){
            this.getModel().setValue("fetchitem", null, rowIndex);
        }
    }

    /**
     * 是否开启 WTC 集成
     *
     * @return
     */
    private static boolean isEnableWtcInte() {
        // WTC integration counts as on only when the wtcinte parameter map exists, enableWtcInte
        // is true, and the scheme is FIELD_SCHEME_ONE or FIELD_SCHEME_TWO.
        Map<String, Object> paramMap = SWCSalaryParameterServiceHelper.getSalaryParam("wtcinte");
        boolean enableWtcInte = Boolean.FALSE;
        if (paramMap != null) {
            Boolean wtcinte = (Boolean) paramMap.get("enableWtcInte");
            // A missing scheme defaults to FIELD_SCHEME_THREE, so the result is false even when
            // enableWtcInte is set.
            Integer scheme = (Integer) paramMap.getOrDefault("scheme", WtcInteCfgConstants.FIELD_SCHEME_THREE);
            // Example: enableWtcInte true with scheme FIELD_SCHEME_TWO gives true; enableWtcInte
            // true with the scheme missing gives false; a null map gives false.
            if (wtcinte && (WtcInteCfgConstants.FIELD_SCHEME_ONE.equals(scheme) || WtcInteCfgConstants.FIELD_SCHEME_TWO.equals(scheme))) {
                enableWtcInte = Boolean.TRUE;
            }
        }
        return enableWtcInte;
    }


    /**
     * 打开智能识别页面，回传 Excel 列名
     */
    private void openAutoIdentificationPage() {
        // The form opens modally with no parameters. Its list of column names comes back under
        // excel_identify_callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_autoidentification");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "excel_identify_callback"));
        this.getView().showForm(showParameter);
    }

    /**
     * 应用智能识别结果，将匹配到的项目或未匹配的列名批量追加到分录
     *
     * @param columnNameList Excel 列名列表
     */
    private void applyAutoIdentification(List<String> columnNameList) {
        // Appends one row per column name in list order. A name is matched to an item only when
        // exactly one item of a type has that name and that item is not already used.
        DynamicObjectCollection entryDatas = this.getModel().getEntryEntity("hsas_migrationtplent");
        // Keys take the form itemType, ".", id, for example "1.42". Fixed-field rows and rows with
        // id 0 are left out.
        Set<String> existItemKeys = new HashSet<>();
        for (DynamicObject entry : entryDatas) {
            String itemType = entry.getString("itemtype");
            if ("1".equals(itemType)) {
                long id = entry.getLong("salaryitem.id");
                if (id > 0) {
                    existItemKeys.add("1." + id);
                }
            } else if ("3".equals(itemType)) {
                long id = entry.getLong("bizitem.id");
                if (id > 0) {
                    existItemKeys.add("3." + id);
                }
            } else if ("4".equals(itemType)) {
                long id = entry.getLong("fetchitem.id");
                if (id > 0) {
                    existItemKeys.add("4." + id);
                }
            } else if ("2".equals(itemType)) {
                long id = entry.getLong("supportitem.id");
                if (id > 0) {
                    existItemKeys.add("2." + id);
                }
            }
        }
        // 预批量查询所有需要的项目（按类型分组，每类一次查询）
        // 优先级顺序（薪酬项目 > 业务项目 > 取数项目 > 支持项目），用于唯一匹配的优先级过滤
        String[][] matchPriority = {
                {"1", "hsbs_salaryitem"},
                {"3", "hsbs_bizitem"},
                {"4", "hsbs_fetchitem"},
                {"2", "hsbs_supportitem"}
        };
        // 构建 项目类型 → (项目名称 → 项目列表) 的查找映射：一次预查询，后续纯内存操作
        Map<String, Map<String, List<DynamicObject>>> nameIndex = new HashMap<>(matchPriority.length * 2);
        // All column names go into one "in" filter, so each entity is queried once no matter how
        // many columns there are.
        Object[] columnNameArray = columnNameList.toArray();
        // 主单据的算发薪管理组织
        DynamicObject autoIdOrg = (DynamicObject) this.getModel().getValue("org");
        Long autoIdOrgId = autoIdOrg != null ? autoIdOrg.getLong("id") : null;
        // One query is run per item type in priority order, and the results are grouped by name in
        // memory.
        for (String[] priority : matchPriority) {
            String itemType = priority[0];
            String entityName = priority[1];
            // 构建过滤条件
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("name", "in", columnNameArray));
            // 取数项目不过滤状态
            if (!"hsbs_fetchitem".equals(entityName)) {
                filters.add(new QFilter("status", "=", "C"));
            }
            // 未开启 WTC 集成时排除分类为 1 的业务项目
            if ("hsbs_bizitem".equals(entityName) && !isEnableWtcInte()) {
                // Business items whose classification is "1" are left out whenever isEnableWtcInte
                // returns false.
                filters.add(new QFilter("classification", "!=", "1"));
            }
            filters.add(new QFilter("enable", "=", "1"));
            // 基础数据权限范围过滤（取数项目除外）
            if (autoIdOrgId != null && !"hsbs_fetchitem".equals(entityName)) {
                QFilter useOrgFilter = SWCPermissionServiceHelper.getBaseDataFilter(entityName, autoIdOrgId);
                if (useOrgFilter != null) {
                    filters.add(useOrgFilter);
                }
            }
            // 取数项目排除 LONG 数据类型
            if ("hsbs_fetchitem".equals(entityName)) {
                // Fetch items whose data type is DataTypeEnum.LONG are left out.
                filters.add(new QFilter("datatype.id", "!=", DataTypeEnum.LONG.getDbId()));
            }
            SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
            DynamicObject[] allItems = helper.queryOriginalArray(
                    "id,name,number,datatype.id,uniquecode", filters.toArray(new QFilter[0]));
            // Items are grouped by name because a name can belong to several items, and a name
            // with more than one item is treated as no match for that type.
            Map<String, List<DynamicObject>> byName = new HashMap<>();
            if (allItems != null) {
                for (DynamicObject item : allItems) {
                    String name = item.getString("name");
                    if (name != null) {
                        byName.computeIfAbsent(name, k -> new ArrayList<>()).add(item);
                    }
                }
            }
            nameIndex.put(itemType, byName);
        }
        // 本次批量内已匹配的项目键集合，用于防同批次重复
        Set<String> matchedInBatch = new HashSet<>();
        // 匹配结果列表：与 columnNameList 一一对应，每项为 {itemType, dbRow} 或 null（未匹配）
        List<Object[]> matchResults = new ArrayList<>(columnNameList.size());
        // Each column name is tried against the types in priority order, and the first type that
        // gives an unused single match wins.
        for (String columnName : columnNameList) {
            Object[] matched = null;
            for (String[] priority : matchPriority) {
                String itemType = priority[0];
                Map<String, List<DynamicObject>> byName = nameIndex.get(itemType);
                if (byName == null) {
                    continue;
                }
                List<DynamicObject> candidates = byName.get(columnName);
                // 只匹配唯一项目：候选为空或多于1个时不匹配该类型
                if (candidates == null || candidates.size() != 1) {
                    continue;
                }
                DynamicObject itemObj = candidates.get(0);
                String itemKey = itemType + "." + itemObj.getLong("id");
                // An item already in the entry, or already matched by an earlier column in this
                // batch, is skipped and the next type is tried instead.
                if (existItemKeys.contains(itemKey) || matchedInBatch.contains(itemKey)) {
                    continue;
                }
                matched = new Object[]{itemType, itemObj};
                matchedInBatch.add(itemKey);
                break;
            }
            matchResults.add(matched);
        }

        // 批量追加到分录
        int existingRowCount = entryDatas.size();
        // Labels continue after the existing rows. With 3 rows already present, column i gets the
        // label for index 3 + i.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit 暂停事件触发，避免追加中途触发 propertyChanged 等事件
        model.beginInit();
        try {
            TableValueSetter tableValueSetter = this.createTableValueSetterForAutoIdentify();
            for (int i = 0; i < columnNameList.size(); i++) {
                String columnName = columnNameList.get(i);
                Object[] matched = matchResults.get(i);
                // The label is computed here because the new rows are appended at the end, after
                // the existing rows.
                String matchColumn = MigrationTemplateHelper.indexToLetter(existingRowCount + i);
                // An unmatched column still gets a row with itemtype "1", zero ids and empty
                // texts. Its name is kept in excelcolumnname for the user to complete.
                if (matched == null) {
                    // 未匹配：仅写入匹配列和 Excel 列名
                    // 字段顺序与 createTableValueSetterForAutoIdentify() 保持一致
                    // matchcolumn, itemtype, itemid, salaryitem, bizitem, supportitem, fetchitem,
                    // itemnumber, itemname, datatype, comment, uniquecode, fixedfield, mustinput, excelcolumnname
                    tableValueSetter.addRow(new Object[]{
                            matchColumn, "1", 0L, 0L, 0L, 0L, 0L,
                            "", "", 0L, "", "", 0L, "0", columnName
                    });
                } else {
                    String itemType = (String) matched[0];
                    DynamicObject itemObj = (DynamicObject) matched[1];
                    long itemId = itemObj.getLong("id");
                    String itemNumber = itemObj.getString("number");
                    String itemName = itemObj.getString("name");
                    long dataTypeId = itemObj.getLong("datatype.id");
                    String uniqueCode = itemObj.getString("uniquecode");
                    // 按项目类型定位对应的项目字段 ID，其余为 0
                    long salaryItemId = 0L, bizItemId = 0L, supportItemId = 0L, fetchItemId = 0L;
                    // Only the slot for the matched type gets the id; the other slots stay 0, as
                    // addMatchRelationCloseEvent does.
                    if ("1".equals(itemType)) {
                        salaryItemId = itemId;
                    } else if ("3".equals(itemType)) {
                        bizItemId = itemId;
                    } else if ("4".equals(itemType)) {
                        fetchItemId = itemId;
                    } else if ("2".equals(itemType)) {
                        supportItemId = itemId;
                    }
                    // 字段顺序与 createTableValueSetterForAutoIdentify() 保持一致
                    tableValueSetter.addRow(new Object[]{
                            matchColumn, itemType, itemId,
                            salaryItemId, bizItemId, supportItemId, fetchItemId,
                            itemNumber, itemName, dataTypeId, "", uniqueCode, 0L, "0", columnName
                    });
                }
            }
            // endInit runs in the finally block, so an exception during the batch does not leave
            // the model with events suspended.
            model.batchCreateNewEntryRow("hsas_migrationtplent", tableValueSetter);
        } finally {
            // 保证事件一定被恢复
            model.endInit();
        }
        // The grid is redrawn, and the message reports the count of all appended rows, matched or
        // not.
        this.getView().updateView("hsas_migrationtplent");
        // 使用 ResManager 以支持国际化
        this.getView().showSuccessNotification(
                ResManager.loadKDString(
                        "智能识别完成，已追加 ",
                        "MigrationTemplateEdit_AutoId_1",
                        "swc-hsas-formplugin", new Object[]{})
                        + columnNameList.size()
                        + ResManager.loadKDString(
                        " 行。",
                        "MigrationTemplateEdit_AutoId_2",
                        "swc-hsas-formplugin", new Object[]{}));
    }
}
