/*
 * Restricts the salary-file selection list to what the current user may access. Super users get
 * only the base filters. Everyone else gets an organisation filter unless they hold permission on
 * all organisations, plus admin-organisation and employee-group filters built from the same
 * permission item.
 */
package kd.swc.hsas.formplugin.web.onhold;

import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillList;

/**
 * 描述：算薪异常的F7列表控件，用于多选一个异常算薪人员的薪资档案信息
 */
public class OnHoldSalaryfileF7List extends SWCCoreBaseBillList {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();

        Long userId = RequestContext.get().getCurrUserId();
        // 管理员直接跳过
        if (SWCPermissionServiceHelper.isSuperUser()) {
            return;
        }

        //薪资档案权限过滤
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_salaryfile",
                "47150e89000000ac");
        // With rights on all organisations no org filter is added; otherwise org must be one of
        // the permitted organisations.
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
            qFilters.add(new QFilter("org", "in", orgList));
        }

		Set<Long> empgrpSet = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(userId, checkRightAppId,
				"hsas_salaryfile", "47150e89000000ac");
		Set<Long> adminOrgSet = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(userId, checkRightAppId,
				"hsas_salaryfile", "47150e89000000ac", "adminorg");
		// These two filters are added for every user who is not a super user, whatever the result
		// of the org check above.
		QFilter adminOrgFilter = new QFilter("adminorg.id", "in", adminOrgSet);
		qFilters.add(adminOrgFilter);
		
		QFilter empgroupFilter = new QFilter("empgroup", "in", empgrpSet);
		qFilters.add(empgroupFilter);
    }
}
