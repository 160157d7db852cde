// Stand-in for the platform's custom (front-end) control: the data sent to it is logged.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        log("data", data);
    }

    public Object getData() {
        return data;
    }
}
