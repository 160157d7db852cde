/*
 * Handles follow-up actions on a list after its operations complete. It opens the salary file or
 * tax file import start page, or the list of tax file import logs; both tax file actions first
 * check the tax file add permission. It also starts "export in import format". That export records
 * either the selected ids or the total row count in the page cache before PersonImportHelper opens
 * the exporting page. With no selection, the user is first asked to confirm exporting every row.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.dataport.PersonImportHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class SalaryFileExportListPlugin extends SWCDataBaseList {
    /**
     * Callback id that links the export-all confirm box to confirmCallBack.
     */
    private static final String EVENT_COMMFIREEXPORT = "commfireExport";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operKey = args.getOperateKey();
        // Operation keys not listed here do nothing beyond the base class.
        switch (operKey) {
            case "donothing_import":
                importData();
                break;
            case "export_template":
                exportByImportTemplate();
                break;
            case "import_taxfile":
                if(hasTaxFileAddPerm()){
                    onlyImportTaxfile();
                }
                break;
            case "importdetail_taxfile":
                if(hasTaxFileAddPerm()){
                    openImportDetail();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Shows a tip and returns false when the current user lacks add permission on tax files; both
     * tax file actions are skipped in that case.
     */
    private boolean hasTaxFileAddPerm() {
        if (!SalaryTaxFileRelViewHelper.hasTaxFileAddPerm()){
            this.getView().showTipNotification(ResManager.loadKDString("您没有“个税档案”的“新增”权限。",
                "SalaryFileTaxAddNewPlugin_34", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 打开个税档案导入结果页面
     */
    private void openImportDetail() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("bos_importlog");
        showParameter.setCaption(ResManager.loadKDString("个税档案导入结果","SalaryFileExportListPlugin_1", "swc-hsas-formplugin"));
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // Import logs are matched by the tax file temp entity's display name, plus a bill number
        // prefix naming that entity.
        String mainEntityName = EntityMetadataCache.getDataEntityType("hsas_taxfiletmp")
            .getDisplayName().toString();
        QFilter filter = new QFilter("name", "=", mainEntityName);
        filter.and("billno", "like", "IMPORT_hsas_taxfiletmp_%");
        ListFilterParameter filterParameter = new ListFilterParameter(Lists.newArrayList(filter), null);
        showParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开薪资档案导入起始页
     */
    private void importData() {
        FormShowParameter importShowParameter = new FormShowParameter();
        importShowParameter.setCustomParam("entityid", ((IListView)this.getView()).getBillFormId());
        // Boolean.valueOf gives false when the cached value is missing or is any text other than
        // "true".
        importShowParameter.setCustomParam("hastaxfileperm",Boolean.valueOf(this.getPageCache().get("hastaxfileperm")));
        importShowParameter.setFormId("hsas_person_importstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(ResManager.loadKDString("薪资档案导入起始页","SalaryFileList_0", "swc-hsas-formplugin"));
        this.getView().showForm(importShowParameter);
    }

    /**
     * 打开个税档案导入起始页
     */
    private void onlyImportTaxfile() {
        FormShowParameter importShowParameter = new FormShowParameter();
        // Unlike importData, the import target is always hsas_taxfiletmp, whatever list this is.
        importShowParameter.setCustomParam("entityid", "hsas_taxfiletmp");
        importShowParameter.setCustomParam("hastaxfileperm",
            new SWCPageCache(this.getView()).get("hastaxfileperm", boolean.class));
        importShowParameter.setFormId("hsas_person_importstart");
        importShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        importShowParameter.setCaption(ResManager.loadKDString("个税档案导入起始页","SalaryFileExportListPlugin_0", "swc-hsas-formplugin"));
        this.getView().showForm(importShowParameter);
    }

    /**
     * @Desccription 导出为导入格式
     */
    private void exportByImportTemplate() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        List<Long> selectIds = new ArrayList<>(selectedRows.size());
        // Each primary key is cast to Long, so this list's rows must have long keys.
        selectedRows.forEach(obj -> selectIds.add((Long)obj.getPrimaryKeyValue()));

        BillList billList = (BillList)this.getView().getControl("billlistap");
        int count = billList.queryBillDataCount();
        // No selection: for example with 120 rows, the user is asked to export 120 bills, total is
        // cached as "120", and no selectIds are written.
        if (selectIds.size() == 0) {
            String message = String.format(Locale.ROOT,
                ResManager.loadKDString("当前操作将导出%d张单据，是否导出？", "PersonStartImportPlugin_3", "swc-hsas-formplugin")
                , count);
            this.getView().showConfirm(message, MessageBoxOptions.YesNo,
                new ConfirmCallBackListener(EVENT_COMMFIREEXPORT, this));

            // total is cached before the user answers, so it is already set when confirmCallBack
            // opens the export.
            this.getPageCache().put("total", String.valueOf(count));
            return;
        }
        // The selected ids go into the page cache as JSON, and total matches their count.
        this.getPageCache().put("selectIds", SerializationUtils.toJsonString(selectIds));
        this.getPageCache().put("total", String.valueOf(selectIds.size()));

        // false here marks a selected-rows export; confirmCallBack passes true for the all-rows
        // case.
        PersonImportHelper.openExportingPage(false, this.getView());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on the export confirm box opens the exporting page; No leaves the cached
        // total unused.
        if (e.getResult() == MessageBoxResult.Yes && EVENT_COMMFIREEXPORT.equals(e.getCallBackId())) {
            PersonImportHelper.openExportingPage(true, this.getView());
        }
    }

}
