// Stand-in for the platform's QR code control: the url it encodes is logged when set.
package kd.bos.form.control;

public class QRCode extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
        log("qrcode", url);
    }

    public String getUrl() {
        return url;
    }
}
