// Stand-in for the payroll library's custom import form: it reads the uploaded sheet ("fileurl",
// a comma separated file, and "sheet") with the chosen template ("importtpl") into the header
// mapping control, rebuilds it when any of them or the match type changes, and lets the user remap
// a column through the control's onColumnValueChanged event ({"col": n, "field": key}).
package kd.swc.hsbp.formplugin.web.customimport;

import java.util.EventObject;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingControl;
import kd.swc.hsbp.business.customimport.headctl.HeadDynMappingHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public class BizDataImportEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        refreshCustomControl();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String key = args.getProperty().getName();
        Object newValue = args.getChangeSet()[0].getNewValue();
        switch (key) {
            case "importtpl":
                handleImportTplChanged(newValue);
                break;
            case "fileurl":
            case "sheet":
                refreshCustomControl();
                break;
            case "matchtype":
                // A loaded mapping is rebuilt only after the user agrees.
                if (HeadDynMappingHelper.loadHeadDynMappingControl(getView()) != null) {
                    getView().showConfirm("切换匹配模式后将重新加载映射，是否继续？", MessageBoxOptions.YesNo,
                        new ConfirmCallBackListener("confirmMatchTypeChange", this));
                } else {
                    refreshCustomControl();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void customEvent(CustomEventArgs args) {
        super.customEvent(args);
        if (!"onColumnValueChanged".equals(args.getEventName())) {
            return;
        }
        HeadDynMappingControl control = HeadDynMappingHelper.loadHeadDynMappingControl(getView());
        if (control == null) {
            return;
        }
        JSONObject change = JSON.parseObject(args.getEventArgs());
        int col = change.getIntValue("col");
        String field = change.getString("field");
        if (field == null || field.isEmpty()) {
            control.getColToField().remove(col);
        } else {
            control.getColToField().put(col, field);
        }
        HeadDynMappingHelper.saveHeadDynMappingControl(getView(), control);
        getView().updateView();
    }

    /** A new template maps the sheet anew. */
    protected void handleImportTplChanged(Object newValue) {
        refreshCustomControl();
    }

    /** Reads the sheet with the template into the mapping control, or drops it when one is missing. */
    protected void refreshCustomControl() {
        DynamicObject dy = getModel().getDataEntity();
        String file = dy.getString("fileurl");
        DynamicObject tpl = dy.getDynamicObject("importtpl");
        HeadDynMappingControl control = null;
        if (file != null && !file.isEmpty() && dy.getString("sheet") != null && tpl != null) {
            control = HeadDynMappingHelper.build(file, tpl);
            kd.bos.host.Host.log(getView().getFormId(), "headMapping", control.getColToField());
        }
        HeadDynMappingHelper.saveHeadDynMappingControl(getView(), control);
    }

    /** The display name of an import field of the form's target entity. */
    protected String getFieldDisplayName(String field) {
        Metadata.FormMeta meta = Metadata.form(getView().getFormId());
        String target = meta == null ? null : meta.raw.getString("importEntity");
        Object p = target == null ? null : Store.type(target).getProperty(field);
        return p instanceof FieldProp ? ((FieldProp) p).getDisplayName().getLocaleValue() : field;
    }
}
