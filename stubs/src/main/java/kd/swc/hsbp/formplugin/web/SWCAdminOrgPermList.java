// Stand-in for the payroll library's list limited to the admin orgs the user may see, through the
// list's permission property ("listPermProKey", default "adminorg").
package kd.swc.hsbp.formplugin.web;

import java.util.Set;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCAdminOrgPermList extends SWCDataBaseList {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object prop = getView().getFormShowParameter().getCustomParam("listPermProKey");
        String key = prop == null ? "adminorg" : prop.toString();
        String entity = ((kd.bos.list.IListView) getView()).getBillFormId();
        Set<Long> orgs = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(getCheckRightAppId("/UHMBBGZQ65X"), entity,
            "47150e89000000ac", key);
        if (orgs != null) {
            e.getQFilters().add(new QFilter(key + ".id", "in", orgs));
        }
    }

}
