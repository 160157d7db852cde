/*
 * Restricts the salary file history list to the employee groups granted to the hsas app. The group
 * ids come from the hbss IHBSSService getEmpgroupByAppNumber call. They are added both to the main
 * list filter and to the F7 lookup for the employee group field, while the salary file F7 lookup
 * has its status filter dropped.
 */
package kd.swc.hsas.formplugin.web.file;

import java.util.Iterator;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCAdminOrgPermList;

/**
 * @description 管理范围插件, 控制薪酬档案查询。
 */
public final class SalaryFileHisBlockAdminOrgList extends SWCAdminOrgPermList {
    @SuppressWarnings("unchecked")
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {

        // The parent's filters are built first, so the loop below also removes any status filter
        // the parent added.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "salaryfile.number":
            case "salaryfile.id":
                // The iterator is needed to remove entries while walking the list; every filter on
                // property status is dropped.
                List<QFilter> qFilters = args.getQfilters();
                Iterator<QFilter> iterator = qFilters.iterator();
                while (iterator.hasNext()) {
                    QFilter qfilter = iterator.next();
                    if (SWCStringUtils.equals(qfilter.getProperty(), "status")) {
                        iterator.remove();
                    }
                }
                break;
            // 授权员工分组控制薪酬档案数据权限
            case "salaryfile.empgroup.name":
            case "salaryfile.empgroup.id":
                List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService(
                    "hbss", "IHBSSService",
                    "getEmpgroupByAppNumber", new Object[]{"hsas"});

                // Here the filter is on id, because the F7 lists the employee groups themselves.
                QFilter qFilter = new QFilter("id", "in", empgoupIds);
                args.getQfilters().add(qFilter);
                break;
            default:
                break;
        }

    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> commonFilterColumns = args.getCommonFilterColumns();
        for (FilterColumn commonFilterColumn : commonFilterColumns) {
            if (SWCStringUtils.equals(commonFilterColumn.getFieldName(), "salaryfile.org.name")) {
                commonFilterColumn.setDefaultValues(new Object[]{""});
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // 加入授权范围过滤
        List<Long> empgoupIds = (List<Long>) SWCMServiceUtils.invokeHRMPService(
            "hbss", "IHBSSService",
            "getEmpgroupByAppNumber", new Object[]{"hsas"});

        // In the list, the same group ids filter the salary file's empgroup field.
        QFilter qFilter = new QFilter("salaryfile.empgroup", "in", empgoupIds);
        e.getQFilters().add(qFilter);
    }
}
