// Stand-in for the payroll library's list with an admin-org tree: the host builds the tree before the
// list binds; its nodes are the admin orgs (haos_adminorghr) the user may see through the list's
// permission property ("listPermProKey").
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public abstract class SWCAdminOrgTreeNewList extends SWCDataBaseList {
    protected final OrgTreeModel orgTreeModel = new OrgTreeModel();

    protected String getListPermProKey() {
        Object key = getView().getFormShowParameter().getCustomParam("listPermProKey");
        return key == null ? "adminorg" : key.toString();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initializeTree(e);
    }

    public void initializeTree(EventObject e) {
        String entity = ((kd.bos.list.IListView) getView()).getBillFormId();
        Set<Long> permitted = SWCPermissionServiceHelper.getAdminOrgSetByPermItem(getCheckRightAppId("/UHMBBGZQ65X"),
            entity, "47150e89000000ac", getListPermProKey());
        List<DynamicObject> orgs = Store.rows("haos_adminorghr");
        List<String> nodes = orgs.stream().filter(o -> permitted == null || permitted.contains(o.getLong("id")))
            .map(o -> o.getString("name")).collect(Collectors.toList());
        kd.bos.host.Host.log(getView().getFormId(), "tree " + getListPermProKey() + (orgTreeModel.getHisTree() ? " his" : ""),
            nodes);
    }
}
