// Stand-in for the platform's hyperlink click on a list or entry cell.
package kd.bos.form.events;

import java.util.EventObject;

public class HyperLinkClickArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String fieldName;
    private final int rowIndex;
    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source);
        this.fieldName = fieldName;
        this.rowIndex = rowIndex;
    }

    public String getFieldName() {
        return fieldName;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
    /** The click as the list control raised it: its source is the list's bill list control. */
    public HyperLinkClickEvent getHyperLinkClickEvent() {
        Object src = getSource();
        if (src instanceof kd.bos.form.IFormView) {
            src = ((kd.bos.form.IFormView) src).getControl("billlistap");
        }
        return new HyperLinkClickEvent(src, fieldName, rowIndex);
    }
}
