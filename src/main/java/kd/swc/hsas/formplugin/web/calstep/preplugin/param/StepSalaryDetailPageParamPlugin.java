/*
 * Opens the salary-detail result list for a calculation task. It first chooses a result template
 * from the task's payroll group and stores that template's id in the app cache under a key built
 * from the page id, where the opened page can find it. It then turns the show parameter into the
 * calculation-person list, whose bill form id comes from CalPersonListHelper. The cache write must
 * use the same pageId that the opened page later reads.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.salarydeatilresult.helper.SalaryDetailResultListHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 设置薪资核算任务-工资明细结果
 */
public class StepSalaryDetailPageParamPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        FormShowParameter parameter = args.getParameter();
        Long calTaskId = args.getCalTaskId();
        SalaryDetailResultListHelper helper = new SalaryDetailResultListHelper();
        Map<String, String> taskInfo = helper.getTaskInfoToMap(calTaskId);
        // 0 is the fallback stored when the task has no payroll group or no template matches.
        Long tplId = 0L;
        // 取核算任务的核算组Id
        String payrollgroup = taskInfo.get("payrollgroup");
        // The template lookup runs only when the task info carries a payroll group id, which is
        // parsed from its string form with Long.valueOf.
        if (SWCStringUtils.isNotEmpty(payrollgroup)) {

            // 获取该核算组已生效且已启用的模板，默认模板优先，其次按创建时间倒序
            QFilter filter = new QFilter("payrollgroups.fbasedataid_id", "=", Long.valueOf(payrollgroup));
            filter.and("bsed", "<=", SWCDateTimeUtils.getDateWithoutMinTs(new Date()));
            filter.and("status", "=", "C");
            filter.and("enable", "=", "1");
            SWCDataServiceHelper resultTplHelper = new SWCDataServiceHelper("hsas_calresulttpl");
            // Sorting by isdefault desc puts the default template first, and createtime desc then
            // puts the newest template first among the rest.
            DynamicObject[] tpls = resultTplHelper.query("id,isdefault", new QFilter[]{filter}, "isdefault desc,createtime desc");
            if (tpls != null && tpls.length > 0) {
                // Only the top-ranked template is used. If several templates match, the others are
                // ignored.
                tplId = tpls[0].getLong("id");
            }

        }
        ISWCAppCache appCache = SWCAppCache.get("hsas_calresulttpl_appcache");
        String pageId = parameter.getPageId();
        // 存入缓存中  pageId_calResultTplCache
        appCache.put(pageId + "_calResultTplCache", tplId);
        parameter.setCustomParam("payrolltaskdataid", calTaskId);
        parameter.setCustomParam("pageType", "salaryDetailResultPage");

        // The cast assumes the step opens a list view. The list is then redirected to the
        // hsas_calpersonlist form.
        ListShowParameter listParameter = (ListShowParameter)parameter;
        // 修改列表formId
        listParameter.setFormId("hsas_calpersonlist");
        boolean isUserQueryFlag = CalPersonListHelper.isUseTransQuery();
        // The bill form id depends on the isUseTransQuery flag, so the list's data source follows
        // that setting.
        String billName = CalPersonListHelper.getCalResultBillType(isUserQueryFlag);
        listParameter.setBillFormId(billName);
    }
}
