// Stand-in for the payroll library's admin-org tree F7: the host builds the tree before the list binds,
// narrowing the orgs through the parent's property path that getParentF7PropWrap names.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.list.ListShowParameter;

public abstract class SWCAdminOrgTreeListF7Plugin extends SWCAdminOrgTreeNewList {
    /** Entity whose admin-org control applies; null lets the parent decide. */
    protected String getEntityNumber() {
        return null;
    }

    /** Property path on the parent entity that the chosen org filters. */
    protected String getParentF7PropWrap(ListShowParameter listParameter) {
        return "adminorg";
    }

    @Override
    public void initializeTree(EventObject e) {
        String prop = getParentF7PropWrap((ListShowParameter) getView().getFormShowParameter());
        getView().getFormShowParameter().setCustomParam("parentF7PropWrap", prop);
        super.initializeTree(e);
    }
}
