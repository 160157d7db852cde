// Stand-in for the platform's operation list column: a column of links that run operations.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.operatecol.OperationColItem;

public class ListOperationColumn extends ListColumn {
    private List<OperationColItem> operationColItems = new ArrayList<>();
    private LocaleString name;

    public List<OperationColItem> getOperationColItems() {
        return operationColItems;
    }

    public void setOperationColItems(List<OperationColItem> operationColItems) {
        this.operationColItems = operationColItems;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    /** The column's key with the operations of its links. */
    @Override
    public String toString() {
        java.util.List<String> ops = new ArrayList<>();
        operationColItems.forEach(i -> ops.add(i.getOperationKey()));
        return getKey() + ops;
    }
}
