/*
 * Drives a form for setting up and previewing which employees a payroll run would pick up. The
 * user chooses a payroll group, then a payroll scene, then a period, and edits a grid with one row
 * per calculation style, holding an attach condition and a set of business items. Picking a scene
 * reloads the grid from the scene's JSON group content. The confirm operation checks the rows,
 * builds a pre-run CalPayRollTaskVO and opens a list limited to the persons that could be added.
 * Custom pickers replace several standard F7 lookups and return through closedCallBack by action
 * id, and every grid rebuild, bind or edit reapplies the per-row lock on the business-item cell.
 */
package kd.swc.hsas.formplugin.web.basedata.personrule;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.EntryGridSetRowDataEvent;
import kd.bos.form.control.events.EntryGridSetRowDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.swc.hsas.business.payrollscene.helper.SWCPayRollSceneHelper;
import kd.swc.hsas.business.payrolltask.helper.PayRollTaskHelper;
import kd.swc.hsas.business.payrolltask.service.PayRollTaskService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCEntryEntityCopyUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTaskVO;
import kd.swc.hsbp.common.vo.SceneGroupVO;
import kd.swc.hsbp.common.vo.SceneRuleVO;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 人员预览设置界面插件
 */
public final class CalPreviewPersonCfgListPlugin extends SWCDataBaseList implements BeforeF7SelectListener,
    EntryGridBindDataListener, EntryGridSetRowDataListener {
    /**
     * Operation key that triggers row validation and then opens the person preview.
     */
    private static final String DONOTHING_CONFIRM = "donothing_confirm";
    /**
     * Period field key; cleared whenever the payroll group or payroll scene changes.
     */
    private static final String KEY_PERIOD = "period";
    /**
     * Operation key that opens the calculation style picker, whose result is merged into the grid.
     */
    private static final String ADD_SALARY_CAL_STYLE = "add_salary_cal_cstyle";

    private static final Log LOGGER = LogFactory.getLog(CalPreviewPersonCfgListPlugin.class);

    /**
     * Routes F7 events of the group, scene and business-item fields to beforeF7Select, which swaps
     * in custom pickers. Also registers this plugin for grid binding and row-set events, so the
     * business-item lock is reapplied whenever rows are bound or written in bulk.
     */
    @Override
    public void registerListener(EventObject e) {
        // 薪资核算组
        BasedataEdit control = (BasedataEdit)this.getView().getControl("payrollgroup");
        control.addBeforeF7SelectListener(this);
        // 薪资方案
        BasedataEdit scene = (BasedataEdit)this.getView().getControl("payrollscene");
        scene.addBeforeF7SelectListener(this);
        // 增加业务项目f7
        BasedataEdit bizData = (BasedataEdit)this.getView().getControl("calbordermulbd");
        bizData.addBeforeF7SelectListener(this);

        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addDataBindListener(this);
        entryGrid.addSetRowDataListener(this);

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The check runs after the operation, and any early return below keeps the preview page
        // from opening.
        if (SWCStringUtils.equals(DONOTHING_CONFIRM, operateKey)) {
            // 执行前检查
            // 亲输入的是1，则校验业务项目不能为空
            DynamicObjectCollection entryColl =
                this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            if (entryColl == null || entryColl.isEmpty()) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("“常用筛选设置”必填，请至少填写一行数据。", "CalPreviewPersonCfgListPlugin_0", "swc-hsas-formplugin"));
                return;
            }
            // Messages use 1-based row numbers: the second row with attachcondition "1" and no
            // business items is reported as row 2.
            for (int i = 0; i < entryColl.size(); i++) {
                DynamicObject entry = (DynamicObject)entryColl.get(i);
                if ("1".equals(entry.getString("attachcondition"))
                    && SWCListUtils.isEmpty(entry.getDynamicObjectCollection("calbordermulbd"))) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("常用筛选第{0}行业务项目不允许为空。", "CalPreviewPersonCfgListPlugin_1",
                            "swc-hsas-formplugin", String.valueOf(i + 1)));
                    return;
                }
            }

            openPreRunPage();
        } else if (SWCStringUtils.equals(ADD_SALARY_CAL_STYLE, operateKey)) {
            openSalaryCalStyleBaseView();
        }
    }

    private void openSalaryCalStyleBaseView() {
        // 获取当前行
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        // The client's focused row becomes the model's current entry row before the picker opens.
        int currRowIndex = clientViewProxy.getEntryState("entryentity").getFocusRow();
        getModel().setEntryCurrentRowIndex("entryentity", currRowIndex);

        // Multi-select list of calculation styles shown under form id hsbp_allowreturnnullf7. Its
        // result returns under action id hsas_salarycalcstyle, which closedCallBack hands to
        // updateEntryEntity.
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("hsas_salarycalcstyle", true);
        showParameter.setFormId("hsbp_allowreturnnullf7");
        showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_salarycalcstyle"));
        // Only styles with salarycalstyle equal to "1" are listed; getSelectedSalaryCalStyleIdArr
        // uses the same condition, so preselection matches what the list can show.
        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        showParameter.setListFilterParameter(new ListFilterParameter(Arrays.asList(filter.toArray()), null));
        // Styles already in the grid are preselected, so unticking one removes its row in
        // updateEntryEntity.
        Object[] selectedSalaryCalStyleIdArr = getSelectedSalaryCalStyleIdArr();
        if (!SWCArrayUtils.isEmpty(selectedSalaryCalStyleIdArr)) {
            showParameter.setSelectedRows(selectedSalaryCalStyleIdArr);
        }

        this.getView().showForm(showParameter);
    }

    /**
     * Returns null for an empty grid, which the caller treats as nothing to preselect. Otherwise
     * it gathers each row's style id and passes the combined filter to SWCPayRollSceneHelper,
     * whose array becomes the selection.
     */
    private Object[] getSelectedSalaryCalStyleIdArr() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return null;
        }

        List<Long> salaryCalStyleList = entryEntity.stream().map(dyObj -> dyObj.getLong("salarycalcstyle.id")).collect(Collectors.toList());
        QFilter filter = new QFilter("salarycalstyle", "=", "1");
        filter.and("id", "in", salaryCalStyleList);

        return SWCPayRollSceneHelper.getValidCalSalaryStyleIdArr(filter);
    }

    @Override
    public void afterBindData(EventObject e) {
        // Period, scene and the advanced-condition controls start disabled; propertyChanged
        // enables them once the group or scene gets a value.
        this.getView().setEnable(Boolean.FALSE, "period", "payrollscene", "advconbaritemap", "advconbaritemap1");
    }

    /**
     * 打开预跑生成列表
     */
    private void openPreRunPage() {

        // Needs period, group and scene already chosen, because all task dates and ids are read
        // from them and the scene object is used without a null check. The task goes to
        // CalPersonHelper, and its person ids become an "in" filter on the preview list.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 执行预跑任务
        CalPayRollTaskVO taskVO = new CalPayRollTaskVO();
        taskVO.setEnddate(dataEntity.getDate("period.enddate"));
        taskVO.setStartdate(dataEntity.getDate("period.startdate"));
        taskVO.setTaxStartDate(dataEntity.getDate("period.taxstartdate"));
        taskVO.setTaxEndDate(dataEntity.getDate("period.taxenddate"));
        taskVO.setPeriodId(dataEntity.getLong("period.id"));
        taskVO.setPayrollgroupId(dataEntity.getLong("payrollgroup.id"));
        taskVO.setPayrollsceneId(dataEntity.getLong("payrollscene.id"));
        taskVO.setPayrollsceneVid(dataEntity.getLong("payrollscene.sourcevid"));
        taskVO.setExratedate(dataEntity.getDate("period.ratedate"));
        taskVO.setPaydate(dataEntity.getDate("period.paydate"));
        taskVO.setCountryId(dataEntity.getLong("payrollscene.country.id"));
        taskVO.setTrackerId(RequestContext.get().getCurrUserId());
        taskVO.setPre(true);
        taskVO.setPeriodTypeId(dataEntity.getLong("payrollscene.periodtype.id"));
        Date payRollDate = dataEntity.getDate("period.perioddate");
        // The month comes from period.perioddate, while the year comes from a different field,
        // period.periodyear.
        int month = SWCDateTimeUtils.getMonth(payRollDate);
        taskVO.setPayrollmonth(month);
        taskVO.setPayrollyear(SWCDateTimeUtils.getYear(dataEntity.getDate("period.periodyear")));

        // Rule content is read unchanged from the custom parameter "rulecontent" supplied by
        // whoever opened this form.
        taskVO.setRuleContent((String)this.getView().getFormShowParameter().getCustomParam("rulecontent"));
        // Groups are built from the grid as currently edited, not from the scene's stored content,
        // so unsaved row changes affect which persons are found.
        List<SceneGroupVO> groups = getGroups();
        taskVO.setGroups(groups);

        // 获取时间业务范围
        DynamicObject payrollSceneVInfo = dataEntity.getDynamicObject("payrollscene");

        taskVO.setEnableAtt(payrollSceneVInfo.getBoolean("isenableatt"));
        // The attendance range is requested only when the scene enables attendance; if the service
        // returns nothing, both attendance dates stay unset.
        if (payrollSceneVInfo.getBoolean("isenableatt")) {
            DynamicObject calPeriodObj = PayRollTaskService.createInstance().getAttDateRange(
                payrollSceneVInfo, dataEntity.getDynamicObject("period"), dataEntity.getDynamicObject("payrollscene.periodtype"));
            if (!SWCObjectUtils.isEmpty(calPeriodObj)) {
                taskVO.setAttStartDate(calPeriodObj.getDate("STARTDATE"));
                taskVO.setAttEndDate(calPeriodObj.getDate("ENDDATE"));
            }
        }

        // 获取人员
        List<Long> couldAddPersonList = CalPersonHelper.getCouldAddPersonList(taskVO);
        // The list form of hsas_calpersonprerunnew is shown under form id hsas_previewpersonlist.
        ListShowParameter form = ShowFormHelper.createShowListForm("hsas_calpersonprerunnew", true);
        form.setFormId("hsas_previewpersonlist");
        List<QFilter> qFilters = form.getListFilterParameter().getQFilters();
        // The id filter is appended to the list parameter's existing filter list, not set in place
        // of it.
        qFilters.add(new QFilter("id", "in", couldAddPersonList));
        form.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        form.setCustomParam("option", "hisversioninfo");
        this.getView().showForm(form);
    }

    /**
     * 元数据转成vo对象
     */
    private List<SceneGroupVO> getGroups() {
        // Always returns exactly one group with index 1 and name "default", holding one rule per
        // grid row in row order. A missing grid gives that group an empty rule list.
        // refreshEntryEntity reads only the first group of a scene, matching this single-group
        // shape.
        List<SceneGroupVO> groups = new ArrayList<>(10);
        DynamicObjectCollection entryColl =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        SceneGroupVO group = new SceneGroupVO();
        group.setIndex(1);
        group.setName(new LocaleString("default"));
        List<SceneRuleVO> rules = new ArrayList<>(10);
        if (entryColl != null) {
            for (DynamicObject entry : entryColl) {
                SceneRuleVO rule = new SceneRuleVO();
                rule.setAttachcondition(entry.getString("attachcondition"));
                rule.setCalcstyle(entry.getLong("salarycalcstyle.id"));
                DynamicObjectCollection mulbizItems = entry.getDynamicObjectCollection("calbordermulbd");
                // A row with no business-item collection leaves bizItems unset on its rule instead
                // of setting an empty list.
                if (mulbizItems != null) {
                    List<Long> bizItems =
                        mulbizItems.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                    rule.setBizItems(bizItems);
                }
                rules.add(rule);
            }
        }
        group.setRules(rules);
        groups.add(group);
        return groups;

    }

    /**
     * Dispatches on the action id given to each CloseCallBack opened by this plugin.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        switch (closedCallBackEvent.getActionId()) {
            case "hsas_payrollgrpschis":
                // Result of the scene history picker; only the first selected row is used.
                ListSelectedRowCollection returnData = (ListSelectedRowCollection)closedCallBackEvent.getReturnData();
                if (SWCObjectUtils.isEmpty(returnData)) {
                    return;
                }
                Long primaryKeyValue = (Long)returnData.get(0).getPrimaryKeyValue();
                // Setting payrollscene fires propertyChanged, which rebuilds the grid and clears
                // the period. The period filter for the returned period type is then applied, so
                // this order leaves the period empty but correctly filtered.
                Map<String, Long> resultMap = PayRollTaskHelper.querySceneAndGroupDetailInfoMap(primaryKeyValue);
                if (resultMap != null) {
                    this.getModel().setValue("payrollscene", resultMap.get("payrollscene"));
                    PayRollTaskService.createInstance().checkPeriodTypeInfoAndSetFilterForPeriod(this,
                        resultMap.get("periodtype"));
                }
                break;
            case "hsas_salarycalcstyle":
                updateEntryEntity(closedCallBackEvent.getReturnData());
                break;
            case "hsas_sencebizitemf7":
                Object f7ReturnData = closedCallBackEvent.getReturnData();
                if (f7ReturnData == null) {
                    return;
                }

                // Business items from the custom picker are set with no row index, so they go to
                // the model's current row of the grid.
                this.getView().getModel().setValue("calbordermulbd", f7ReturnData);
                break;
            default:
                break;

        }

    }

    /**
     * Merges the picker result into the grid. For example, rows styled [A, B] with picked [B, C]
     * drop A, keep B with its condition and items, and append C as a new row with attachcondition
     * "0". If two rows share a picked style, the second one no longer finds its id and is dropped,
     * so duplicates collapse to one row. The grid is then rebuilt by delete plus batch create
     * between beginInit and endInit.
     */
    private void updateEntryEntity(Object returnData) {
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)returnData;
        if (returnData == null) {
            return;
        }

        List<Long> newSalaryCalStyleIdList =
            listSelectedRowCollection.stream().map(pkId -> (Long)pkId.getPrimaryKeyValue()).collect(Collectors.toList());
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        model.beginInit();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        Iterator<DynamicObject> iterator = entryEntity.iterator();
        while (iterator.hasNext()) {
            DynamicObject entryDyObj = iterator.next();
            long oldSalaryCalStyleId = entryDyObj.getLong("salarycalcstyle.id");
            if (!newSalaryCalStyleIdList.contains(oldSalaryCalStyleId)) {
                iterator.remove();
            } else {
                // The long is boxed to Long, so remove(Object) is called here, not remove(int).
                // Removing kept ids leaves only the newly picked styles in the list.
                newSalaryCalStyleIdList.remove(oldSalaryCalStyleId);
            }
        }

        // Kept rows are copied into the setter before deleteEntryData discards them; index then
        // continues, so new styles follow the kept ones.
        TableValueSetter vs = new TableValueSetter();
        int index = 0;
        for (DynamicObject lastDyObj : entryEntity) {
            vs.set("salarycalcstyle", lastDyObj.getLong("salarycalcstyle.id"), index);
            lastDyObj.getString("attachcondition");
            vs.set("attachcondition", lastDyObj.getString("attachcondition"), index);
            vs.set("calbordermulbd", lastDyObj.getDynamicObjectCollection("calbordermulbd"), index);
            index++;
        }

        for (Long newSalaryCalStyleId : newSalaryCalStyleIdList) {
            vs.set("salarycalcstyle", newSalaryCalStyleId, index);
            vs.set("attachcondition", "0", index);
            index++;
        }
        // The whole grid is recreated from the setter, so row order becomes kept rows first, new
        // styles last.
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", vs);
        // 锁前端界面
        lockBizDataCellIfNeeded(null);
        model.endInit();
        // Needed because changes made in init mode are not pushed to the client on their own.
        this.getView().updateView("entryentity");
    }

    /**
     * Handles bulk writes into grid rows. For each row, attachcondition is normalised to "1" or
     * "0", and for "0" rows that row's business items are dropped from the event and the cell is
     * disabled. Finally attachcondition is removed from the event, since the normalised value has
     * already been written to the model.
     */
    @Override
    public void entryGridSetRowData(EntryGridSetRowDataEvent event) {
        // 如果常用性条件为0则锁住业务项目
        Map<String, List<Tuple<Integer, Object>>> columnMap = event.getValues();
        if (columnMap == null || columnMap.isEmpty()) {
            return;
        }
        // 考虑到下拉列表未进入setValue中，此处做特殊处理
        columnMap.remove("salarycalcstyle");
        // Regroups the column-keyed (row, value) tuples into a map from row index to that row's
        // column values.
        Map<Integer, Map<String, Object>> customColumnMap = SWCEntryEntityCopyUtils.getRowColumnVal(columnMap);
        DynamicObjectCollection entryEntity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        getModel().beginInit();
        for (Map.Entry<Integer, Map<String, Object>> customColumnEntry : customColumnMap.entrySet()) {
            if (customColumnEntry.getKey() == null || customColumnEntry.getKey() > entryEntity.size()) {
                continue;
            }
            Integer index = customColumnEntry.getKey();
            DynamicObject entity = (DynamicObject)entryEntity.get(index);
            Map<String, Object> cellsInCurrRow = customColumnEntry.getValue();
            Object attachCond = cellsInCurrRow.get("attachcondition");
            String attachConditionVal;
            // Examples: " 1 " trims to "1"; null, a non-string or a blank value falls back to the
            // row's stored value; any other text such as "2" ends up as "0".
            if (!(attachCond instanceof String) || (attachConditionVal = ((String)attachCond).trim()).length() == 0) {
                attachConditionVal = entity.getString("attachcondition");
            }
            Boolean hasBizData = "1".equals(attachConditionVal);
            attachConditionVal = hasBizData ? "1" : "0";
            // 如果是0
            if (!hasBizData) {
                getModel().setValue("calbordermulbd", null, index);
                // Tuples for this row are removed from the event so business items are not applied
                // to a row whose condition is "0".
                List<Tuple<Integer, Object>> bizDataTuples = columnMap.get("calbordermulbd");
                if (bizDataTuples != null && !bizDataTuples.isEmpty()) {
                    bizDataTuples.removeIf(bizDataTuple -> index.equals(bizDataTuple.item1));
                }
            }
            // Written between beginInit and endInit, so the change does not go back through
            // propertyChanged's attachcondition branch.
            getModel().setValue("attachcondition", attachConditionVal, index);
            // 按行锁定
            getView().setEnable(hasBizData, index, "calbordermulbd");
        }
        getModel().endInit();
        this.getView().updateView("entryentity");
        // 锁前端界面
        lockBizDataCellIfNeeded(null);
        // Keeps the raw event values from overwriting the normalised ones already stored.
        columnMap.remove("attachcondition");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Each case adjusts or replaces the standard lookup for the field being opened.
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "payrollgroup": {
                // 过滤套账权限和业务范围
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                    "hsas_payrollgrp", "47150e89000000ac");
                // Unless the user has permission on all orgs, payroll groups are limited to orgs
                // returned by the permission check.
                if (!permOrgs.hasAllOrgPerm()) {
                    QFilter qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
                    beforeF7SelectEvent.addCustomQFilter(qFilter);
                }

                // 过滤 国家地区
                String areaType = (String)this.getView().getFormShowParameter().getCustomParam("areatype");
                // Custom parameters are read as strings; the country filter applies only when
                // areatype is "2" and country is present, and country must parse as a long.
                String countryId = (String)this.getView().getFormShowParameter().getCustomParam("country");
                if (!SWCObjectUtils.isEmpty(countryId) && "2".equals(areaType)) {
                    // 按国家地区
                    beforeF7SelectEvent.addCustomQFilter(AreaHelper.addCountryFilter(Long.parseLong(countryId)));
                }
                break;
            }
            case "payrollscene":
                // 打开特殊f7
                beforeF7SelectEvent.setCancel(true);
                // The standard lookup is always cancelled; the scene history list opens only when
                // a payroll group with a nonzero id is selected, otherwise nothing opens.
                DynamicObject payRollGrpDyObj;
                long payRollGrpId;
                // The group's scene list is requested for today's date, passed through
                // SWCDateTimeUtils.getDateWithoutMinTs.
                if ((payRollGrpDyObj = (DynamicObject)this.getModel().getValue("payrollgroup")) != null
                    && (payRollGrpId = payRollGrpDyObj.getLong("id")) != 0) {
                    ListShowParameter showParameter = PayRollTaskService.createInstance()
                        .getPayRollGroupEntityInfoShowParameter(payRollGrpId,
                            SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
                    showParameter.setCloseCallBack(new CloseCallBack(this, "hsas_payrollgrpschis"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "calbordermulbd":
                // Ids already chosen on the current row are passed to the picker for preselection;
                // the cast value is used without a null check.
                DynamicObjectCollection bizItems =
                        (DynamicObjectCollection)this.getView().getModel().getValue("calbordermulbd");
                Set<Long> selectedBizItemIdSet = bizItems.stream().map(bizItem -> bizItem
                        .getDynamicObject("fbasedataid")
                        .getLong("id")).collect(Collectors.toSet());
                openAllBizItemView(selectedBizItemIdSet);
                // The standard lookup is cancelled after the custom business-item view has been
                // requested.
                beforeF7SelectEvent.setCancel(true);
                break;

            default:
                break;
        }
    }

    /**
     * 根据常用筛选的选项，对是否锁单元格做判断
     */
    private void lockBizDataCellIfNeeded(int[] needLockRows) {
        // The argument is not read: every row is processed, and its business-item cell is enabled
        // only when attachcondition is "1".
        IFormView view = this.getView();
        DynamicObjectCollection entryEntity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (SWCListUtils.isEmpty(entryEntity)) {
            return;
        }
        for (DynamicObject entry : entryEntity) {
            // seq is 1-based and setEnable takes a 0-based row, so seq 3 maps to row 2.
            int seq = entry.getInt("seq") - 1;
            Boolean enable = "1".equals(entry.getString("attachcondition"));
            view.setEnable(enable, seq, "calbordermulbd");
        }
    }

    @Override
    public void entryGridBindData(EntryGridBindDataEvent event) {
        // Reapplies the row locks after each bind, because bound cells do not keep their enable
        // state on their own.
        lockBizDataCellIfNeeded(null);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is examined.
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            case "payrollscene":
                // A new scene reloads the grid from its rules, or empties it when cleared. The
                // advanced-condition controls and the period are enabled only while a scene is
                // set, and the period is cleared because it depends on the scene.
                refreshEntryEntity();
                if (changeData.getNewValue() == null) {
                    this.getView().setEnable(Boolean.FALSE, "advconbaritemap", "advconbaritemap1");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "advconbaritemap", "advconbaritemap1");
                }
                this.getModel().setValue(KEY_PERIOD, null);
                this.getView().setEnable(null != changeData.getNewValue(), KEY_PERIOD);
                break;
            case "payrollgroup":
                // Clearing scene and period cascades: clearing the scene fires the payrollscene
                // branch, which empties the grid; the scene field is enabled only while a group is
                // set.
                this.getModel().setValue(KEY_PERIOD, null);
                this.getModel().setValue("payrollscene", null);
                this.getView().setEnable(null != changeData.getNewValue(), "payrollscene");
                break;
            case "attachcondition":
                lockBizDataCellIfNeeded(null);
                // The changed row's business items are cleared whatever the new value is, after
                // the locks are refreshed.
                DynamicObject dynamicObject = getModel().getEntryRowEntity("entryentity", changeData.getRowIndex());
                clearBizDataIfLocked(dynamicObject);
                this.getView().updateView("entryentity");
            default:
                break;
        }
    }

    /**
     * Sets the field directly on the row object, not through the model, so no change event fires;
     * the caller refreshes the grid view.
     */
    private void clearBizDataIfLocked(DynamicObject currDyObj) {
        if (currDyObj == null) {
            return;
        }
        currDyObj.set("calbordermulbd", null);
    }

    /**
     * 更新下方计算设置列表的数据
     * 
     */
    private void refreshEntryEntity() {
        // Rebuilds the grid from the scene's groupcontent JSON using only the first group's rules.
        // Rows are created first with style and condition, then business items are set per row,
        // since setValue needs rows that already exist. Example: one rule with style 10, condition
        // "1" and items [5, 6] gives row 0 with style 10, condition "1" and items 5 and 6.
        AbstractFormDataModel model = (AbstractFormDataModel)getModel();
        DynamicObject scene = model.getDataEntity().getDynamicObject("payrollscene");
        model.beginInit();
        model.deleteEntryData("entryentity");
        if (scene != null) {
            String groupcontent = scene.getString("groupcontent");
            // Parsed with fastjson into a typed list of SceneGroupVO, with no extra parser
            // features.
            List<SceneGroupVO> groups = JSON.parseObject(groupcontent, new TypeReference<List<SceneGroupVO>>() {
            }, new Feature[0]);
            TableValueSetter tvs = new TableValueSetter();
            if (SWCListUtils.isEmpty(groups)) {
                this.getView().showErrorNotification("error data");
                // Init mode is ended before the early return, so the model does not stay in init;
                // the grid stays empty after the error.
                model.endInit();
                return;
            }

            // Rule index i maps directly to grid row i in both passes below.
            List<SceneRuleVO> rules = groups.get(0).getRules();
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                tvs.set("salarycalcstyle", rule.getCalcstyle(), i);
                tvs.set("attachcondition", rule.getAttachcondition(), i);
            }
            model.batchCreateNewEntryRow("entryentity", tvs);

            // The business-item ids are passed as an array for the multi-basedata field of row i.
            for (int i = 0; i < rules.size(); i++) {
                SceneRuleVO rule = rules.get(i);
                getModel().setValue("calbordermulbd", rule.getBizItems().toArray(), i);
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
        // 锁前端界面
        lockBizDataCellIfNeeded(null);

    }

    /**
     * 打开所有的业务项目
     */
    private void openAllBizItemView(Set<Long> selectedBizItemIdSet) {
        // Opens the business-item picker as a modal form; its result comes back under
        // hsas_sencebizitemf7 and is set on the current row. It needs a selected scene, whose
        // attendance flag, country id and org id are passed as string parameters.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_sencebizitemf7");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, "hsas_sencebizitemf7");
        showParameter.setCloseCallBack(closeCallBack);

        DynamicObject payRollScene = (DynamicObject) (this.getModel().getValue("payrollscene"));
        showParameter.setCustomParam("isEnableAtt", String.valueOf(payRollScene.getString("isenableatt")));
        showParameter.setCustomParam("country.id", String.valueOf(payRollScene.getLong("country.id")));
        showParameter.setCustomParam("org.id", String.valueOf(payRollScene.getLong("org.id")));

        try {
            showParameter.setCustomParam("selectedBizItemIds", JSONUtils.toString(selectedBizItemIdSet));
        } catch (Exception exception) {
            // If the selected ids cannot be serialised, the error is logged and rethrown as a
            // KDBizException carrying the full stack trace text, so the picker never opens.
            LOGGER.error("set selectedBizItemIds fails");
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }

        getView().showForm(showParameter);
    }


}
