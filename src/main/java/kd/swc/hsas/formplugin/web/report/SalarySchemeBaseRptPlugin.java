/*
 * Holds the query-condition logic shared by salary calculation report forms, for both the
 * original-scheme entry and the cite-scheme entry. The custom parameter "openway" tells them
 * apart: "1" is original and "2" is cite. initialize sets it to "1" when it is missing, and
 * afterCreateNewData, verifyQuery and beforeQuery all branch on it. The period dimension value
 * ("A", "B" or "C") decides which date and period controls are visible, which pairs
 * propertyChanged compares and what validPeriod requires. On the output side, the payroll date
 * column is shown and exported as year-month, and the filter summary is shortened.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.StringUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.events.FormatShowFilterEvent;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsas.common.enums.SalaryRptTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Description: 薪资核算查询条件基类（引用方案和原方案通用的查询逻辑放在这个类中）
 */
public abstract class SalarySchemeBaseRptPlugin extends SalaryAbstractRptPlugin {
    private static Log LOGGER = LogFactory.getLog(SalarySchemeBaseRptPlugin.class);

    /**
     * 日期格式字符串：yyyy-MM
     */
    private static String yearMonStr = "yyyy-MM";

    /**
     * A form opened without "openway" is treated as the original-scheme entry. The value "1" is
     * written back so later hooks that call equals on it get a value, and the filter and flex
     * panels are shown. For the cite entry ("2"), this page's id is put into the parent view's
     * page cache under "pageId" when a parent exists.
     */
    @Override
    public void initialize() {
        super.initialize();
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if (openWay == null) {
            showParam.setCustomParam("openway", "1");
            this.getView().setVisible(Boolean.TRUE, new String[] {"reportfilterap"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"flexpanelap"});
        } else if (openWay.equals("2")) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                SWCPageCache pageCache = new SWCPageCache(parentView);
                pageCache.put("pageId", this.getView().getPageId());
            }
        }
    }

    /**
     * Hooks this plugin into the F7 lookups of period type and period so beforeF7Select can narrow
     * their lists. Each registration is skipped when the form has no such control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit periodType = this.getControl("periodtype");
        if (periodType != null) {
            periodType.addBeforeF7SelectListener(this);
        }

        BasedataEdit calPeriod = this.getControl("calperiod");
        if (calPeriod != null) {
            calPeriod.addBeforeF7SelectListener(this);
        }
    }

    /**
     * For the cite entry the whole view is refreshed once new data exists. This relies on
     * initialize having already given "openway" a value.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        if (openWay.equals("2")) {
            this.getView().refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Forms whose data entity has no "period" property skip this step. On the others, the
        // stored dimension value restores which period controls are visible after binding.
        if (this.getModel().getDataEntity().getDataEntityType().getProperties().get("period") != null) {
            this.setDateIsVisible((String) this.getModel().getValue("period"));
        }
    }

    /**
     * Period type: the user's permitted orgs are read for the report's permission entity. Only
     * when the result is non-null and not all orgs is the list limited by a base-data filter on
     * hsas_calperiodtype to those orgs. Period: handled by filterPeriodF7, which subclasses may
     * override.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {
        super.beforeF7Select(args);
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
        // 权限实体标识
        String permEntity = this.getRptTypeVo().getPermEntityNum();
        switch (args.getProperty().getName()) {
            case "periodtype": // 期间类型
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(this.getCheckRightAppId(), permEntity,
                    "47150e89000000ac");
                if (permOrgs != null && !permOrgs.hasAllOrgPerm()) {
                    QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter(
                        "hsbs_calperiodtype", permOrgs.getHasPermOrgs(), true);
                    formShowParameter.getListFilterParameter().setFilter(baseDataFilter);
                }
                break;
            case "calperiod": // 期间
                this.filterPeriodF7(args);
                break;
            default:
                break;
        }
    }

    /**
     * 通过过滤期间类型过滤期间
     *
     * @param args
     */
    protected void filterPeriodF7(BeforeF7SelectEvent args) {
        // Only periods whose periodtypeid equals the selected period type id are listed. This is
        // why propertyChanged clears the period whenever the type changes. The type's name is also
        // kept in the page cache under "periodtypename" for later use on this page.
        ListShowParameter formShowParameter = (ListShowParameter) args.getFormShowParameter();
        DynamicObject data = this.getModel().getDataEntity();
        QFilter calPeriodFilter =
            new QFilter("periodtypeid", "=", data.getLong("periodtype.id"));
        formShowParameter.getListFilterParameter().setFilter(calPeriodFilter);
        this.getView().getPageCache().put("periodtypename",
            data.getString("periodtype.name"));
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        // Only "1" takes the original checks. Every other value, "2" included, goes to the
        // subclass's citeVerifyQuery.
        String openWay = (String) showParam.getCustomParam("openway");
        // 1原方案出口，2引用方案出口
        if (openWay.equals("1")) {
            return this.originalVerifyQuery(queryParam, showParam);
        } else {
            return this.citeVerifyQuery(queryParam, showParam);
        }
    }

    /**
     * 引用方案校验
     *
     * @param queryParam
     * @param showParam
     * @return
     */
    protected abstract boolean citeVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam);

    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String openWay = (String) showParameter.getCustomParam("openway");
        // Only the original entry adds total and display settings to the query here. For the cite
        // entry queryParam is left as the superclass set it.
        if (openWay.equals("1")) {
            this.originaBeforeQuery(queryParam);
        }
    }

    public void packageData(PackageDataEvent packageDataEvent) {
        // Only the payroll date column gets a format value. It is cut to yyyy-MM, so every date
        // within one month displays the same text, and other columns keep their default display.
        ReportColumn source = (ReportColumn) packageDataEvent.getSource();
        String fieldKey = source.getFieldKey();
        DynamicObject rowData = packageDataEvent.getRowData();
        // 处理日期字段
        if (fieldKey.equals("hsas_calpayrolltask.payrolldate")) {
            // 格式化时间格式为yyyy-MM
            packageDataEvent.setFormatValue(this.formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
        }
    }

    public void preProcessExportData(List<AbstractReportColumn> exportColumns, DynamicObjectCollection data,
        NumberFormatProvider numberFormatProvider) {
        // Export counterpart of packageData. Property names of the row type are gathered first,
        // and the method returns early when the payroll date column is not exported. Otherwise
        // each row's payroll date is overwritten with its yyyy-MM text, so the export shows the
        // same values as the screen.
        DynamicObjectType dynamicObjectType = data.getDynamicObjectType();
        DataEntityPropertyCollection properties = dynamicObjectType.getProperties();
        Set<String> fields = Sets.newHashSetWithExpectedSize(properties.size());
        // 收集动态属性字段
        properties.forEach(obj -> fields.add(obj.getName()));
        // 是否包含结算日期字段
        boolean containPayrollDate = fields.contains("hsas_calpayrolltask.payrolldate");
        if (!containPayrollDate) {
            return;
        }
        for (DynamicObject rowData : data) {
            if (containPayrollDate) {
                rowData.set("hsas_calpayrolltask.payrolldate",
                    this.formatDateField(rowData, "hsas_calpayrolltask.payrolldate", yearMonStr));
            }
        }
    }

    /**
     * 格式化时间字段，值为空则返回原数据
     *
     * @param rowData 行数据
     * @param fieldCode 字段编码
     * @param formatStr 日期格式
     * @return 日期字符串或者原数据
     */
    private String formatDateField(DynamicObject rowData, String fieldCode, String formatStr) {
        // A null or empty string value is returned unchanged. Otherwise the same field is read as
        // a Date and formatted with formatStr. If no Date can be read, the result is null.
        String valueStr = rowData.getString(fieldCode);
        if (StringUtils.isEmpty(valueStr)) {
            return valueStr;
        }
        String result = null;
        Date date = rowData.getDate(fieldCode);
        if (date != null) {
            result = SWCDateTimeUtils.format(date, formatStr);
        }
        return result;
    }

    /**
     * Only the first entry of the change set is read. The two date pairs are compared only once
     * both ends are filled in, and a wrong order only shows a tip through compareDate; the edited
     * value is kept.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        Object value = e.getChangeSet()[0].getNewValue();
        DynamicObject data = this.getModel().getDataEntity();
        switch (propertyName) {
            case "period": // 薪资维度
                // Switching the dimension swaps which group of period controls is shown.
                this.setDateIsVisible((String)value);
                break;
                // 如果薪资起始日期和薪资截止日期不为空,判断起始日期不能晚于截止日期
            case "belongstartdate":
            case "belongenddate":
                Date belongstartdate = data.getDate("belongstartdate");
                Date belongenddate = data.getDate("belongenddate");
                if (belongstartdate != null && belongenddate != null) {
                    this.compareDate(propertyName, belongstartdate, belongenddate);
                }
                break;
            // 如果薪资起始年月和薪资截止年月不为空,判断起始年月不能晚于截止年月
            case "startperiod":
            case "endperiod":
                Date startPeriod = data.getDate("startperiod");
                Date endPeriod = data.getDate("endperiod");
                if (startPeriod != null && endPeriod != null) {
                    // Both year-month values are normalized the same way through getMonthFirstDay
                    // with offset 0 before comparing, matching the check in validPeriod.
                    startPeriod = this.getMonthFirstDay(startPeriod, 0);
                    endPeriod = this.getMonthFirstDay(endPeriod, 0);
                    this.compareDate(propertyName, startPeriod, endPeriod);
                }
                break;
            // 当期间类型变化时,清空期间
            case "periodtype":
                // A period chosen under the old type may not be in the list filterPeriodF7 builds
                // for the new type, so it is cleared.
                this.setValue("calperiod", null);
                break;
            default:
                break;
        }
    }

    /**
     * 格式化显示过滤字段
     *
     * @param evt 过滤条件事件
     */
    public void formatDisplayFilterField(FormatShowFilterEvent evt) {
        // The platform's summary is split on ";", and each entry is rebuilt into a new string that
        // replaces the original. Entries with no matching label pass through unchanged.
        String[] formatFilterStr = evt.getFormatedFilterString().split(";");
        int len = formatFilterStr.length;
        FilterInfo filterInfo = evt.getFilter();

        // The labels are loaded through ResManager so matching works in the current language. The
        // period label has a full-width colon appended, so only entries carrying that label and
        // colon start the count.
        String startPeroidStr = ResManager.loadKDString("薪资起始年月", "SalarySchemeBaseRptPlugin_7", "swc-hsas-formplugin", new Object[0]);
        String endPeroidStr = ResManager.loadKDString("薪资截止年月", "SalarySchemeBaseRptPlugin_8", "swc-hsas-formplugin", new Object[0]);
        String calPeroidStr = ResManager.loadKDString("期间", "SalarySchemeBaseRptPlugin_34", "swc-hsas-formplugin", new Object[0]) + "：";

        StringBuilder formatStringBuilder = new StringBuilder();
        // Year-month filter values are shown as yyyy/MM here, unlike the yyyy-MM used for the
        // payroll date column.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM");
        int calPeroidCount = 0;
        boolean isCount = false;
        for (int i = 0; i < len; i++) {
            String filterStr = formatFilterStr[i];
            // Start and end year-month entries are replaced by "label : yyyy/MM", taken from the
            // filter values rather than the platform's text.
            if (filterStr.contains(startPeroidStr)) {
                Date startPeroid = filterInfo.getDate("startperiod");
                filterStr = startPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(endPeroidStr)) {
                Date startPeroid = filterInfo.getDate("endperiod");
                filterStr = endPeroidStr + " : " + format.format(startPeroid);
            } else if (filterStr.contains(calPeroidStr)) {
                isCount = true;
            }
            // 期间数量计数，不超过3笔显示
            if (isCount && ++calPeroidCount > 3) {
                formatStringBuilder = formatStringBuilder.delete(formatStringBuilder.lastIndexOf("; "), formatStringBuilder.length()).append(" ... ");
                break;
            }
            formatStringBuilder = formatStringBuilder.append(filterStr).append("; ");
        }
        evt.setFormatedFilterString(formatStringBuilder.toString());
    }

    /**
     * 原方案查询前处理
     *
     * @param queryParam 查询参数
     */
    protected void originaBeforeQuery(ReportQueryParam queryParam) {
        // The code stays 0 when neither the report type enum nor a handler can supply one.
        int code = 0;
        SalaryRptTypeEnum salaryRptTypeEnum = this.getSalaryRptTypeEnum();
        if (salaryRptTypeEnum != null) {
            code = salaryRptTypeEnum.getCode();
        } else {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Object customParam = formShowParameter.getCustomParam("reportformid");
            String reportFormId;
            // The report form id comes from the custom "reportformid" parameter. When that is
            // absent or empty, the parent form id is used, and that id drives both the service and
            // the handler lookup.
            if (null == customParam || SWCStringUtils.isEmpty(customParam.toString())) {
                reportFormId = formShowParameter.getParentFormId();
            } else {
                reportFormId = String.valueOf(customParam);
            }
            SalaryRptService salaryRptService = new SalaryRptService(reportFormId);
            ISalaryReportSchemeHandler handler =
                ISalaryReportSchemeHandlerSupplier.staticSupply(reportFormId, this.getView(), null, salaryRptService);
            if (handler != null) {
                code = handler.rptCode();
            }
        }
        // Display settings for this view and code are applied as totals first and then display
        // additions. addDisplaySet does nothing here unless a subclass overrides it.
        Map<String, Object> displaySetMap = SalaryRptService.getDisplaySetting(this.getView(), code);
        this.addTotalSet(queryParam, displaySetMap);
        this.addDisplaySet(queryParam, displaySetMap);
    }

    /**
     * 查询前按显示设置补充查询参数。
     *
     * @param queryParam
     * @param displaySetMap
     */
    protected void addDisplaySet(ReportQueryParam queryParam, Map<String, Object> displaySetMap) {
        // 子类实现
    }

    /**
     * 原方案校验
     *
     * @param queryParam
     * @param showParam
     * @return
     */
    protected boolean originalVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        // The checks run in a fixed order: org, period, currency, display scheme. The first
        // failure shows only its own tip and stops, so the user sees one message at a time. Filter
        // items are added only after every check passes.
        FilterInfo filterInfo = queryParam.getFilter();
      
        // 校验组织
        boolean isSuccess = this.validOrg(filterInfo);
        if (!isSuccess) {
            return false;
        }

        // 校验期间
        isSuccess = this.validPeriod(filterInfo);
        if (!isSuccess) {
            return false;
        }

        // 校验核算币种
        isSuccess = this.validCalCurrency(filterInfo);
        if (!isSuccess) {
            return false;
        }

        // 校验显示方案
        isSuccess = this.validDisplayScheme(filterInfo);
        if (!isSuccess) {
            return false;
        }
        this.addFilterItem(filterInfo, showParam);
        return true;
    }

    /**
     * 添加零值，空值，打开出口等过滤条件
     *
     * @param filterInfo
     * @param showParam
     */
    protected void addFilterItem(FilterInfo filterInfo, FormShowParameter showParam) {
        // Records which entry started the query. The zero-value and null-value flags are always
        // TRUE on this path.
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("isshowzero", Boolean.TRUE);
        filterInfo.addFilterItem("isshownull", Boolean.TRUE);
    }

    /**
     * 校验显示方案
     *
     * @param filterInfo
     * @return
     */
    protected boolean validDisplayScheme(FilterInfo filterInfo) {
        // An empty scheme clears the field, refreshes it and asks for a choice. A non-empty scheme
        // whose object is present is looked up again by id, so a scheme deleted after it was
        // chosen is caught, cleared and must be chosen again. A non-empty value with no object
        // passes.
        if (SWCStringUtils.isEmpty(filterInfo.getString("displayscheme"))) {
            this.getView().getModel().setValue("displayscheme", null);
            this.getView().updateView("displayscheme");
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择显示方案。", "SalarySchemeBaseRptPlugin_5", "swc-hsas-formplugin", new Object[0]));
            return false;
        } else if (!Objects.isNull(filterInfo.getDynamicObject("displayscheme"))) {
            // 判断显示方案是否存在
            DynamicObject schemeObj = filterInfo.getDynamicObject("displayscheme");
            DynamicObject rptDisplaySchemeObj = SalaryRptService.queryRptDisplaySchemeObj(schemeObj.getLong("id"));
            if (rptDisplaySchemeObj == null) {
                // 当选择的显示方案被删除，置为null重新选择
                this.getView().getModel().setValue("displayscheme", null);
                this.getView().updateView("displayscheme");
                this.getView()
                    .showTipNotification(
                        ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySchemeBaseRptPlugin_6", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 校验核算币种
     *
     * @param filterInfo
     * @return
     */
    protected boolean validCalCurrency(FilterInfo filterInfo) {
        // An id of 0 means no currency was chosen. This is enforced only when the form has a
        // "calcurrency" property; forms without that field always pass.
        if (filterInfo.getLong("calcurrency") == 0
            && this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("calcurrency")) {
            this.getView()
                .showTipNotification(ResManager.loadKDString("请选择“核算币种”。", "SalarySchemeBaseRptPlugin_56", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 校验期间
     *
     * @param filterInfo
     * @return
     */
    protected boolean validPeriod(FilterInfo filterInfo) {
        String period = filterInfo.getString("period");
        // An empty dimension fails only on forms that have a "period" field.
        if (SWCStringUtils.isEmpty(period)) {
            if (this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("period")) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择薪资期间。", "SalarySchemeBaseRptPlugin_35", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            return true;
        }
        Date starPeriod;
        Date endPeriod;
        switch (period) {
            case "A": // 薪资归属日期
                Date belongStartDate = filterInfo.getDate("belongstartdate");
                Date belongEndDate = filterInfo.getDate("belongenddate");
                if (belongStartDate == null || belongEndDate == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("薪资起始日期和薪资截止日期均不能为空。", "SalarySchemeBaseRptPlugin_27", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                // before is strict, so equal start and end dates pass.
                if (belongEndDate.before(belongStartDate)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySchemeBaseRptPlugin_28", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "B": // 薪资所属年月
                starPeriod = filterInfo.getDate("startperiod");
                endPeriod = filterInfo.getDate("endperiod");
                if (starPeriod == null || endPeriod == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("薪资起始年月和薪资截止年月均不能为空。", "SalarySchemeBaseRptPlugin_2", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                // Both ends are normalized as in propertyChanged, so the comparison uses the same
                // rule as the live check while editing.
                if (this.getMonthFirstDay(endPeriod, 0).before(this.getMonthFirstDay(starPeriod, 0))) {
                    this.getView()
                        .showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySchemeBaseRptPlugin_3", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            case "C": // 薪资期间
                String periodType = filterInfo.getString("periodtype");
                String calPeriod = filterInfo.getString("calperiod");
                // Dimension "C" needs both period type and period. Unknown dimension values fall
                // to default and pass.
                if (SWCStringUtils.isEmpty(periodType) || SWCStringUtils.isEmpty(calPeriod)) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请填写“期间类型”和“期间”。", "SalarySchemeBaseRptPlugin_32", "swc-hsas-formplugin", new Object[0]));
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * 校验组织
     *
     * @param filterInfo
     * @return
     */
    protected boolean validOrg(FilterInfo filterInfo) {
        // Same pattern as the currency check: an empty org fails only when the form actually has
        // an "org" field.
        if (SWCStringUtils.isEmpty(filterInfo.getString("org"))
            && this.getModel().getDataEntity().getDataEntityType().getProperties().containsKey("org")) {
            this.getView().showTipNotification(
                ResManager.loadKDString("请选择算发薪管理组织。", "SalarySchemeBaseRptPlugin_1", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 如果两个日期不符合逻辑则提示对应的key
     * 
     * @param changedKey
     * @param startDate
     * @param endDate
     * @return
     */
    private boolean compareDate(String changedKey, Date startDate, Date endDate) {
        // The tip wording follows the field the user just edited, so the message names that field.
        // Equal dates show nothing. The result is always true, and the only caller ignores it.
        if (endDate.before(startDate)) {
            switch (changedKey) {
            case "belongstartdate":
                this.getView().showTipNotification(
                    ResManager.loadKDString("薪资起始日期不能晚于薪资截止日期。", "SalarySchemeBaseRptPlugin_29", "swc-hsas-formplugin", new Object[0]));
                break;
            case "belongenddate":
                this.getView().showTipNotification(
                    ResManager.loadKDString("薪资截止日期不能早于薪资起始日期。", "SalarySchemeBaseRptPlugin_28", "swc-hsas-formplugin", new Object[0]));
                break;
            case "startperiod":
                this.getView()
                    .showTipNotification(ResManager.loadKDString("薪资起始年月不能晚于薪资截止年月。", "SalarySchemeBaseRptPlugin_9", "swc-hsas-formplugin", new Object[0]));
                break;
            case "endperiod":
                this.getView()
                    .showTipNotification(ResManager.loadKDString("薪资截止年月不能早于薪资起始年月。", "SalarySchemeBaseRptPlugin_3", "swc-hsas-formplugin", new Object[0]));
                break;
            default:
                break;
            }
        }
        return true;
    }

    /**
     * 设置期间相关控件可见性
     *
     * @param value
     */
    protected void setDateIsVisible(String value) {
        // The fields of the chosen dimension go to resetControl as its first group and all other
        // period fields as its second group. A null value puts all six fields in the second group,
        // and an unknown value leaves every control as it was.
        if (null == value) {
            this.resetControl(new String[] {}, new String[] {"belongstartdate", "belongenddate", "startperiod", "endperiod",
                "periodtype", "calperiod"});
            return;
        }
        switch (value) {
            case "A":
                this.resetControl(new String[] {"belongstartdate", "belongenddate"},
                    new String[] {"startperiod", "endperiod", "periodtype", "calperiod"});
                break;
            case "B":
                this.resetControl(new String[] {"startperiod", "endperiod"},
                    new String[] {"belongstartdate", "belongenddate", "periodtype", "calperiod"});
                break;
            case "C":
                this.resetControl(new String[] {"periodtype", "calperiod"}, new String[] {"belongstartdate", "belongenddate",
                    "startperiod", "endperiod"});
                break;
            default:
                break;
        }
    }
}
