/*
 * Drives the dialog that collects options for exporting tax person report data, then hands them to
 * a progress form. Before binding, it reads the opener's custom parameters (export count, current
 * tab, template id, direct flag) to fill the count label, the data range and the template, and
 * hides the completion checkbox when the flag is true. The template field's lookup only offers
 * person-report-export templates, and viewing its detail opens the template read-only in a new
 * tab. Clicking OK checks that a template is chosen, opens the modal progress form on the parent
 * view with the collected values, and closes this dialog.
 */
package kd.swc.hsas.formplugin.web.cntax.taxpersonrecord;

import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * Implementing both the F7 select listener and Consumer lets registerListener pass this one object
 * for the select filter and for the view-detail handler in accept.
 */
public class TaxPersonRecordExportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {
    private final static String TAXTEMPLATE = "taxtemplate";
    private final static String BTN_OK = "btnok";

    @Override
    public void initialize() {
        // Registering btnok here is what routes its clicks to click(); without it btnOkEvent would
        // never run.
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void registerListener(EventObject evt) {
        // The cast requires taxtemplate to be a base-data field on the form.
        BasedataEdit taxTemplate = (BasedataEdit) this.getControl(TAXTEMPLATE);
        taxTemplate.addBeforeF7SelectListener(this);
        taxTemplate.addBeforeF7ViewDetailListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Filling the fields before binding means the values it writes are shown the first time
        // the dialog appears.
        setPageElement();
        Boolean isTrdTaxDirctFlag = (Boolean) this.getView().getFormShowParameter().getCustomParam("isTrdTaxDirctFlag");
        // The null check keeps the checkbox visible when the opener passes no flag; only an
        // explicit true hides it.
        if (null != isTrdTaxDirctFlag && isTrdTaxDirctFlag) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"markcomplete"});
        }
    }


    private void setPageElement() {
        // When exportCount is not passed, the label keeps its designed text.
        Integer exportCount = (Integer) this.getView().getFormShowParameter().getCustomParam("exportCount");
        if (null != exportCount) {
            Label meaageLabel = (Label) this.getControl("totalcount");
            meaageLabel.setText(String.valueOf(exportCount));
        }
        // 数据范围
        String currentTab = (String) this.getView().getFormShowParameter().getCustomParam("currentTab");
        // Maps the tab key to a data range code, for example changedtab gives "1", unchangedtab
        // "2" and alltab "3"; an empty or unknown key leaves datarange untouched.
        if (SWCStringUtils.isNotEmpty(currentTab)) {
            if (SWCStringUtils.equals("changedtab", currentTab)) {
                this.getModel().setValue("datarange", "1");
            } else if (SWCStringUtils.equals("unchangedtab", currentTab)) {
                this.getModel().setValue("datarange", "2");
            } else if (SWCStringUtils.equals("alltab", currentTab)) {
                this.getModel().setValue("datarange", "3");
            }
        }
        // 导出模板
        Long taxTemplateId = (Long) this.getView().getFormShowParameter().getCustomParam("taxTemplateId");
        // The template id is written without a null check, so the field takes whatever the opener
        // passed.
        this.getModel().setValue("taxtemplate", taxTemplateId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        if (SWCStringUtils.equals(fieldKey, TAXTEMPLATE)) {
            // Adds to the custom filters already on the event, limiting the choices to templates
            // whose scenetype equals the person-report-export code.
            beforeF7SelectEvent.getCustomQFilters().add(new QFilter("scenetype", "=", TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode()));
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Only btnok is handled; clicks from any other registered control fall through.
        if (SWCStringUtils.equals(BTN_OK, key)) {
            btnOkEvent();
        }
    }

    /**
     * 确定按钮事件
     */
    private void btnOkEvent() {
        //导出模板
        DynamicObject taxTemplate = this.getModel().getDataEntity().getDynamicObject(TAXTEMPLATE);
        // With no template chosen, a tip is shown and the dialog stays open so the user can pick
        // one.
        if (SWCObjectUtils.isEmpty(taxTemplate)) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择个税人员报送数据的导出方案。", "TaxPersonRecordExportPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else {
            //导出模板id
            Long taxTemplateId = (Long) taxTemplate.getLong("id");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_taxexportprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            showParameter.setCaption(ResManager.loadKDString("导出报送表", "TaxPersonRecordExportPlugin_1", "swc-hsas-formplugin", new Object[0]));
            showParameter.setCustomParam("templateId", taxTemplateId);
            //标识完结
            Boolean markcomplete = (Boolean) this.getModel().getDataEntity().getBoolean("markcomplete");
            // The checkbox value is read from the model even when beforeBindData hid it, so
            // whatever value the model holds is still forwarded.
            showParameter.setCustomParam("markComplete", markcomplete);
            // The id list and, below, the sort order are passed straight through from this
            // dialog's own show parameters without checks.
            List<Long> idList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("idList");
            showParameter.setCustomParam("idList", idList);
            // 页面类型
            showParameter.setCustomParam("pageType", "hsas_taxpersonrecord");
            // 排序
            String orderBy = (String) this.getView().getFormShowParameter().getCustomParam("orderBy");
            showParameter.setCustomParam("orderBy", orderBy);
            // The progress form is shown from the parent view so it does not depend on this
            // dialog; sendFormAction then sends the parent's pending actions before this dialog
            // closes.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // Cancelling stops the platform's default detail view so the template view form below is
        // opened instead.
        event.setCancel(true);
        Long pkId = (Long) this.getModel().getDataEntity().getLong("taxtemplate.id");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hsas_taxtemplateview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        // The page opens in VIEW status, so the template can be looked at but not edited from
        // here.
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }
}
