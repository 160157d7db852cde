// Stand-in for the platform's item of an operation column: a link that runs one operation.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;
import java.io.Serializable;

public class OperationColItem {
    private LocaleString operationName;
    private String operationKey;
    private boolean visible = true;

    public LocaleString getOperationName() {
        return operationName;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    private static final long serialVersionUID = 1L;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    @Override
    public String toString() {
        return visible ? operationKey : operationKey + "(hidden)";
    }
}
