/*
 * Supplies the salary detail report's display-scheme behaviour to the shared scheme base handler.
 * The left tree is built from the report's fixed non-item columns followed by the salary item
 * columns the user is allowed to see. A scheme can be saved only if its first two column rows are
 * employee name or employee number. Supplier is the factory that builds this handler for a form
 * view and its plugin.
 */
package kd.swc.hsas.formplugin.web.report;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.approve.ApproveBillTplService;
import kd.swc.hsas.business.salaryrpt.SalaryRptItemService;
import kd.swc.hsas.business.salaryrpt.SalaryRptService;
import kd.swc.hsbp.business.report.RptDisplayService;
import kd.swc.hsbp.common.constants.RptDisplayConstants;
import kd.swc.hsbp.common.entity.RptDisplayColumnEntity;
import kd.swc.hsbp.formplugin.report.AbstractRptDisplayFormPlugin;

/**
 * 薪资明细表报表格式操作实现类
 */
public class SalaryDetailReportSchemeHandler extends SalaryReportSchemeBaseHandler implements RptDisplayConstants {

    /**
     * Fills the fields inherited from the base handler; the other methods read them.
     */
    public SalaryDetailReportSchemeHandler(IFormView formView, AbstractRptDisplayFormPlugin formPlugin, SalaryRptService salaryRptService) {
        super.formView = formView;
        super.formPlugin = formPlugin;
        super.salaryRptService = salaryRptService;
    }

    @Override
    public List<RptDisplayColumnEntity> getLeftTreeDataList() {
        return buildLeftTree();
    }

    @Override
    public boolean beforeDoSaveOperation() {
        // With no column rows the save is refused, and no message is shown.
        DynamicObjectCollection entryEntity = formView.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return false;
        }
        for (DynamicObject dynamicObject : entryEntity) {
            int index = entryEntity.indexOf(dynamicObject);
            String fieldVal = dynamicObject.getString("fieldvalue");
            // A row at index 0 or 1 fails if its field value is neither hsbs_employee.name nor
            // hsbs_employee.empnumber; rows from index 2 on are not checked.
            boolean condition = (index == 0 || index == 1) && !"hsbs_employee.name".equals(fieldVal) && !"hsbs_employee.empnumber".equals(fieldVal);
            if (condition) {
                String tip = ResManager.loadKDString("第一行和第二行需为{0}和{1}。", "SalaryDetailReportSchemeHandler_0", "swc-hsas-formplugin", new Object[0]);
                String tipName = ResManager.loadKDString("姓名", "SalaryDetailReportSchemeHandler_1", "swc-hsas-formplugin", new Object[0]);
                String tipEmpNumber = ResManager.loadKDString("工号", "SalaryDetailReportSchemeHandler_2", "swc-hsas-formplugin", new Object[0]);
                // The message is built by putting the translated "name" and "employee number"
                // labels into the {0} and {1} slots.
                tip = MessageFormat.format(tip, tipName, tipEmpNumber);
                formView.showTipNotification(tip);
                return false;
            }
        }

        return true;
    }

    @Override
    public List<RptDisplayColumnEntity> getDefaultColumns() {
        return RptDisplayService.getFixColumns(getReportFormId());
    }

    private List<RptDisplayColumnEntity> buildLeftTree() {
        List<RptDisplayColumnEntity> treeNodes = new ArrayList<>(10);
        treeNodes.addAll(createNotItemTreeNode());
        // Non-item nodes are added before item nodes, so they come first in the tree.
        treeNodes.addAll(createItemTreeNode());
        return treeNodes;
    }


    private List<RptDisplayColumnEntity> createNotItemTreeNode() {
        return RptDisplayService.getRptDisplayColumnEntity(getReportFormId());
    }

    private List<RptDisplayColumnEntity> createItemTreeNode() {
        // Items are looked up for the hsas_salarydetailrptquery entity, limited by the app id used
        // for permission checks.
        Map<String, DynamicObjectCollection> itemMap = SalaryRptItemService.queryItemMap("hsas_salarydetailrptquery", getCheckRightAppId());
        return buildItemTreeNode(itemMap, false);
    }

    @Override
    public Map<String, Object> getExtendFieldValue(RptDisplayColumnEntity rowData) {
        return null;
    }

    @Override
    public boolean beforeAddColumns(List<RptDisplayColumnEntity> entities) {
        return true;
    }

    @Override
    public String getReportFormId() {
        return "hsas_salarydetailrpt";
    }

    @Override
    public void afterDeleteDisplaySchema(String schemaId) {
        // Passes the deleted scheme's id to ApproveBillTplService.sendMsg with "2". A schemaId
        // that is not numeric throws NumberFormatException.
        ApproveBillTplService.sendMsg(Long.parseLong(schemaId), "2");
    }

    public static class Supplier implements ISalaryReportSchemeHandlerSupplier {
        public Supplier() {
        }

        @Override
        public ISalaryReportSchemeHandler supply(IFormView formView, AbstractBasePlugIn formPlugin, SalaryRptService salaryRptService) {
            // The plugin passed in must be an AbstractRptDisplayFormPlugin; any other type causes
            // a ClassCastException.
            return new SalaryDetailReportSchemeHandler(formView, (AbstractRptDisplayFormPlugin) formPlugin, salaryRptService);
        }
    }

}
