/*
 * Drives a list of accumulation results (hsas_accresult) that stays empty until payroll employees
 * are picked in the query panel, then filters it by employee, salary file, accumulator and an
 * overlapping date window. At onGetControl the list control is swapped for one built on a cloned
 * entity type that carries three extra text properties. A custom data provider fills those
 * properties on each page with a run flag and, in by-person mode, the employee number and name.
 * beforeCreateListColumns reads the by-person flag into isQueryPersonResult, and setFilter and the
 * data provider read it afterwards, so columns must be built before filtering or loading.
 * beforeBindData caches precision scales that packageData uses to format resultvalue; the query
 * and reset buttons trigger a refresh, and the adjust operation passes checks before its page
 * opens.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.IListView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.AccResultCheckService;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * 累计结果维度插件
 */
public final class AccResultViewListPlugin extends SWCDataBaseList implements BeforeF7SelectListener {

    private static final Log logger = LogFactory.getLog(AccResultViewListPlugin.class);

    /**
     * Keys of the query panel's controls and operations; registerListener repeats the two button
     * keys as literals, so renaming them here means changing them there too.
     */
    private static final String QUERY_BTN = "query";
    private static final String RESET_BTN = "reset";
    private static final String KEY_BILL_LIST_AP = "billlistap";
    private static final String ACC = "queryacc";
    private static final String ADJUST = "donothing_adjust";
    private static final String START_DATE = "querystartdate";
    private static final String END_DATE = "queryenddate";
    private static final String DONOTHING_MODIFY = "donothing_modify";
    private static final String EMPLOYEE = "employee";
    private static final String SALARYFILE = "salaryfile";

    /**
     * Created lazily by createBillList and reused on later onGetControl calls for the same key, so
     * the control tree is rewritten once per plugin instance.
     */
    private AccResultListEntityTypeBillList billList;

    /**
     * By-person flag read from the "personresult" field when columns are built; setFilter, the
     * data provider and getPersonHrData read it later, so it stays null until
     * beforeCreateListColumns has run.
     */
    private Boolean isQueryPersonResult;

    /**
     * Maps a data-precision id to its decimal scale; refilled from hsbs_dataprecision on each
     * beforeBindData and read by packageData when formatting resultvalue.
     */
    private Map<Long, Integer> scaleMap = new HashMap<>(16);

    /**
     * All three picker fields route to beforeF7Select, which branches on the field key, so a new
     * picker needs both a registration here and a branch there.
     */
    @Override
    public void registerListener(EventObject event) {
        addClickListeners(new String[]{"query", "reset"});

        BasedataEdit startDateItem = (BasedataEdit) this.getView().getControl(ACC);
        startDateItem.addBeforeF7SelectListener(this);

        BasedataEdit employeeItem = (BasedataEdit) this.getView().getControl(EMPLOYEE);
        employeeItem.addBeforeF7SelectListener(this);

        BasedataEdit salaryFileItem = (BasedataEdit) this.getView().getControl(SALARYFILE);
        salaryFileItem.addBeforeF7SelectListener(this);
    }

    /**
     * Loads every precision row with no filter into a local map and assigns it in one step, so
     * packageData never sees a partly filled map. Example: rows (id 10, scale 4) and (id 11, scale
     * 0) give {10→4, 11→0}.
     */
    @Override
    public void beforeBindData(EventObject event) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_dataprecision");
        DynamicObject[] allDataPrecisionArray = helper.queryOriginalArray("id,scale", new QFilter[]{});
        Map<Long, Integer> scaleMap = new HashMap<>(allDataPrecisionArray.length);
        for (DynamicObject precisionObj : allDataPrecisionArray) {
            scaleMap.put(precisionObj.getLong("id"), precisionObj.getInt("scale"));
        }
        this.scaleMap = scaleMap;
    }

    @Override
    public void afterBindData(EventObject event) {
        this.getView().setVisible(Boolean.FALSE, new String[]{"importflex"});
    }

    /**
     * Calls the base click first, then acts only on the query and reset keys; other controls fall
     * through with no action here.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String clickedKey = source.getKey();
        switch (clickedKey) {
            case QUERY_BTN:
                this.queryClickEvent();
                break;
            case RESET_BTN:
                this.resetClickEvent();
                break;
            default:
                break;
        }
    }

    /**
     * Only "modify" and the adjust operation are checked; cancelling the args in either check
     * stops the operation before the framework runs it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String optKey = formOperate.getOperateKey();
        if (SWCStringUtils.equals("modify", optKey)) {
            this.doModifyCheck(args);
        } else if (ADJUST.equals(optKey)) {
            doAdjustCheck(args);
        }
    }

    /**
     * Rejects a multi-row selection, then a result that already has accumulation detail rows, then
     * a result that can no longer be loaded; only when all three pass does it open the adjust page
     * built by AccResultDetailHelper.
     */
    private void doAdjustCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectedRows = args.getListSelectedData();
        if (selectedRows.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultViewListPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        ListSelectedRow row = selectedRows.get(0);
        Long accResultId = (Long) row.getPrimaryKeyValue();

        // A one-element set because the check service takes a set of result ids and returns a map
        // keyed by the ids that have details; any entry means calculation has already produced
        // details for this result.
        Set<Long> accResultSet = new HashSet<>(1);
        accResultSet.add(accResultId);
        AccResultCheckService checkService = new AccResultCheckService();
        Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultSet);

        if (accDetailMap.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。", "AccResultViewListPlugin_5", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        // The loaded object carries only these fields, and it is the object getAdjustPageParameter
        // receives together with the id.
        String fields = "id,resultvalue,acc.id,acc.datatype.id,acc.dataprecision.id,currency.amtprecision,globalperson,employee.id,salaryfile.id";
        DynamicObject accResult = checkService.getAccResultById(accResultId, fields);
        if (accResult == null) {
            this.getView().showTipNotification(ResManager.loadKDString("当前累加结果数据已被删除，请重新选择。", "AccResultViewListPlugin_6", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        AccResultDetailHelper detailHelper = new AccResultDetailHelper();
        FormShowParameter parameter = detailHelper.getAdjustPageParameter(accResult, accResultId);
        this.getView().showForm(parameter);
    }

    /**
     * Uses the property name of the picker being opened; a field without a branch here opens with
     * no extra filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, ACC)) {
            accFilter(arg);
        } else if (EMPLOYEE.equals(fieldKey)) {
            addEmployeeFilter(arg);
        } else if (SALARYFILE.equals(fieldKey)) {
            addSalaryFileFilter(arg);
        }
    }

    /**
     * Adds only the data-rule filter for the employee property of hsas_accresult; when the rule
     * service returns null, an empty list is still attached and the picker stays unfiltered.
     */
    private void addEmployeeFilter(BeforeF7SelectEvent arg) {
        List<QFilter> qFilters = new ArrayList<>(10);

        // 人员数据范围过滤
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(this.getCheckRightAppId("/UHMBBGZQ65X"),
            "hsas_accresult", EMPLOYEE);
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }

        // Appends to filters already on the picker parameter when present, so earlier conditions
        // are kept; otherwise the new list becomes the filter list.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }
    }

    /**
     * Builds two conditions: an org "in" filter when the user lacks permission for all orgs, and
     * one combined filter requiring status "C", enable "1" and the data rule when one exists.
     */
    private void addSalaryFileFilter(BeforeF7SelectEvent arg) {
        List<QFilter> qFilters = new ArrayList<>(10);

        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");

        // 薪资核算组织权限过滤
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
            "hsas_accresult", "47150e89000000ac");
        // A null permission result or all-org permission adds no org condition, so the picker is
        // then limited only by status, enable and data rule.
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
        }

        // 薪资档案过滤，只显示已审核、可用的薪资档案
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        // 薪资档案数据范围过滤
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId,
            "hsas_accresult", SALARYFILE);
        if (dataFilter != null) {
            filter.and(dataFilter);
        }

        qFilters.add(filter);

        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (showParameter.getListFilterParameter().getQFilters() != null) {
            showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
        } else {
            showParameter.getListFilterParameter().setQFilters(qFilters);
        }

    }

    /**
     * Only the resultvalue column is reformatted; other columns keep the display the base class
     * gives them.
     */
    @Override
    public void packageData(PackageDataEvent event) {
        super.packageData(event);
        this.setGridScaleField(event, "resultvalue");

    }

    /**
     * Runs once per packaged cell; the key test makes it act only on the given column. A null
     * value is shown as zero at the row's scale, e.g. "0.00" at scale 2.
     */
    private void setGridScaleField(PackageDataEvent event, String decimalFldKey) {
        // 累加结果
        if (((AbstractColumnDesc) event.getSource()).getFieldKey().equals(decimalFldKey)) {
            BigDecimal decimal = event.getRowData().getBigDecimal(decimalFldKey);
            if (decimal == null) {
                decimal = BigDecimal.ZERO;
            }
            DynamicObject currencyObj = event.getRowData().getDynamicObject("currency");
            DynamicObject accObj = event.getRowData().getDynamicObject("acc");

            int scale = getDecimalScale(currencyObj, accObj, scaleMap);
            String formatValue = getScaleFormatValue(decimal, scale);
            event.setFormatValue(formatValue);

        }
    }

    /**
     * Currency takes priority: a row with a currency uses its amtprecision even when the
     * accumulator has a data precision. Without currency the accumulator's precision id is looked
     * up in the cached map; a missing accumulator, a missing precision or an id absent from the
     * map all give 2. Example: no currency and precision id 10 cached as 4 gives 4; id 12 not
     * cached gives 2.
     */
    private int getDecimalScale(DynamicObject currencyObj, DynamicObject accObj, Map<Long, Integer> scaleMap) {
        if (!SWCObjectUtils.isEmpty(currencyObj)) {
            int amtprecision = currencyObj.getInt("amtprecision");
            return amtprecision;
        } else if (!SWCObjectUtils.isEmpty(accObj)) {
            DynamicObject dataPrecisionObj = accObj.getDynamicObject("dataprecision");
            if (!SWCObjectUtils.isEmpty(dataPrecisionObj)) {
                int scale = 2;
                long dataPrecisionId = dataPrecisionObj.getLong("id");
                if (scaleMap.get(dataPrecisionId) != null) {
                    scale = scaleMap.get(dataPrecisionId).intValue();
                }
                return scale;
            } else {
                return 2;
            }
        } else {
            return 2;
        }
    }

    /**
     * Builds a DecimalFormat pattern with grouping and exactly scale fractional zeros. Example:
     * scale 3 gives "#,##0.000", so 1234.5 prints "1,234.500"; scale 0 gives "#,##0", so 1234.56
     * prints "1,235". A negative scale behaves like zero.
     */
    private String getScaleFormatValue(BigDecimal value, int scale) {
        StringBuilder format = new StringBuilder("#,##0");
        if (scale > 0) {
            format.append('.');
        }
        for (int i = 0; i < scale; i++) {
            format.append('0');
        }
        DecimalFormat myFormat = new DecimalFormat(format.toString());
        return myFormat.format(value);
    }

    /**
     * Limits the accumulator picker by org through the base-data filter for hsas_accumulator, by
     * the data rule on the acc property, and to status "C" with enable "1". Unlike the employee
     * and salary-file pickers it sets the filter list instead of appending, so filters already on
     * the parameter are replaced.
     */
    private void accFilter(BeforeF7SelectEvent arg) {
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
            "hsas_accresult", "47150e89000000ac");
        List<QFilter> qFilters = new ArrayList<>(10);
        logger.info("start query accFilter");
        if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
            // An empty permitted-org list is not logged, but the base-data filter is still
            // requested for it.
            if (!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
            }
            QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator",
                hasPermOrgResult.getHasPermOrgs(), true);
            if (baseDataFilter != null) {
                qFilters.add(baseDataFilter);
            }
        } else {
            logger.info("has all org perms");
        }
        QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId,
            "hsas_accresult", "acc");
        if (dataFilter != null) {
            qFilters.add(dataFilter);
        }
        // 累加项过滤，只显示已审核、可用的累加项
        QFilter filter = new QFilter("status", "=", "C");
        filter.and(new QFilter("enable", "=", "1"));
        qFilters.add(filter);
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * Reads the by-person flag once per column build and keeps it in the field, sets the list
     * order, and adds the run column last. In by-person mode the columns bound to
     * employee.empnumber and employee.name are swapped in place for personnumber and personname,
     * whose values come from the data provider rather than from the employee link.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        isQueryPersonResult = (Boolean) this.getModel().getValue("personresult");

        Boolean personResult = isQueryPersonResult;

        this.setDataListOrder(personResult);

        List<IListColumn> columnList = args.getListColumns();
        ListColumn runColumn = new ListColumn();
        runColumn.setCaption(new LocaleString(
            ResManager.loadKDString("累加结果已运行", "AccResultViewListPlugin_9", "swc-hsas-formplugin", new Object[0])));
        runColumn.setKey("runaccresult");
        runColumn.setListFieldKey("runaccresult");
        // Example: with five incoming columns, two of them employee number and name, newColList
        // still holds five entries with those two swapped, and the run column gets seq 6.
        if (personResult != null && personResult) {
            // 工号字段
            List<IListColumn> newColList = new ArrayList<>(10);
            ListColumn numberColumn = new ListColumn();
            numberColumn.setCaption(
                new LocaleString(ResManager.loadKDString("工号", "AccResultViewListPlugin_10", "swc-hsas-formplugin", new Object[0])));
            numberColumn.setKey("personnumber");
            numberColumn.setListFieldKey("personnumber");
            numberColumn.setColumnOrder(true);
            numberColumn.setSeq(1);
            numberColumn.setColumnFilter(true);

            ListColumn nameColumn = new ListColumn();
            nameColumn.setCaption(
                    new LocaleString(ResManager.loadKDString("姓名", "AccResultViewListPlugin_11", "swc-hsas-formplugin", new Object[0])));
            nameColumn.setKey("personname");
            nameColumn.setListFieldKey("personname");
            nameColumn.setSeq(3);
            nameColumn.setColumnFilter(true);
            nameColumn.setColumnOrder(true);

            for (IListColumn col : columnList) {
                if ("employee.empnumber".equals(col.getListFieldKey())) {
                    newColList.add(numberColumn);
                } else if ("employee.name".equals(col.getListFieldKey())) {
                    newColList.add(nameColumn);
                } else {
                    newColList.add(col);
                }
            }

            runColumn.setSeq(newColList.size() + 1);
            newColList.add(runColumn);
            args.setListColumns(newColList);
            return;
        }
        // Outside by-person mode the run column is appended to the framework's own list with seq
        // one past its size, e.g. seq 8 after seven columns.
        runColumn.setSeq(columnList.size() + 1);
        columnList.add(runColumn);

    }

    /**
     * setFilter sets the same order string on the filter event, so both take it from
     * AccCalMutexUtils for the same flag.
     */
    private void setDataListOrder(Boolean personResult) {
        String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);

        BillList billList = (BillList) this.getControl(KEY_BILL_LIST_AP);
        billList.setOrderBy(orderBy);
    }

    /**
     * Equal dates pass, and a missing date passes; only a start strictly later than the end fails,
     * and the end date is then cleared so the panel no longer holds the inverted pair.
     */
    private boolean checkQueryDate() {
        Date startDate = (Date) this.getModel().getValue(START_DATE);
        Date endDate = (Date) this.getModel().getValue(END_DATE);
        if (startDate != null && endDate != null && startDate.getTime() > endDate.getTime()) {
            this.getView().showTipNotification(ResManager.loadKDString("开始日期需小于等于结束日期。", "AccResultViewListPlugin_4", "swc-hsas-formplugin", new Object[0]));
            // 日期校验不通过，清除结束日期
            this.getModel().setValue(END_DATE, null);
            return false;
        }
        return true;
    }

    /**
     * Only enforces a single selection; everything else about modify is left to the operation
     * itself.
     */
    private void doModifyCheck(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection selectColl = args.getListSelectedData();
        if (selectColl.size() > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行修改。", "AccResultViewListPlugin_3", "swc-hsas-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

    }

    /**
     * Runs on every list refresh. With no employee picked, adds an all-zero id condition so the
     * list loads empty. Otherwise one filter combines accumulator and date conditions and a second
     * combines person and salary-file conditions; both are added, so a row must satisfy both.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        DynamicObject data = this.getModel().getDataEntity();
        DynamicObjectCollection employeeList = data.getDynamicObjectCollection(EMPLOYEE);
        if (employeeList == null || employeeList.size() == 0) {
            // 未选择计薪人员，列表数据为空
            QFilter qFilter = new QFilter("acc.id", "=", 0L);
            qFilter.and(new QFilter("employee.id", "=", 0L));
            qFilter.and(new QFilter("globalperson", "=", 0L));

            event.getQFilters().add(qFilter);
        } else {
            // The "1 = 1" start lets later conditions be and-ed unconditionally, even when no
            // accumulator or date is picked.
            QFilter filter = new QFilter("1", "=", 1);

            DynamicObjectCollection accColl = this.getModel().getDataEntity()
                    .getDynamicObjectCollection("queryacc");
            if (accColl != null && accColl.size() > 0) {
                // Picked accumulator ids are read from each multi-select entry's fbasedataid.id;
                // duplicates collapse in the set.
                Set<Long> accIdSet = accColl.stream().map(obj -> obj.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                filter.and(new QFilter("acc.id", "in", accIdSet));
            }

            QFilter dateFilter1 = null;
            Date startDate = (Date) this.getModel().getValue(START_DATE);
            Date endDate = (Date) this.getModel().getValue(END_DATE);
            // With both dates, the three branches keep a result whose start lies in the window,
            // whose end lies in the window, or that starts on or before the start and ends on or
            // after the offset end, so any period overlapping the window matches. Example: a window from
            // day 10 to day 20 (bound day 21 after the offset) keeps a result running day 5 to 12
            // through the end branch and one running day 5 to 30 through the spanning branch.
            if (startDate != null && endDate != null) {
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                dateFilter1 = new QFilter("startdate", ">=", startDate);
                dateFilter1.and("startdate", "<", endDate);
                QFilter dateFilter2 = new QFilter("enddate", ">=", startDate);
                dateFilter2.and("enddate", "<", endDate);
                QFilter dateFilter3 = new QFilter("startdate", "<=", startDate);
                dateFilter3.and("enddate", ">=", endDate);
                dateFilter1 = dateFilter1.or(dateFilter2).or(dateFilter3);
            } else if (startDate != null && endDate == null) {
                dateFilter1 = new QFilter("enddate", ">=", startDate);
            } else if (startDate == null && endDate != null) {
                endDate = SWCDateTimeUtils.getOffsetDate(endDate, 1);
                dateFilter1 = new QFilter("startdate", "<", endDate);
            }

            if (dateFilter1 != null) {
                filter.and(dateFilter1);
            }

            // The employee filter requires both the employee id and its global person index from
            // AccResultDetailHelper, so a result must match on both.
            Boolean personResult = isQueryPersonResult;
            Set<Long> employeeIdSet = employeeList.stream().map(obj -> obj.getLong("fbasedataid.id"))
                    .collect(Collectors.toSet());
            AccResultDetailHelper detailHelper = new AccResultDetailHelper();
            Set<Long> globalPersonIdSet = detailHelper.getPersonIndexIdSet(employeeIdSet);

            QFilter employeeFilter = new QFilter("employee.id", "in", employeeIdSet);
            employeeFilter.and("globalperson", "in", globalPersonIdSet);

            DynamicObjectCollection salayFileList = data.getDynamicObjectCollection(SALARYFILE);
            QFilter otherFilter = null;
            // A salary-file choice takes precedence over by-person mode: the picked files narrow
            // the employee filter and the by-person widening is skipped.
            if (salayFileList != null && salayFileList.size() > 0) {
                Set<Long> fileIdSet = salayFileList.stream().map(obj -> obj.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());

                employeeFilter.and(new QFilter("salaryfile.id", "in", fileIdSet));
                otherFilter = employeeFilter;
            } else if (personResult != null && personResult) {
                QFilter personIndexFilter = new QFilter("globalperson", "in", globalPersonIdSet);

                personIndexFilter.and(new QFilter("acc.accdimension", "=", "0"));
                // 按人查看结果，需添加累加维度过滤条件
                otherFilter = personIndexFilter.or(employeeFilter);
            } else {
                otherFilter = employeeFilter;
            }

            event.getQFilters().add(filter);
            event.getQFilters().add(otherFilter);

            // Ordering depends on the by-person flag, matching the order given to the bill list in
            // setDataListOrder.
            String orderBy = AccCalMutexUtils.getAccResultListOrderBy(personResult);

            event.setOrderBy(orderBy);
        }
    }

    /**
     * Refreshes only when at least one employee is picked and the dates pass; the refresh runs
     * setFilter with the current panel values.
     */
    private void queryClickEvent() {
        DynamicObjectCollection employeeColl = this.getModel().getDataEntity().getDynamicObjectCollection(EMPLOYEE);
        if (employeeColl == null || employeeColl.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择计薪人员。", "AccResultViewListPlugin_0", "swc-hsas-formplugin", new Object[0]));

        } else if (this.checkQueryDate()) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Clears every query field, the dates only when set, then refreshes; with the employees
     * cleared, setFilter yields the empty list.
     */
    private void resetClickEvent() {
        this.getModel().setValue(EMPLOYEE, null);
        this.getModel().setValue(SALARYFILE, null);
        this.getModel().setValue(ACC, null);
        if (this.getModel().getValue(START_DATE) != null) {
            this.getModel().setValue(START_DATE, null);
        }
        if (this.getModel().getValue(END_DATE) != null) {
            this.getModel().setValue(END_DATE, null);
        }
        this.getModel().setValue("personresult", null);

        this.getView().invokeOperation("refresh");

    }

    /**
     * Acts only when the view's entity is hsas_accresultlist: cancels the default link handling
     * and opens the hsas_accresult form for the current row with pageType "modify". A row with no
     * primary key opens nothing.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if (SWCStringUtils.equals("hsas_accresultlist", this.getView().getEntityId())) {
            args.setCancel(true);
            IListView listView = (IListView) this.getView();
            ListSelectedRow selectRow = listView.getCurrentSelectedRowInfo();
            Long selectId = (Long) selectRow.getPrimaryKeyValue();
            if (selectId != null) {
                BillShowParameter param = CalStepHelper.buildBaseShowParameter(this.getView(),
                        "hsas_accresult", selectId);
                param.setCustomParam("pageType", "modify");
                this.getView().showForm(param);
            }
        }

    }

    /**
     * Wraps the default provider so every loaded page is post-processed: the base class fetches
     * the rows, then the extra properties are added to the page's row type so the set calls for
     * runaccresult, personnumber and personname have a property to write to. An empty page returns
     * before any lookup.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 自定义列表数据，填充是否已运行及人员工号、姓名
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.size() == 0) {
                    return rows;
                }
                addBillColumnProp(rows.getDynamicObjectType());

                // 是否已运行累加结果，根据累加结果是否存在累加明细结果判断
                AccResultCheckService checkService = new AccResultCheckService();
                // Both id sets are gathered in one pass so each lookup is one batched query per
                // page rather than one per row.
                Set<Long> accResultIdSet = new HashSet<>(rows.size());
                Set<Long> personIndexIdSet = new HashSet<>(rows.size());
                for (DynamicObject data : rows) {
                    accResultIdSet.add(data.getLong("id"));
                    personIndexIdSet.add(data.getLong("globalperson"));
                }
                Map<Long, DynamicObject> personHrMap = this.getPersonHrData(personIndexIdSet);

                Map<Long, List<DynamicObject>> accDetailMap = checkService.getAccDetailMapByAccResultId(accResultIdSet);
                String yes = ResManager.loadKDString("是", "AccResultViewListPlugin_7", "swc-hsas-formplugin", new Object[0]);
                String no = ResManager.loadKDString("否", "AccResultViewListPlugin_8", "swc-hsas-formplugin", new Object[0]);
                DynamicObject personObj = null;
                // A result counts as run when the check service returns detail rows for its id;
                // the yes and no texts come from resource keys.
                for (DynamicObject obj : rows) {
                    if (accDetailMap.containsKey(obj.getLong("id"))) {
                        obj.set("runaccresult", yes);
                    } else {
                        obj.set("runaccresult", no);
                    }

                    // Number and name are filled only in by-person mode and only when a current
                    // primary employee record was found; otherwise those cells stay empty.
                    personObj = personHrMap.get(obj.getLong("globalperson"));
                    if (personObj != null && AccResultViewListPlugin.this.isQueryPersonResult) {
                        obj.set("personnumber", personObj.getString("empnumber"));
                        obj.set("personname", personObj.getString("name"));
                    }
                }

                return rows;
            }

            // Returns an empty map without querying when the page has no person ids or the list is
            // not in by-person mode. Otherwise it loads current, primary hsbs_employee records for
            // the persons, newest createtime first, and keeps the first record per global person,
            // so the most recently created one wins when several match.
            private Map<Long, DynamicObject> getPersonHrData(Set<Long> personIndexIdSet) {
                if (personIndexIdSet.size() == 0 || !AccResultViewListPlugin.this.isQueryPersonResult) {
                    return new HashMap<>(0);
                }

                SWCDataServiceHelper employeeHelper = new SWCDataServiceHelper("hsbs_employee");
                QFilter filter = new QFilter("globalperson.id", "in", personIndexIdSet);
                filter.and(BaseDataHisHelper.getHisCurrFilter());
                filter.and(new QFilter("isprimary", "=", Boolean.TRUE));
                String fields = "id,empnumber,name,globalperson.id";
                DynamicObjectCollection personHrData = employeeHelper.queryOriginalCollection(fields,
                        new QFilter[]{filter},"createtime desc");

                Map<Long, DynamicObject> employeeMap = new HashMap<>(16);
                for (DynamicObject obj : personHrData) {
                    if (employeeMap.containsKey(obj.getLong("globalperson.id"))) {
                        continue;
                    }
                    employeeMap.put(obj.getLong("globalperson.id"), obj);

                }

                return employeeMap;

            }

        });
    }

    /**
     * Hands the framework the cloned type carrying the extra properties, the same shape the custom
     * bill list is built on.
     */
    @Override
    public void getEntityType(GetEntityTypeEventArgs eventArgs) {
        super.getEntityType(eventArgs);
        eventArgs.setNewEntityType(this.getEntityType());
    }

    /**
     * Only the bill list key gets a custom control; other keys keep whatever the base class
     * supplies.
     */
    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        String key = args.getKey();

        Control customControl = null;
        if (KEY_BILL_LIST_AP.equals(key)) {
            customControl = this.createBillList(key);
        }

        if (customControl != null) {
            args.setControl(customControl);
        }
    }

    /**
     * Builds the replacement list once: sets key, entity id, bill form id and view, then swaps it
     * into the form's control tree so later lookups of the key find this instance.
     */
    protected BillList createBillList(String key) {
        if (this.billList != null) {
            return this.billList;
        }

        this.billList = new AccResultListEntityTypeBillList(this.getEntityType());
        this.billList.setKey(key);
        this.billList.setEntityId("hsas_accresult");
        ListView listView = (ListView) this.getView();
        this.billList.setBillFormId(listView.getBillFormId());
        this.billList.setView(listView);

        Container rootControl = (Container) this.getView().getRootControl();
        this.replaceBillList(rootControl.getItems(), this.billList);

        return this.billList;
    }

    /**
     * Depth-first walk; at each level the first child with the same key is replaced and that
     * level's loop ends, but a replacement inside a nested container does not stop the outer loop.
     */
    private void replaceBillList(List<Control> items, Control billList) {
        for (int i = 0; i < items.size(); ++i) {
            Control control = items.get(i);
            if (control.getKey().equals(billList.getKey())) {
                items.set(i, billList);
                return;
            }
            if (control instanceof Container) {
                this.replaceBillList(((Container) control).getItems(), billList);
            }
        }
    }

    /**
     * Clones the hsas_accresult metadata from EntityMetadataCache before adding properties, so
     * runaccresult, personnumber and personname exist only on this copy. A failed clone is logged
     * and rethrown as KDBizException carrying the full stack trace.
     */
    private MainEntityType getEntityType() {

        MainEntityType mainType = EntityMetadataCache.getDataEntityType("hsas_accresult");
        MainEntityType mainEntityType = null;
        try {
            mainEntityType = (MainEntityType) mainType.clone();
        } catch (CloneNotSupportedException e1) {
            logger.error("getNewEntityType: ", e1);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e1));
        }
        if (mainEntityType == null) {
            return mainType;
        }
        this.addBillColumnProp(mainEntityType);
        return mainEntityType;
    }

    /**
     * Each property is text with a maximum length of 200. getData calls this on each page's row
     * type and getEntityType on the cloned main type, so these three names must match the keys
     * used in beforeCreateListColumns and the data provider.
     */
    private void addBillColumnProp(DynamicObjectType mainEntityType) {
        // 是否已运行累加结果，根据累加结果是否存在累加明细结果判断
        TextProp property = new TextProp();
        property.setName("runaccresult");
        property.setDisplayName(new LocaleString(
            ResManager.loadKDString("累加结果已运行", "AccResultViewListPlugin_9", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);
        // 工号，按人查看结果根据人员档案获取工号
        property = new TextProp();
        property.setName("personnumber");
        property.setDisplayName(new LocaleString(
            ResManager.loadKDString("工号", "AccResultViewListPlugin_10", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);
        // 姓名，按人查看结果根据人员档案获取姓名
        property = new TextProp();
        property.setName("personname");
        property.setDisplayName(new LocaleString(
            ResManager.loadKDString("姓名", "AccResultViewListPlugin_11", "swc-hsas-formplugin", new Object[0])));
        property.setMaxLenth(200);
        mainEntityType.addProperty(property);
    }

}
