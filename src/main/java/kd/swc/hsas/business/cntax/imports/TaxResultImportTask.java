/*
 * One step of importing the tax bureau's withholding results into hsas_taxresult: "resolveExcel"
 * reads the uploaded files, "importData" writes one result per row. A row gives the employee (by
 * number), the income item (choosing the tax category of the template's tax group) and a value
 * per third-party tax field; the result belongs to the chosen tax unit and the task's tax period.
 * An unused result of the same employee, tax unit, category and period is overwritten; a used one
 * fails the row.
 */
package kd.swc.hsas.business.cntax.imports;

import java.text.SimpleDateFormat;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.business.cntax.taxresult.TaxResultHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TaxResultImportTask extends AbstractTaxImportTask {

    public TaxResultImportTask(RequestContext requestContext, TaxResultImportConfig conf, String step) {
        super(requestContext, conf, step);
    }

    @Override
    protected CnTaxImportHelper.RowWriter rowWriter(SWCDataServiceHelper helper, Map<String, String> titles) {
        String period = new SimpleDateFormat("yyyy-MM").format(conf.getTaskEntity().getTaxStartDate());
        return row -> writeRow(helper, row, titles, period);
    }

    private void writeRow(SWCDataServiceHelper helper, Map<String, String> row, Map<String, String> titles, String period) {
        DynamicObject employee = CnTaxImportHelper.findEmployee(row, titles);
        TaxCategoryEntity category = chooseCategory(row.get(titles.get("taxableitem")));
        QFilter filter = new QFilter("employee.id", "=", employee.getLong("id"));
        filter.and("taxunit.id", "=", conf.getTaxUnitId());
        filter.and("taxcategory.id", "=", category.getId());
        filter.and("belongperiod", "=", period);
        DynamicObject result = helper.queryOne("id,employee,taxunit,taxcategory,belongperiod,usestatus,entryentity",
            new QFilter[] {filter});
        if (result == null) {
            result = helper.generateEmptyDynamicObject();
        } else if (result.getBoolean("usestatus")) {
            throw new KDBizException(ResManager.loadKDString("工号“{0}”的扣缴结果已被使用，不能覆盖。", "TaxResultImportTask_0",
                "swc-hsas-business", employee.getString("empnumber")));
        }
        result.set("employee", employee.getLong("id"));
        result.set("taxunit", conf.getTaxUnitId());
        result.set("taxcategory", category.getId());
        result.set("belongperiod", period);
        result.set("usestatus", Boolean.FALSE);
        DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
        entries.clear();
        for (DynamicObject templateEntry : conf.getTemplate().getDynamicObjectCollection("entryentity")) {
            DynamicObject trdTaxField = templateEntry.getDynamicObject("trdtaxfield");
            if (trdTaxField == null) {
                continue;
            }
            DynamicObject entry = entries.addNew();
            entry.set("trdtaxfield", trdTaxField.getLong("id"));
            entry.set("value", TaxResultHelper.formatValue(row.get(templateEntry.getString("importfield")), trdTaxField));
        }
        helper.saveOne(result);
    }

    /**
     * The task's tax category in the template's tax group whose income item name is the row's; the
     * group's first category when the row has no income item.
     */
    private TaxCategoryEntity chooseCategory(String taxableItem) {
        long groupId = conf.getTemplate().getLong("taxgroup.id");
        for (TaxCategoryEntity category : conf.getTaskEntity().getCalRuleEntityV().getTaxCategoryEntities()) {
            boolean inGroup = category.getTaxGroup() != null && category.getTaxGroup().getId() == groupId;
            if (inGroup && (StringUtils.isEmpty(taxableItem) || taxableItem.equals(category.getTaxableItemName()))) {
                return category;
            }
        }
        throw new KDBizException(ResManager.loadKDString("所得项目“{0}”不属于核算任务的个税种类。", "TaxResultImportTask_1",
            "swc-hsas-business", StringUtils.defaultString(taxableItem)));
    }
}
