/*
 * Narrows reference lookups made during salary file export. When the referenced base data is
 * hsas_empposf7query, the incoming filters are copied and the employee position validity filter
 * from EmployeeHelper is appended.
 */
package kd.swc.hsas.formplugin.web.file;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.expt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.expt.common.plugin.HRExportPlugin;
import kd.swc.hsbp.business.employee.EmployeeHelper;

/**
 * 薪酬档案导出插件
 *
 */
public final class SalaryFileHRExportPlugin implements HRExportPlugin {

    private static final Log LOG = LogFactory.getLog(SalaryFileHRExportPlugin.class);

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // 基础资料名称
        String entityId = args.getBaseDataName();
        QFilter[] filters = args.getFilters();
        // A null filter array from the event is treated as empty, so the list copy below never
        // sees null.
        if (null == filters) {
            filters = new QFilter[0];
        }
        // 员工任职
        if ("hsbs_empposf7query".equals(entityId)) {
            List<QFilter> qFilters = Lists.newArrayList(filters);
            // 追加员工任职的有效性过滤条件
            qFilters.add(EmployeeHelper.getEmpposValidateFilter());
            // Filters for other base data are left exactly as the event supplied them.
            args.setFilters(qFilters.toArray(new QFilter[0]));
        }
    }
}
