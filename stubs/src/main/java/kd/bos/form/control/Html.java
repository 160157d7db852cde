// Stand-in for the platform's HTML control: its content is logged when set.
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
        log("html", content);
    }

    public String getContent() {
        return content;
    }
}
