// Stand-in for the platform's code editor: its text is logged when set.
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public void setText(String text) {
        this.text = text;
        log("text", text);
    }

    public String getText() {
        return text;
    }
}
