/*
 * Adjusts the list show parameter of the individual income tax step according to the list form it
 * targets. The withholding declaration query and the tax result lists are redirected to the tax
 * template tab list. Both receive the task id and the Base64-serialized set of tax category ids
 * collected from the task. The tax result branch also sets a scene type, a tab name, a caption and
 * a default filter on tax period and category. The personal tax record query is redirected to the
 * standard tab list, with the task id as a string and a fixed caption; any other form is left
 * unchanged.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import com.google.common.collect.Sets;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @Description 在算步骤-个人所得税
 */
public class StepTaxPageParamPlugin implements ICalStepCustomParamPlugin {
    /**
     * 给指定动作添加自定义参数
     *
     * @param args
     */
    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        // 默认是ListShowParameter
        ListShowParameter parameter = (ListShowParameter)args.getParameter();
        Long calTaskId = args.getCalTaskId();
        String billFormId = parameter.getBillFormId();
        if ("hsas_taxwithholdquery".equals(billFormId)) {// 扣缴申报
            parameter.setFormId("hsas_templatetablist_tax");
            // The task id is passed as a Long here, whereas the personal tax record branch passes
            // String.valueOf(calTaskId).
            parameter.setCustomParam("calTaskId", calTaskId);
            // 个税报表分类
            CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(calTaskId);
            Set<Long> taxCategoryIds = PayRollTaskTaxHelper.collectTaxCategoryIds(taskEntity, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode(), null);
            parameter.setCustomParam("taxCategoryIds", SerializationUtils.serializeToBase64(taxCategoryIds));
        } else if ("hsas_taxpersonrecordquery".equals(billFormId)) {// 个税人员报送
            parameter.setFormId("hsbp_standardlist_tab");
            parameter.setCustomParam("calTaskId", String.valueOf(calTaskId));
            parameter.setCaption(ResManager.loadKDString("个税人员报送", "TaxDeclareListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        } else if ("hsas_taxresult".equals(billFormId)) {// 个税结果表
            String sceneType = TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode();
            parameter.setFormId("hsas_templatetablist_tax");
            parameter.setCustomParam("calTaskId", calTaskId);
            parameter.setCustomParam("sceneType", sceneType);
            // 按照任务分类
            CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(calTaskId);
            // If the task cannot be loaded, the step is cancelled with an error message and no
            // filter or caption is set, although formId, calTaskId and sceneType have already been
            // written to the parameter.
            if (taskEntity == null) {
                args.setCancel(true);
                args.setErrMsg(ResManager.loadKDString("当前核算任务信息查询失败。", "HSASTaxPersonListPlugin_1", "swc-hsas-formplugin", new Object[0]));
                return;
            }
            Set<Long> taxCategoryIds = PayRollTaskTaxHelper.collectTaxCategoryIds(taskEntity, sceneType, null);
            // A null or empty result is replaced by an empty set, so serialization and the "in"
            // condition always get a non-null collection.
            if (CollectionUtils.isEmpty(taxCategoryIds)) {
                taxCategoryIds = Sets.newHashSetWithExpectedSize(16);
            }
            parameter.setCustomParam("taxCategoryIds", SerializationUtils.serializeToBase64(taxCategoryIds));
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("hsas_taxresult");
            String caption = mainEntityType.getDisplayName().getLocaleValue();
            String type = ResManager.loadKDString("列表", "HSASTaxPersonListPlugin_3", "swc-hsas-formplugin", new Object[0]);
            // The tab name joins the entity display name, the localized word for list, " - " and
            // the task name; for example, display name "X" and task "T" give "X列表 - T".
            parameter.setCustomParam("tabName", caption + type + " - " + taskEntity.getName());
            parameter.setCaption(caption);
            // 设置默认过滤条件-所属期间与个税分类
            QFilter dateFilter = new QFilter("belongperiod", "=", taskEntity.getTaxPeriod());
            // Rows are limited to the task's tax period and to the collected tax categories.
            dateFilter.and("taxcategory", "in", taxCategoryIds);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(dateFilter);
            parameter.setListFilterParameter(listFilterParameter);
        }
    }
}
