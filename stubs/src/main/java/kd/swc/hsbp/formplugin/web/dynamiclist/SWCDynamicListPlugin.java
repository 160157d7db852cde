// Stand-in for the payroll library's dynamic list plug-in: a list whose entity type a plug-in may
// extend at runtime; the type getEntityType returns is the one the list works on.
package kd.swc.hsbp.formplugin.web.dynamiclist;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.host.Store;
import kd.bos.list.IListView;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public abstract class SWCDynamicListPlugin extends SWCDataBaseList {
    /** The entity type of the list's bill form. */
    public MainEntityType getEntityType() {
        return Store.type(((IListView) getView()).getBillFormId());
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        e.setNewEntityType(getEntityType());
    }
}
