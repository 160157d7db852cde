// Stand-in for the platform's anchor control: the items it shows are logged.
package kd.bos.ext.form.control;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.AnchorItems;
import kd.bos.form.control.Control;

public class AnchorControl extends Control {
    public void addItems(List<AnchorItems> items) {
        log("anchors " + items.stream().map(AnchorItems::getCaption).collect(Collectors.toList()));
    }
}
