// Stand-in for the platform's before-attachment-upload listener.
package kd.bos.form.control.events;

public interface BeforeAttachmentUploadListener {
    void beforeAttachmentUpload(BeforeAttachmentUploadEvent evt);
}
