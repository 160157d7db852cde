/*
 * Lets the user pick historical salary file versions and add them as calculation persons to the
 * payroll calculation task whose id arrives in the form's custom parameters. Before binding, the
 * date range is capped at the day before the task's period start, and a change to the end date
 * refreshes the list. setFilter narrows the list to the latest valid version of each file in the
 * chosen range and drops files the task already holds. Pressing OK checks the dates and the task
 * again, then passes the selected version ids and the range to the remote addHisCalPerson service
 * and shows progress on the parent view.
 */
package kd.swc.hsas.formplugin.web.cal;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;
import kd.swc.hsbp.business.calperson.CalPersonHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.history.model.SWCHisBaseConstants;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class HisCalPersonF7List extends SWCDataBaseList {

    private static final Log logger = LogFactory.getLog(HisCalPersonF7List.class);

    private static final String FIELD_START_DATE = "startdate";
    private static final String FIELD_END_DATE = "enddate";
    private static final String BTN_OK = "btnok";
    private static final String DATE_RANGE_FIELD = "daterangefield";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok gets a listener here, so click must hand every other control key back to the
        // base class.
        this.addClickListeners(new String[] { BTN_OK });
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Runs before binding so the date limit is in place before the user first opens the
        // picker.
        this.initEndDateMaxLimit();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // A refresh fires only when the end date changes and both ends are set, so a start-date
        // change alone waits until the end date is touched.
        if (FIELD_END_DATE.equals(fieldKey)) {
            Date startDate = (Date) this.getModel().getValue(FIELD_START_DATE);
            Date endDate = (Date) this.getModel().getValue(FIELD_END_DATE);
            if (startDate != null && endDate != null) {
                // The refresh makes setFilter run again with the new range.
                this.getView().invokeOperation("refresh");
            }
        }
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        List<QFilter> qFilters = e.getQFilters();
        Long payrolltaskId = this.getPayrollTaskId();
        // With no usable task id, the impossible 1 = 2 condition empties the list instead of
        // showing every file; every early return below uses the same condition.
        if (payrolltaskId == null || payrolltaskId <= 0L) {
            e.getQFilters().add(new QFilter("1", QCP.equals, Integer.valueOf(2)));
            return;
        }
        Date inputStartDate = (Date) this.getModel().getValue(FIELD_START_DATE);
        Date inputEndDate = (Date) this.getModel().getValue(FIELD_END_DATE);
        if (inputStartDate == null || inputEndDate == null) {
            e.getQFilters().add(new QFilter("1", QCP.equals, Integer.valueOf(2)));
            return;
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String taskSelectProperties = "id,payrollgroup.id,period.id,period.startdate,period.enddate";
        DynamicObject task = taskHelper.queryOriginalOne(taskSelectProperties, payrolltaskId);
        if (task == null) {
            logger.warn("HisCalPersonF7List.setFilter: 薪资核算任务不存在, payrolltaskId={}", payrolltaskId);
            e.getQFilters().add(new QFilter("1", QCP.equals, Integer.valueOf(2)));
            return;
        }

        // 查询符合条件的历史薪资档案ID列表
        Long payrollGroupId = task.getLong("payrollgroup.id");
        // Keyed by boid, so each salary file shows at most one version: its latest one in the
        // range.
        Map<Long, Long> boidToVersionIdMap = this.queryLatestVersionIdMap(payrollGroupId, inputStartDate, inputEndDate);
        if (boidToVersionIdMap.isEmpty()) {
            e.getQFilters().add(new QFilter("1", QCP.equals, Integer.valueOf(2)));
            return;
        }

        // The task's files are version ids, and the task may hold an older version than the one
        // picked above, so they are mapped to boid. For example, if boid 7 has latest version 70
        // and the task holds version 71, boid 7 is still removed.
        List<Long> addedFileVersionIds = CalPersonHelper.getFileIdsByTask(payrolltaskId);
        if (!addedFileVersionIds.isEmpty()) {
            SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
            DynamicObjectCollection addedFiles = fileHelper.queryOriginalCollection("id,boid", new QFilter("id", QCP.in, addedFileVersionIds).toArray());
            Set<Long> addedBoids = (Set) addedFiles.stream().map((obj) -> obj.getLong("boid")).collect(Collectors.toSet());
            addedBoids.forEach(boidToVersionIdMap::remove);
            if (boidToVersionIdMap.isEmpty()) {
                e.getQFilters().add(new QFilter("1", QCP.equals, Integer.valueOf(2)));
                return;
            }
        }

        // The list keeps only the chosen version ids, and both the version row and its salary file
        // must have status C.
        List<Long> latestVersionIds = new ArrayList(boidToVersionIdMap.values());
        qFilters.add(new QFilter("id", QCP.in, latestVersionIds));
        qFilters.add(new QFilter("status", QCP.equals, "C"));
        qFilters.add(new QFilter("salaryfile.status", QCP.equals, "C"));
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if (!BTN_OK.equals(control.getKey())) {
            super.click(evt);
            return;
        }
        // The required check comes first, so validateEndDateRange never compares a null end date.
        if (!this.validateRequiredFields()) {
            return;
        }
        if (!this.validateEndDateRange()) {
            return;
        }
        Long payrolltaskId = this.getPayrollTaskId();
        // The task is read again at click time because it may have been deleted after the list
        // opened; its name labels the progress display.
        DynamicObject taskDy = CalPayrollTaskHelper.queryTaskInfoById(payrolltaskId);
        if (taskDy == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("当前核算任务可能被删除，请检查。", "HisCalPersonF7List_4", "swc-hsas-formplugin"));
            return;
        }

        ListSelectedRowCollection rows = this.getSelectedRows();
        if (rows == null || rows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条数据。", "HisCalPersonF7List_5", "swc-hsas-formplugin"));
            return;
        }
        // Row primary keys are the salary file version ids that setFilter admitted; the cast
        // expects Long keys.
        List<Long> fileIds = (List) rows.stream().map((row) -> (Long) row.getPrimaryKeyValue()).collect(Collectors.toList());

        Date startDate = (Date) this.getModel().getValue(FIELD_START_DATE);
        Date endDate = (Date) this.getModel().getValue(FIELD_END_DATE);
        // The service returns a message string, and a non-empty one means failure: it is shown as
        // it is and the form stays open.
        String errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService", "addHisCalPerson",
                new Object[] { payrolltaskId, fileIds, startDate, endDate });
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            this.getView().showErrorNotification(errorCode);
            return;
        }

        // Progress is shown on the parent view before the action is sent to it and this form
        // closes.
        CalPersonHelper.showAddPersonProgress(payrolltaskId, taskDy.getString("name"), this.getView().getParentView(), false, false);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }


    /**
     * Returns boid to latest version id for salary files in the payroll group that have paystatus
     * 1, a valid data status, pass the history-version filter and the user's data rules, and whose
     * effective span overlaps the input range.
     */
    private Map<Long, Long> queryLatestVersionIdMap(Long payrollGroupId, Date inputStartDate, Date inputEndDate) {
        QFilter filter = new QFilter("payrollgroup", QCP.equals, payrollGroupId);
        BaseDataHisHelper.addHisVerFilter(filter);
        filter.and("paystatus", QCP.equals, "1");
        filter.and("datastatus", QCP.in, SWCHisBaseConstants.getValidStatus());


        String pageId = this.getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> authorizedFilters = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(
                RequestContext.get().getCurrUserId(), pageId, "hsas_salaryfile", "47150e89000000ac");
        // A null rule list means no access, so nothing matches. An empty list adds no restriction.
        if (authorizedFilters == null) {
            filter.and(new QFilter("1", QCP.equals, 2));
        } else if (!authorizedFilters.isEmpty()) {
            authorizedFilters.forEach(filter::and);
        }

        // Overlap test: the version starts on or before the input end, and it ends on or after the
        // input start or has no end. For an input range of day 1 to day 31, a version starting on
        // day 20 with no end is kept, and one that ended before day 1 is dropped.
        filter.and("bsed", QCP.less_than_or_equals, inputEndDate);

        QFilter bsledFilter = new QFilter("bsled", QCP.large_than_or_equals, inputStartDate);
        bsledFilter.or(QFilter.isNull("bsled"));
        filter.and(bsledFilter);

        // ordered by bsed desc per boid, so the first row kept per boid is the latest version
        Map<Long, Long> boidToVersionId = new LinkedHashMap();
        SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet dataSet = fileHelper.queryDataSet("queryLatestVersionIds", "id,boid,bsed", filter.toArray(), "boid asc,bsed desc")) {
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long boid = row.getLong("boid");
                // Later rows for the same boid are older and are ignored. When two versions share
                // a bsed, the row the query returns first is the one kept.
                boidToVersionId.putIfAbsent(boid, row.getLong("id"));
            }
        }

        return boidToVersionId;
    }


    /**
     * The maximum selectable date is the period start minus one day, so a period starting on the
     * 1st allows the previous day at the latest. With no task or no period start, the picker has
     * no limit.
     */
    private void initEndDateMaxLimit() {
        Long payrolltaskId = this.getPayrollTaskId();
        if (payrolltaskId == null || payrolltaskId <= 0L) {
            return;
        }
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String taskSelectProperties = "id,period.startdate";
        DynamicObject task = taskHelper.queryOriginalOne(taskSelectProperties, payrolltaskId);
        if (task == null) {
            logger.warn("HisCalPersonF7List.initEndDateMaxLimit: 薪资核算任务不存在, payrolltaskId={}", payrolltaskId);
            return;
        }
        Date periodStartDate = task.getDate("period.startdate");
        if (periodStartDate != null) {
            DateRangeEdit control = (DateRangeEdit) this.getControl(DATE_RANGE_FIELD);
            control.setMaxDate(SWCDateTimeUtils.addDay(periodStartDate, -1L));
        }
    }


    private boolean validateRequiredFields() {
        Date startDate = (Date) this.getModel().getValue(FIELD_START_DATE);
        Date endDate = (Date) this.getModel().getValue(FIELD_END_DATE);
        if (startDate == null || endDate == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("薪资起止日期不能为空，请选择薪资起止日期。", "HisCalPersonF7List_0", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }


    /**
     * Rejects only an end date strictly after the period start. If the task id, the task or its
     * period start is missing, this check passes and leaves the decision to the service.
     */
    private boolean validateEndDateRange() {
        Long payrolltaskId = this.getPayrollTaskId();
        if (payrolltaskId == null || payrolltaskId <= 0L) {
            return true;
        }

        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        String taskSelectProperties = "id,period.startdate";
        DynamicObject task = taskHelper.queryOriginalOne(taskSelectProperties, payrolltaskId);
        if (task == null) {
            return true;
        }
        Date periodStartDate = task.getDate("period.startdate");
        if (periodStartDate == null) {
            return true;
        }
        Date inputEndDate = (Date) this.getModel().getValue(FIELD_END_DATE);
        if (inputEndDate != null && inputEndDate.after(periodStartDate)) {
            this.getView().showErrorNotification(ResManager.loadKDString("薪资结束日期不能超过核算任务的薪资期间开始日期。", "HisCalPersonF7List_3",
                    "swc-hsas-formplugin"));
            return false;
        }

        return true;
    }


    /**
     * Any Number is widened to long, so an Integer id from the caller still works. Any other
     * value, such as a string, gives null, and callers treat null as no task.
     */
    private Long getPayrollTaskId() {
        Object param = this.getView().getFormShowParameter().getCustomParam("payrolltaskdataid");
        if (param instanceof Long) {
            return (Long) param;
        }
        if (param instanceof Number) {
            return ((Number) param).longValue();
        }
        return null;
    }
}
