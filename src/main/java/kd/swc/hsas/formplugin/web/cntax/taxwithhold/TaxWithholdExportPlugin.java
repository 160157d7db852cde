/*
 * Runs a modal dialog where the user picks a tax category and an export template for withholding
 * declaration records chosen elsewhere, and then opens a progress form. The caller supplies the
 * record ids, the category id, an optional template id and a sort order as custom parameters of
 * this dialog. The ids are shown or copied into the model when the form is built, and they are
 * forwarded unchanged when the user confirms. The F7 listeners limit the template lookup to the
 * passed category and the export scene, and they replace the template's detail view with a
 * read-only page in a new tab.
 */
package kd.swc.hsas.formplugin.web.cntax.taxwithhold;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.common.util.SWCObjectUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**      
 * @Description 个税扣缴申报数据导出插件
 * 
 */
public class TaxWithholdExportPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

    /** 个税扣缴申报表类型 */
    private static final String KEY_TAXCATEGORY = "taxcategory";
    /** 导出模板 */
    private static final String KEY_TAXTEMPLATE = "taxtemplate";
    /** 勾选记录数 */
    private static final String KEY_TOTALCOUNT = "totalcount";

    /** {@inheritDoc} */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);

        BasedataEdit taxCategory = (BasedataEdit) this.getControl(KEY_TAXCATEGORY);
        BasedataEdit taxTemplate = (BasedataEdit) this.getControl(KEY_TAXTEMPLATE);
        // Both fields send their lookup to beforeF7Select, but only the template field gets
        // filters there, so the category lookup stays unfiltered.
        taxCategory.addBeforeF7SelectListener(this);
        taxTemplate.addBeforeF7SelectListener(this);
        // Because the plugin also consumes view-detail events, accept below runs in place of the
        // default detail view for the template field.
        taxTemplate.addBeforeF7ViewDetailListener(this);
    }

    /** {@inheritDoc} */
    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);

        // The unchecked cast expects a List of Long under idList. When it is absent or empty, the
        // count label keeps its designed text.
        List<Long> idList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("idList");
        if (CollectionUtils.isNotEmpty(idList)) {
            Label totalCount = (Label) this.getControl(KEY_TOTALCOUNT);
            // For example, three selected records make the label read 3.
            totalCount.setText(String.valueOf(idList.size()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void beforeBindData(EventObject args) {
        super.beforeBindData(args);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // MapUtils.getLong returns null when a key is missing, so either id can be null here.
        Long taxCategoryId = MapUtils.getLong(customParams, "taxCategoryId");
        Long taxTemplateId = MapUtils.getLong(customParams, "taxTemplateId");

        // The category is always overwritten from the parameter, but the template is filled only
        // when the model holds none, so an existing template is kept.
        this.getModel().setValue(KEY_TAXCATEGORY, taxCategoryId);
        DynamicObject taxTemplate = this.getModel().getDataEntity().getDynamicObject(KEY_TAXTEMPLATE);
        if (SWCObjectUtils.isEmpty(taxTemplate)) {
            this.getModel().setValue(KEY_TAXTEMPLATE, taxTemplateId);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();

        if (KEY_TAXTEMPLATE.equals(key)) {
            Long taxCategoryId = MapUtils.getLong(this.getView().getFormShowParameter().getCustomParams(), "taxCategoryId");
            // The filter uses the category id from the show parameter, not the field's current
            // value, so editing the category on screen does not change the template list.
            event.addCustomQFilter(new QFilter(KEY_TAXCATEGORY, "=", taxCategoryId));
            // This limits choices to templates whose scene type is the declaration-export code,
            // the same code the tab list plugin passes as sceneType.
            event.addCustomQFilter(new QFilter("scenetype", "=", TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode()));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Only the ok operation is handled, and other operation keys have no effect.
        if ("ok".equals(args.getOperateKey())) {
            Long templateId = this.getModel().getDataEntity().getLong("taxtemplate.id");
            // A missing template shows up as null or 0, and both are treated as no selection.
            if (null == templateId || 0L == templateId) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择个税扣缴申报数据的导出方案。",
                        "TaxWithholdExportPlugin_0", "swc-hsas-formplugin", new Object[0]));
                // The dialog stays open after the error, so the user can pick a template and
                // confirm again.
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_taxexportprogress");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setShowTitle(true);
            showParameter.setCaption(ResManager.loadKDString("导出申报表", "TaxWithholdExportPlugin_1", "swc-hsas-formplugin", new Object[0]));
            // The progress form gets the template id and markcomplete from this form's model, and
            // idList and orderBy exactly as the caller passed them.
            showParameter.setCustomParam("templateId", templateId);
            Boolean markcomplete = this.getModel().getDataEntity().getBoolean("markcomplete");
            showParameter.setCustomParam("markComplete", markcomplete);
            List<Long> idList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("idList");
            showParameter.setCustomParam("idList", idList);
            String orderBy = (String) this.getView().getFormShowParameter().getCustomParam("orderBy");
            showParameter.setCustomParam("orderBy", orderBy);
            // The progress form opens on the parent view because this dialog is closed right
            // after. The parent's queued actions are sent before the close so the new form is not
            // lost with this view.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // Cancelling suppresses the platform's own detail view, so only the page opened below
        // appears.
        event.setCancel(true);
        // The key is read from the model, so it names the template currently selected on the form.
        Long pkId = this.getModel().getDataEntity().getLong("taxtemplate.id");
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("hsas_taxtemplateview");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.setPkId(pkId);
        this.getView().showForm(showParameter);
    }
}
