// Stand-in for the platform's margin style of a control.
package kd.bos.metadata.form;

public class Margin {
    private String left;
    private String top;

    public String getLeft() {
        return left;
    }

    public void setLeft(String left) {
        this.left = left;
    }

    public String getTop() {
        return top;
    }

    public void setTop(String top) {
        this.top = top;
    }
}
