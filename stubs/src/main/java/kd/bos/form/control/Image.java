// Stand-in for the platform's image control: an image may take uploads, as a button does.
package kd.bos.form.control;

public class Image extends Button {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        log("image", url);
    }

    public String getUrl() {
        return url;
    }
}
