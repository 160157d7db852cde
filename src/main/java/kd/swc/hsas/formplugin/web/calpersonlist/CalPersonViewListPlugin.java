/*
 * Drives the list page for one payroll calculation task, either as the business list of
 * calculation persons or as the salary detail result view, chosen by the custom parameter
 * pageType. beforeBindData copies task data into the show parameters and fills the header labels
 * and counters. afterBindData then sets which buttons are visible from the tax mode, the
 * after-calculation scheme and a system parameter. For each page of rows, beforeCreateListColumns,
 * setFilter, the data provider, beforePackageData and packageData run in that order; they pass
 * status maps, column key sets and cached id lists through plugin fields and the page cache.
 * Clicks and close callbacks open related forms and refresh the list.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.param.CustomParam;
import kd.bos.entity.report.CellStyle;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.MobileListShowParameter;
import kd.bos.list.column.ListOperationColumnDesc;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.util.JSONUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.CalResultCoverHelper;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsas.business.payrollscene.constant.SWCPayRollSceneConstant;
import kd.swc.hsas.business.payrollscene.service.SWCPayRollSceneService;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultMarkListHelper;
import kd.swc.hsas.formplugin.web.salarydetailresult.AbstractCalPersonViewBaseListPlugin;
import kd.swc.hsbp.business.calrequest.CalRequestHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cntax.taxpersonrecord.GenTaxPersonRecordService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.enums.CalTaskExcTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 核算名单查看的列表插件
 *
 */
public final class CalPersonViewListPlugin extends AbstractCalPersonViewBaseListPlugin implements FilterContainerInitListener {

    /**
     * 列表控件标识
     */
    private final static String KEY_BILL_LIST_AP = "billlistap";

    /**
     * 薪资核算组标签标识
     */
    private final static String LABLE_PAYROLLGRP = "payrollgroupvalue";

    /**
     * 核算方案标签标识
     */
    private final static String LABLE_CALSCENE = "calscenevalue";

    /**
     * 核算类型标签标识
     */
    private final static String LABLE_CALTASKTYPE = "caltasktypevalue";

    /**
     * 第几次核算标签标识
     */
    private final static String LABEL_CALPERIOD = "calperiodvalue";

    /**
     * 核算任务编号 标签标识
     */
    private final static String LABEL_CALTASKNUMBER = "caltasknumber";

    /**
     * 显示币种
     */
    private final static String LABEL_TASKCURRENCY = "taskcurrencyvalue";

    /**
     * 切换视图
     */
    private final static String CHANGE_VIEW = "changeview";

    /**
     * 核算规则 标签标识
     */
    private final static String LABEL_CALRULENUMBER = "calrulenumber";

    /**
     *新增
     */
    private final static String LABEL_ADDCOUNT = "addcount";

    /**
     * 删除
     */
    private final static String LABEL_DELETECOUNT = "deletecount";

    /**
     *待刷新人数
     */
    private final static String LABEL_UPDATECOUNT = "updatecount";
    /**
     * 环比增加
     */
    private final static String LABEL_PERIODADD = "periodadd";
    /**
     * 环比减少
     */
    private final static String LABEL_PERIODREDUCE = "periodreduce";
    /**
     * 所有核算名单标记
     */
    private Map<Long, List<DynamicObject>> allCalPersonMarkMap;

    /**
     * 核算名单对应的核算状态
     * key:核算名单行的ID
     * value:核算名单的核算状态
     */
    private Map<Long, String> calPersonCalStatusMap = new NullableConcurrentHashMap<>(16, true);

    /**
     * 正在进行的核算请求 图标标识
     */
    private final static String KEY_CALREQUESTICON = "calrequesticon";

    /**
     * 核算正在运行 图标标识
     */
    private final static String KEY_CALINGICON = "calingicon";

    /**
     * Action id given to the mark-detail dialog opened by viewCalPersonMarkInfo. closedCallBack
     * checks for it and refreshes the list when that dialog closes without return data.
     */
    private static final String CAL_PERSON_MARK_DEL_CALLBACK = "calPersonDelMarkCloseBack";

    /**
     * 结果转存进度弹窗返回事件
     */
    private static final String TRANS_PROGRESS_CALLBACK = "transProgressCloseBack";

    /**
     * 核算结果明细页面
     */
    private static final String SALARYDETAILRESULTPAGE_LABEL = "salaryDetailResultPage";

    /**
     * Calculation states that the business-view data provider paints in red in the calstatus
     * column. Any other state, including an empty or null one, is left with the default style.
     */
    private static final Set<String> errStatus = ImmutableSetUtil.of(
            CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.PUSHTAX_ERROR.getCode(),
            CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.PULLTAX_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode()
    );

    /**
     * 隐藏按钮列表
     */
    private static final String HIDE_BTN[] = {"addcalperson", "calpersonexport", "viewcalresult", "flexpanelap4", "flexpanelap11"};

    /**
     * Buttons hidden in afterBindData on every page except the salary detail result page. HIDE_BTN
     * covers that page instead.
     */
    private static final String hideBtn[] = {"viewdetail", "export"};

    /**
     * Buttons hidden in afterBindData when the after-calculation scheme id differs from
     * SWCPayRollSceneConstant.COMMON_SCHEME_ID.
     */
    private static final String commonCalBtn[] = {"createsalary", "createpay"};

    /**
     * Hidden in afterBindData when the after-calculation scheme has calapprove switched off.
     */
    private static final String calapproveBtn[] = {"approve", "createapprove"};

    /**
     * Hidden in afterBindData when the after-calculation scheme has costallot switched off.
     */
    private static final String costallotBtn[] = {"createcostallot", "delcostallot", "viewcostallotdetail", "viewFeedback"};

    /**
     * Hidden when the scheme has genbizdata switched off, and also whenever no payRollSceneVId
     * parameter is present.
     */
    private static final String genbizdataBtn[] = {"genbizdata"};

    /**
     * 是否补充历史人员信息
     */
    private static final String SYS_PARAM_IS_ADD_HIS_FILE = "SWC_HSAS_IS_ADD_HIS_FILE";

    /**
     * Button shown only when the system parameter SYS_PARAM_IS_ADD_HIS_FILE holds the exact text
     * "true"; afterBindData hides it in every other case, including a missing parameter map.
     */
    private static final String BTN_ADD_HIS_CAL_PERSON = "addhiscalperson";

    /**
     * Registers this plugin on the filter container so that filterContainerInit runs and can trim
     * the filter fields. It also declares billlistap as a custom control, so the framework later
     * asks onGetControl to build it. Without that declaration, createBillList would never be used
     * for the list.
     */
    @Override
    public void initialize() {
        super.initialize();
        FilterContainer filterContainer = this.getControl("filtercontainerap");
        filterContainer.addFilterContainerInitListener(this);
        this.getView().addCustomControls(new String[]{KEY_BILL_LIST_AP});
    }

    /**
     * Makes the header labels, the count labels and the view switch clickable. Every key listed
     * here must have a case in click; a key without a case falls into the empty default branch.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(LABLE_PAYROLLGRP, LABLE_CALSCENE, "showcurrency", "smallk", KEY_CALREQUESTICON, LABEL_CALTASKNUMBER
                , LABEL_CALRULENUMBER, LABEL_ADDCOUNT, LABEL_DELETECOUNT, LABEL_UPDATECOUNT, CHANGE_VIEW);
    }

    /**
     * Sets up the page header once before binding. The F7 reference variant returns at once, and
     * so does a task for which getTaskInfo gives nothing, leaving the header empty. Order matters
     * here. addCalPersonCustomParam must run before calTaskType, payRollSceneVId or calRuleVId are
     * read, because it is what writes them into the show parameter. Later methods such as
     * afterBindData and click read those same values.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        log.info("beforeBindData begin");
        long startTime = System.currentTimeMillis();

        String entityId = this.getView().getEntityId();
        // An entity id containing bos_listf7 marks the list opened as a selection list, which
        // needs none of the header work below.
        if (entityId.contains("bos_listf7")) {
            //引用界面,只显示列表即可
            return;
        }
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        Map<String, String> taskInfo = CalPayrollTaskHelper.getTaskInfo(calTaskId);
        if (SWCObjectUtils.isEmpty(taskInfo)) {
            return;
        }
        addCalPersonCustomParam(taskInfo,this.getView().getFormShowParameter());
        //核算中的任务显示核算中图标
        Set<Long> calingTasks = CalRequestHelper.getCalingTask();
        // The icon is shown only while the task id is among the tasks that CalRequestHelper
        // reports as running a calculation.
        this.getView().setVisible(calingTasks.contains(calTaskId), KEY_CALINGICON);

        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        //核算名单,历史导入,常规等
        String calTaskType = (String) this.getView().getFormShowParameter().getCustomParam("calTaskType");
        String calTaskTypeName = "";

        // Task type codes seen here are "2", "0" and "1". Any other value leaves the type label
        // empty.
        if (SWCStringUtils.equals(calTaskType, "2")) {
            calTaskTypeName = ResManager.loadKDString("历史导入", "CalPersonViewListPlugin_14", "swc-hsas-formplugin", new Object[0]);
        }
        else if (SWCStringUtils.equals(calTaskType, "0")) {
            calTaskTypeName = ResManager.loadKDString("常规", "CalPersonViewListPlugin_12", "swc-hsas-formplugin", new Object[0]);
        } else if (SWCStringUtils.equals(calTaskType, "1")) {
            calTaskTypeName = ResManager.loadKDString("追加", "CalPersonViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
        }

        //历史导入任务,不显示
        if (SWCStringUtils.equals(calTaskType, "2")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"addcalperson", "cal", "calresultcover", "viewdetail", "audit", "approve", "createapprove"
                    , "calresultcover1", "createpay", "viewprorationresult", "viewretroresult", "flexpanelap4"});
        }

        // Both settings fall back to "off" when missing: "0" for proration and "false" for retro.
        // An absent key therefore hides the matching result buttons.
        String viewProrationResult = MapUtils.getString(taskInfo, "isHandleProration", "0");
        String viewRetroResult = MapUtils.getString(taskInfo, "isEnableRetro", "false");

        //不启用算薪明细中的按比例结果，算薪明细结果表不显示相关数据
        if (SWCStringUtils.equals(viewProrationResult, "0")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"detail_viewprorationresult"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewprorationresult"});
        }
        //不启用回溯核算的功能,不显示
        if (SWCStringUtils.equals(viewRetroResult, "false")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"detail_viewretroresult"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"viewretroresult"});
        }

        //设置标签
        Label calTaskTypeLable = this.getControl(LABLE_CALTASKTYPE);
        Label calSceneLable = this.getControl(LABLE_CALSCENE);
        Label calPeriodLable = this.getControl(LABEL_CALPERIOD);
        Label calTaskNumberLable = this.getControl(LABEL_CALTASKNUMBER);
        Label taskCurrencyLable = this.getControl(LABEL_TASKCURRENCY);
        Label calRuleNumberLable = this.getControl(LABEL_CALRULENUMBER);
        //切换视图
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            Label changeViewLabel = this.getControl("changeviewlabel");
            changeViewLabel.setText(ResManager.loadKDString("切换结果模板", "CalPersonViewListPlugin_18", "swc-hsas-formplugin", new Object[0]));

        }
        // The task is read again with the display fields the labels need. The queried row is used
        // without a null check, so the task must still exist at this point.
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "payrollgroupv.name,payrollscenev.name,payrollscenev.preperiodcompare,period.name,isautoaddperson,name,calcount,number,payrollgroupv.currency.name,calrule.number";
        QFilter idFilter = new QFilter("id", "=", calTaskId);
        DynamicObject calTaskDy = calTaskHelper.queryOne(props, new QFilter[]{idFilter});
        this.getView().getPageCache().put("calTaskName", calTaskDy.getString("name"));
        calSceneLable.setText(calTaskDy.getString("payrollscenev.name"));
        // The count is formatted with Locale.ROOT so the digit text does not depend on the user's
        // locale. For example, period name P with calcount 3 gives the label "P 第3次".
        String countMsg = ResManager.loadKDString("第%d次", "CalPersonViewListPlugin_1", "swc-hsas-formplugin", new Object[0]);
        int count = calTaskDy.getInt("calcount");
        calPeriodLable.setText(calTaskDy.getString("period.name") + ' ' + String.format(Locale.ROOT, countMsg, count));
        calTaskNumberLable.setText(calTaskDy.getString("number"));
        taskCurrencyLable.setText(calTaskDy.getString("payrollgroupv.currency.name"));
        calRuleNumberLable.setText(calTaskDy.getString("calrule.number"));

        String isAuto = String.valueOf(calTaskDy.getBoolean("isautoaddperson"));
        // The page cache keeps the auto-add setting as the text "true" or "false" for later
        // requests, because plugin fields are not relied on to carry it.
        this.getPageCache().put("isAuto", isAuto);

        // On the result page the whole tab title is replaced with the result prefix plus the task
        // name. On the business list only a suffix with the task name is added.
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            String prefix = ResManager.loadKDString("薪资明细结果", "CalReportViewPlugin_15", "swc-hsas-formplugin", new Object[0]);
            String title = prefix + " - " + calTaskDy.getString("name");
            UpdateTabNameHelper.updateTabNameByWholeValue(this.getView(), title);
        } else {
            UpdateTabNameHelper.updateTabNameBySuffixValue(this.getView(), calTaskDy.getString("name"));
        }
        calTaskTypeLable.setText(calTaskTypeName);
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeBindData begin,costtime {}", costTime);
        boolean preperiodCompare = calTaskDy.getBoolean("payrollscenev.preperiodcompare");
        // Mark data is loaded here, before any rows are packaged, so that packageData can decide
        // the visibility of the mark column for each row.
        setAllCalPersonMarkInfo(calTaskId);
        // The pending add, delete and refresh counters belong only to the business view of tasks
        // that are not history imports.
        if (!SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL) && !SWCStringUtils.equals(calTaskType, "2")) {
            loadExcCount(calTaskId);

        }
        //常规任务且启用环比时加载环比数据
        if (!SALARYDETAILRESULTPAGE_LABEL.equals(pageType) && "0".equals(calTaskType) && preperiodCompare) {
            loadCurrentPeriodDiff(calTaskId);
        } else {
            //隐藏
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap11"});
        }
    }

    /**
     * Fills the period-over-period panel from the hsas_calpersondiff row of the task. A missing
     * row counts as all zeros. A non-zero increase or decrease label turns blue and becomes
     * clickable, while a zero one turns grey and is disabled; for example add 3 and reduce 0 leave
     * only periodadd active. The two headcount labels are always grey and disabled.
     */
    private void loadCurrentPeriodDiff(Long calTaskId) {
        //数据服务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpersondiff");
        QFilter filter = new QFilter("caltask.id", QCP.equals, calTaskId);
        String fields = "id,currperiodadd,currperiodredu,preperiodcount,curperiodcount";
        DynamicObject diffData = helper.queryOriginalOne(fields, filter.toArray());
        int add = 0, reduce = 0, curPeriodCount = 0, prePeriodCount = 0;
        if (null != diffData) {
            add = diffData.getInt("currperiodadd");
            reduce = diffData.getInt("currperiodredu");
            curPeriodCount = diffData.getInt("curperiodcount");
            prePeriodCount = diffData.getInt("preperiodcount");

        }
        List<String> disableList = new ArrayList<>(2);
        List<String> enableList = new ArrayList<>(2);
        if (0 == add) {
            disableList.add(LABEL_PERIODADD);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODADD, "#bbbbbb");
        } else {
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODADD, "#0000ff");
            enableList.add(LABEL_PERIODADD);
        }
        if (0 == reduce) {
            disableList.add(LABEL_PERIODREDUCE);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODREDUCE, "#bbbbbb");
        } else {
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_PERIODREDUCE, "#0000ff");
            enableList.add(LABEL_PERIODREDUCE);
        }
        //赋值
        Label addLabel = this.getControl(LABEL_PERIODADD);
        addLabel.setText(String.valueOf(add));
        Label delLabel = this.getControl(LABEL_PERIODREDUCE);
        delLabel.setText(String.valueOf(reduce));
        //显示环比人数

        Label prePeriodCountLabel = this.getControl("preperiodcount");
        prePeriodCountLabel.setText(String.valueOf(prePeriodCount));

        Label curPeriodCountLabel = this.getControl("curperiodcount");
        curPeriodCountLabel.setText(String.valueOf(curPeriodCount));

        //不允许点击环比人数
        disableList.add("preperiodcount");
        disableList.add("curperiodcount");
        // setEnable is called only with non-empty key arrays, so each state change is applied just
        // to the labels that need it.
        if (!disableList.isEmpty()) {
            this.getView().setEnable(Boolean.FALSE, disableList.toArray(new String[0]));
        }
        if (!enableList.isEmpty()) {
            this.getView().setEnable(Boolean.TRUE, enableList.toArray(new String[0]));
        }
        CalPersonListHelper.updateLabelStyle(this.getView(), "curperiodcount", "#bbbbbb");
        CalPersonListHelper.updateLabelStyle(this.getView(), "preperiodcount", "#bbbbbb");
    }

    /**
     * 为待刷新人员新增字段赋值
     *
     * @param calTaskId
     */
    private void loadExcCount(Long calTaskId) {
        //数据服务
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        QFilter filter = new QFilter("caltask.id", QCP.equals, calTaskId);
        String fields = "id,tobeadd,tobedel,tobeupdate";
        DynamicObject excData = helper.queryOriginalOne(fields, filter.toArray());
        int addCount = 0, delCount = 0, updateCount = 0;
        if (null != excData) {
            addCount = excData.getInt("tobeadd");
            delCount = excData.getInt("tobedel");
            updateCount = excData.getInt("tobeupdate");
        }

        //赋值
        List<String> disableList = new ArrayList<>(3),enableList = new ArrayList<>(3);

        if ( 0 == addCount) {
            disableList.add(LABEL_ADDCOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_ADDCOUNT, "#bbbbbb");
        } else {
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_ADDCOUNT, "#0000ff");
            enableList.add(LABEL_ADDCOUNT);
        }


        if ( 0== delCount) {
            disableList.add(LABEL_DELETECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_DELETECOUNT, "#bbbbbb");
        } else {
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_DELETECOUNT, "#0000ff");
            enableList.add(LABEL_DELETECOUNT);
        }

        if ( 0 == updateCount) {
            disableList.add(LABEL_UPDATECOUNT);
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_UPDATECOUNT, "#bbbbbb");
        } else {
            CalPersonListHelper.updateLabelStyle(this.getView(), LABEL_UPDATECOUNT, "#0000ff");
            enableList.add(LABEL_UPDATECOUNT);
        }

        Label addLabel = this.getControl(LABEL_ADDCOUNT);
        addLabel.setText(String.valueOf(addCount));
        Label delLabel = this.getControl(LABEL_DELETECOUNT);
        delLabel.setText(String.valueOf(delCount));
        Label updateLabel = this.getControl(LABEL_UPDATECOUNT);
        updateLabel.setText(String.valueOf(updateCount));
        if(!disableList.isEmpty()){
            this.getView().setEnable(Boolean.FALSE,disableList.toArray(new String[0]));
        }
        if(!enableList.isEmpty()){
            this.getView().setEnable(Boolean.TRUE,enableList.toArray(new String[0]));
        }
    }


    /**
     * Loads the marks of the whole task only once. When the map is already set it is reused, so
     * later packaging rounds see the marks as first loaded.
     */
    private void setAllCalPersonMarkInfo(Long calTaskId) {
        if (allCalPersonMarkMap == null) {
            SalaryDetailResultMarkListHelper markHelper = new SalaryDetailResultMarkListHelper();

            allCalPersonMarkMap = markHelper.getAllCalPersonMarkInfoByCalTaskId(calTaskId);
        }
    }

    /**
     * Replaces the entity type the framework would build with the one from this.getEntityType(),
     * so that list columns and data come from that type.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType newEntityType = this.getEntityType();
        e.setNewEntityType(newEntityType);
    }

    /**
     * Builds the list control only for the billlistap key that initialize declared as custom.
     * Every other key keeps the control the framework supplied.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = createBillList(key);
        }
        if (customControl != null) {
            e.setControl(customControl);
        }
    }


    /**
     * Rebuilds the columns every time. Clearing the user's saved hsas_calperson settings stops an
     * old personal layout from overriding the columns built here, and only the fseq column is kept
     * from the defaults. The result page takes the first branch and returns. The business view
     * goes through buildCalPersonColumns instead.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        //每次换模板重新进来都刷新
        UserConfigServiceHelper.clearSetting(RequestContext.get().getCurrUserId(), "hsas_calperson");
        List<IListColumn> columns = args.getListColumns();
        columns.removeIf(column -> !SWCStringUtils.equals("fseq", column.getListFieldKey()));
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = taskHelper.queryOne("ishandleproration,isenableretro",
                new QFilter("id", QCP.equals, calTaskId).toArray());
        // A missing task turns both proration and retro off, so the column builders get no extra
        // result columns.
        boolean ishandleproration = task == null ? false : SWCStringUtils.equals("1", task.getString("ishandleproration"));
        boolean isEnableRetro = task == null ? false : task.getBoolean("isenableretro");

        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {

            String orderStr = "filenumber asc";
            // Collects the keys of salary item columns: keys starting with SL or SI in any case,
            // or, with transfer query on, keys starting with the sub-bill name plus ".item". The
            // set goes to the page cache as JSON. setHightLight reads it back to decide which
            // cells may be coloured.
            List<IListColumn> newColumns = loadCalResultDetailInfo(columns, ishandleproration, isEnableRetro);
            Set<String> slFieldKeySet = new HashSet<>(newColumns.size());
            boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
            String transBillName = CalPersonListHelper.getQuerySubBillName();
            for (IListColumn newColumn : newColumns) {
                if (!(newColumn instanceof ListColumn)) {
                    continue;
                }
                ListColumn column = (ListColumn) newColumn;
                String fieldKey = column.getKey();
                if (SWCStringUtils.startsWithIgnoreCase(fieldKey, "SL") ||
                        SWCStringUtils.startsWithIgnoreCase(fieldKey, "SI") ||
                        (isUserQueryFlag && SWCStringUtils.isNotEmpty(transBillName)
                                && SWCStringUtils.startsWithIgnoreCase(fieldKey, transBillName + '.' + "item"))) {
                    slFieldKeySet.add(fieldKey);
                }
                //历史导入任务处理
                if (isHisTask(calTaskId)) {
                    if (SWCStringUtils.equals(fieldKey, "salaryfilev.adminorg.name")) {
                        fieldKey = "adminorg.name";
                        this.getPageCache().put("hasAdminOrg", Boolean.TRUE.toString());
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    } else if (SWCStringUtils.equals(fieldKey, "salaryfilev.empgroup.name")) {
                        fieldKey = "empgroup.name";
                        this.getPageCache().put("hasEmpGroup", Boolean.TRUE.toString());
                        column.setKey(fieldKey);
                        column.setListFieldKey(fieldKey);
                        column.setFieldName(fieldKey);
                    }
                }
            }
            if (!CollectionUtils.isEmpty(slFieldKeySet)) {
                try {
                    this.getPageCache().put("SalaryDetailSlFieldKeySet", JSONUtils.toString(slFieldKeySet));
                } catch (Exception exception) {
                    log.error("薪资结果明细表薪酬字段缓存失败", exception);
                    // A failure to serialise the set is raised as a business exception carrying
                    // the full stack trace, which stops column creation.
                    throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
                }

            }
            args.setListColumns(newColumns);
            //默认排序，获取已保存列表的排序
            // 设置默认排序 获取列表方案设置的排序，并排序
            String calListViewIdStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
            StringBuilder sortPrioritySb = new StringBuilder();
            // 排序优先级排序 最多五条，从一开始排，有重复的则覆盖之前的
            Map<Integer, String> sortPriorityMap = new HashMap<>(16);
            if (!SWCStringUtils.isEmpty(calListViewIdStr)) {
                long calListViewId = Long.parseLong(calListViewIdStr);
                SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
                DynamicObject calListView = calListViewHelper.queryOne(calListViewId);
                DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
                for (int i = 0; i < viewEntry.size(); i++) {
                    DynamicObject dy = viewEntry.get(i);
                    String fieldId = dy.getString("field");
                    int fieldSort = dy.getInt("sort");
                    int fieldSortPriority = dy.getInt("sortpriority");
                    if (fieldSort == 1) {
                        sortPriorityMap.put(fieldSortPriority, fieldId + " asc");
                    } else if (fieldSort == 2) {
                        sortPriorityMap.put(fieldSortPriority, fieldId + " desc");
                    }
                }
                for (int i = 1; i <= 5; i++) {
                    String order = sortPriorityMap.get(i);
                    if (order != null) {
                        if (sortPrioritySb.length() > 0) {
                            sortPrioritySb.append(',').append(order);
                        } else {
                            sortPrioritySb.append(order);
                        }
                    }
                }
                // 列表方案获取的排序再添加一个id排序
                if (SWCStringUtils.isNotEmpty(sortPrioritySb.toString())) {
                    // The trailing id ascending order is added only when at least one view column
                    // gave an order. It keeps rows with equal sort values in a fixed order between
                    // requests.
                    sortPrioritySb.append(',').append("id asc");
                }
                BillList billList = getControl(KEY_BILL_LIST_AP);
                orderStr = sortPrioritySb.toString();
                billList.setOrderBy(orderStr);
            } else {
                BillList billList = getControl(KEY_BILL_LIST_AP);
                billList.setOrderBy("filenumber asc");
            }
            log.info("calResult query order is:" + orderStr);
            // The final order text is kept in the page cache under orderStr, so later requests can
            // reuse it.
            SWCPageCache pageCache = new SWCPageCache(getView());
            pageCache.put("orderStr", orderStr);
            return;
        }
        //业务数据视图
        boolean isSalaryResultPage = false;
        // The business view passes false as the result-page flag, which leads
        // buildCalPersonColumns to build the plain business columns.
        buildCalPersonColumns(columns, ishandleproration, isSalaryResultPage, isEnableRetro);
    }

    /**
     * 打包数据之前
     *
     * @param e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        List<DynamicObject> calPersonList = e.getPageData();
        List<Long> calPersonIdList = calPersonList.stream().map(calPerson -> calPerson.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection persons = helper.queryOriginalCollection("id,calstatus,taxunit.id,employee.id,caltask.taxstartdate"
                , new QFilter[]{new QFilter("id", QCP.in, calPersonIdList)});
        this.calPersonCalStatusMap = persons.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o.getString("calstatus"), (v1, v2) -> v1));
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            setHightLight(calPersonIdList);
        }
        fillSendStatusForCalPersonList(calPersonList, persons);

        boolean hasAdminOrg = SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("hasAdminOrg"));
        boolean hasEmpGroup = SWCStringUtils.equals(Boolean.TRUE.toString(), this.getPageCache().get("hasEmpGroup"));
        // Both flags are set only by beforeCreateListColumns for history tasks. Without them the
        // rows have no rewritten columns to fill.
        if (!hasAdminOrg && !hasEmpGroup) {
            return;
        }

        // 批量设置当前行数据
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        //历史导入任务
        if (isHisTask(calTaskId)) {
            DynamicObjectCollection calPersons = helper.queryOriginalCollection("id,salaryfilev.id,salaryfilev.adminorg.name,salaryfilev.empgroup.name"
                    , new QFilter[]{new QFilter("id", QCP.in, calPersonIdList)});
            Map<Long, DynamicObject> calPersonMap = calPersons.stream().collect(Collectors.toMap(calPerson -> calPerson.getLong("id"), calPerson -> calPerson));
            for (DynamicObject row : calPersonList) {
                DynamicObject calPerson = calPersonMap.get(row.getLong("id"));
                long salaryFilevId = calPerson.getLong("salaryfilev.id");
                // Rows whose salary file version id is 0 keep the values they already have.
                if (salaryFilevId == 0L) {
                    continue;
                }
                if (row.containsProperty("adminorg")) {
                    row.set("adminorg.name", calPerson.getString("salaryfilev.adminorg.name"));
                }
                if (row.containsProperty("empgroup")) {
                    row.set("empgroup.name", calPerson.getString("salaryfilev.empgroup.name"));
                }
            }
        }


    }

    /**
     * 如果是由于将核算结果发给第三方需要将员工发送状态赋值进行
     *
     * @param calPersonList-核算名单
     * @param persons-核算名单持久对象集合
     */
    private void fillSendStatusForCalPersonList(List<DynamicObject> calPersonList, DynamicObjectCollection persons) {
        //包含发送状态
        if (calPersonList.isEmpty() || !calPersonList.get(0).containsProperty("sendstatus")) {
            return;
        }
        if (persons.isEmpty()) {
            return;
        }
        Set<Long> employeeIdSet = new HashSet<>(16), taxUnitIdSet = new HashSet<>(16);
        String belongPeriod = null;
        Map<Long, DynamicObject> calPersonDetailMap = new HashMap<>(persons.size());
        for (DynamicObject detail : persons) {
            calPersonDetailMap.put(detail.getLong("id"), detail);
            long employeeId = detail.getLong("employee.id");
            long taxUnitId = detail.getLong("taxunit.id");
            if (employeeId != 0L) {
                employeeIdSet.add(employeeId);
            }
            if (taxUnitId != 0L) {
                taxUnitIdSet.add(taxUnitId);
            }
            if (belongPeriod == null) {
                Date taxStartDate = detail.getDate("caltask.taxstartdate");
                if (taxStartDate != null) {
                    belongPeriod = SWCDateTimeUtils.format(taxStartDate, "yyyy-MM");
                }
            }
        }
        // Without at least one employee, one tax unit and a period there is nothing to match, so
        // the query is skipped.
        if (employeeIdSet.isEmpty() || taxUnitIdSet.isEmpty() || SWCStringUtils.isEmpty(belongPeriod)) {
            return;
        }
        Map<String, String> taxPersonSendStatusMap = queryTaxPersonSendStatusMap(employeeIdSet, taxUnitIdSet, belongPeriod);


        for (DynamicObject row : calPersonList) {
            DynamicObject detail = calPersonDetailMap.get(row.getLong("id"));
            if (detail == null) {
                continue;
            }
            String key = detail.getLong("employee.id") + "_" + detail.getLong("taxunit.id") + "_" + belongPeriod;
            String sendStatus = taxPersonSendStatusMap.get(key);
            if (SWCStringUtils.isNotEmpty(sendStatus)) {
                row.set("sendstatus", sendStatus);
            }

        }
    }

    /**
     * 查询采集记录的发送状态
     *
     * @param employeeIdSet-人员ID集合
     * @param taxUnitIdSet-申报义务人
     * @param belongPeriod-所属期
     * @return
     */
    private Map<String, String> queryTaxPersonSendStatusMap(Set<Long> employeeIdSet, Set<Long> taxUnitIdSet
            , String belongPeriod) {
        SWCDataServiceHelper taxPersonRecordHelper = new SWCDataServiceHelper("hsas_taxpersonrecord");
        QFilter filter = new QFilter("employee.id", QCP.in, employeeIdSet);
        filter.and("taxunit.id", QCP.in, taxUnitIdSet);
        filter.and("belongperiod", QCP.equals, belongPeriod);
        DynamicObjectCollection records = taxPersonRecordHelper.queryOriginalCollection("employee.id,taxunit.id,belongperiod,sendstatus"
                , new QFilter[]{filter});
        Map<String, String> resultMap = new HashMap<>(records.size());
        for (DynamicObject record : records) {
            String key = record.getLong("employee.id") + "_" + record.getLong("taxunit.id") + "_" + record.getString("belongperiod");
            resultMap.put(key, record.getString("sendstatus"));
        }
        return resultMap;
    }

    /**
     * Controls the operation column items for each row. The detail result link reads the status
     * that beforePackageData stored. An id with no status gives null, which matches none of the
     * listed states, so the items stay visible. The mark link is visible only when the mark map
     * loaded in beforeBindData has a non-empty list for the row id.
     */
    @Override
    public void packageData(PackageDataEvent e) {
        if (e.getSource() instanceof ListOperationColumnDesc) {
            ListOperationColumnDesc listOperationColumnDesc = (ListOperationColumnDesc) e.getSource();
            String listKey = listOperationColumnDesc.getKey();
            // 未核算、核算中、预处理失败、撤销核算中的名单隐藏操作项
            if (SWCStringUtils.equals("viewdetailresult", listKey)) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                if (e.getRowData().containsProperty("id")) {
                    String calStatus = this.calPersonCalStatusMap.get(e.getRowData().getLong("id"));
                    if (SWCStringUtils.equals(CalStateEnum.UNCAL.getCode(), calStatus) || SWCStringUtils.equals(CalStateEnum.CALING.getCode(), calStatus) ||
                            SWCStringUtils.equals(CalStateEnum.PRECAL_ERROR.getCode(), calStatus) || SWCStringUtils.equals(CalStateEnum.CANCELCALING.getCode(), calStatus)) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    }
                }
            }

            // 有标记的名单才显示标记操作项
            if (SWCStringUtils.equals("calpersonmark", listKey)) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                long calPersonId = e.getRowData().getLong("id");
                if (allCalPersonMarkMap == null || allCalPersonMarkMap.size() == 0) {
                    operationColItems.forEach(item -> item.setVisible(false));
                } else {
                    List<DynamicObject> markList = allCalPersonMarkMap.get(calPersonId);
                    if (markList == null || markList.size() == 0) {
                        operationColItems.forEach(item -> item.setVisible(false));
                    } else {
                        operationColItems.forEach(item -> item.setVisible(true));
                    }
                }
            }
        }
    }

    /**
     * When transfer query is on and this page has cached person ids, a flag is set. The next
     * refresh in beforeDoOperation uses it to drop those ids. Until then setFilter keeps applying
     * them. The rest of the method decides which buttons are visible from the page type, the tax
     * declaration mode, the after-calculation scheme, the task type and a system parameter.
     */
    @Override
    public void afterBindData(EventObject e) {
        boolean useTransQuery = CalPersonListHelper.isUseTransQuery();
        if (useTransQuery) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String calPersonIdStr = pageCache.get(this.getView().getPageId() + "_" + "cacheCalPersonIds", String.class);
            if (!SWCStringUtils.isEmpty(calPersonIdStr)) {
                pageCache.put("cacheCalPersonIdsCanRemove", "1");
            }
        }
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            //隐藏部分按钮
            this.getView().setVisible(Boolean.FALSE, HIDE_BTN);

            //显示币种下拉框
            showCurrency();
            //初始化时判断是否需要打开提示转换进度框
            tansQueryIsFinish();

        } else {
            //算薪明细(新)不显示货币选择以及千分位
            this.getView().setVisible(Boolean.FALSE, hideBtn);
            this.getView().setVisible(Boolean.FALSE, new String[]{"showcurrency", "smallk"});

        }
        //获取核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        //获取核算规则
        String calRuleVid = (String) this.getView().getFormShowParameter().getCustomParam("calRuleVId");

        // The calRuleVId parameter written by addCalPersonCustomParam is parsed as a Long, so it
        // must be present and numeric here.
        String trdTaxCalMode = GenTaxPersonRecordService.getTrdTaxCalModeByCalRuleVid(Long.valueOf(calRuleVid));

        // 根据第三方申报方式决定显示人员发送按钮还是税务按钮
        if (SWCStringUtils.isNotEmpty(trdTaxCalMode) && "2".equals(trdTaxCalMode)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"personsend", "viewsendrecord"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"taxbtn"});
        } else {
            // 算薪任务的税款计算设置
            int code = GenTaxPersonRecordService.getTaxCalSet(calTaskId);
            this.getView().setVisible(code > 0, new String[]{"taxpersonsend", "donothing_taxwithholddcl"});
            this.getView().setVisible(code > 1, new String[]{"donothing_taxresultimport"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"personsend", "viewsendrecord"});

        }
        //核算方案

        Object sceneVId = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        if (sceneVId != null) {
            Long payRollSceneVId = Long.parseLong(sceneVId.toString());
            //设置显示事后流程
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();

            //根据方案版本Id,获取事后处理方案对象
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);

            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");

            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");

            boolean costallot = schemeAfterCalObj.getBoolean("costallot");

            boolean genbizdata = schemeAfterCalObj.getBoolean("genbizdata");

            if (!calapprove) {
                this.getView().setVisible(Boolean.FALSE, calapproveBtn);
            }
            if (!costallot) {
                this.getView().setVisible(Boolean.FALSE, costallotBtn);
            }

            if (!genbizdata) {
                this.getView().setVisible(Boolean.FALSE, genbizdataBtn);
            }

            // 如果不是普通核算方案,就不显示生成发薪/调薪通知的按钮
            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                this.getView().setVisible(Boolean.FALSE, commonCalBtn);
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, genbizdataBtn);
        }

        //核算名单
        String calTaskType = (String) this.getView().getFormShowParameter().getCustomParam("calTaskType");
        //历史导入任务,不显示
        if (SWCStringUtils.equals(calTaskType, "2")) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"taxbtn", "personsend"});
        }
        //未开启补充历史人员信息参数时不显示补充按钮
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(SYS_PARAM_IS_ADD_HIS_FILE);
        Map<String, String> sysParamMap = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String isAddHisFile = sysParamMap == null ? null : sysParamMap.get(SYS_PARAM_IS_ADD_HIS_FILE);
        if (!Boolean.TRUE.toString().equals(isAddHisFile)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{BTN_ADD_HIS_CAL_PERSON});
        }
    }

    /**
     * afterDoOperation
     *
     * @param args 操作同步事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        switch (opKey) {
            case "donothing_viewcalresultform":
                long userId = RequestContext.get().getCurrUserId();
                boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId,
                        ((getCheckRightAppId("/UHMBBGZQ65X"))),
                        "hsas_caltabledetailresult", "47150e89000000ac");
                if (!permFlag) {
                    this.getView().showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                            ResManager.loadKDString("详细信息与结果查看", "CalPersonViewListPlugin_2", "swc-hsas-formplugin", new Object[0])));
                    return;
                }

                BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                // The focused row's primary key is cast straight to long, so a row must be focused
                // when this operation is called.
                long pkid = (long) billList.getFocusRowPkId();
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hsas_caltabledetailresult");
                parameter.setCustomParam("pkId", String.valueOf(pkid));
                parameter.setStatus(OperationStatus.VIEW);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // 设置分步标题
                CalStepHelper.setPageDrawer(getView(), parameter);
                getView().showForm(parameter);
                break;
            case "viewcalpersonmark":
                BillList newBillList = (BillList) this.getControl(KEY_BILL_LIST_AP);
                long calPersonId = (long) newBillList.getFocusRowPkId();
                OperationResult preOpResult = OperationServiceHelper.executeOperate("viewcalpersonmark", "hsas_calperson", new Long[]{calPersonId}, null);
                if (preOpResult.isSuccess()) {
                    viewCalPersonMarkInfo();
                }
                break;
            default:
                break;
        }
    }

    /**
     * beforeDoOperation
     *
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals(optKey, "donothing_switchtpl")) {
            boolean calTaskExist = checkCalTaskExists(args);
            if (calTaskExist) {
                switchTemplete(args);
            }
        } else if (SWCStringUtils.equals(optKey, "refresh")) {
            //清除缓存的核算名单ID
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            String canRemove = pageCache.get("cacheCalPersonIdsCanRemove", String.class);
            if (!SWCStringUtils.isEmpty(canRemove)) {
                pageCache.remove(this.getView().getPageId() + "_" + "cacheCalPersonIds");
                pageCache.remove("cacheCalPersonIdsCanRemove");
            }

            checkCalTaskExists(args);
        } else if (SWCStringUtils.equals(optKey, "donothing_export")) {
            checkCalTaskExists(args);
        } else if (SWCStringUtils.equals(optKey, "exportlist")) {
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            ListSelectedRowCollection selectedDelRows = ((ListView) this.getView()).getSelectedRows();
            //校验所选数据是否仍存在
            if (selectedDelRows.size() > 0) {
                Set<Long> fitDataRuleIds = selectedDelRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toSet());
                fitDataRuleIds = CalPersonListHelper.checkDataIsExist(fitDataRuleIds);
                if (fitDataRuleIds.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("所选数据已删除，请重新进入核算名单。", "AbstractCalPersonList_3", "swc-hsas-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
            List<Long> personIdList = CalResultCoverHelper.getValidDataAuthPersonIdList(calTaskId,
                    "4730fc9f000004ae", getCheckRightAppId("/UHMBBGZQ65X"));
            // With no selection, the export covers the whole list, so an empty permitted list
            // means there is simply nothing to export. That case gets a tip instead of the
            // permission error below.
            if (selectedDelRows.size() == 0 && SWCListUtils.isEmpty(personIdList)) {
                String noDataMsg = ResManager.loadKDString("暂无数据可导出。", "CalPersonViewListPlugin_11", "swc-hsas-formplugin", new Object[0]);
                this.getView().showTipNotification(noDataMsg);
                args.setCancel(true);
                return;
            }
            if (SWCListUtils.isEmpty(personIdList)) {
                String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                        "ResultCoverDataViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
                this.getView().showErrorNotification(noDataMsg);
                args.setCancel(true);
                return;
            }

            List<Long> calPersonIdList = Arrays.stream(selectedDelRows.getPrimaryKeyValues())
                    .map(String::valueOf).map(Long::valueOf).collect(Collectors.toList());

            if (!SWCListUtils.isEmpty(calPersonIdList)) {
                // Selected ids that are not in the permitted list are removed. If none remain, the
                // export is cancelled with the permission message; if some remain, the operation
                // continues.
                calPersonIdList.removeIf(id -> !personIdList.contains(id));
                if (SWCListUtils.isEmpty(calPersonIdList)) {
                    String noDataMsg = ResManager.loadKDString("很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。",
                            "ResultCoverDataViewListPlugin_13", "swc-hsas-formplugin", new Object[0]);
                    this.getView().showErrorNotification(noDataMsg);
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Chooses the row loader. The result page uses one of the base class loaders, depending on
     * whether transfer query is on. The business view wraps the default provider so each loaded
     * page gets red calstatus cells and coloured onhold cells, set on billlistap as cell styles.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        log.info("beforeCreateListDataProvider begin");
        long startTime = System.currentTimeMillis();
        super.beforeCreateListDataProvider(args);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        //区分页面设置对应的数据类
        if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
            boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
            if (isUserQueryFlag) {
                args.setListDataProvider(new AbstractCalPersonViewBaseListPlugin.CalDetailResultLoadDataTransQueryImpl());
            } else {
                args.setListDataProvider(new AbstractCalPersonViewBaseListPlugin.CalDetailResultLoadDataImpl());
            }
        } else {
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

            args.setListDataProvider(new ListDataProvider() {
                boolean isSelectAllRows = false;

                // The framework calls this when select-all needs only primary keys. The flag then
                // makes getData skip all styling work for those loads.
                @Override
                protected boolean isOnlyPK4SelectedAllRows() {
                    isSelectAllRows = true;
                    return true;
                }

                @Override
                public DynamicObjectCollection getData(int start, int limit) {

                    DynamicObjectCollection rows = super.getData(start, limit);
                    if (rows != null && rows.size() != 0 && !isSelectAllRows) {
                        addSendStatusPropIfDirectTrdCal((MainEntityType) rows.getDynamicObjectType(), calTaskId);
                        // 获取 核算状态有问题的核算名单,并标记为红色字体
                        DynamicProperty calStatusProperty = rows.getDynamicObjectType().getProperty("calstatus");
                        DynamicProperty onholdStatusProperty = rows.getDynamicObjectType().getProperty("onholdstatus");
                        //缓存型单元格列表
                        List<CellStyle> cellStyles = new ArrayList<>(rows.size());
                        for (DynamicObject row : rows) {
                            //存在核算状态字段
                            if (calStatusProperty != null) {
                                String calStatus = row.getString("calstatus");
                                if (errStatus.contains(calStatus)) {
                                    CellStyle cellStyle = new CellStyle();
                                    cellStyle.setFieldKey("calstatus");
                                    // The grid row is the page start plus the row's fseq minus
                                    // one; for example start 20 and fseq 3 give row 22.
                                    cellStyle.setRow(start + row.getInt("fseq") - 1);
                                    cellStyle.setForeColor("#FF0000");
                                    cellStyles.add(cellStyle);
                                }
                            }
                            //存在保留状态字段
                            if (onholdStatusProperty != null) {
                                String onholdStatus = row.getString("onholdstatus");
                                if (SWCStringUtils.isNotEmpty(onholdStatus)) {
                                    CellStyle cellStyle = new CellStyle();
                                    cellStyle.setFieldKey("onholdstatus");
                                    cellStyle.setRow(start + row.getInt("fseq") - 1);
                                    // Onhold codes 1, 2, 4 and 5 get their own colours. Any other
                                    // non-empty code still adds a style, but without a fore
                                    // colour.
                                    switch (onholdStatus){
                                        case "1" : cellStyle.setForeColor("#276FF5"); break;
                                        case "2" : cellStyle.setForeColor("#FF991C"); break;
                                        case "4" : cellStyle.setForeColor("#FD6C6A"); break;
                                        case "5" : cellStyle.setForeColor("#999999"); break;
                                        default:break;
                                    }
                                    cellStyles.add(cellStyle);
                                }
                            }
                        }
                        BillList billList = (BillList) CalPersonViewListPlugin.this.getView().getControl("billlistap");
                        billList.setCellStyle(cellStyles);
                    }
                    return rows;
                }
            });
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("beforeCreateListDataProvider end,costtime {}", costTime);
    }

    /**
     * beforeClosed
     *
     * @param e 关闭事件args
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        //关闭时刷新父页面
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            // 父页面为保留明细或保留单时不刷新
            if (SWCStringUtils.equals("hsas_onholddetail", parentView.getEntityId()) || SWCStringUtils.equals("hsas_onholdbill", parentView.getEntityId())) {
                return;
            }

            parentView.invokeOperation("refresh");

            this.getView().sendFormAction(parentView);
        }

    }

    /**
     * Limits the rows to this task and to the user's data rules. When the permission service
     * returns null instead of a list, the filter "1 != 1" is added so that no row matches. A
     * cached id list, when present, narrows the result to those ids. Without transfer query that
     * list is used once and removed; with it, the list stays until a flagged refresh clears it.
     * The final filters are kept in cacheFilterList.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        Long startTime = System.currentTimeMillis();
        log.info("setFilter begin");
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        //获取数据规则权限过滤条件
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                (getCheckRightAppId("/UHMBBGZQ65X")), "hsas_calperson", "47150e89000000ac");
        QFilter qFilter = new QFilter("caltask.id", QCP.equals, calTaskId);
        e.getQFilters().add(qFilter);
        if (authorizedDataRuleQFilter != null) {
            e.getQFilters().addAll(authorizedDataRuleQFilter);
        } else {
            e.getQFilters().add(new QFilter("1", QCP.not_equals, 1));
        }

        SWCPageCache pageCache = new SWCPageCache(this.getView());
        String calPersonIdStr = pageCache.get(this.getView().getPageId() + "_" + "cacheCalPersonIds", String.class);
        if (!SWCStringUtils.isEmpty(calPersonIdStr)) {
            JSONArray calPersonArray = JSONArray.parseArray(calPersonIdStr);
            int size = calPersonArray.size();
            long[] calPersonIds = new long[size];
            for (int i = 0; i < size; i++) {
                // getLongValue reads each JSON element as a primitive long, so the array passed to
                // the in-filter holds plain numbers.
                calPersonIds[i] = calPersonArray.getLongValue(i);
            }
            QFilter calPersonFilter = new QFilter("id", QCP.in, calPersonIds);
            e.getQFilters().add(calPersonFilter);
            boolean useTransQuery = CalPersonListHelper.isUseTransQuery();
            if (!useTransQuery) {
                pageCache.remove(this.getView().getPageId() + "_" + "cacheCalPersonIds");
            }
        }
        log.info("all filters is:{}", e.getQFilters().toString());
        Long endTime = System.currentTimeMillis();
        log.info("setFilter end,costtime {}", endTime - startTime);
        cacheFilterList = e.getQFilters();
    }

    /**
     * Trims the filter panel for this task. A calstatus default comes from statusFilter. Tax,
     * allocation, approval, pay and salary adjustment fields are removed when the task or scheme
     * does not use them. Last, only scheme fields that the selected list view marks as displayed,
     * or that are in the status list, are kept. Without a list view id only status fields survive.
     */
    @Override
    public void filterContainerInit(FilterContainerInitEvent filterContainerInitEvent) {
        log.info("filterContainerInit begin");
        long startTime = System.currentTimeMillis();
        List<FilterColumn> schemeFilterColumns = filterContainerInitEvent.getSchemeFilterColumns();
        List<FilterColumn> commonFilterColumns = filterContainerInitEvent.getCommonFilterColumns();
        String statusFilter = (String) this.getView().getFormShowParameter().getCustomParam("statusFilter");
        dealCalPlatformStatus(statusFilter, commonFilterColumns);

        //获取核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        // The result is unboxed directly, so the tax service must return a non-null value for the
        // task.
        Boolean enableTax = TaxCalServiceHelper.getTaxCalEnableStatusByTaskId(calTaskId);
        if (!enableTax) {
            //移除常用筛选条件 納稅狀態
            commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
            //移除筛选方案 納稅狀態
            schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "taxstatus"));
        }
        //核算方案
        Object sceneVid = this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
        if (sceneVid != null) {
            Long payRollSceneVId = Long.parseLong(sceneVid.toString());
            //设置显示事后流程
            SWCPayRollSceneService sceneService = SWCPayRollSceneService.createInstance();
            //根据方案版本Id,获取事后处理方案对象
            DynamicObject schemeAfterCalObj = sceneService.getSceneSchemeAfterCalObj(payRollSceneVId);
            boolean calapprove = schemeAfterCalObj.getBoolean("calapprove");
            boolean costallot = schemeAfterCalObj.getBoolean("costallot");
            Long schemeAfterCalId = schemeAfterCalObj.getLong("id");

            if (!costallot) {
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "allotstatus"));
            }
            if (!calapprove) {
                removeCalStatusApproveValue(schemeFilterColumns, commonFilterColumns);
            }
            // 如果不是普通核算方案,就不显示生成发薪/调薪通知的过滤器字段
            if (SWCPayRollSceneConstant.COMMON_SCHEME_ID.compareTo(schemeAfterCalId) != 0) {
                //移除常用筛选条件 发薪状态
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                //移除筛选方案 发薪状态
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "paystatus"));
                //移除常用筛选条件 调薪状态
                commonFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
                //移除筛选方案 调薪状态
                schemeFilterColumns.removeIf(col -> SWCStringUtils.equals(col.getFieldName(), "salarystatus"));
            }
        }

        List<String> filedList = new ArrayList<>(10);
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        List<String> statusList = CalPersonListHelper.getStatusList();

        String calListViewVidStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
        if (!SWCStringUtils.isEmpty(calListViewVidStr)) {
            Long calListViewId = Long.parseLong(calListViewVidStr);
            SWCDataServiceHelper calListViewHelper = new SWCDataServiceHelper("hsas_callistview");
            DynamicObject calListView = calListViewHelper.queryOne(calListViewId);
            DynamicObjectCollection viewEntry = calListView.getDynamicObjectCollection("columnentryentity");
            //是否展示
            for (DynamicObject dy : viewEntry) {
                if (dy.getBoolean("isdisplay")) {
                    filedList.add(dy.getString("field"));
                }
            }
        }
        //获取 需要展示的列
        while (schemeIterator.hasNext()) {
            FilterColumn filterColumn = schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            //当前移除
            if (!filedList.contains(filedKey) && !statusList.contains(filedKey)) {
                schemeIterator.remove();
            }
        }
        long costTime = System.currentTimeMillis() - startTime;
        log.info("filterContainerInit　end,costtime {}", costTime);
    }

    /**
     * 未启用审批时移除核算状态中与审批相关的选项
     *
     * @param schemeFilterColumns -列表
     * @param commonFilterColumns -列表
     */
    private void removeCalStatusApproveValue(List<FilterColumn> schemeFilterColumns, List<FilterColumn> commonFilterColumns) {
        Iterator<FilterColumn> schemeIterator = schemeFilterColumns.iterator();
        while (schemeIterator.hasNext()) {
            SchemeFilterColumn filterColumn = (SchemeFilterColumn) schemeIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                filterColumn.getComboItems().removeIf(item ->
                        SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALING.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVAL.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }
        Iterator<FilterColumn> commonIterator = commonFilterColumns.iterator();
        while (commonIterator.hasNext()) {
            CommonFilterColumn filterColumn = (CommonFilterColumn) commonIterator.next();
            String filedKey = filterColumn.getFieldName();
            if ("calstatus".equals(filedKey)) {
                filterColumn.getComboItems().removeIf(item ->
                        SWCStringUtils.equals(item.getValue(), CalStateEnum.WAIT_APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALING.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVAL.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALED.getCode())
                                || SWCStringUtils.equals(item.getValue(),  CalStateEnum.APPROVALED_NOT_PASS.getCode()));
            }
        }

    }

    /**
     * 根据传过来的核算状态参数处理过滤条件的核算状态默认值
     *
     * @param statusFilter              核算状态参数,例如：error-PRECAL_ERROR
     * @param commonFilterColumnList 列表过滤条件  核算状态
     */
    private void dealCalPlatformStatus(String statusFilter, List<FilterColumn> commonFilterColumnList) {
        if (SWCStringUtils.isNotEmpty(statusFilter) && !SWCObjectUtils.isEmpty(commonFilterColumnList)) {
            for (FilterColumn listFilter : commonFilterColumnList) {
                CommonFilterColumn commFilter = (CommonFilterColumn) listFilter;
                String fieldName = commFilter.getFieldName();
                if (fieldName.equals("calstatus")) {
                    String[] statusArr = statusFilter.split("-");
                    commFilter.setDefaultValues(new Object[]{statusArr[1]});
                }
            }
        }
    }

    /**
     * Handles header and counter clicks. The task is read first, and if it has been deleted every
     * click stops with an error, so no form opens for a task that no longer exists. Most keys open
     * a related form. On the business view, the view switch opens a list of hsas_callistview
     * entries limited by country or area type, by status and enable flags, and by the base data
     * filter for the org. The chosen row comes back through changeCalListView.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        //获取核算任务Id
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("id,payrollgroup.country,payrollgroup.org", new QFilter("id", QCP.equals, calTaskId).toArray());
        if (task == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前薪资核算任务已被删除。无法执行操作。", "AbstractCalPersonViewBaseListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        switch (key) {
            case LABLE_PAYROLLGRP:
                // The group and scene version ids are stored as strings in the show parameter and
                // parsed here, so they must be present and numeric.
                String payRollGroupVid = (String) this.getView().getFormShowParameter().getCustomParam("payrollgroupv");
                viewBaseData("hsas_payrollgrp", Long.parseLong(payRollGroupVid), "hsas_payrollgrp");
                break;

            case LABLE_CALSCENE:
                String calSceneVid = (String) this.getView().getFormShowParameter().getCustomParam("payRollSceneVId");
                viewBaseData("hsas_payrollscene", Long.parseLong(calSceneVid), "hsas_payrollscene");
                break;
            case LABEL_CALTASKNUMBER:
                openCalTaskModifyPage();
                break;
            case "showcurrency":
                setShowCurrencyVal();
                break;

            case "smallk":
                openSalaryResultCheckPage();
                break;
            case KEY_CALREQUESTICON:
                ListShowParameter listShowParameter = CalRequestHelper.getCalRequestListForm();
                // 设置分步标题
                CalStepHelper.setPageDrawer(getView(), listShowParameter);
                getView().showForm(listShowParameter);
                break;
            case LABEL_CALRULENUMBER:
                openCalRuleModifyPage();
                break;
                //增加点击
            case LABEL_ADDCOUNT:
                opeanPengingPage(CalTaskExcTypeEnum.ADD.getCode());
                break;
            case LABEL_DELETECOUNT:
                opeanPengingPage(CalTaskExcTypeEnum.DELETE.getCode());
                break;
            case LABEL_UPDATECOUNT:
                opeanPengingPage(CalTaskExcTypeEnum.UPDATE.getCode());
                break;
            case CHANGE_VIEW:
                String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
                // On the result page the view switch runs the template-switch operation, which
                // goes through beforeDoOperation and its task check.
                if (SWCStringUtils.equals(pageType, SALARYDETAILRESULTPAGE_LABEL)) {
                    this.getView().invokeOperation("donothing_switchtpl");
                } else {
                    long countryId = task.getLong("payrollgroup.country");
                    long orgId = task.getLong("payrollgroup.org");
                    ListShowParameter showListForm = ShowFormHelper.createShowListForm("hsas_callistview", false);
                    ListFilterParameter listFilterParameter = showListForm.getListFilterParameter();
                    listFilterParameter.getQFilters().add(new QFilter("country", "=", countryId).or("areatype", "=", "1"));
                    listFilterParameter.getQFilters().add(new QFilter("status", "=", "C").and("enable", "=", "1"));
                    listFilterParameter.getQFilters().add(SWCPermissionServiceHelper.getBaseDataFilter("hsas_callistview", orgId));
                    String calListViewVidStr = (String) this.getView().getFormShowParameter().getCustomParam("calListViewVid");
                    if (!SWCStringUtils.isEmpty(calListViewVidStr)) {
                        // 设置默认选中行
                        showListForm.setSelectedRow(Long.parseLong(calListViewVidStr));
                    }
                    showListForm.setCloseCallBack(new CloseCallBack(this, "changeCalListView"));
                    this.getView().showForm(showListForm);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Opens the pending person list with the salary file ids of the task's exception entries,
     * split by type. Entries that are neither ADD nor DELETE, including ones with no type, go into
     * the update set. clickType tells the opened list which group was clicked. The task name comes
     * from the name parameter that addCalPersonCustomParam stored.
     */
    private void opeanPengingPage(String clickType){
        ListShowParameter show = ShowFormHelper.createShowListForm("hsas_calrefreshlist", true);
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_caltaskexc");
        QFilter filter = new QFilter("caltask.id", QCP.equals, calTaskId);
        String fields = "id,entryentity.salaryfileid,entryentity.type";
        DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, filter.toArray());
        Set<Long> addIdSet = new HashSet<>(16), delIdSet = new HashSet<>(16), updateIdSet = new HashSet<>(16);
        String excType = null;
        for (DynamicObject obj : dataList) {
            excType = obj.getString("entryentity.type");
            if (CalTaskExcTypeEnum.ADD.getCode().equals(excType)) {
                addIdSet.add(obj.getLong("entryentity.salaryfileid"));
            } else if (CalTaskExcTypeEnum.DELETE.getCode().equals(excType)) {
                delIdSet.add(obj.getLong("entryentity.salaryfileid"));
            } else {
                updateIdSet.add(obj.getLong("entryentity.salaryfileid"));
            }
        }
        //进行赋值
        show.setCustomParam("calTaskId", calTaskId);
        show.setCustomParam("addFileHisIds", addIdSet);
        show.setCustomParam("updateFileIds", updateIdSet);
        show.setCustomParam("delFileIds", delIdSet);
        show.setCustomParam("clickType", clickType);
        show.setCustomParam("pageFromType", "calTaskExc");
        show.setCustomParam("refreshType", "updateandadd");
        show.setCustomParam("calTaskName", this.getView().getFormShowParameter().getCustomParam("name"));
        show.setHasRight(true);
        show.setCaption(ResManager.loadKDString("需处理的核算人员", "CalPersonViewListPlugin_16", "swc-hsas-formplugin", new Object[0]));
        this.getView().showForm(show);
    }


    /**
     * Reacts to forms closing. Task or rule editors, whose action ids are set in openModifyPage,
     * refresh the list directly. Callbacks that return data are handled in the middle branch. The
     * mark and result check callbacks are reached only when the closed form returned no data,
     * because the return data branch is tested before them.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String backKey = closedCallBackEvent.getActionId();
        if (SWCStringUtils.equals(backKey, "hsas_calpayrolltask") || SWCStringUtils.equals(backKey, "hsas_calrule")) {
            IListView listView = (IListView) this.getView();
            listView.refresh();
        } else if (closedCallBackEvent.getReturnData() != null) {
            //通用返回
            String returnData = String.valueOf(closedCallBackEvent.getReturnData());
              if (SWCStringUtils.equals(backKey, "doRefreshBack") && SWCStringUtils.equals(returnData, "dorefreshfinish")) {
                  //更新人数,刷新核算名单列表数据
                  Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
                  // The person count is updated before the refresh, so the reloaded list and
                  // header read the new totals.
                  CalPersonListHelper.updatePersonCount(calTaskId);
                  BillList billList = (BillList) getControl(KEY_BILL_LIST_AP);
                  //清空FocusRow
                  billList.getSelectedRows().removeIf(row -> (row.getRowKey() < 0));
                  IListView listView = (IListView) this.getView();
                  listView.refresh();
            } else if(SWCStringUtils.equals(backKey, "closeSwitchTpl")) {
                 ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                 if (SWCListUtils.isEmpty(selectRows)) {
                     return;
                 }
                 ListSelectedRow selectRow = selectRows.get(0);
                 Long calResultTplId = (Long) selectRow.getPrimaryKeyValue();
                 doSwitchTpl(calResultTplId);
            } else if (SWCStringUtils.equals(backKey, "changeCalListView")) {
                ListSelectedRowCollection selectRows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                if (SWCListUtils.isEmpty(selectRows)) {
                    return;
                }
                ListSelectedRow selectRow = selectRows.get(0);
                Long calListViewId = (Long) selectRow.getPrimaryKeyValue();
                // The new view id is written into the show parameter and cached before the
                // refresh. Columns, sort order and filters are rebuilt from calListViewVid, and
                // addCalPersonCustomParam will not overwrite a value that is already set.
                this.getView().getFormShowParameter().setCustomParam("calListViewVid", calListViewId.toString());
                this.getView().cacheFormShowParameter();
                this.getView().invokeOperation("refresh");
            } else if (SWCStringUtils.equals(backKey, TRANS_PROGRESS_CALLBACK) && SWCStringUtils.equals("transFinished", returnData)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("计算结果转存完成。",
                        "CalPersonViewListPlugin_17", "swc-hsas-formplugin", new Object[0]));
            }
        } else if (SWCStringUtils.equals(backKey, CAL_PERSON_MARK_DEL_CALLBACK)) {
            this.getView().invokeOperation("refresh");
        } else if (SWCStringUtils.equals(backKey, "smallk_callback")) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Opens the base data record in view mode when the user holds the permission item on
     * premItemEntity. Otherwise a message joins the entity's display name with the operation name
     * and shows it as the no-permission tip.
     */
    private void viewBaseData(String formId, long pkId, String premItemEntity) {
        // 判断权限 查看
        String opName = ResManager.loadKDString("查看历史", "CalPersonViewListPlugin_0", "swc-hsas-formplugin", new Object[0]);
        if (checkPermission("0=KX5+QZ1K6A", opName, premItemEntity)) {
            showBaseDataPage(formId, pkId);
        } else {
            // 没有对应的权限,进行弹窗提示
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(premItemEntity);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * Returns quietly when the task id is missing or 0. It shows an error when the task has been
     * deleted in the meantime. Otherwise the task opens read-only through openModifyPage.
     */
    private void openCalTaskModifyPage() {
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (calTaskId == null || calTaskId == 0) {
            return;
        }
        //查询当前核算任务
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "id";
        QFilter idFilter = new QFilter("id", QCP.equals, calTaskId);
        DynamicObject calTask = calTaskHelper.queryOriginalOne(props, new QFilter[]{idFilter});
        if (calTask == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已删除，请重新进入核算名单。",
                    "CalPersonViewListPlugin_15", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        openModifyPage(calTaskId, "hsas_calpayrolltask", "hsas_calpayrolltaskmodify", OperationStatus.VIEW);

    }

    /**
     * 打开核算规则修改页面
     */
    private void openCalRuleModifyPage() {
        // Reads only the rule id of the task and opens the rule in edit mode. When that dialog
        // closes, the close callback hsas_calrule refreshes the list.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (calTaskId == null || calTaskId == 0) {
            return;
        }
        //查询当前核算任务
        SWCDataServiceHelper calTaskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String props = "calrule.id";
        QFilter idFilter = new QFilter("id", QCP.equals, calTaskId);
        DynamicObject calTask = calTaskHelper.queryOriginalOne(props, new QFilter[]{idFilter});
        if (calTask == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前核算任务已删除，请重新进入核算名单。",
                    "CalPersonViewListPlugin_15", "swc-hsas-formplugin", new Object[0]));
            return;
        }

        openModifyPage(calTask.getLong("calrule.id"), "hsas_calrule", "hsas_calrulemodify", OperationStatus.EDIT);

    }

    /**
     * Opens the modify form as a resizable modal when the permission check on entryName passes.
     * The close callback action id is entryName itself, and closedCallBack matches it to refresh
     * the list. Without permission, the same no-permission message as viewBaseData is shown.
     */
    private void openModifyPage(Long pkId, String entryName, String modifyPageEntityName, OperationStatus operationStatus) {
        String opName = ResManager.loadKDString("查看历史", "CalPersonViewListPlugin_0", "swc-hsas-formplugin", new Object[0]);
        if (checkPermission("0=KX5+QZ1K6A", opName, entryName)) {
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setFormId(modifyPageEntityName);
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setPkId(pkId);
            baseShowParameter.setStatus(operationStatus);
            baseShowParameter.setCustomParam("from", "hsas_calpayrolltask");
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, entryName));
            baseShowParameter.setResizable(true);
            this.getView().showForm(baseShowParameter);
        } else {
            // 没有对应的权限,进行弹窗提示
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entryName);
            String entityName = mainEntityType.getDisplayName().getLocaleValue();
            String msg = SWCPermissionServiceHelper.getNoPermTips(String.format("%s%s", entityName, opName));
            this.getView().showMessage(msg);
        }
    }

    /**
     * Checks the given permission item on entryName for the current user under the app id returned
     * by getCheckRightAppId. The opName argument is not used in the check.
     */
    private boolean checkPermission(String permItemId, String opName, String entryName) {
        long userId = RequestContext.get().getCurrUserId();
        boolean hasPerm = SWCPermissionServiceHelper.hasPerm(userId, getCheckRightAppId("/UHMBBGZQ65X"), entryName, permItemId);
        return hasPerm;
    }

    /**
     * Opens the record read-only in a new main tab, with no close callback, so closing it does not
     * refresh this list.
     */
    private void showBaseDataPage(String formId, long pkId) {
        //展示基础资料页面

        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId(formId);
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(pkId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 查看核算名单标记信息
     */
    private void viewCalPersonMarkInfo() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_calpersonmarklist");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        long calPersonId = (long) billList.getFocusRowPkId();
        CalPersonListHelper helper = new CalPersonListHelper();
        String calPersonName = helper.getCalPersonNameByCalPersonId(calPersonId);
        showParameter.setCaption(String.format(Locale.ROOT, ResManager.loadKDString("标记详情-%s", "CalPersonViewListPlugin_3", "swc-hsas-formplugin", new Object[0]), calPersonName));
        showParameter.setCustomParam("calPersonId", calPersonId);

        //核算名单
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");

        showParameter.setCustomParam("calTaskId", calTaskId);

        showParameter.setCloseCallBack(new CloseCallBack(this, CAL_PERSON_MARK_DEL_CALLBACK));

        this.getView().showForm(showParameter);
    }

    /**
     * 打开薪资结果检查页面
     */
    private void openSalaryResultCheckPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_salaryresultchek");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //核算名单
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        showParameter.setCustomParam("calTaskId", calTaskId);
        showParameter.setCloseCallBack(new CloseCallBack(this, "smallk_callback"));
        this.getView().showForm(showParameter);
    }

    /**
     * 算薪明细表结果覆盖设置高亮
     *
     * @param calPersonIdList
     */
    private void setHightLight(List<Long> calPersonIdList) {
        String slFieldKeySetStr = getPageCache().get("SalaryDetailSlFieldKeySet");
        if (SWCStringUtils.isEmpty(slFieldKeySetStr)) {
            return;
        }
        String colorStyle = getView().getPageCache().get("highlightcolor");
        if (SWCStringUtils.isEmpty(colorStyle)) {
            return;
        }
        Set<String> slFieldKeySet = null;
        try {
            // A cached set that cannot be read back raises a business exception with the full
            // stack trace, so packaging stops instead of showing partial highlights.
            slFieldKeySet = (HashSet) JSONUtils.cast(slFieldKeySetStr, HashSet.class);
        } catch (Exception exception) {
            log.error("薪资结果明细表薪酬字段缓存反序列失败", exception);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }

        if (CollectionUtils.isEmpty(slFieldKeySet)) {
            return;
        }
        Map<Long, Set<String>> resultCoverInfo = collectResultCoverInfo(calPersonIdList, slFieldKeySet);
        if (resultCoverInfo.size() == 0) {
            return;
        }
        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        int startLine = getStartLine(billList);
        List<CellStyle> cellStyleList = new LinkedList<>();
        for (int index = 0; index < calPersonIdList.size(); index++) {
            Set<String> columnKeySet = resultCoverInfo.get(calPersonIdList.get(index));
            if (CollectionUtils.isEmpty(columnKeySet)) {
                continue;
            }
            for (String columnKey : columnKeySet) {
                // 列表字段key中的.替换为_
                columnKey = columnKey.replace(".", "_");
                CellStyle cs = new CellStyle();
                cs.setFieldKey(columnKey);
                cs.setForeColor(colorStyle);
                cs.setRow(index + startLine);
                cellStyleList.add(cs);
            }
        }
        if (!CollectionUtils.isEmpty(cellStyleList)) {
            billList.setCellStyle(cellStyleList);
        }

    }

    /**
     * 获取列表插件当前页面开始的行号
     *
     * @param billList
     * @return
     */
    private int getStartLine(BillList billList) {
        AbstractGrid.GridState entryState = billList.getEntryState();
        int startLine;
        if (entryState.getCurrentPageIndex() <= 1) {
            startLine = 0;
        } else {
            startLine = (entryState.getCurrentPageIndex() - 1) * entryState.getPageRows();
        }
        // 滚动加载且每页10000行时，加上可视区域开始的行号
        if (entryState.isScrollLoad() != null && entryState.isScrollLoad() && entryState.getPageRows() == 10000 && !(getView().getFormShowParameter() instanceof MobileListShowParameter)) {
            startLine += entryState.getScrollStart();
        }
        return startLine;
    }

    /**
     * 判断是否是按比例核算
     *
     * @param calTaskId 核算任务id
     * @return
     */
    private boolean isProrationTask(Long calTaskId) {
        String isProration = this.getPageCache().get("isProration");
        if (SWCStringUtils.isNotEmpty(isProration)) {
            return SWCStringUtils.equals("1", isProration);
        }
        this.cacheTaskInfo(calTaskId);
        return SWCStringUtils.equals("1", this.getPageCache().get("ishandleproration"));
    }

    /**
     * 结果覆盖高亮收集信息，考虑按比例resultcover为1且slprorationindex>0的项
     *
     * @param calPersonIdList -核算名单ID
     * @param slFieldKeySet   -算薪明细表薪酬字段 列表显示key
     * @return 核算名单对应的薪酬字段key集合
     */
    private Map<Long, Set<String>> collectResultCoverInfo(List<Long> calPersonIdList, Set<String> slFieldKeySet) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calresultcoverdata");
        DynamicObjectCollection dynamicObjects = helper.queryOriginalCollection("calperson,salaryitem.uniquecode",
                new QFilter[]{new QFilter("calperson", QCP.in, calPersonIdList)});
        Map<Long, Set<String>> resultCoverMap = new HashMap<>(calPersonIdList.size());
        for (DynamicObject dynamicObject : dynamicObjects) {
            String uniqueCode = dynamicObject.getString("salaryitem.uniquecode");
            String columnKey;
            boolean userQuerySetting = CalPersonListHelper.isUseTransQuery();
            if (userQuerySetting) {
                columnKey = getColumnKey(uniqueCode);
            } else {
                columnKey = uniqueCode.replace("_", "").toLowerCase();
            }
            if (SWCStringUtils.isEmpty(columnKey) || !slFieldKeySet.contains(columnKey)) {
                continue;
            }
            Long calPersonId = dynamicObject.getLong("calperson");
            Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId, key -> new HashSet<>(16));
            columnKeySet.add(columnKey);
        }
        //考虑按比例
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (isProrationTask(calTaskId)) {
            // The same helper is pointed at the calculation table entity. From here on, every
            // query through it reads hsas_caltable.
            helper.setEntityName("hsas_caltable");
            QFilter filter = new QFilter("calpersonid", QCP.in, calPersonIdList);
            filter.and(new QFilter("hsas_caltableentry.resultcover", QCP.equals, "1"));
            filter.and(new QFilter("hsas_caltableentry.slprorationindex", QCP.large_than, 0));
            DynamicObjectCollection calTables = helper.queryOriginalCollection("hsas_caltableentry.id,hsas_caltableentry.salaryitem.uniquecode,hsas_caltableentry.resultcover,calpersonid"
                    , new QFilter[]{filter});
            for (DynamicObject calTable : calTables) {
                String uniqueCode = calTable.getString("hsas_caltableentry.salaryitem.uniquecode");
                if (SWCStringUtils.isEmpty(uniqueCode)) {
                    continue;
                }

                String columnKey;
                boolean userQuerySetting = CalPersonListHelper.isUseTransQuery();
                if (userQuerySetting) {
                    columnKey = getColumnKey(uniqueCode);
                } else {
                    columnKey = uniqueCode.replace("_", "").toLowerCase();
                }
                if (SWCStringUtils.isEmpty(columnKey) || !slFieldKeySet.contains(columnKey)) {
                    continue;
                }
                Long calPersonId = calTable.getLong("calpersonid");
                Set<String> columnKeySet = resultCoverMap.computeIfAbsent(calPersonId, key -> new HashSet<>(16));
                columnKeySet.add(columnKey);
            }
        }

        return resultCoverMap;
    }


    /**
     * Copies the task data into the show parameter, where the rest of the plugin reads it. An
     * existing calListViewVid is left as it is, so a view chosen through changeCalListView
     * survives the next bind. The fixed defaults set the list options of this page.
     * cacheFormShowParameter stores the changed parameter so later requests see it.
     */
    private void addCalPersonCustomParam(Map<String, String> taskInfo,FormShowParameter showParameter) {

        showParameter.setCustomParam("payrolltaskdatanumber", taskInfo.get("payrolltaskdatanumber"));
        showParameter.setCustomParam("org", taskInfo.get("orgId"));
        showParameter.setCustomParam("name", taskInfo.get("name"));
        showParameter.setCustomParam("startdate", taskInfo.get("startdate"));
        showParameter.setCustomParam("enddate", taskInfo.get("enddate"));
        if (showParameter.getCustomParam("calListViewVid") == null) {
            showParameter.setCustomParam("calListViewVid", taskInfo.get("calListViewVid"));
        }
        showParameter.setCustomParam("payrollgroup", taskInfo.get("payrollgroup"));
        showParameter.setCustomParam("payrollgroupv", taskInfo.get("payrollgroupv"));
        showParameter.setCustomParam("payrolldate", taskInfo.get("payrolldate"));
        showParameter.setCustomParam("calTaskType", taskInfo.get("calTaskType"));
        showParameter.setCustomParam("payRollSceneVId", taskInfo.get("payRollSceneVId"));
        // 核算周期
        showParameter.setCustomParam("calPeriodId", taskInfo.get("calPeriodVId"));

        showParameter.setCustomParam("calRuleId", taskInfo.get("calRuleId"));

        showParameter.setCustomParam("calRuleVId", taskInfo.get("calRuleVId"));

        showParameter.setCustomParam("calTimes", taskInfo.get("calCount"));

        showParameter.setCustomParam("orgName",taskInfo.get("orgName"));

        showParameter.setCustomParam("taskstatus",taskInfo.get("taskstatus"));

        showParameter.setCustomParam("countryId",taskInfo.get("countryId"));

        showParameter.setCustomParam("isEdit", Boolean.FALSE);

        // 核算名单设置默认值
        showParameter.setCustomParam("isSplitPage", Boolean.TRUE);
        showParameter.setCustomParam("isShowNotCover", Boolean.TRUE);
        showParameter.setCustomParam("notShowColumns", null);
        showParameter.setCustomParam("editColumns", null);
        showParameter.setCustomParam("isShowSalaryItem", Boolean.FALSE);

        this.getView().cacheFormShowParameter();
    }

    /**
     * 初始化时判断是否需要打开提示转换进度框
     */
    private void tansQueryIsFinish() {
        boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
        if (isUserQueryFlag) {
            Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
            if (calTaskId == null || calTaskId == 0) {
                return;
            } else {
                String querySubBillName = CalPersonListHelper.getQuerySubBillName();
                DynamicObject querySubDy = CalPersonListHelper.getQuerySubDy(querySubBillName);
                if (querySubDy == null) {
                    return;
                }
                long id = querySubDy.getLong("id");
                long sourceVid = querySubDy.getLong("sourcevid");
                SWCDataServiceHelper transTaskHelper = new SWCDataServiceHelper("hsas_caltabletranstask");
                QFilter transFilter = new QFilter("caltask", QCP.equals, calTaskId);
                transFilter.and("transtatus", QCP.in, Arrays.asList("0", "1"));
                transFilter.and("caltabletransch", QCP.equals, id);
                transFilter.and("caltabletranschv", QCP.equals, sourceVid);
                DynamicObject runningTransTask = transTaskHelper.loadOne("id,transtatus", transFilter.toArray());
                if (runningTransTask != null) {
                    String isOpen = this.getView().getPageCache().get("isopentransprog");
                    if ("1".equals(isOpen)) {
                        return;
                    }
                    FormShowParameter para = new FormShowParameter();
                    para.setFormId("hsas_calresulttransprog");
                    para.getOpenStyle().setShowType(ShowType.Modal);
                    para.setCustomParam("payrolltaskdataid", calTaskId);
                    para.setCloseCallBack(new CloseCallBack(this, TRANS_PROGRESS_CALLBACK));
                    getView().showForm(para);
                }
                this.getView().getPageCache().put("isopentransprog", "1");
            }
        }
    }
}
