// Stand-in for the platform's list data provider: pages of the list's rows, read from the host store
// with the list's filters; a plug-in may replace it to supply other rows.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListField;
import kd.bos.host.Store;
import kd.bos.list.IListColumn;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private ListView listView;
    private List<QFilter> filters = new ArrayList<>();

    /** Host: binds the provider to its list and the filters in force. */
    public void hostBind(ListView listView, List<QFilter> filters) {
        this.listView = listView;
        this.filters = filters;
    }

    public int getBillDataCount() {
        return Store.load(listView.getEntityId(), filters.toArray(new QFilter[0])).size();
    }

    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection result = new DynamicObjectCollection(getEntityType(), null);
        List<DynamicObject> rows = Store.load(listView.getEntityId(), filters.toArray(new QFilter[0]));
        for (int i = start; i < rows.size() && i < start + limit; i++) {
            result.add(rows.get(i));
        }
        return result;
    }

    public List<ListField> getListFields() {
        List<ListField> fields = new ArrayList<>();
        fields.add(new ListField("id"));
        for (IListColumn c : listView.getColumns()) {
            fields.add(new ListField(c.getListFieldKey()));
        }
        return fields;
    }

    public DynamicObjectType getEntityType() {
        return Store.type(listView.getEntityId());
    }

    protected boolean isOnlyPK4SelectedAllRows() {
        return true;
    }
}
