/*
 * Limits the result check scheme list to rows whose payroll group and payroll scene the current
 * user may access. It also narrows the organizations offered when filtering on those fields.
 * setFilter applies the row limits when the list loads. The two filter hooks add an org.id
 * restriction only when the user lacks permission on all organizations. All three lookups use the
 * same app id, entity and permission item.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 薪酬核算结果校验方案列表-结果校验方案
 */
public final class ResultCheckSchemeList extends SWCDataBaseList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        // The app id comes from the view and feeds both set lookups, so the group and scene sets
        // reflect one permission item.
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        Set<Long> payrollGroupIds = SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(checkRightAppId,
                "hsas_resultcheckscheme", "47150e89000000ac");
        Set<Long> payrollSceneIds = SWCPermissionServiceHelper.getPayrollSceneSetByPermItem(checkRightAppId,
                "hsas_resultcheckscheme", "47150e89000000ac");
        // A null set adds no condition, so the list is not narrowed on that field; each non-null
        // set narrows independently.
        if (Objects.nonNull(payrollGroupIds)) {
            qFilters.add(new QFilter("payrollgroup", "in", payrollGroupIds));
        }
        if (Objects.nonNull(payrollSceneIds)) {
            qFilters.add(new QFilter("payrollscene", "in", payrollSceneIds));
        }
        // Most recently modified rows come first, and ties are ordered by number ascending.
        e.setOrderBy("modifytime desc,number asc");
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String filedName = args.getFieldName();
        List<QFilter> filters = args.getQfilters();
        // Only the id and name fields of payroll group and scene get the org restriction; any
        // other F7 field keeps just the superclass filters.
        switch (filedName) {
            case "payrollgroup.id":
            case "payrollgroup.name":
            case "payrollscene.id":
            case "payrollscene.name":
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper
                        .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                                "hsas_resultcheckscheme", "47150e89000000ac");
                // A null result or full org permission adds nothing; otherwise candidates are
                // limited to the returned orgs.
                if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", permOrgResult.getHasPermOrgs()));
                }
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        String filedName = args.getFieldName();
        List<QFilter> filters = args.getQFilters();
        // Column header filters cover only the two name fields, while the F7 hook above also
        // covers the id fields.
        switch (filedName) {
            case "payrollgroup.name":
            case "payrollscene.name":
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper
                        .getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                                "hsas_resultcheckscheme", "47150e89000000ac");
                if (permOrgResult != null && !permOrgResult.hasAllOrgPerm()) {
                    filters.add(new QFilter("org.id", "in", permOrgResult.getHasPermOrgs()));
                }
                break;
            default:
                break;
        }
    }
}
