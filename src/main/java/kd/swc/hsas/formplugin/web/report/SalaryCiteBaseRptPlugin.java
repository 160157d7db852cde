/*
 * Adds the parameter checks and display settings for salary reports opened with their query
 * already supplied in the form's show parameters, on top of SalarySchemeBaseRptPlugin. Before a
 * query, a page opened with openway "2" has its inherited form id mapped back to the base report's
 * id, so both forms query the same report. citeVerifyQuery reads the display scheme, total flag,
 * currency, subtotal type and filter from the show parameters, then packs them into one FilterInfo
 * on the ReportQueryParam. After the query, the same openway value hides the toolbar.
 */
package kd.swc.hsas.formplugin.web.report;

import com.google.common.collect.Lists;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;

public abstract class SalaryCiteBaseRptPlugin extends SalarySchemeBaseRptPlugin {
    private static Log LOGGER = LogFactory.getLog(SalaryCiteBaseRptPlugin.class);
    /**
     * Form ids of the detail report and its inherited form; only these must supply a subtotal type
     * before a query can run.
     */
    private static final Set<String> hasSubCountRptCodes = ImmutableSetUtil.of("hsas_salarydetailrpt",
            "hsas_salarydetailrpt_inh");

    @Override
    protected void addCustomParamBeforeQuery(Map<String, Object> customParam) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        //打开方式为2时，继承报表按原报表的formid查询
        if (openWay.equals("2")) {
            String formId = this.getView().getFormShowParameter().getFormId();
            // Only the two inherited forms are mapped; any other form id with openway "2" adds no
            // formid entry to the custom parameters.
            switch (formId) {
                case "hsas_salarydetailrpt_inh":
                    customParam.put("formid", "hsas_salarydetailrpt");
                    break;
                case "hsas_salarysumrpt_inh":
                    customParam.put("formid", "hsas_salarysumrpt");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected boolean citeVerifyQuery(ReportQueryParam queryParam, FormShowParameter showParam) {
        FilterInfo filterInfo = new FilterInfo();
        /*显示方案id*/
        Long displaySchemeId = (Long) showParam.getCustomParam("displayscheme");
        if (displaySchemeId == null) {
            this.getView().showMessage(ResManager.loadKDString("请填写显示方案。", "SalarySumFormRptPlugin_22", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        /*显示方案对象*/
        DynamicObject displayScheme = SalaryRptService.queryRptDisplaySchemeObj(displaySchemeId);
        /*被删除的情况*/
        if (null == displayScheme) {
            getView().showMessage(ResManager.loadKDString("该显示方案已被删除，请重新选择新的方案。", "SalarySumFormRptPlugin_6", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        /*是否显示总计*/
        Boolean isShowTotal = (Boolean) showParam.getCustomParam("isshowtotal");
        if (isShowTotal == null) {
            this.getView().showMessage(ResManager.loadKDString("是否显示总计不能为空。", "SalarySumFormRptPlugin_23", "swc-hsas-formplugin", new Object[0]));
            return false;
        }

        /*核算币种*/
        Object currencyParam = showParam.getCustomParam("calcurrency");
        if (null == currencyParam) {
            this.getView().showMessage(ResManager.loadKDString("“核算币种”不能为空。", "SalarySumFormRptPlugin_57", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        // The currency arrives as a Base64 string and is turned back into a DynamicObject, so the
        // filter carries the whole object and not just its id.
        DynamicObject calCurrency = (DynamicObject) SerializationUtils.deSerializeFromBase64((String) currencyParam);


        //如果是薪资明细表或薪资明细表（继承）
        if (hasSubCountRptCodes.contains(this.getView().getFormShowParameter().getFormId())) {
            String sumTypeSign = (String) showParam.getCustomParam("sumtypesign");
            if (StringUtils.isEmpty(sumTypeSign)) {
                this.getView().showMessage(ResManager.loadKDString("小计类型不能为空。", "SalaryDetailFormRptPlugin_4", "swc-hsas-formplugin", new Object[0]));
                return false;
            }
            filterInfo.addFilterItem("sumtypesign", sumTypeSign);

        }

        // The advanced filter comes as JSON and is rebuilt as a QFilter; if it is null the query
        // is refused.
        QFilter filter = (QFilter) SerializationUtils.fromJsonString((String) showParam.getCustomParam("filter"), QFilter.class);
        if (filter == null) {
            this.getView().showMessage(ResManager.loadKDString("查询条件不能为空。", "SalarySumFormRptPlugin_25", "swc-hsas-formplugin", new Object[0]));
            return false;
        }
        //增加查询条件的filterInfo
        filterInfo.addFilterItem("openway", showParam.getCustomParam("openway"));
        filterInfo.addFilterItem("displayscheme", displaySchemeId);
        filterInfo.addFilterItem("isshowtotal", isShowTotal);
        filterInfo.addFilterItem("calcurrency", calCurrency);
        //增加高级过滤的filterInfo
        filterInfo.setQFilters(Lists.newArrayList(new QFilter[]{filter}));
        // queryItemIds is copied into the query's custom parameters unchecked, so it may be null.
        queryParam.getCustomParam().put("queryItemIds", showParam.getCustomParam("queryItemIds"));
        queryParam.setFilter(filterInfo);

        LOGGER.info(filterInfo.toString());

        return true;
    }

    /**
     * Runs once the query is done; pages opened with openway "2" lose their toolbar, and other
     * pages keep it.
     */
    public void afterQuery(ReportQueryParam queryParam) {
        FormShowParameter showParam = this.getView().getFormShowParameter();
        String openWay = (String) showParam.getCustomParam("openway");
        //打开方式为2时隐藏工具栏
        if (openWay.equals("2")) {
            this.getView().setVisible(Boolean.FALSE, "toolbarap");
        }
    }

}
