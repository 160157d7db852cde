/*
 * Manages the entry grid of a tax import/export template form. Clicking a row's field-name cell
 * opens a modal field picker. The picker's close callback writes the chosen fields into the
 * current row and into new rows inserted below it. Property changes keep must-input rows exported,
 * clear a row's source columns when its field name is emptied, and refresh the field name when
 * export is switched on. Delete and move operations are checked against a fixed-field row count;
 * template type "1" uses the import rules and messages, and any other value uses the export ones.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateExportFixedFieldEnum;
import kd.swc.hsas.common.enums.TaxImportExportTemplateImportFixedFieldEnum;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang3.StringUtils;

public final class TaxImportExportTemplateEntryEntityEdit extends AbstractCNTaxImportExportTemplateEdit {

    /**
     * Action id that links the picker opened in showFieldSelector to the branch in closedCallBack
     * that handles its result.
     */
    private static final String FIELD_SELECTOR_CALL_BACK = "fieldSelectorCallBack";

    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);

        // Clicks on the fieldname cell reach click(), which opens the field picker.
        this.addClickListeners(new String[]{"fieldname"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first change entry is read, so when several rows change in one event, only the
        // first row is handled here.
        ChangeData changeDate = changeSet[0];
        if ("fieldname".equals(propName)) {
            String newDate = (String) changeDate.getNewValue();
            if (SWCStringUtils.isEmpty(newDate)) {
                // The row cleared is the changed row's index.
                doClear(changeDate.getRowIndex());
            }
        }
        if ("ismustinput".equals(propName)) {
            boolean newValue = (boolean) changeDate.getNewValue();
            // Switching must-input on also switches export on for the same row, so a required
            // field is always exported.
            if (newValue) {
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                this.getModel().setValue("isexport", Boolean.TRUE, rowIndex);
            }
        }

        if ("isexport".equals(propName)) {
            boolean newExport = (boolean) args.getChangeSet()[0].getNewValue();
            if (!newExport) {
                IDataModel model = this.getModel();
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                boolean mustInput = entry.getBoolean("ismustinput");
                // A must-input row may not stop exporting, so the value is put back to true and a
                // tip is shown.
                if (mustInput) {
                    // The reset runs inside beginInit/endInit so it is applied without firing
                    // another property-changed round into this handler.
                    model.beginInit();
                    model.setValue("isexport", Boolean.TRUE, rowIndex);
                    model.endInit();
                    String content = ResManager.loadKDString("必填的数据必须导出。",
                            "TaxImportExportTemplateEntryEntityEdit_0",
                            "swc-hsas-formplugin");
                    this.getView().showTipNotification(content);
                }
            } else {
                int rowIndex = args.getChangeSet()[0].getRowIndex();
                DynamicObject entry = this.getModel().getEntryRowEntity("entryentity", rowIndex);
                // When export is switched on, the helper recomputes the row's field name from the
                // template type, and the grid is refreshed to show it.
                TaxImportExportTemplateHelper.setFieldName(entry,
                        this.getModel().getDataEntity().getString("templatetype"));
                this.getView().updateView("entryentity");
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs ex) {
        super.beforeDoOperation(ex);

        FormOperate formOperate = (FormOperate) ex.getSource();
        String key = formOperate.getOperateKey();
        // Only delete and the two move operations are checked against the fixed-field rows; every
        // other operation passes through unchanged.
        switch (key) {
            case "deleteentry":
            case "moveentrydown":
            case "moveentryup":
                checkImportTemplateFixedFieldEntry(ex, key, this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        if ("fieldname".equals(key)) {
            this.showFieldSelector();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);

        String actionId = evt.getActionId();
        if (FIELD_SELECTOR_CALL_BACK.equals(actionId)) {
            this.selectField(evt);
        }
    }

    private void showFieldSelector() {
        FormShowParameter showParameter = this.getFieldSelectorParam();
        // The callback carries FIELD_SELECTOR_CALL_BACK so that closedCallBack can send the
        // returned selection to selectField.
        showParameter.setCloseCallBack(new CloseCallBack(this, FIELD_SELECTOR_CALL_BACK));
        this.getView().showForm(showParameter);
    }

    private FormShowParameter getFieldSelectorParam() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_templatefieldselect");

        Set<Long> taxCategoryIds =
                TaxImportExportTemplateHelper.getTaxCategoryIdsBySceneType(this.getModel().getDataEntity());

        Map<String, Object> params = new HashMap<>();
        // The tax category ids for the template's scene are passed as a JSON string custom
        // parameter, together with the template and scene types.
        params.put("taxCategoryId", JSON.toJSONString(taxCategoryIds));
        params.put("templateType", this.getModel().getDataEntity().getString("templatetype"));
        params.put("sceneType", this.getModel().getDataEntity().getString("scenetype"));
        // Also passes the fields already used by the grid's rows, so the picker receives the
        // current selections.
        setEntryEntitiesSelectedFields(params);
        showParameter.getCustomParams().putAll(params);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    private void setEntryEntitiesSelectedFields(Map<String, Object> showParameterParams) {
        DynamicObjectCollection dys = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(dys)) {
            return;
        }
        List<String> fieldList = new ArrayList<>(10);
        List<Long> salaryItemIdList = new ArrayList<>(10);
        List<Long> trdTaxfieldIdList = new ArrayList<>(10);
        // Each row counts under its first non-empty source: field, then salary item, then
        // third-party tax field. A row with none of them adds nothing.
        for (DynamicObject dy : dys) {
            if (StringUtils.isNotBlank(dy.getString("field"))) {
                fieldList.add(dy.getString("field"));
            } else if (null != dy.get("salaryitem")) {
                salaryItemIdList.add(dy.getLong("salaryitem.id"));
            } else if (null != dy.get("trdtaxfield")) {
                trdTaxfieldIdList.add(dy.getLong("trdtaxfield.id"));
            }
        }
        // A list is only put into the parameters when it is non-empty, so the picker sees an
        // absent key rather than an empty array.
        if (!CollectionUtils.isEmpty(fieldList)) {
            showParameterParams.put("selectedEmployeeTaxCNQueryFields", JSON.toJSONString(fieldList));
        }
        if (!CollectionUtils.isEmpty(salaryItemIdList)) {
            showParameterParams.put("selectedSalaryItemIds", JSON.toJSONString(salaryItemIdList));
        }
        if (!CollectionUtils.isEmpty(trdTaxfieldIdList)) {
            showParameterParams.put("selectedTrdTaxFieldIds", JSON.toJSONString(trdTaxfieldIdList));
        }
    }

    private void selectField(ClosedCallBackEvent evt) {
        // Each returned map may carry field, salaryItemId, trdTaxFieldId and fieldname. A
        // cancelled or empty return leaves the grid untouched.
        List<Map<String, Object>> selectDataList = (List<Map<String, Object>>) evt.getReturnData();
        if (CollectionUtils.isEmpty(selectDataList)) {
            return;
        }
        int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        int rowIndex = 0;
        // The first selection overwrites the current row, and each later one is inserted after the
        // previous row. For example, with current row 3 and three selections, the rows filled are
        // 3, then the new rows at 4 and 5.
        for (int i = 0; i < selectDataList.size(); i++) {
            if (i == 0) {
                rowIndex = currentRowIndex;

            } else {
                // each further selection goes into a new row right after the previous one
                rowIndex = this.getModel().insertEntryRow("entryentity", rowIndex + 1);
            }

            Map<String, Object> selectData = selectDataList.get(i);
            String field = (String) selectData.get("field");
            Long salaryItemId = (Long) selectData.get("salaryItemId");
            Long trdTaxFieldId = (Long) selectData.get("trdTaxFieldId");

            // Each branch clears the other two source columns. If a map carried several sources,
            // the later block wins: third-party field over salary item over field.
            if (StringUtils.isNotBlank(field)) {
                this.getModel().setValue("field", field, rowIndex);
                this.getModel().setValue("salaryitem", null, rowIndex);
                this.getModel().setValue("trdtaxfield", null, rowIndex);
            }
            if (null != salaryItemId) {
                this.getModel().setValue("salaryitem", salaryItemId, rowIndex);
                this.getModel().setValue("field", null, rowIndex);
                this.getModel().setValue("trdtaxfield", null, rowIndex);
                // The number column is refreshed so the grid shows the newly set salary item's
                // number.
                this.getView().updateView("salaryitemnumber", rowIndex, 0);
            }

            if (null != trdTaxFieldId) {
                this.getModel().setValue("salaryitem", null, rowIndex);
                this.getModel().setValue("field", null, rowIndex);
                this.getModel().setValue("trdtaxfield", trdTaxFieldId, rowIndex);
                this.getView().updateView("trdtaxfieldnumber", rowIndex, 0);
            }
            IDataModel model = this.getModel();
            String tmpType = this.getModel().getDataEntity().getString("templatetype");
            // fieldname is always set. Template type "2" also copies it into exportfield, and any
            // other type copies it into importfield.
            model.setValue("fieldname", selectData.get("fieldname"), rowIndex);
            if ("2".equals(tmpType)) {
                model.setValue("exportfield", selectData.get("fieldname"), rowIndex);
            } else {
                model.setValue("importfield", selectData.get("fieldname"), rowIndex);
            }

        }
    }

    /**
     * 校验导入模板固定字段单据体
     */
    public void checkImportTemplateFixedFieldEntry(BeforeDoOperationEventArgs ex, String operateKey, IFormView view) {

        // Row indexes come from the client grid's selection state, so several selected rows are
        // checked in one call.
        final DynamicObject dataEntity = this.getModel().getDataEntity();
        final IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        final int[] rowIndexes = proxy.getEntryState("entryentity").getSelectedRows();
        // With no row selected, the operation is cancelled and the user is asked to select a row.
        if (rowIndexes.length < 1) {
            ex.setCancel(true);
            String content = ResManager.loadKDString("请选中一行再进行操作",
                    "TemplateEntryentityEdit_0",
                    "swc-hsas-formplugin");
            view.showTipNotification(content);
            return;
        }
        // Fixed fields occupy rows 0 to count-1. For example, with a count of 4, rows 0–3 can be
        // neither deleted nor moved, while row 4 may be deleted or moved down but not moved up
        // into the fixed block.
        final int fixedFieldRowIndex = this.getFixedFieldRowIndex(dataEntity);

        for (int index : rowIndexes) {
            String errMsg;
            String tipMsg;
            final String templateType = dataEntity.getString("templatetype");

            // Type "1" uses the import wording; every other type uses the export wording.
            if ("1".equals(templateType)) {
                errMsg = ResManager.loadKDString("导入数据匹配必须字段，请勿删除。",
                        "TaxImportExportTemplateEntryEntityEdit_1",
                        "swc-hsas-formplugin");
                tipMsg = ResManager.loadKDString("导入数据匹配必须字段，请勿调整。",
                        "TaxImportExportTemplateEntryEntityEdit_2",
                        "swc-hsas-formplugin");

            } else {
                tipMsg = ResManager.loadKDString("导出必须字段，请勿调整。",
                        "TaxImportExportTemplateEntryEntityEdit_4",
                        "swc-hsas-formplugin");
                errMsg = ResManager.loadKDString("不允许删除数据导出的必须字段。",
                        "TaxImportExportTemplateEntryEntityEdit_3",
                        "swc-hsas-formplugin");
            }

            // The first protected row found cancels the operation and ends the loop, so only one
            // message is shown.
            if (index < fixedFieldRowIndex) {
                ex.setCancel(true);
                // A blocked delete shows an error notification, while a blocked move only shows a
                // tip.
                if (SWCStringUtils.equals("deleteentry", operateKey)) {
                    view.showErrorNotification(errMsg);
                } else {
                    view.showTipNotification(tipMsg);
                }
                break;
            }


            // The first row after the fixed block may move down but not up, because moving up
            // would swap it with the last fixed row.
            if (index == fixedFieldRowIndex && SWCStringUtils.equals("moveentryup", operateKey)) {
                ex.setCancel(true);
                view.showTipNotification(tipMsg);
                break;
            }
        }
    }

    /**
     * The number of leading fixed rows depends on whether the template is an import (type "1") or
     * an export, and on the template's income-item configuration returned by the helper.
     */
    private int getFixedFieldRowIndex(DynamicObject dataEntity) {
        final String templateType = dataEntity.getString("templatetype");
        final DynamicObject incomeItemConfig = TaxImportExportTemplateHelper.getTaxImportExportTemplateIncomeItemConfig(dataEntity);
        if ("1".equals(templateType)) {
            return TaxImportExportTemplateImportFixedFieldEnum.getFixedFieldCountForImportWithConfig(incomeItemConfig);
        } else {
            return TaxImportExportTemplateExportFixedFieldEnum.getFixedFieldCountForExportWithConfig(incomeItemConfig);
        }
    }

    private void clearRow() {
        EntryGrid grid = (EntryGrid) this.getControl("entryentity");
        int[] rows = grid.getSelectRows();
        // The first selected row of the grid is taken as the row to clear.
        int selectRow = rows[0];
        doClear(selectRow);

    }

    private void doClear(int selectRow) {
        DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
        int size = cols.size();
        // The loop only acts when the index equals selectRow, so exactly that row's field, salary
        // item and third-party field are cleared.
        for (int i = 0; i < size; i++) {
            if (i == selectRow) {
                DynamicObject col = (DynamicObject) cols.get(i);
                // The values are written on the row object rather than through the model's
                // setValue. The salary item and third-party field number columns are therefore
                // refreshed explicitly so the grid shows them as empty.
                col.set("field", null);
                col.set("salaryitem", null);
                col.set("trdtaxfield", null);
                this.getView().updateView("salaryitemnumber", selectRow, 0);
                this.getView().updateView("trdtaxfieldnumber", selectRow, 0);
            }
        }

    }
}
