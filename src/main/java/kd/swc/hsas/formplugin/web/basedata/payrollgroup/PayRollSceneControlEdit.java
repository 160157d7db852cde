/*
 * Drives the payroll-scene entry grid on a payroll group form. The add_items operation opens a
 * multi-select list of scenes, filtered by the form's country and org. Its close callback rebuilds
 * the entry: rows still selected keep their values, and newly picked scenes are appended. Paste
 * and value-change handlers clear the payslip rule cells of any row that does not publish
 * payslips. lockCellIfNeeded runs after every bind, paste and rebuild so that each row's enabled
 * columns match its scene. A country change wipes all rows, because the selectable scenes depend
 * on the country.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.swc.hsas.business.payrollgrp.helper.PayRollGrpHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.common.enums.HSASErrInfoEnum;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 适用场景
 */
public final class PayRollSceneControlEdit extends AbstractBasePlugIn implements EntryGridBindDataListener, EntryGridSetRowDataListener {

    /**
     * Operation key that beforeDoOperation dispatches on; it is also registered as a click
     * listener.
     */
    private static final String ADD_PAY_ROLL_SCENE = "add_items";
    /**
     * Holds the same key as the "payrollsceneentry" literals used elsewhere in this class, so the
     * two must stay identical.
     */
    private static final String PAY_ROLL_SCENE_ENTRY = "payrollsceneentry";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { ADD_PAY_ROLL_SCENE });
        // Registers this plugin so that entryGridBindData and entryGridSetRowData are called for
        // the scene grid.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("payrollsceneentry");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);
    }

    @Override
    public void initialize() {
        // 场景分录默认不自动加行
        EntryGrid entryGrid = (EntryGrid) this.getControl("payrollsceneentry");
        IPageCache pageCache = entryGrid.getView().getPageCache();
        if (pageCache != null) {
            // Pasting therefore fills only existing rows; entryGridSetRowData likewise skips any
            // pasted row index at or beyond the entry size.
            pageCache.put("BOS.setRowDataByNumberAutoAddRow", Boolean.FALSE.toString());
        }
    }

    @Override
    public void setView(IFormView view) {
        super.setView(view);
        SWCPayRollSceneService.createInstance().lockCommonFields(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        switch (formOperate.getOperateKey()) {
            // openPayRollSceneView may cancel the operation when country or org is still empty.
            case ADD_PAY_ROLL_SCENE:
                openPayRollSceneView(args);
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Applies the per-row enable rules before the form is bound, and entryGridBindData applies
        // them again when the grid itself binds.
        lockCellIfNeeded();
    }

    /**
     * 分录数据绑定事件
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent entryGridBindDataEvent) {
        lockCellIfNeeded();
    }

    /**
     * 粘贴分录后触发
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // Maps each pasted column key to (row index, value) tuples. This map is shared with the
        // paste handling that runs afterwards, so removing keys here keeps those columns from
        // being written again.
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();

        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        // 适用场景列不参与粘贴
        columnMap.remove("payrollscene");
        // 粘贴内容的行的行id与列的对应关系
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);

        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("payrollsceneentry");
        // beginInit suppresses propertyChanged for the setValue calls below, so the payslip rules
        // are applied here directly rather than by the lssuepayslip branch.
        getModel().beginInit();
        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {
            if (customColumnEntry.getKey() == null || customColumnEntry.getKey() >= entryEntity.size()) {
                continue;
            }
            Integer index = customColumnEntry.getKey();
            DynamicObject entity = entryEntity.get(index);
            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
            //是否发布工资条
            boolean publishSalSlipSwitchExists = cellsInCurrRow.containsKey("lssuepayslip");
            String publishSalSlipVal;
            if (!publishSalSlipSwitchExists) {
                //粘贴时此列不存在时，取原来分录的值。
                publishSalSlipVal = entity.getString("lssuepayslip");
            } else {
                publishSalSlipVal = (String) cellsInCurrRow.get("lssuepayslip");
            }
            // The switch is written only when it was pasted; otherwise the stored value is kept
            // and only used to decide the rules below.
            if (publishSalSlipSwitchExists) {
                getModel().setValue("lssuepayslip", publishSalSlipVal, index);
            }
            // Only the exact string "1" means publish; a pasted "0", an empty cell or any other
            // value clears both rule cells of the row.
            Boolean needPublisSalSlip = "1".equals(publishSalSlipVal);
            // 不发布工资条时，去掉工资条发布规则及工资条查看规则
            if (!needPublisSalSlip) {
                getModel().setValue("releasesalaryslip", null, index);
                getModel().setValue("salaryslipview", null, index);
                // Drops this row's pasted salaryslipview value so the later paste handling does
                // not refill the cell just cleared; values for other rows stay.
                List<Tuple<Integer, Object>> salSlipViewTuples = columnMap.get("salaryslipview");
                if (salSlipViewTuples != null && !salSlipViewTuples.isEmpty()) {
                    salSlipViewTuples.removeIf(salSlipViewTuple -> index.equals(salSlipViewTuple.item1));
                }
            } else {
                // Taken straight from the pasted cells; the stored rule is kept when that column
                // was not part of the paste.
                String releaseSalSlip = (String) cellsInCurrRow.get("releasesalaryslip");
                if (cellsInCurrRow.containsKey("releasesalaryslip")) {
                    getModel().setValue("releasesalaryslip", releaseSalSlip, index);
                }
            }
            // 工资条规则列是否可编辑
            getView().setEnable(needPublisSalSlip, index, "releasesalaryslip", "salaryslipview");
        }
        // Because events were suppressed, the grid is refreshed explicitly. lockCellIfNeeded then
        // runs last so that rows of a non-common scheme are disabled again after the loop enabled
        // them.
        getModel().endInit();
        getView().updateView(PAY_ROLL_SCENE_ENTRY);
        lockCellIfNeeded();
        // 处理完后，移除【是否发布工资条、发布工资条】列的值，后续通用方法中不对这几列重新赋值
        columnMap.remove("lssuepayslip");
        columnMap.remove("releasesalaryslip");
    }

    /**
     * 值变更事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        if (SWCArrayUtils.isEmpty(args.getChangeSet())) {
            return;
        }
        // Only the first change is inspected by the country, prorationcal and issalaryslipsum
        // branches; the lssuepayslip branch walks the whole change set.
        ChangeData changeData = args.getChangeSet()[0];
        if(changeData == null){
            return;
        }
        switch (args.getProperty().getName()) {
            case "country": {
                DynamicObject newDyObj;
                DynamicObject oldDyObj;
                // Returns only when both old and new values are set and share an id. Clearing the
                // country, or setting it for the first time, also deletes every scene row.
                if ((newDyObj = (DynamicObject) changeData.getNewValue()) != null
                        && (oldDyObj = (DynamicObject) changeData.getOldValue()) != null
                        && (newDyObj.getLong("id") == oldDyObj.getLong("id"))) {
                    return;
                }
                getModel().deleteEntryData("payrollsceneentry");
                break;
            }
            case "prorationcal": {
                String prorationCal = (String) changeData.getNewValue();
                int parentRowIndex = args.getChangeSet()[0].getParentRowIndex();
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                // Turning proration off ("0") clears that row's proration rule; any other value
                // leaves the rule untouched.
                if ("0".equals(prorationCal)) {
                    getModel().setValue("prorationgenrule", null, rowIndex, parentRowIndex);
                }
                break;
            }
            case "lssuepayslip":
                //不发布工资条时清空工资条规则
                for (ChangeData currChangeData : args.getChangeSet()) {
                    if (currChangeData == null) {
                        continue;
                    }
                    Boolean visible = "1".equals(currChangeData.getNewValue());
                    int rowIndex = currChangeData.getRowIndex();
                    if (!visible) {
                        getModel().beginInit();
                        getModel().setValue("releasesalaryslip", null, rowIndex);
                        getModel().setValue("salaryslipview", null, rowIndex);
                        getModel().endInit();
                    }
                }
                // Re-evaluates which cells are editable, then redraws the grid because the values
                // above were set silently.
                lockCellIfNeeded();
                getView().updateView(PAY_ROLL_SCENE_ENTRY);
                break;
            case "issalaryslipsum": {
                // 打开【企业将汇总工资数据作为工资总额】开关时，若分录及适用场景中均未打开“是否发布工资条”，则给出提示
                if (!Boolean.TRUE.equals(changeData.getNewValue())) {
                    break;
                }
                DynamicObjectCollection payRollSceneEntry = (DynamicObjectCollection) getModel().getEntryEntity(PAY_ROLL_SCENE_ENTRY);
                boolean existsOpenSwitch = false;
                boolean allCloseSwitch = true;
                List<Long> payRollSceneIds = new ArrayList<>(payRollSceneEntry.size());
                // existsOpenSwitch becomes true if any row is "1"; allCloseSwitch stays true only
                // if every row is "0"; rows with an empty value fall back to their scene's own
                // setting. Example: rows "0" and "" give false/false with one scene id to query.
                // An empty entry leaves allCloseSwitch true and warns.
                for (DynamicObject sceneEntry : payRollSceneEntry) {
                    String publishSalSlip = sceneEntry.getString("lssuepayslip");
                    existsOpenSwitch = existsOpenSwitch || "1".equals(sceneEntry.getString("lssuepayslip"));
                    allCloseSwitch = allCloseSwitch && "0".equals(publishSalSlip);
                    if (SWCStringUtils.isEmpty(publishSalSlip)) {
                        payRollSceneIds.add(sceneEntry.getLong("payrollscene.id"));
                    }
                }
                if (existsOpenSwitch) {
                    break;
                }
                // 分录中未设置的适用场景，查询其自身的“是否发布工资条”设置
                HRBaseServiceHelper helper = new HRBaseServiceHelper("hsas_payrollscene");
                QFilter filter = new QFilter("id", "in", payRollSceneIds);
                // 启用、已审核，“是否发布工资条”为“打开”
                filter.and("enable", "=", "1");
                filter.and("status", "=", "C");
                filter.and("datastatus", "=", "1");
                filter.and("lssuepayslip", "=", "1");
                // When every row is explicitly "0", the short-circuit skips the query and warns
                // directly; otherwise it warns only if none of the collected scenes is enabled,
                // approved and publishing.
                if (allCloseSwitch || !helper.isExists(filter)) {
                    this.getView().showTipNotification(HSASErrInfoEnum.PAYROLL_GROUP_ERROR_WHEN_OPEN_SAL_SUM_SWITCH.getMsg());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 弹层回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }
        List<Long> newSelectedPkIdList = null;
        // Return data of any other type leaves the list null, so the entry is left unchanged.
        if (returnData instanceof ListSelectedRowCollection) {
            newSelectedPkIdList = ((ListSelectedRowCollection) returnData).stream()
                    .map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        }
        String actionId = closedCallBackEvent.getActionId();
        // The action id must match the one given to the CloseCallBack in openPayRollSceneView.
        if (newSelectedPkIdList != null && "hsas_payrollscene".equals(actionId)) {
            updateEntryEntity(newSelectedPkIdList);
        }
    }

    /**
     * 打开选择适用场景界面
     */
    private void openPayRollSceneView(BeforeDoOperationEventArgs args) {
        IDataModel model = getModel();
        if (model.getValue("country") == null) {
            showCountryMustInputInfo();
            // Cancelling the operation stops the list from opening until country and then org are
            // filled.
            args.setCancel(true);
            return;
        }
        if (model.getValue("org") == null) {
            showOrgMustInputInfo();
            args.setCancel(true);
            return;
        }
        // The true argument makes the list multi-select, and the callback receives every chosen
        // row.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_payrollscene", true);
        showParameter.setHasRight(true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollscene"));
        QFilter sceneQFilter = getPayRollSceneQFilter();
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(sceneQFilter.toArray()), null));
        // Pre-checks the scenes already in the entry. Since updateEntryEntity treats the returned
        // list as the complete selection, an unchecked scene loses its row.
        Object[] selectedPayRollSceneIdArr = getSelectedPayRollSceneIdArr();
        if (!SWCArrayUtils.isEmpty(selectedPayRollSceneIdArr)) {
            showParameter.setSelectedRows(selectedPayRollSceneIdArr);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 获取适用场景查询条件
     */
    private QFilter getPayRollSceneQFilter() {
        //启用 已审核
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        // 国家地区、薪资业务单元、当前版本=是
        DynamicObject dataEntity = this.getModel().getDataEntity();
        filter.and(AreaHelper.addCountryFilter(dataEntity.getLong("country.id")));
        filter.and("org", "=", dataEntity.getLong("org.id"));
        filter.and("iscurrentversion", "=", Boolean.TRUE);
        return filter;
    }

    /**
     * 获取已选择的适用场景信息
     */
    private Object[] getSelectedPayRollSceneIdArr() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("payrollsceneentry");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return new Object[0];
        }
        // Reuses the list filter, so a row whose scene no longer matches it is not pre-checked,
        // and confirming the list then drops that row.
        List<Long> sceneIdList = (List) entryEntity.stream().map(dyObj -> dyObj.getLong("payrollscene.id")).collect(Collectors.toList());
        if (SWCListUtils.isEmpty(sceneIdList)) {
            return new Object[0];
        }
        QFilter sceneQFilter = getPayRollSceneQFilter();
        sceneQFilter.and("id", "in", sceneIdList);
        return PayRollGrpHelper.queryPayRollSceneList(sceneQFilter);
    }

    /**
     * 请先维护国家/地区
     */
    private void showCountryMustInputInfo() {
        String detailErrMsg = ResManager.loadKDString("请先维护国家/地区。", "PayRollSceneControlEdit_0", "swc-hsas-formplugin",
                new Object[0]);
        this.getView().showTipNotification(detailErrMsg);
    }

    /**
     * 请先维护薪资业务单元。
     */
    private void showOrgMustInputInfo() {
        String detailErrMsg = ResManager.loadKDString("请先维护薪资业务单元。", "PayRollSceneControlEdit_1", "swc-hsas-formplugin",
                new Object[0]);
        this.getView().showTipNotification(detailErrMsg);
    }

    /**
     * 更新适用场景分录列表
     */
    private void updateEntryEntity(List<Long> newSelectedPkIdList) {
        // The cast is needed for batchCreateNewEntryRow, which the rebuild below uses.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("payrollsceneentry");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        //移除未被选中的适用场景
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldPayRollSceneId = entryDyObj.getLong("payrollscene.id");
            if (!newSelectedPkIdList.contains(oldPayRollSceneId)) {
                // Rows whose scene was not returned by the list are dropped.
                iterator.remove();
                continue;
            }
            //id 已存在，从新添加的列表删除
            newSelectedPkIdList.remove(oldPayRollSceneId);
        }
        TableValueSetter vs = new TableValueSetter();
        //先写回保留的分录，再追加新选择的适用场景
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            // Values are copied before deleteEntryData, which would otherwise discard them;
            // continuing the example, B becomes row 0 with its settings.
            vs.set("payrollscene", lastDyObj.getLong("payrollscene.id"), index);
            vs.set("callistview", lastDyObj.getLong("callistview.id"), index);
            vs.set("lssuepayslip", lastDyObj.getString("lssuepayslip"), index);
            vs.set("releasesalaryslip", lastDyObj.getString("releasesalaryslip"), index);
            vs.set("salaryslipview", lastDyObj.getLong("salaryslipview.id"), index);
            vs.set("prorationcal", lastDyObj.getString("prorationcal"), index);
            vs.set("prorationgenrule", lastDyObj.getLong("prorationgenrule.id"), index);
            index++;
        }
        for (Long newPayRollSceneId : newSelectedPkIdList) {
            vs.set("payrollscene", newPayRollSceneId, index);
            // New rows start with proration off; C becomes row 1 with every other column empty.
            vs.set("prorationcal", "0", index);
            index++;
        }

        model.deleteEntryData("payrollsceneentry");
        model.batchCreateNewEntryRow("payrollsceneentry", vs);
        model.endInit();
        // Rebuilt rows need their enable state reapplied before the grid is redrawn.
        lockCellIfNeeded();
        this.getView().updateView("payrollsceneentry");
    }

    /**
     * 非通用方案的适用场景，工资条相关列不可编辑；否则按是否发布工资条控制
     */
    private void lockCellIfNeeded() {
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection(PAY_ROLL_SCENE_ENTRY);
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            // seq is 1-based, while setEnable takes a 0-based row index.
            int index = entry.getInt("seq") - 1;
            Long schemeId = entry.getLong("payrollscene.schemeaftercal.id");
            // A scene whose post-calculation scheme is not COMMON_SCHEME_ID has all three payslip
            // columns locked, whatever value they hold.
            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeId) != 0) {
                this.getView().setEnable(false, index, "lssuepayslip", "releasesalaryslip", "salaryslipview");
                continue;
            }
            // For the common scheme, the switch itself stays editable, and the two rule columns
            // follow it.
            Boolean needPublisSalSlip = "1".equals(entry.getString("lssuepayslip"));
            // 工资条规则列
            this.getView().setEnable(needPublisSalSlip, index, "releasesalaryslip", "salaryslipview");
        }
    }
}
