// Stand-in for the platform's tree node check event.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
    private static final long serialVersionUID = 1L;
    private final boolean checked;

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
        super(source, parentNodeId, nodeId);
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }

    public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId) {
        this(source, parentNodeId, nodeId, true);
    }

    public TreeNodeCheckEvent(Object source, String nodeId, boolean checked) {
        this(source, null, nodeId, checked);
    }

    public boolean isChecked() {
        return checked;
    }
}
