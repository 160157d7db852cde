// Stand-in for the platform's upload result event: one map per file with its uid, url, name and
// status ("success" or "canceled").
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class UploadResultEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<Map<String, Object>> attachResultInfo;

    public UploadResultEvent(Object source, List<Map<String, Object>> attachResultInfo) {
        super(source);
        this.attachResultInfo = attachResultInfo;
    }

    public List<Map<String, Object>> getAttachResultInfo() {
        return attachResultInfo;
    }
}
