/*
 * Shows a generic confirm dialog. Its title and HTML content come from the caller's custom params.
 * Either button returns an action map to the parent and closes the dialog.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.control.Label;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections4.MapUtils;

/**
 * @Description 薪酬档案通用确认框页面
 */
public final class SalaryFileConfirmPageEdit extends SWCDataBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // A missing title or content shows as an empty string.
        String title = MapUtils.getString(customParams, "title", "");
        String content = MapUtils.getString(customParams, "content", "");
        Label titleLabel = getControl("title");
        titleLabel.setText(title);
        Html contentHtml = getControl("content");
        contentHtml.setConent(content);
    }

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        Button cancel = getControl("btncancel");
        cancel.addClickListener(this);
        Button ok = getControl("btnok");
        ok.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        String action = "cancel";
        // Case-insensitive match; any other clicked control with a listener reports cancel.
        if ("btnok".equalsIgnoreCase(key)) {
            action = "ok";
        }
        // isUpdatePayEndDate固定为false
        Map<String, String> data = ImmutableMap.of("action", action, "isUpdatePayEndDate", "false");
        // The parent receives the map in its close callback, and this view then closes.
        this.getView().returnDataToParent(data);
        this.getView().close();
    }
}
