// Stand-in for the platform's anchor item: a jump target in a page and its caption.
package kd.bos.entity;

public class AnchorItems {
    private String target;
    private String caption;

    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }
}
