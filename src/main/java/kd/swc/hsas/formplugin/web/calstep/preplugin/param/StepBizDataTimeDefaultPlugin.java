/*
 * Pre-fills the date-range common filter of a business-data list with the calculation task's
 * startdate and enddate. It loads both dates from hsas_calpayrolltask and picks the filter field
 * by the list's bill form id. The resulting field-to-range map is handed to the list through the
 * defaultCommonFilterMap custom parameter.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 设置业务数据默认的查询起止时间
 */
public class StepBizDataTimeDefaultPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {

        // Keys are common-filter field names, and each value is a two-element list holding the
        // start date and the end date in that order.
        Map<String, List<Object>> defaultCommonFilterMap = new HashMap<>(16);
        // The cast assumes the step always opens a list view. Any other kind of show parameter
        // would throw ClassCastException here.
        ListShowParameter parameter = (ListShowParameter)args.getParameter();

        SWCDataServiceHelper taskhelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task =
            taskhelper.queryOriginalOne("startdate,enddate", new QFilter("id", "=", args.getCalTaskId()).toArray());
        Date startDate = task.getDate("startdate");
        Date enddate = task.getDate("enddate");
        String billFormId = parameter.getBillFormId();
        // Each bill form stores its date range in a different field: bsed, monthandyearoption,
        // payrolldate or withholddate. The comparison decides which key receives the task period.
        if (SWCStringUtils.equals(billFormId, "hsas_nonrecurbizdata")) {
            defaultCommonFilterMap.put("bsed",Arrays.asList(startDate, enddate));
        }else if(SWCStringUtils.equals(billFormId, "hsas_attbizdatasummary")){
            // The attendance summary and attendance detail forms share the monthandyearoption
            // field, so both get the same entry.
            defaultCommonFilterMap.put("monthandyearoption",Arrays.asList(startDate, enddate));
        }else if(SWCStringUtils.equals(billFormId, "hsas_attbizdatadetail")){
            defaultCommonFilterMap.put("monthandyearoption",Arrays.asList(startDate, enddate));
        }else if(SWCStringUtils.equals(billFormId, "hsas_paydetail")){
            defaultCommonFilterMap.put("payrolldate",Arrays.asList(startDate, enddate));
        }else if(SWCStringUtils.equals(billFormId, "hsas_insurancedata")){
            defaultCommonFilterMap.put("withholddate",Arrays.asList(startDate, enddate));
        }

        // This runs for every bill form. For a form id not listed above, the map is empty, and the
        // list gets no default date range.
        parameter.setCustomParam("defaultCommonFilterMap", defaultCommonFilterMap);
    }
}
