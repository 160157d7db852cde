// Stand-in for the platform's advanced panel container.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class AdvContainer extends Control {
    public void setCollapseable(boolean collapseable) {
        log("collapseable " + collapseable);
    }
}
