/*
 * Drives the edit page of a payroll calculation result template, keeping the payroll groups, the
 * default-template flag, the highlight colour and two entry grids (person fields "payrolllist" and
 * result items "resultlist") consistent with the chosen organization, country and area type. Field
 * changes arrive through propertyChanged and are turned into confirmation dialogs. The user's
 * answer comes back through confirmCallBack, which clears or restores the dependent data. Save and
 * submit go through a two-pass flow: the first pass is cancelled to ask about replacing existing
 * default templates, and the second pass carries an option flag that skips the question. The two
 * "add item" operations open modal selector forms whose returned rows rebuild the grids in
 * closedCallBack.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.formplugin.web.basedata.HisBaseDataSummaryEdit;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资核算结果表模板编辑页
 */
public final class CalResultTempleteBaseEdit extends HisBaseDataSummaryEdit implements BeforeF7SelectListener {

    protected static final Log logger = LogFactory.getLog(CalResultTempleteBaseEdit.class);
    /**
     * Property keys for area type and country, used by propertyChanged, by the confirm dialog
     * switch in notShowDataChangeConfirmPage and by the payroll group F7 filter.
     */
    private static final String FIELD_AREATYPE = "areatype";
    private static final String FIELD_COUNTRY = "country";
    /**
     * Callback ids given to the country and area type confirm dialogs; confirmCallBack matches on
     * these exact strings, so they must stay in step.
     */
    private static final String AREATYPE_CALLBACK = "areatypeCallBack";
    private static final String COUNTRY_CALLBACK = "countryCallBack";

    @Override
    public void registerListener(EventObject e) {
        // The page registers itself as the F7 listener of the payrollgroups control, which is what
        // makes beforeF7Select run and apply the org and country filter.
        super.registerListener(e);
        // 注册事件监听
        MulBasedataEdit payrollaGrp = this.getView().getControl("payrollgroups");
        payrollaGrp.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Order matters here: the default-row fill and field states are set first, and the dirty
        // flag is reset afterwards, so the default person rows added to a new record do not count
        // as user changes.
        this.setIsDefaultByPayrolltask();
        this.setHighLightColor();
        this.initPersonFieldEntry();
        // Without this reset, opening a new template would already show it as modified, because
        // initPersonFieldEntry writes rows into the model.
        this.getModel().setDataChanged(false);
        AreaHelper.initAreaTypeAndcountryStatus(this.getModel(), this.getView());
        // Must run after the area status initialisation so the payroll group enablement reflects
        // the country and area type loaded into the model.
        this.setPayRollGroupVisual();
    }

    /**
     * Enables the payroll group field only when AreaHelper.checkArea accepts the current data
     * entity, and disables it otherwise. beforeDoOperation uses the same check to block the
     * add-item operations.
     */
    private void setPayRollGroupVisual() {
        if (!AreaHelper.checkArea(this.getModel().getDataEntity())) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"payrollgroups"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"payrollgroups"});
        }
        // Refreshes the control so the new enable state is shown on the client right away.
        this.getView().updateView("payrollgroups");
    }

    /**
     * The default-template flag can only be edited once at least one payroll group is chosen; an
     * empty or null collection disables it.
     */
    private void setIsDefaultByPayrolltask() {
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");
        if (payRollGroups != null && payRollGroups.size() > 0) {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isdefault"});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isdefault"});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For save-and-new, the original operation key is used, so that it follows the same
        // default-template check as a plain save.
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey =  formOperate.getOperateKey();
        if (formOperate instanceof SaveAndNew) {
            optKey = ((SaveAndNew) formOperate).getOriOperateKey();
        }
        if (SWCStringUtils.equals(optKey, "submit")) {
            this.isDefaultTplCheck(args, false);
        } else if (SWCStringUtils.equals(optKey, "save") || SWCStringUtils.equals(optKey, "saveandnew")) {
            // The save key is kept in the page cache so that confirmCallBack can later re-invoke
            // the same operation (save or saveandnew) after the user confirms.
            this.getPageCache().put("_saveOperateKey", optKey);
            this.isDefaultTplCheck(args, true);
        }  else if (SWCStringUtils.equals(optKey, "calperson_additem") || SWCStringUtils.equals(optKey, "resultcontent_additem")) {
            // Adding person fields or result items is cancelled with a tip until the area check
            // passes, since the selector forms are opened with the area type and country as
            // parameters.
            if (!AreaHelper.checkArea(this.getModel().getDataEntity())) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager
                        .loadKDString("请先维护国家/地区。", "CalResultTempleteBaseEdit_16", "swc-hsas-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Runs only when isdefault is "1", payroll groups are chosen and the helper reports default
     * templates for those groups other than the current record. On the first pass it shows a
     * confirm dialog and cancels the operation. When confirmed, confirmCallBack re-invokes it with
     * the confirm variable set, and the check then lets it through.
     */
    private void isDefaultTplCheck(BeforeDoOperationEventArgs args, boolean isSave) {
        String isDefaultTpl = (String) this.getModel().getValue("isdefault");
        // Any value other than "1", including null or empty, means the template is not marked
        // default and no conflict check is needed.
        if (SWCStringUtils.isEmpty(isDefaultTpl) || !SWCStringUtils.equals(isDefaultTpl, "1")) {
            return;
        }
        // 所选薪资核算组
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");
        if (payRollGroups == null || payRollGroups.size() == 0) {
            return;
        }
        // Each selected group row contributes its base data id, so three chosen groups give a list
        // of three ids for the helper query.
        List<Long> payRollGroupIds =
            payRollGroups.stream().map(group -> group.getLong("fbasedataid_id")).collect(Collectors.toList());
        // 当前记录id
        long calResultTplId = (long) this.getModel().getValue("id");
        // 是否有默认模板 及已存在的默认模板
        CalResultTplServiceHelper helper = new CalResultTplServiceHelper();
        DynamicObject[] defaultInfo = helper.getCalResultTplIsDefaultInfo(payRollGroupIds, calResultTplId);
        // A null or empty result means no other default template holds these groups, so the
        // operation goes on without asking.
        if (defaultInfo == null || defaultInfo.length == 0) {
            return;
        }
        // 是否已确认保存或确认提交
        FormOperate source = (FormOperate) args.getSource();
        // Save and submit use separate option variable names, matching what confirmCallBack writes
        // for each callback id.
        String confirmStr = "";
        if (isSave) {
            confirmStr = "cal_result_after_confirm_save";
        } else {
            confirmStr = "cal_result_after_confirm_submit";
        }
        // Only the presence of the variable is tested here. A re-invoked operation carries it and
        // skips the dialog, while a fresh user click lacks it and is stopped.
        if (!source.getOption().tryGetVariableValue(confirmStr, new RefObject<>())) {
            ConfirmCallBackListener confirmCallBacks = null;
            if (isSave) {
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsave", this);
            } else {
                confirmCallBacks = new ConfirmCallBackListener("calresultdefaultsubmit", this);
            }
            Map<Integer, String> btnNameMaps = new HashMap<>(16);
            // 取消
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(),
                ResManager.loadKDString("取消", "CalResultTempleteBaseEdit_11", "swc-hsas-formplugin", new Object[0]));
            // 确定
            btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                ResManager.loadKDString("确定", "CalResultTempleteBaseEdit_12", "swc-hsas-formplugin", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            // 提示
            String msg = ResManager.loadKDString("当前所选薪资核算组部分或全部已存在默认模板，确认全部替换成当前模板？",
                "CalResultTempleteBaseEdit_13", "swc-hsas-formplugin", new Object[0]);
            String changeDescStr = this.getModel().getChangeDesc();
            // The model's change description is shown as the dialog's detail text next to the
            // question.
            this.getView().showConfirm(msg, changeDescStr, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            // Cancelling is required because the dialog is not blocking; the real save or submit
            // is started again from confirmCallBack.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The selector forms open only after the operation has passed beforeDoOperation, so the
        // area check has already been enforced when these methods run.
        String optKey = args.getOperateKey();
        if (SWCStringUtils.equals(optKey, "resultcontent_additem")) {
            this.openResultContentAddItem();
        } else if (SWCStringUtils.equals(optKey, "calperson_additem")) {
            this.openCalPersonAddItem();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String optKey = e.getProperty().getName();
        if (SWCStringUtils.equals(optKey, "org")) {
            this.changeOrg(e);
        } else if (SWCStringUtils.equals(optKey, "ishighlight")) {
            this.setHighLightColor();
        } else if (SWCStringUtils.equals(optKey,FIELD_COUNTRY)) {
            // notShowDataChangeConfirmPage raises the confirm dialog and returns false. The status
            // refresh and data clearing then happen in confirmCallBack when the user picks Yes.
            if (this.notShowDataChangeConfirmPage(e.getChangeSet(), optKey)) {
                AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                this.setPayRollGroupVisual();
            }
        } else if (SWCStringUtils.equals(optKey,FIELD_AREATYPE)) {
            if (this.notShowDataChangeConfirmPage(e.getChangeSet(), optKey)) {
                AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                this.setPayRollGroupVisual();
            }
        } else if (SWCStringUtils.equals(optKey, "payrollgroups")) {
            // Any change to the chosen groups resets the default flag and its enable state; see
            // changePayRollGroup.
            this.changePayRollGroup();
        }
    }

    /**
     * 监听国家、地区 属性变更是否需要弹出提示框
     * 
     * @param changeSets 属性变更数据 包括变更前数据与变更后数据
     * @param optKey 变更属性名
     * @return 是否需要弹出提示框 true不需要弹出提示框 false需要弹出提示框
     */
    private boolean notShowDataChangeConfirmPage(ChangeData[] changeSets,String optKey) {
        DynamicObjectCollection payRollGroups = (DynamicObjectCollection) this.getModel().getValue("payrollgroups");
        this.getModel().getEntryEntity("resultlist");
        // Only the first change entry is read, which is the header field change that triggered the
        // event.
        ChangeData changeData = changeSets[0];
        String customValue = "";
        Object oldValue = changeData.getOldValue();
        switch (optKey){
            case FIELD_COUNTRY:
                // The old country's id travels as the dialog's custom value so the callback has
                // it. With no previous country the custom value stays an empty string.
                if (oldValue != null) {
                    DynamicObject country = (DynamicObject) oldValue;
                    Object countryId = country.get("id");
                    customValue = String.valueOf(countryId);
                }
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "切换“国家/地区”，将会清空薪资核算组、核算名单字段选择及结果表内容设置的分录数据，是否切换？",
                                "CalResultTempleteBaseEdit_14", "swc-hsas-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, null,
                        new ConfirmCallBackListener(COUNTRY_CALLBACK), null, customValue);
                break;
            case FIELD_AREATYPE:
                if (oldValue != null) {
                    // For area type, the old value is itself a string and is passed through
                    // unchanged.
                    customValue = (String) changeData.getOldValue();
                }
                this.getView().showConfirm(
                        ResManager.loadKDString(
                                "切换“国家/地区类型”，将会清空薪资核算组、核算名单字段选择及结果表内容设置的分录数据，是否切换？",
                                "CalResultTempleteBaseEdit_15", "swc-hsas-formplugin", new Object[0]),
                        "", MessageBoxOptions.OKCancel, null,
                        new ConfirmCallBackListener(AREATYPE_CALLBACK), null, customValue);
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Asks for confirmation whenever the organization changes from one value to another, or is
     * cleared. The old and new ids are kept in the page cache for orgCancelCallBack. The
     * isNeedShowFrame flag lets the revert made by a cancel pass through without a second dialog.
     */
    private void changeOrg(PropertyChangedArgs e) {
        ChangeData[] changeDatas = e.getChangeSet();
        ChangeData changeData = changeDatas[0];
        // 获取变更前的组织数据
        DynamicObject oldObj = (DynamicObject) changeData.getOldValue();
        // 获取变更后的组织数据
        DynamicObject newObj = (DynamicObject) changeData.getNewValue();
        // Case one: both old and new organizations are set. Setting an organization where there
        // was none matches neither branch, so no dialog appears then.
        if (!SWCObjectUtils.isEmpty(oldObj) && !SWCObjectUtils.isEmpty(newObj)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            Long newId = newObj.getLong("id");
            pageCache.put("orgOldId", oldId);
            pageCache.put("orgNewId", newId);
            Boolean isShowFrame = pageCache.get("isNeedShowFrame", Boolean.class);
            // A missing flag means a user-made change, so the dialog is shown. A FALSE flag marks
            // the programmatic revert from orgCancelCallBack, which is let through silently and
            // clears the flag for the next real change.
            if (isShowFrame == null) {
                this.getView()
                    .showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。",
                        "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            } else if (!isShowFrame) {
                pageCache.remove("isNeedShowFrame");
                return;
            }
        } else if (!SWCObjectUtils.isEmpty(oldObj) && SWCObjectUtils.isEmpty(newObj)) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            Long oldId = oldObj.getLong("id");
            pageCache.put("orgOldId", oldId);
            pageCache.put("orgNewId", null);
            Boolean isShowFrame = pageCache.get("isNeedShowFrame", Boolean.class);
            if (isShowFrame == null) {
                this.getView()
                    .showConfirm(ResManager.loadKDString("模板基础资料将改变，需要重新进行内容设置。",
                        "CalResultTempleteBaseEdit_7", "swc-hsas-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener("orgchangeclosed"));
            } else if (!isShowFrame) {
                pageCache.remove("isNeedShowFrame");
                return;
            }
        }
    }

    /**
     * Disables or enables isdefault from the current groups, then clears it, so a template never
     * keeps its default flag for a group set that was not checked.
     */
    private void changePayRollGroup() {
        this.setIsDefaultByPayrolltask();
        this.getModel().setValue("isdefault", null);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (SWCStringUtils.equals(callBackId, "orgchangeclosed")) {
            // Yes drops the groups and result items tied to the previous organization. Cancel
            // restores the previous organization instead.
            if (MessageBoxResult.Yes.equals(result)) {
                // 确认按钮
                this.getModel().setValue("payrollgroups", null);
                this.getModel().deleteEntryData("resultlist");
            } else if (MessageBoxResult.Cancel.equals(result)) {
                // 取消按钮
                this.orgCancelCallBack();
            }
        } else if (SWCStringUtils.equals(callBackId, "calresultdefaultsave")) {
            // 保存时确认是否全部替换
            if (MessageBoxResult.Yes.equals(result)) {
                // Builds a fresh option carrying the save confirm variable, which
                // isDefaultTplCheck detects, so the re-invoked save skips the dialog.
                OperateOption option = OperateOption.create();
                option.setVariableValue("cal_result_after_confirm_save", Boolean.TRUE.toString());
                String saveOpKey = this.getPageCache().get("_saveOperateKey");
                // The cached key is removed once read, so a later callback cannot reuse a stale
                // save key.
                this.getPageCache().remove("_saveOperateKey");
                this.getView().invokeOperation(saveOpKey, option);
            }
        } else if (SWCStringUtils.equals(callBackId, "calresultdefaultsubmit")) {
            // 提交时确认是否全部替换
            if (MessageBoxResult.Yes.equals(result)) {
                // Same idea as the save branch; submit is always re-invoked by its fixed key, so
                // no cached key is needed.
                OperateOption option = OperateOption.create();
                option.setVariableValue("cal_result_after_confirm_submit", Boolean.TRUE.toString());
                this.getView().invokeOperation("submit", option);
            }
        }else if (SWCStringUtils.equals(callBackId, COUNTRY_CALLBACK)) {
            // The helper receives the event for both Yes and Cancel answers; the dependent data is
            // cleared and refreshed only on Yes.
            AreaHelper.confirmAfterModifyCountry(event, this.getModel(), this.getView(),null, null);
            if(MessageBoxResult.Yes.equals(event.getResult())){
                AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                setPayRollGroupVisual();
                clearData();
            }
        }else if (SWCStringUtils.equals(callBackId, AREATYPE_CALLBACK)) {
            // Mirror of the country branch for area type, with empty field arrays passed to the
            // helper.
            AreaHelper.confirmAfterModifyAraeType(event,this.getModel(), this.getView(), new String[0], new String[0]);
            if(MessageBoxResult.Yes.equals(event.getResult())){
                AreaHelper.setAreaTypeAndcountryStatus(this.getModel(), this.getView());
                setPayRollGroupVisual();
                clearData();
            }
        }
    }

    /**
     * Clears the groups and both entry grids inside beginInit and endInit, so the payrollgroups
     * change does not go through propertyChanged. changePayRollGroup is therefore called
     * explicitly at the end to reset the default flag. initPersonFieldEntry then adds the default
     * person fields again for a record whose id is 0.
     */
    private void clearData() {
        this.getModel().beginInit();
        this.getModel().setValue("payrollgroups", null);
        this.getModel().deleteEntryData("resultlist");
        this.getModel().deleteEntryData("payrolllist");
        this.getModel().endInit();
        this.initPersonFieldEntry();
        this.getView().updateView("payrollgroups");
        this.getView().updateView("resultlist");
        this.getView().updateView("payrolllist");
        this.changePayRollGroup();
    }

    /**
     * Sets the organization back to the cached old id, which fires propertyChanged and changeOrg
     * again. Example: org A changed to B and cancelled gives newId B, so the flag is set FALSE;
     * the revert B to A then sees FALSE and skips the dialog. If the org was cleared instead,
     * newId is null and the revert from empty to A matches no changeOrg branch, so only the flag
     * is removed.
     */
    private void orgCancelCallBack() {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        Long oldId = pageCache.get("orgOldId", Long.class);
        Long newId = pageCache.get("orgNewId", Long.class);
        if (newId == null) {
            pageCache.remove("isNeedShowFrame");
            this.getModel().setValue("org", oldId);
        } else {
            pageCache.put("isNeedShowFrame", Boolean.FALSE);
            this.getModel().setValue("org", oldId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        // Action ids must match those given to CloseCallBack in openResultContentAddItem and
        // openCalPersonAddItem.
        switch (actionId) {
            case "additemclose":
                // 添加项目返回，设置分录数据
                this.addItemCloseEvent(evt);
                break;
            case "addcalpersonclose":
                // 添加人员及档案信息
                this.addCalPersonCloseEvent(evt);
                break;
            default:
                break;
        }
    }

    /**
     * 如果是新增 添加默认分录数据
     */
    private void initPersonFieldEntry() {
        IDataModel dataModel = this.getModel();
        // The batch row API used below exists only on AbstractFormDataModel, so other model types
        // are skipped.
        if (!(dataModel instanceof AbstractFormDataModel)) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
        DynamicObjectCollection personFieldEntry = this.getModel().getEntryEntity("payrolllist");
        List<Map<String, Object>> defaultPersonFieldList = CalResultTplServiceHelper.getDefaultPersonFieldList();
        Long id = (Long) dataModel.getDataEntity().getLong("id");
        if (SWCListUtils.isEmpty(personFieldEntry) && id == 0) {
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter();
            // @formatter:off
            String[] columns = { "fieldsource", "fieldname", "fieldtype", "field",
                "fieldnumber","perruleobj"
            };
            // @formatter:on
            for (String column : columns) {
                // Column order here fixes the position of each value in the rows built below; both
                // must be changed together.
                valueSetter.addField(column);
            }
            for (Map<String, Object> fieldMap : defaultPersonFieldList) {
                valueSetter
                    .addRow(new Object[] {fieldMap.get("fieldsource"), fieldMap.get("fieldname"), fieldMap.get("fieldtype"),
                        fieldMap.get("field"), fieldMap.get("fieldnumber"),fieldMap.get("perruleobj")});
            }
            model.batchCreateNewEntryRow("payrolllist", valueSetter);
            model.endInit();
            this.getView().updateView("payrolllist");
        }
    }

    /**
     * Rebuilds the person field grid from the rows returned by the selector. An empty or null
     * return leaves the grid unchanged. Aliases are kept across the rebuild by matching the
     * existing fieldnumber with the returned number.
     */
    private void addCalPersonCloseEvent(ClosedCallBackEvent evt) {
        @SuppressWarnings("unchecked")
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }
        DynamicObjectCollection calPersonDatas = this.getModel().getEntryEntity("payrolllist");
        // 如果分录数据已存在
        if (calPersonDatas != null && calPersonDatas.size() != 0) {
            // 变更前的数据
            Map<String, ILocaleString> aliasMap = new HashMap<>(16);
            // If two existing rows share a fieldnumber, the later row's alias overwrites the
            // earlier one in the map.
            for (DynamicObject calPersonObj : calPersonDatas) {
                aliasMap.put(calPersonObj.getString("fieldnumber"), calPersonObj.getLocaleString("alias"));
            }
            // 删除原先所有数据
            this.getModel().deleteEntryData("payrolllist");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter();
            // @formatter:off
            String[] columns = { "fieldsource", "fieldname", "fieldtype", "field",
                "fieldnumber", "perruleobj", "alias" };
            // @formatter:on
            for (String column : columns) {
                valueSetter.addField(column);
            }
            for (DynamicObject dataObj : itemDatas) {
                // Example: existing rows A with alias X and B; selector returns A and C. The new
                // grid holds A with alias X and C with no alias, and B is gone.
                String number = (String) dataObj.get("number");
                ILocaleString alias = aliasMap.get(number);
                if (alias != null) {
                    // 之前有别名 就给回原来的
                    valueSetter.addRow(new Object[] {dataObj.get("fieldsource"), dataObj.get("itemname"),
                        dataObj.get("itemcategory"), dataObj.get("field"), dataObj.get("number"),
                        dataObj.get("perruleobj"), alias});
                } else {
                    valueSetter.addRow(new Object[] {
                            dataObj.get("fieldsource"), dataObj.get("itemname"), dataObj.get("itemcategory"),
                            dataObj.get("field"), dataObj.get("number"), dataObj.get("perruleobj"), null});
                }
            }
            model.batchCreateNewEntryRow("payrolllist", valueSetter);
            model.endInit();
            this.getView().updateView("payrolllist");
        } else {
            // An empty grid has no aliases to keep, so the alias column is left out and only the
            // six base columns are written.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter();
            // @formatter:off
            String[] columns = { "fieldsource", "fieldname", "fieldtype", "field",
                "fieldnumber", "perruleobj" };
            // @formatter:on
            for (String column : columns) {
                valueSetter.addField(column);
            }
            for (DynamicObject dataObj : itemDatas) {
                valueSetter
                    .addRow(new Object[] {dataObj.get("fieldsource"), dataObj.get("itemname"), dataObj.get("itemcategory"),
                        dataObj.get("field"), dataObj.get("number"), dataObj.get("perruleobj")});
            }
            model.batchCreateNewEntryRow("payrolllist", valueSetter);
            model.endInit();
            this.getView().updateView("payrolllist");
        }
    }

    /**
     * 添加项目返回调用
     * 
     * @param evt 关闭回调事件
     */
    public void addItemCloseEvent(ClosedCallBackEvent evt) {
        @SuppressWarnings("unchecked")
        DynamicObjectCollection itemDatas = (DynamicObjectCollection) evt.getReturnData();
        if (itemDatas == null || itemDatas.size() == 0) {
            return;
        }
        // 已有分录数据
        DynamicObjectCollection resultContentDatas = this.getModel().getEntryEntity("resultlist");
        if (resultContentDatas != null && resultContentDatas.size() != 0) {
            // 变更前的数据
            Map<String, ILocaleString> aliasMap = new HashMap<>(16);
            for (DynamicObject dataObj : resultContentDatas) {
                // Items are keyed by their unique code rather than their number, so an alias
                // follows the item only when the selector returns the same unique code.
                String resultUnicode = dataObj.getString("itemunicodeid");
                aliasMap.put(resultUnicode, dataObj.getLocaleString("resultalias"));
            }
            // 删除原先所有数据
            this.getModel().deleteEntryData("resultlist");
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter();
            // @formatter:off
            String[] columns = { "itemnumber", "itemunicodeid", "itemcategory", "itemname","resultalias"};
            // @formatter:on
            for (String column : columns) {
                valueSetter.addField(column);
            }
            for (DynamicObject dataObj : itemDatas) {
                String uniqueCode = (String) dataObj.get("itemunicodeid");
                ILocaleString alias = aliasMap.get(uniqueCode);
                if (alias != null) {
                    // 之前有别名 就给回原来的
                    valueSetter.addRow(new Object[] {dataObj.get("itemnumber"), uniqueCode, dataObj.get("itemcategory"),
                        dataObj.get("itemname"), alias});
                } else {
                    valueSetter.addRow(new Object[] {dataObj.get("itemnumber"), uniqueCode, dataObj.get("itemcategory"),
                        dataObj.get("itemname"), null});
                }
            }
            model.batchCreateNewEntryRow("resultlist", valueSetter);
            model.endInit();
            this.getView().updateView("resultlist");
        } else {
            // An empty grid needs no alias column; rows are written with just the four item
            // columns.
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            model.beginInit();
            TableValueSetter valueSetter = new TableValueSetter();
            // @formatter:off
            String[] columns = { "itemnumber", "itemunicodeid", "itemcategory", "itemname"};
            // @formatter:on
            for (String column : columns) {
                valueSetter.addField(column);
            }
            for (DynamicObject dataObj : itemDatas) {
                valueSetter
                    .addRow(new Object[] {dataObj.get("itemnumber"), dataObj.get("itemunicodeid"), dataObj.get("itemcategory"),
                        dataObj.get("itemname")});
            }
            model.batchCreateNewEntryRow("resultlist", valueSetter);
            model.endInit();
            this.getView().updateView("resultlist");
        }
    }

    /**
     * 添加薪资结果表内容
     */
    private void openResultContentAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calitemselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(ResManager.loadKDString("添加项目", "CalResultTempleteBaseEdit_8", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "additemclose"));
        // Area type and country id are passed as string custom parameters. The country id is sent
        // as the text of a long, for example "1000".
        showParameter.setCustomParam("areatype", this.getModel().getDataEntity().getString("areatype"));
        showParameter.setCustomParam("country", String.valueOf(this.getModel().getDataEntity().getLong("country.id")));
        this.getView().showForm(showParameter);
    }

    /**
     * 添加核算人员及档案信息
     */
    private void openCalPersonAddItem() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonselect");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setParentPageId(this.getView().getPageId());
        showParameter.setCaption(
            ResManager.loadKDString("添加人员及档案信息", "CalResultTempleteBaseEdit_9", "swc-hsas-formplugin", new Object[0]));
        showParameter.setCloseCallBack(new CloseCallBack(this, "addcalpersonclose"));
        // Passes the same area parameters as the item selector, so both selectors receive
        // identical area context from the header.
        showParameter.setCustomParam("areatype", this.getModel().getDataEntity().getString("areatype"));
        showParameter.setCustomParam("country", String.valueOf(this.getModel().getDataEntity().getLong("country.id")));
        this.getView().showForm(showParameter);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 获取当前操作字段的key
        String fieldKey = event.getProperty().getName();
        // 按组织及国家/地区过滤薪资核算组
        if (SWCStringUtils.equals(fieldKey, "payrollgroups")) {
            // Payroll groups offered in the F7 list are always limited to the template's current
            // organization id.
            event.addCustomQFilter(new QFilter("org", "=", this.getModel().getDataEntity().getLong("org.id")));
            String areaType = this.getModel().getDataEntity().getString(FIELD_AREATYPE);
            // A country filter from AreaHelper is added only when the area type value is "2";
            // other area types are filtered by organization alone.
            if(SWCStringUtils.equals(areaType, "2")){
                long countryId = this.getModel().getDataEntity().getLong(FIELD_COUNTRY+".id");
                // 数据过滤器设置
                event.addCustomQFilter(
                        AreaHelper.addCountryFilter(countryId));
            }
        }
    }

    /**
     * Shows the highlight colour field and makes it mandatory exactly when ishighlight is true.
     * Turning the option off also clears any chosen colour, so no hidden colour is saved.
     */
    private void setHighLightColor() {
        Boolean isHighLightColor = (Boolean) this.getModel().getValue("ishighlight");
        this.getView().setVisible(isHighLightColor, new String[] {"highlightcolor"});
        ((FieldEdit) this.getControl("highlightcolor")).setMustInput(isHighLightColor);
        if (!isHighLightColor) {
            this.getModel().setValue("highlightcolor", null);
        }
        this.getView().updateView("highlightcolor");
    }
}
