// Stand-in for the platform's item of an operation column cell; hiding it is logged with its row.
package kd.bos.form.operatecol;

import kd.bos.form.control.Control;
import kd.bos.host.Host;

public class OperationColItem {
    private final Control column;
    private final int row;
    private boolean visible = true;

    public OperationColItem(Control column, int row) {
        this.column = column;
        this.row = row;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        Host.log(column.getView().getFormId(), "operationItem " + column.getKey() + " row " + row, visible);
    }

    public boolean isVisible() {
        return visible;
    }
}
