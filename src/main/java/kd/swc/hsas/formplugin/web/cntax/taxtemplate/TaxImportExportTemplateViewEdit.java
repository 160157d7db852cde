/*
 * Prepares a saved tax import/export template for display after its data is bound. Scene-based
 * base info and the entry are set up through a helper. Then each entry row gets a display name,
 * and the fixed-field rows are locked. Toolbar buttons are shown or hidden according to the page's
 * operation status, and the dirty flag is reset last so these programmatic changes don't count as
 * user edits.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateExportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateImportFixedFieldEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public class TaxImportExportTemplateViewEdit extends AbstractCNTaxImportExportTemplateEdit {

    /**
     * Toolbar control keys whose visibility is switched according to the operation status.
     */
    private static final String BTN_DISABLE = "bar_disable";
    private static final String BTN_SAVE = "bar_save";
    private static final String BTN_COPY = "bar_copy";
    private static final String ADVCONTOOLBARAP = "advcontoolbarap";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTemplateView();
    }

    private void initTemplateView() {
        TaxImportExportTemplateHelper.initTemplateBaseInfoPageBySceneType(this.getModel(), this.getView(), false);
        TaxImportExportTemplateHelper.initTemplateEntry(this.getModel(), this.getView());
        this.initTemplateViewEntry();
        this.initView();
        // Must stay last: fieldname values and the ADDNEW name suffix are written earlier and
        // would otherwise leave the form marked as changed.
        this.getModel().setDataChanged(false);
    }


    private void initView() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IFormView view = this.getView();
        // The template type can never be changed on this page.
        this.getView().setEnable(Boolean.FALSE, "templatetype");

        // Export templates (type "2") hide the header row number.
        if (SWCStringUtils.equals(this.getModel().getDataEntity().getString("templatetype"), "2")) {
            this.getView().setVisible(Boolean.FALSE, "headerrownumber");
        }
        OperationStatus status = parameter.getStatus();
        this.initVIewAndBtnByViewStatus(status, view);
        // The flag only has to be present, since its value is never read. When it is there, a
        // success message naming the scene is shown.
        if (null != parameter.getCustomParam("noDefaultTaxTemplateFlag")) {
            String sceneName = TaxImportExportTemplateHelper.getTaxImportExportTemplateSceneName(this.getModel().getDataEntity());
            String msg = ResManager.loadKDString("已保存为默认的{0}导入导出方案。", "TaxImportExportTemplateBaseInfoEdit_2", "swc-hsas-formplugin", new Object[]{sceneName});
            this.getView().showSuccessNotification(msg);
        }

    }

    /**
     * 填充分录的字段名称，并锁定固定字段所在行。
     */
    private void initTemplateViewEntry() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String templateType = dataEntity.getString("templatetype");
        DynamicObjectCollection dys = model.getEntryEntity("entryentity");
        EntryGrid grid = this.getView().getControl("entryentity");
        // A display name comes from field first, then from the salary item's name, then from the
        // third-party field's name. A row with none of them gets null.
        if (!CollectionUtils.isEmpty(dys)) {

            for (int i = 0; i < dys.size(); i++) {
                DynamicObject dy = dys.get(i);
                String field = dy.getString("field");
                DynamicObject salaryItem = dy.getDynamicObject("salaryitem");
                DynamicObject trdItem = dy.getDynamicObject("trdtaxfield");
                String displayName = null;

                if (StringUtils.isNotBlank(field)) {
                    displayName = TaxImportExportTemplateHelper.getFieldName(field);
                } else if (null != salaryItem) {
                    displayName = salaryItem.getString("name");
                } else if (null != trdItem) {
                    displayName = trdItem.getString("name");
                }
                // Values are written straight to the entity instead of through the model, so no
                // change events fire. The grid is refreshed once at the end.
                dy.set("fieldname", displayName);

                // 导入模板
                if (SWCStringUtils.equals(templateType, "1") && SWCStringUtils.isNotEmpty(field)) {
                    TaxImportExportTemplateImportFixedFieldEnum enumBySystemFieldNumber = TaxImportExportTemplateImportFixedFieldEnum.getEnumBySystemFieldNumber(field);
                    if (null != enumBySystemFieldNumber) {
                        dy.set("fieldname", enumBySystemFieldNumber.getFieldName().getLocaleString().getLocaleValue());
                        grid.getView().setEnable(Boolean.FALSE, i, "fieldname");
                        grid.getView().setEnable(Boolean.FALSE, i, "remark");
                    }
                } else if (SWCStringUtils.equals(templateType, "2")) {
                    // 导出模板
                    TaxImportExportTemplateExportFixedFieldEnum enumBySystemFieldNumber = TaxImportExportTemplateExportFixedFieldEnum.getEnumBySystemFieldNumber(field);
                    if (null != enumBySystemFieldNumber) {
                        dy.set("fieldname", enumBySystemFieldNumber.getFieldName().getLocaleString().getLocaleValue());
                        // For export fixed fields more cells are locked than for import ones: the
                        // field, its name, the remark and both flags cannot be edited.
                        grid.getView().setEnable(Boolean.FALSE, i, "field", "fieldname", "remark", "isexport", "ismustinput");
                    }
                }
            }
        }
        view.updateView("entryentity");

    }


    private void initVIewAndBtnByViewStatus(OperationStatus status, IFormView view) {
        switch (status) {
            // View mode hides saving and the advanced entry toolbar. Other statuses besides ADDNEW
            // keep the form's default buttons.
            case VIEW:
                view.setVisible(Boolean.FALSE, BTN_SAVE);
                view.setVisible(Boolean.FALSE, ADVCONTOOLBARAP);
                break;
            case ADDNEW:
                view.setVisible(Boolean.FALSE, BTN_DISABLE, BTN_COPY);
                view.setVisible(Boolean.TRUE, BTN_SAVE, ADVCONTOOLBARAP);
                String name = this.getModel().getDataEntity().getString("name");
                // A new copy gets a suffix so it does not carry the same name as its source. For
                // example, "Default" becomes "Default（1）".
                name = name + "（1）";
                this.getModel().setValue("name", name);
                break;
            default:
                break;
        }
    }
}
