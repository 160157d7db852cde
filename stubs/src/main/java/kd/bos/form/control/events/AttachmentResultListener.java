// Stand-in for the platform's attachment upload result listener.
package kd.bos.form.control.events;

public interface AttachmentResultListener {
    default void uploadResult(UploadResultEvent evt) {
    }
}
