// Stand-in for the platform's image control: its URL is logged when set.
package kd.bos.form.control;

public class Image extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        log("image", url);
    }

    public String getUrl() {
        return url;
    }

    private final java.util.List<kd.bos.form.control.events.UploadListener> uploadListeners = new java.util.ArrayList<>();

    public void addUploadListener(kd.bos.form.control.events.UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** A user uploading files through this control. */
    public void upload(Object... urls) {
        kd.bos.form.control.events.UploadEvent evt = new kd.bos.form.control.events.UploadEvent(this, urls);
        for (kd.bos.form.control.events.UploadListener l : new java.util.ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
    }
}
