// Stand-in for the HR library's base plug-in of a list over a query entity: its selection, its
// focused row and the query configuration of its bill form.
package kd.hr.hbp.formplugin.web.query;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;

public abstract class QueryListPlugin extends AbstractListPlugin {
    protected IKsqlConfig setCustomKSqlConfig() {
        String entity = ((IListView) getView()).getBillFormId();
        return () -> entity;
    }

    protected ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }
}
