/*
 * Edit-form plugin that redirects the F7 selection list of the employee field to a different list
 * form. It registers itself as the F7 listener in registerListener and swaps the form id in
 * beforeF7Select.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.util.EventObject;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累计结果查询表 插件
 *
 */
public final class AccResultBaseListEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Assumes the employee control exists and is a BasedataEdit; otherwise the cast fails.
        BasedataEdit accEdit = (BasedataEdit) getControl("employee");
        accEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // Only the employee field gets the replacement list form; any other field keeps its
        // default form.
        if ("employee".equals(fieldKey)) {
            showParameter.setFormId("hsbs_employeorgquerlistf7");
        }
    }
}
