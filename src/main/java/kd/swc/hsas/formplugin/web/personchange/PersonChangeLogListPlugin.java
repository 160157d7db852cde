/*
 * Restricts a person change log list and its filter panel to the organizations the current user
 * may access, and every check uses the app id from getCheckRightAppId. setFilter limits the list
 * rows through each record's salary file organization. filterColumnSetFilter and
 * filterContainerBeforeF7Select narrow the choices offered for filter fields. The org filter's
 * field path follows the entity being queried: salaryfile.org.id on the log itself, id when the
 * choices are organizations, and org.id when they are records that carry an org. afterDoOperation
 * reloads the list after genchangerecord.
 */
package kd.swc.hsas.formplugin.web.personchange;

import java.util.List;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.personchange.PersonChangeServiceHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class PersonChangeLogListPlugin extends SWCDataBaseList {
    public static final Log logger = LogFactory.getLog(PersonChangeLogListPlugin.class);

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 隐藏列表的来源
        this.getView().setVisible(Boolean.FALSE, new String[] { "source" });
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // 按有权限的组织过滤
        QFilter orgFilter = PersonChangeServiceHelper.getFilterHasPermOrg("salaryfile.org.id",
            getCheckRightAppId("/UHMBBGZQ65X"));
        // The org filter is appended to the event's filter list rather than replacing it, so
        // filters already set elsewhere still apply.
        e.getQFilters().add(orgFilter);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // The parent's column filters are set up first, and the org restriction below is added on
        // top of them.
        super.filterColumnSetFilter(args);
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "salaryfile.org.name":
                args.getQFilters()
                    .add(PersonChangeServiceHelper.getFilterHasPermOrg("id", getCheckRightAppId("/UHMBBGZQ65X")));
                break;
            case "salaryfile.payrollgroup.name":
                args.getQFilters()
                    .add(PersonChangeServiceHelper.getFilterHasPermOrg("org.id", getCheckRightAppId("/UHMBBGZQ65X")));
                break;
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent evt) {
        final String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "salaryfile.number":
                // Salary file choices must pass two filters: the current-history-version filter
                // from BaseDataHisHelper and the org permission filter.
                evt.addCustomQFilter(BaseDataHisHelper.getHisCurrFilter());
                evt.addCustomQFilter(
                    PersonChangeServiceHelper.getFilterHasPermOrg("org.id", getCheckRightAppId("/UHMBBGZQ65X")));
                break;
            case "salaryfile.org.id":
            case "salaryfile.org.name":
                evt.addCustomQFilter(
                    PersonChangeServiceHelper.getFilterHasPermOrg("id", getCheckRightAppId("/UHMBBGZQ65X")));
                break;
            case "salaryadjustrsn.name":
                // 1. 获取用户有权限的所有组织
                HasPermOrgResult permOrgResult = SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                    "hsas_personchangelog", "47150e89000000ac");
                // A user with permission on all organizations gets no extra filter, so every
                // adjustment reason stays selectable.
                if (permOrgResult.hasAllOrgPerm()) {
                    logger.info("********************salaryadjustrsn has all perm");
                    break;
                }
                // 获取有权限的组织ID列表
                List<Long> orgIds = permOrgResult.getHasPermOrgs();

                // 严格校验：如果用户没有任何有权限的组织，返回一个永远为false的过滤器
                QFilter filter;
                if (null == orgIds) {
                    filter = new QFilter("1", "!=", 1);
                } else {
                    // Otherwise the reasons are filtered as base data of hsbs_salaryadjustrsn
                    // against the list of permitted org ids.
                    filter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryadjustrsn", orgIds, true);
                }
                logger.info("********************salaryadjustrsn useOrgFilter is :{}", filter);
                // The filter is logged before it is applied, so the effective restriction can be
                // checked in the log.
                evt.addCustomQFilter(filter);
                break;
            case "salaryfile.payrollgroup.name":
                evt.addCustomQFilter(
                    PersonChangeServiceHelper.getFilterHasPermOrg("org.id", getCheckRightAppId("/UHMBBGZQ65X")));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("genchangerecord".equals(operateKey)) {
            // Refresh so that the change records the operation just generated appear without a
            // manual reload.
            this.getView().invokeOperation("refresh");
        }
    }

}
