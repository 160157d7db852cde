/*
 * Builds a salary dashboard chart for the payroll group, scene and period chosen on the form, and
 * redraws it when the page binds data, when the refresh button is clicked, or when the range or
 * admin org changes. loadChart reads the shown chart entries from the matching enabled config, or
 * builds a default set of entries in memory. It takes the last N periods of the same period type,
 * up to the selected one, and keeps only the calculation results the user may see. It then sums
 * gross and net salary per period, counts distinct persons when averages are needed, and hands
 * everything to drawChart. drawChart draws bar or line series on one or two Y axes. The admin org
 * picker is narrowed by the same data-permission rules.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.swc.hsas.business.calplatform.CalPlatformHelper;
import kd.swc.hsas.common.enums.SalaryChartEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.lang.StringUtils;

/**
 * 薪酬仪表盘
 */
public final class SalaryChartPlugin extends SWCBaseFormPlugin implements BeforeF7SelectListener {
    /**
     * Form field holding how many recent periods to chart, as a string; loadChart parses it and
     * falls back to 12 when it is empty.
     */
    private static final String KEY_RANGE = "range";
    /** 发放组织 */
    private static final String KEY_ADMINORG = "adminorg";
    /**
     * Button key for the refresh action, handled in click.
     */
    private static final String KEY_REFRESH = "salarychartrefresh";
    private static final String KEY_SALARYCHARTSETTINGS = "salarychartsettings";
    /** 币种 */
    private static final String KEY_CURRENCY = "currencychart";
    /** 核算场景 */
    private static final String KEY_PAYROLLSCENE = "payrollscene";
    /**
     * Logger used for the null-entity, missing-period and timing messages in loadChart.
     */
    private static final Log log = LogFactory.getLog(SalaryChartPlugin.class);
    
    @Override
    public void initialize() {
        // These custom params are set in initialize, before the view binds data; the permission
        // item id here is the same one passed to every permission query in this class.
        this.getView().getFormShowParameter().setCustomParam("customHREntityNumber", "hsas_salaryresult");
        this.getView().getFormShowParameter().setCustomParam("customHRPermItemId", "47150e89000000ac");
    }
    
    @Override
    public void registerListener(EventObject e) {
        // Both buttons are routed to click, which dispatches on the control key.
        addClickListeners(KEY_REFRESH, KEY_SALARYCHARTSETTINGS);
        // 发放组织
        BasedataEdit adminOrg = getView().getControl(KEY_ADMINORG);
        // Lets beforeF7Select add a data-rule filter to the admin org list before it opens.
        adminOrg.addBeforeF7SelectListener(this);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        // Drawing here means the first display already shows the chart, or the empty page, without
        // a user action.
        loadChart();
    }
    
    private void loadChart() {
        DynamicObject params = this.getView().getModel().getDataEntity();
        // Without a data entity there are no filters to read, so nothing is drawn and the empty
        // page is not shown either.
        if (params == null) {
            log.info("SalaryChartPlugin_loadChart_params is null");
            return;
        }
        DynamicObject periodObj = params.getDynamicObject("calperiod");
        // A period is required because its start date and period type bound the period query;
        // without it the empty page replaces the chart and no query runs.
        if (periodObj == null) {
            log.info("periodObj is null");
            showEmptyPage();
            return;
        }
        Date salaryStartDate = periodObj.getDate("startdate");
        Long payrollgroupId = params.getLong("payrollgroup.id");
        Long payrollsceneId = params.getLong("payrollscene.id");
        Long calperiodTypeId = periodObj.getLong("periodtypeid");
        
        // The isshow filter is applied to the config entries, and the config must also match the
        // group, match the scene and be enabled.
        SWCDataServiceHelper calPlatformHelper = new SWCDataServiceHelper("hsas_calplatformcfg");
        DynamicObject cfg = calPlatformHelper.queryOne("id,chartconfigent,chartconfigent.itemname,chartconfigent.itemshowname,chartconfigent.charttype,chartconfigent.isshow", // 取查询的这几个属性
            new QFilter[] {new QFilter("payrollgroup.id", "=", payrollgroupId), // 核算组
                new QFilter("payrollscene.id", "=", payrollsceneId), new QFilter("enable", "=", "1"),
                new QFilter("chartconfigent.isshow", "=", Boolean.TRUE)});
        
        SWCDataServiceHelper payrollgrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        SWCDataServiceHelper periodHelper = new SWCDataServiceHelper("hsbs_calperiod");
        // Periods of the selected type that start no later than the selected period come back in
        // ascending order, so the tail of the list holds the most recent ones, ending with the
        // selected period.
        DynamicObjectCollection calperiods = periodHelper.queryColl("id,startdate,enddate,name",
            new QFilter[] {new QFilter("startdate", "<=", salaryStartDate), // 不晚于当前筛选期间
                new QFilter("periodtypeid", "=", calperiodTypeId)},
            "startdate asc");// 升序
        SWCDataServiceHelper calPeriodTypeHelper = new SWCDataServiceHelper("hsbs_calperiodtype");
        DynamicObject calperiodType = calPeriodTypeHelper.queryOne("calfrequency.type", calperiodTypeId);
       
        // 月份选择范围
        String value = (String)(this.getModel().getValue(KEY_RANGE));
        // Integer.parseInt throws on a non-numeric range value, so the field is expected to hold
        // only digit strings.
        int range = 12;/* 默认最近12个 */
        if (SWCStringUtils.isNotEmpty(value)) {
            range = Integer.parseInt(value);
        }
        // The last range periods are kept in chronological order; e.g. 20 periods with range 12
        // gives subList(8, 20), and 5 periods with range 12 gives all 5 via subList(0, 5).
        List<DynamicObject> usedCalperiods =
            calperiods.subList((range > calperiods.size() ? 0 : calperiods.size() - range),
                calperiods.size());
        
        DynamicObjectCollection chartconfigcoll = null;
        // 1.需要显示的图表配置
        List<DynamicObject> chartconfigent = new ArrayList<>(10);
        // 核算组-核算场景-是否启用=1，用户未配置仪表盘：默认初始化仪表盘配置分录，同时默认全部选中
        if (cfg == null) {
            // With no stored config, a fresh in-memory object is filled with defaults; it is only
            // read here and not saved by this method.
            cfg = calPlatformHelper.generateEmptyDynamicObject();
            chartconfigcoll = cfg.getDynamicObjectCollection("chartconfigent");
            initChartConfig(chartconfigcoll);
        } else {
            // 配置分录为空：默认初始化仪表盘配置分录，同时默认全部选中
            chartconfigcoll = cfg.getDynamicObjectCollection("chartconfigent");
            // A config that exists but has no entries also gets the default entries, so the
            // dashboard is never drawn without series.
            if (chartconfigcoll != null && chartconfigcoll.size() == 0) {
                initChartConfig(chartconfigcoll);
            }
        }
        
        // fields collects the data fields named in the shown entries, e.g. totalsalary; isHasAvg
        // decides whether person counts are gathered, and together with isHasSum it decides which
        // Y axes exist.
        Set<String> fields = new HashSet<>(16);
        boolean isHasAvg = false;
        boolean isHasSum = false;
        // 2.循环遍历chartconfigcoll找出需要显示的图表
        if (chartconfigcoll != null) {
            for (DynamicObject config : chartconfigcoll) {
                String code = config.getString("itemname");// 如 sum-totalsalary
                SalaryChartEnum chartEnum = SalaryChartEnum.getEnumByCode(code);
                // Only entries with a code and isshow set become series; each one's enum type sets
                // the avg or sum flag.
                if (code != null && config.getBoolean("isshow")) {
                    chartconfigent.add(config);
                    fields.add(chartEnum.getFiled());
                    // 平均值（按次计）
                    if (chartEnum.getType().equals("avg")) {
                        isHasAvg = true;
                    } else if (chartEnum.getType().equals("sum")) {
                        isHasSum = true;
                    }
                }
            }
            Map<String, Map<Long, BigDecimal>> dataMap = new HashMap<>(16);
            // Period ids keep the chronological order of usedCalperiods, which drawChart also
            // iterates to align values with X categories.
            List<Long> periodIdList = usedCalperiods.stream().map(period -> {
                return period.getLong("id");// 期间id
            }).collect(Collectors.toList());
            // 当前用户有权限的核算结果过滤
            List<Long> caltableIdList = getHasPermsCalTableIdList(periodIdList);
            
            long st = System.currentTimeMillis();
            log.info("queryAndInitSalaryMap_begin");
             queryAndInitSalaryMap(payrollgroupId, payrollsceneId,
             periodIdList, dataMap, fields, isHasAvg,caltableIdList);
            log.info("queryAndInitSalaryMap_finish,cost:{} ms", (System.currentTimeMillis() - st));
            
            // 3.绘制图表
            st = System.currentTimeMillis();
            log.info("drawChart_beign");
            // The group's currency supplies the axis label and the decimal places used for
            // rounding; if the group is not found, the chart is left as it was.
            DynamicObject payrollgroup =
                payrollgrpHelper.queryOne("currency.name,currency.amtprecision", payrollgroupId);
            if (payrollgroup != null) {
                int amtprecision = payrollgroup.getInt("currency.amtprecision");
                drawChart(payrollgroup.getString("currency.name"), amtprecision, calperiodType, usedCalperiods,
                    dataMap, chartconfigent, isHasAvg, isHasSum);
                log.info("drawChart_finish,cost:{} ms", (System.currentTimeMillis() - st));
            }
        }
    }
    
    /**
     * Collects calculation result ids from calc-person rows the user is authorised for, limited to
     * the charted periods and to tasks that are not hidden.
     */
    private List<Long> getHasPermsCalTableIdList(List<Long> periodIdList) {
        List<QFilter> filterList = new ArrayList<>(10);
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        List<QFilter> authFilter = SWCPermissionServiceHelper.
            getAuthorizedDataRuleQFilter(getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_calperson", "47150e89000000ac");
        // A null rule list falls back to the always-false filter 1 != 1, so the query returns no
        // rows and the result is empty.
        if (authFilter != null) {
            filterList.addAll(authFilter);
        } else {
            filterList.add(new QFilter("1", "!=", 1));
        }
        filterList.add(new QFilter("calperiod.id","in",periodIdList));
        filterList.add(new QFilter("caltask.hide", "=", Boolean.FALSE));
        DynamicObjectCollection personObjs = personHelper.queryOriginalCollection("calresultid", filterList.toArray(new QFilter[filterList.size()]));
        
        List<Long> caltableIdList = new ArrayList<>(10);
        if (personObjs != null && personObjs.size() > 0) {
            // Non-positive calresultid values are dropped; ids are not de-duplicated, so the same
            // id may appear more than once in the list.
            caltableIdList = personObjs.stream().filter(single -> single.getLong("calresultid") > 0L).map(person -> {
                return person.getLong("calresultid");
            }).collect(Collectors.toList());
        }
        return caltableIdList;
    };
    
    /**
     * Adds one shown entry per SalaryChartEnum value; sum types get a bar chart type, and every
     * other type gets a line chart type.
     */
    private void initChartConfig(DynamicObjectCollection chartconfigcoll) {
        for (SalaryChartEnum salaryChartEnum : SalaryChartEnum.values()) {
            if (chartconfigcoll != null) {
                DynamicObject newChartDy = chartconfigcoll.addNew();
                newChartDy.set("itemname", salaryChartEnum.getCode());
                newChartDy.set("itemshowname", salaryChartEnum.getName());
                newChartDy.set("isshow", Boolean.TRUE);
                newChartDy.set("charttype",
                    SWCStringUtils.equals(salaryChartEnum.getType(), "sum") ? "bar" : "line");// 按月计柱状图,平均图折线图
            }
        }
    }
    
    /**
     * For every period and every shown entry, one value is appended, so each series list has the
     * same length and index as XValues and nameArr. Sum values are rounded to the currency
     * precision, and avg values are the sum divided by the distinct person count. The max and min
     * trackers start at zero, so a zero value is always inside the range passed to the Y axes. For
     * example, sums of 500 and 900 give min 0 and max 900.
     */
    private void drawChart(String currencyName, int amtprecision, DynamicObject calperiodType,List<DynamicObject> usedCalperiods,Map<String, Map<Long, BigDecimal>> dataMap, List<DynamicObject> chartconfigent,
        boolean isHasAvg, boolean isHasSum) {
        // 用于X轴，结算周期
        List<String> XValues = new ArrayList<>(10);
        // 用于tip，结算周期-起始日期
        List<String> nameArr = new ArrayList<>(10);
        Map<String, List<BigDecimal>> serieDataMap = new HashMap<>(16);
        BigDecimal maxSalary = BigDecimal.ZERO;
        BigDecimal minSalary = BigDecimal.ZERO;
        BigDecimal maxAvgSalary = BigDecimal.ZERO;
        BigDecimal minAvgSalary = BigDecimal.ZERO;
        for (DynamicObject usedCalperiod : usedCalperiods) {
            long id = usedCalperiod.getLong("id");
            for (DynamicObject chartconfig : chartconfigent) {
                String itemname = chartconfig.getString("itemname");// sum-totalsalary
                // itemname is split into type and field; e.g. "sum-totalsalary" gives type "sum"
                // and field "totalsalary", and the field is the key into dataMap.
                String[] splitArr = itemname.split("-");
                String type = splitArr[0];
                String field = splitArr[1];
                List<BigDecimal> serirDatas =
                    serieDataMap.computeIfAbsent(itemname, k -> new ArrayList<>(10));
        
                Map<Long, BigDecimal> longBigDecimalMap = dataMap.get(field);
                // A field absent from dataMap, because it was not requested or had no rows, plots
                // as zero for this period.
                if (longBigDecimalMap == null) {
                    serirDatas.add(BigDecimal.ZERO);
                    continue;
                }
                BigDecimal value = longBigDecimalMap.get(id);
                if (value == null) {
                    serirDatas.add(BigDecimal.ZERO);
                } else {
                    if (SWCStringUtils.equals(type, "sum")) {// 按月计
                        // Example: 1234.567 with amtprecision 2 becomes 1234.57 under HALF_UP
                        // rounding.
                        BigDecimal showValue = value.setScale(amtprecision, BigDecimal.ROUND_HALF_UP);
                        serirDatas.add(showValue);
                        
                        maxSalary = getMaxValue(showValue, maxSalary);
                        minSalary = getMinValue(showValue, minSalary);
                    } else {// 按次计
                        // Person counts come from the same result rows as the sums, so a period
                        // with a summed value also has a count whenever averages are requested.
                        BigDecimal personcount = dataMap.get("personcount").get(id);
                        BigDecimal showValue;
                        if (personcount.compareTo(BigDecimal.ZERO) > 0) {
                            // Example: 1000 across 3 persons at precision 2 gives 333.33; a zero
                            // count plots as zero instead of dividing.
                            showValue = value.divide(personcount, amtprecision, BigDecimal.ROUND_HALF_UP);
                        } else {
                            showValue = BigDecimal.ZERO;
                        }
                        serirDatas.add(showValue);
                        maxAvgSalary = getMaxValue(showValue, maxAvgSalary);
                        minAvgSalary = getMinValue(showValue, minAvgSalary);
                    }
                }
            }
            XValues.add(usedCalperiod.getString("name"));// 结算周期名称
            // Each date range is wrapped in single quotes so the joined list forms a JavaScript
            // array literal in the tooltip formatter.
            nameArr.add("'" + getDateRangeStr(usedCalperiod.getDate("startdate"),
                usedCalperiod.getDate("enddate")) + "'");// 结算周期-起始日期
        }

        List<Object> toolTipFuncPath = new ArrayList<>();
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        Chart chart = getControl("customchartap");
        chart.setMerge(false);
        //Tooltip悬停提示
        chart.addTooltip("trigger", "axis");
        //提示中十字指示器
        Map<String,Object> toolTipAxisPointer=new HashMap<>(16);
        toolTipAxisPointer.put("type","cross");
        chart.addTooltip("axisPointer", toolTipAxisPointer);
	    //显示提示框
		chart.setShowTooltip(true);
        //拼装提示框中的期间展示
        String periodStr= ResManager.loadKDString("薪资期间：", "SalaryChartPlugin_5", "swc-hsas-formplugin", new Object[0]);
        // The formatter looks up the period date range by the hovered dataIndex, which matches the
        // order of nameArr, and then appends each series name and value on its own line.
        String jsNameArrStr = "var nameArr = [" + StringUtils.join(nameArr, ',') + "];\n";
            String formatter ="function(param){"
                    + jsNameArrStr
                    + "var str = '" + periodStr + "'"
                    + "+nameArr[param[0].dataIndex];\n"
                    +"for (let index = 0; index < param.length; index++) {\n"
                    + "  const element = param[index];\n"
                    + "    str += '<br />';\n"
                    +"  str += element.seriesName + '"
                    +ResManager.loadKDString("：", "SalaryChartPlugin_6", "swc-hsas-formplugin", new Object[0])
                    +"' ;\n"
            + "  var dataValue= element.data;\n"
            + "   str+=dataValue;\n" + "};" + "return str" + "}";
        //formatter使用原生js
       chart.addTooltip("formatter", formatter);
        // Registers the tooltip → formatter path with addFuncPath, matching the formatter string
        // added just above.
        chart.addFuncPath(toolTipFuncPath);
		chart.setShowLegend(true);
		chart.setLegendAlign(XAlign.center, YAlign.bottom);
		chart.setMargin(Position.bottom,"15%");
        initXAxis(XValues, chart, currencyName);
        // The sum axis is created before the average axis, so when both exist the average axis has
        // index 1.
        initYAxis(maxSalary, minSalary, maxAvgSalary, minAvgSalary, chart, isHasAvg, isHasSum);
        for (DynamicObject chartconfig : chartconfigent) {
            // Series are named by the display name; charttype must equal a ChartType constant name
            // such as bar or line, or valueOf throws.
            LineSeries series = chart.createLineSeries(chartconfig.getString("itemshowname"));
            String charttype = chartconfig.getString("charttype");//为bar,为line
            if (SWCStringUtils.equals(charttype, "bar")) {
                series.setPropValue("barMaxWidth", 32);
            }
            series.setType(ChartType.valueOf(charttype));
            setItemColor(series, chartconfig.getString("itemname"));
            // Every shown entry gets a list in drawChart's loop, but it is empty when there are no
            // periods, in which case no data is set.
            List<BigDecimal> seriesList = (List<BigDecimal>)serieDataMap.get(chartconfig.getString("itemname"));
            if (!SWCListUtils.isEmpty(seriesList)) {
                series.setData(seriesList.toArray(new BigDecimal[0]));
            }
            SalaryChartEnum salaryChartEnum = SalaryChartEnum.getEnumByCode(chartconfig.getString("itemname"));
			// Average series move to the second axis only when a sum axis occupies index 0;
			// otherwise the average axis is the only one.
			if (isHasSum && salaryChartEnum.getType().equals("avg")) {
				series.setYAxisIndex(1);
			}
		}
		chart.refresh(); // 刷新前端图表数据
		// Hides the empty panel and shows the chart panel, the reverse of showEmptyPage.
		getView().setVisible(Boolean.FALSE, "emptyflex1");
		getView().setVisible(Boolean.TRUE, "flexpanelap17");
	}
    
    private void setItemColor(LineSeries series, String itemName) {
        // Gives fixed colours to the four known item codes; any other code keeps the chart's
        // default colour.
        switch (itemName) {
            // 按月计
            case "sum-totalsalary":
                series.setItemColor("#289EFF");
                break;
            case "sum-netsalary":
                series.setItemColor("#FFE040");
                break;
            // 按次计
            case "avg-totalsalary":
                series.setItemColor("#FB5979");
                break;
            case "avg-netsalary":
                series.setItemColor("#73D13C");
                break;
            default:
                break;
        }
    }
    
    private void initYAxis(BigDecimal maxSalary, BigDecimal minSalary, BigDecimal maxAvgSalary,
        BigDecimal minAvgSalary, Chart chart, boolean isHasAvg, boolean isHasSum) {
        // The splitLine, axisLine and axisTick maps are shared by both Y axes, so the two axes
        // have dashed split lines and no axis line or ticks.
        Map<String, Object> splitLine = new HashMap<>();
        splitLine.put("show", Boolean.TRUE);
        Map<String, Object> yAxisLine = new HashMap<>();// 默认设置属性值：show:Boolean.FALSE
        yAxisLine.put("show", Boolean.FALSE);
	    //虚线分隔线
	    Map<String, Object> lineStyle = new HashMap<>();
	    splitLine.put("lineStyle",lineStyle);
	    lineStyle.put("type","dashed");
        Map<String, Boolean> yAxisTick = new HashMap<>();// 默认设置属性值：show:Boolean.FALSE
        yAxisTick.put("show", Boolean.FALSE);

        if (isHasSum) {
            // 工资额
            Axis yAxis = chart.createYAxis(
                    ResManager.loadKDString("薪资额", "SalaryChartPlugin_3", "swc-hsas-formplugin", new Object[0]),
                    AxisType.value);
            // 自适应刻度值
            yAxis.setPropValue("scale", Boolean.TRUE);
            yAxis.setPropValue("splitLine", splitLine);
            yAxis.setPropValue("axisTick", yAxisTick);
            yAxis.setPropValue("axisLine", yAxisLine);
            //设置柱状图占比刻度范围
            yAxis.setPropValue("boundaryGap",new String[] {"5%","5%"});
            // 最大值/最小值/间隔
            Map<String, Object> splitInfo = getSplitInfo(maxSalary.doubleValue(), minSalary.doubleValue());
            for (Map.Entry<String, Object> entity : splitInfo.entrySet()) {
                yAxis.setPropValue(entity.getKey(), entity.getValue());
            }
        }

        if (isHasAvg) {
            // 人均值
            Axis yAxis = chart.createYAxis(
                ResManager.loadKDString("平均值", "SalaryChartPlugin_4", "swc-hsas-formplugin", new Object[0]),
                AxisType.value);
            // 自适应刻度值
            yAxis.setPropValue("scale", Boolean.TRUE);
            yAxis.setPropValue("splitLine", splitLine);
            yAxis.setPropValue("axisTick", yAxisTick);
            yAxis.setPropValue("axisLine", yAxisLine);
            // 最大值/最小值/间隔
            Map<String, Object> splitInfo = getSplitInfo(maxAvgSalary.doubleValue(), minAvgSalary.doubleValue());
            for (Map.Entry<String, Object> entity : splitInfo.entrySet()) {
                yAxis.setPropValue(entity.getKey(), entity.getValue());
            }
        }
    }
    
    /**
     * Category X axis with one period name per column; the axis title shows the currency label,
     * centred, and the name text style sets its padding, colour and font size.
     */
    private void initXAxis(List<String> XValues, Chart chart, String currencyName) {
        StringBuilder currencySb= new StringBuilder(
            ResManager.loadKDString("币种：", "SalaryChartPlugin_7", "swc-hsas-formplugin", new Object[0]));
        String currencyNameStr = currencySb.append(currencyName).toString();
        Axis xAxis = chart.createXAxis(currencyNameStr, AxisType.category);
		xAxis.setCategorys(XValues.toArray(new String[0]));
	    Map<String, Object> axisPointer = new HashMap<>(16);
	    axisPointer.put("type","shadow");
		Map<String, Object> axisTick = new HashMap<>(16);
		axisTick.put("inside",  Boolean.TRUE);
		xAxis.setPropValue("axisPointer",axisPointer);
		xAxis.setPropValue("axisTick",axisTick);
		xAxis.setPropValue("nameLocation","center");
		Map<String, Object> nameTextStyle = new HashMap<>(16);
		nameTextStyle.put("padding",  new int[]{33,1000,0,0});
		nameTextStyle.put("color",  "#666666");
		nameTextStyle.put("fontSize",  12);
		xAxis.setPropValue("nameTextStyle",nameTextStyle);
    }
    
    /**
     * Sums gross and net salary per period id and, when asked, counts distinct person ids per
     * period, writing the maps into dataMap under their field names.
     */
    private void queryAndInitSalaryMap(Long payrollgroupId, Long payrollsceneId, List<Long> periodIdList,
        Map<String, Map<Long, BigDecimal>> dataMap, Set<String> fields, boolean isNeedPersonCount,List<Long> caltableIdList) {
        
        Map<Long, BigDecimal> personCountMap = new HashMap<>(16);
        Map<Long, BigDecimal> totalsalaryMap = new HashMap<>(16);
        Map<Long, BigDecimal> netsalaryMap = new HashMap<>(16);
		// With no permitted results, empty maps are stored so drawChart plots zeros instead of
		// finding missing keys.
		if (SWCListUtils.isEmpty(caltableIdList)) {
			if (isNeedPersonCount) {
				dataMap.put("personcount", personCountMap);
			}
			dataMap.put("totalsalary", totalsalaryMap);
			dataMap.put("netsalary", netsalaryMap);
			return;
		}
        // Result ids are queried in chunks no larger than the configured IN-list limit; a missing
        // or zero limit means one chunk. For example, 2500 ids with a limit of 1000 gives three
        // queries.
        Integer size = ConfigurationUtil.getInteger("orm.opt.in.maxsize");  // 取配置的in条件最大数量
        if (size == null || size.intValue() == 0) {
            size = caltableIdList.size();
        }
        List<List<Long>> splitCalTableIdList = SWCListUtils.split(caltableIdList, size);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryresult");
        QFilter filter =
            new QFilter("payrollgroup.id", "=", payrollgroupId).and(new QFilter("payrollscene.id", "=", payrollsceneId))
                .and(new QFilter("calperiod.id", "in", periodIdList));
        // The admin org filter is optional; when it is empty, all orgs in the group and scene are
        // summed.
        DynamicObject adminorg = getModel().getDataEntity().getDynamicObject(KEY_ADMINORG);
        if (adminorg != null) {
            filter.and(new QFilter("adminorg.id", "=", adminorg.getLong("id")));
        }
        String queryFields = "totalsalary,netsalary,calperiod.id,person.id";
        QFilter calTableFilter = null;
        Map<Long, Set<Long>> personMap = new HashMap<>(16);
        Set<Long> tempPersonSet = null;
        for (List<Long> tempIdList : splitCalTableIdList) {
            calTableFilter = new QFilter("caltableid", "in", tempIdList);
            DynamicObjectCollection dataCollectin = helper.queryOriginalCollection(queryFields, new QFilter[] {filter, calTableFilter});
            for (DynamicObject result : dataCollectin) {
                // Each row adds its values to the running total for its period, starting from zero
                // the first time that period is seen.
                BigDecimal totalsalary = totalsalaryMap.get(result.getLong("calperiod.id"));
                if (totalsalary == null) {
                    totalsalary = BigDecimal.ZERO;
                }
                totalsalary = totalsalary.add(result.getBigDecimal("totalsalary"));
                totalsalaryMap.put(result.getLong("calperiod.id"), totalsalary);
                
                BigDecimal netsalary = netsalaryMap.get(result.getLong("calperiod.id"));
                if (netsalary == null) {
                    netsalary = BigDecimal.ZERO;
                }
                netsalary = netsalary.add(result.getBigDecimal("netsalary"));
                
                netsalaryMap.put(result.getLong("calperiod.id"), netsalary);
                if (isNeedPersonCount) {
                    tempPersonSet =
                        personMap.computeIfAbsent(result.getLong("calperiod.id"), k -> new HashSet<>(16));
                    // A person with several result rows in one period is counted once, because the
                    // ids go into a set.
                    tempPersonSet.add(result.getLong("person.id"));// 按期间去重统计人员
                }
            }
        }
        if (isNeedPersonCount) {
            for (Map.Entry<Long, Set<Long>> entry : personMap.entrySet()) {
                personCountMap.put(entry.getKey(), new BigDecimal(entry.getValue().size()));
            }
            dataMap.put("personcount", personCountMap);
        }
        // Only requested fields are published, so an unrequested field plots as zero in drawChart.
        if (fields.contains("totalsalary")) {
            dataMap.put("totalsalary", totalsalaryMap);
        }
        if (fields.contains("netsalary")) {
            dataMap.put("netsalary", netsalaryMap);
        }
    }
    
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Refresh redraws with the current filters; the settings button opens the config form in a
        // modal, and this code does not redraw when that form closes.
        switch (key) {
            case KEY_REFRESH:
                loadChart();
                break;
            case KEY_SALARYCHARTSETTINGS:
                openFormPage("hsas_salarychartconfig");
                break;
            default:
                break;
        }
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only range and admin org changes trigger a redraw here; other field changes do not reach
        // loadChart from this handler.
        switch (key) {
            case KEY_RANGE:
            case KEY_ADMINORG:
                loadChart();
                break;
            default:
                break;
        }
    }
    
    private void openFormPage(String pageId) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.EDIT);
        getView().showForm(showParameter);
    }
    
    private void showEmptyPage() {
        // Shows a no-data message page in emptyflex1 and hides the chart panel, the reverse of the
        // visibility set at the end of drawChart.
        FormShowParameter emptyPage = CalPlatformHelper.getEmptyPage(ResManager.loadKDString("暂无数据，请确保所有筛选条件有值。", "CalTaskCardListPlugin_0", "swc-hsas-formplugin", new Object[0]), "emptyflex1");
        getView().showForm(emptyPage);
        getView().setVisible(Boolean.TRUE, "emptyflex1");
        getView().setVisible(Boolean.FALSE, "flexpanelap17");
    }
    
    /**
     * @param max 最大值
     * @param min 最小值
     * @return 公差、最大值、最小值
     */
	public static Map<String, Object> getSplitInfo(double max, double min) {
		// Splits the range into five steps rounded to a tidy interval. Example: max 900 and min 0
		// give grossStep 180; its power of ten is 100, ceil(1.8) is 2, so step is 200, min is 0
		// and max is 1000. Another: max 1234.57 gives step 300 and max 1500.
		Map<String, Object> result = new HashMap<>(16);
		double grossStep = (max - min) / 5;
		// A zero range would make log10 undefined, so an empty map is returned and no bounds are
		// set.
		if (BigDecimal.ZERO.compareTo(BigDecimal.valueOf(grossStep)) == 0) {
			return result;
		}
        double step = Math.pow(10, Math.floor(Math.log10(grossStep)));
        step = Math.ceil(grossStep / step) * step;
		// The lower bound is rounded down to a multiple of step, and the upper bound is always
		// exactly five steps above it.
		double imin = Math.floor(min / step) * step;
		double imax = (step * 5) + (imin);
		result.put("interval", step);
		result.put("max", imax);
		result.put("min", imin);
		return result;
	}
	
	/**
	 * Returns the larger value, and v2 when they compare equal.
	 */
	private BigDecimal getMaxValue(BigDecimal v1, BigDecimal v2) {
		if (v1.compareTo(v2) > 0)
			return v1;
		return v2;
	}
	
	/**
	 * Returns the smaller value, and v1 when they compare equal.
	 */
	private BigDecimal getMinValue(BigDecimal v1, BigDecimal v2) {
		if (v1.compareTo(v2) > 0)
			return v2;
		return v1;
	}
    
    public String getDateRangeStr(Date startDate, Date endDate) {
        // Produces "start~end" using the utility's date format; these strings feed the tooltip
        // array.
        return (SWCInteDateTimeUtil.formateDate(startDate) + '~' + SWCInteDateTimeUtil.formateDate(endDate));
    }
	@Override
	public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
		// Only the adminorg field is filtered; it uses the data rule for that property on salary
		// results under the same permission item.
		String fieldKey = beforeF7SelectEvent.getProperty().getName();
		//发放组织
		if ("adminorg".equals(fieldKey)) {
			String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
			QFilter dataFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
					checkRightAppId, "hsas_salaryresult","adminorg", "47150e89000000ac");
			// A null rule adds no filter, so the org list opens without a data-rule restriction.
			if (dataFilter != null) {
				ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
				showParameter.getListFilterParameter().getQFilters().add(dataFilter);
			}
		}
	}
    
}
