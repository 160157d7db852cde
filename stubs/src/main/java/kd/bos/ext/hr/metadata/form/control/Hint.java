// Stand-in for the HR library's hint control: prompt texts shown on a page.
package kd.bos.ext.hr.metadata.form.control;

import kd.bos.form.control.Control;

public class Hint extends Control {
    public void setContent(Long promptId, String content) {
        log("hint " + promptId + " " + content);
    }
}
