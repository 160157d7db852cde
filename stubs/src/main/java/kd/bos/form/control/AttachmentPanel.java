// Stand-in for the platform's attachment panel: the files attached to the page. A user upload runs
// the before-upload listeners (which may cancel files), adds the kept files, then tells the upload
// result and after-upload listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentResultListener;
import kd.bos.form.control.events.BeforeAttachmentUploadEvent;
import kd.bos.form.control.events.BeforeAttachmentUploadListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.UploadResultEvent;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentUploadListener> beforeListeners = new ArrayList<>();
    private final List<AttachmentResultListener> resultListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addBeforeUploadListener(BeforeAttachmentUploadListener listener) {
        beforeListeners.add(listener);
    }

    public void addResultListeners(AttachmentResultListener listener) {
        resultListeners.add(listener);
    }

    /** The attached files, as the client reports them (a copy). */
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
        log("attachment.remove", attachment.get("name"));
    }

    /** A user uploading files, each a map with uid, name and url. */
    public void upload(List<Map<String, Object>> files) {
        BeforeAttachmentUploadEvent before = new BeforeAttachmentUploadEvent(this, files);
        for (BeforeAttachmentUploadListener l : new ArrayList<>(beforeListeners)) {
            l.beforeAttachmentUpload(before);
        }
        if (before.getMsg() != null) {
            log("attachment.refused", before.getMsg());
        }
        List<Map<String, Object>> results = new ArrayList<>();
        List<Object> urls = new ArrayList<>();
        for (Map<String, Object> file : files) {
            Map<String, Object> result = new LinkedHashMap<>(file);
            boolean cancelled = before.isCancel() && before.getCancelAttachments().contains(file);
            result.put("status", cancelled ? "canceled" : "success");
            results.add(result);
            if (!cancelled) {
                attachments.add(new LinkedHashMap<>(file));
                urls.add(file.get("url"));
            }
        }
        UploadEvent evt = new UploadEvent(this, urls.toArray());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        UploadResultEvent resultEvent = new UploadResultEvent(this, results);
        for (AttachmentResultListener l : new ArrayList<>(resultListeners)) {
            l.uploadResult(resultEvent);
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }

    /** Shows these files in the panel, replacing what it showed. */
    public void bindData(List<Map<String, Object>> data) {
        attachments.clear();
        if (data != null) {
            attachments.addAll(data);
        }
        List<Object> names = new ArrayList<>();
        attachments.forEach(a -> names.add(a.get("name")));
        log("attachment.bind", names);
    }
}
