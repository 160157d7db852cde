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
}
