/*
 * One step of importing special additional deduction data into hsas_taxdeduct: "resolveExcel"
 * reads the uploaded files, "importData" writes one record per row with the employee (by number),
 * the credential columns, the chosen tax unit and one amount per salary item, rounded half up to
 * the CNY precision. An unused record of the same employee and tax unit takes the file's amounts and
 * keeps those of the items the file doesn't carry; a used one fails the row, as does an amount
 * that is not a number.
 */
package kd.swc.hsas.business.cntax.imports;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class TaxDeductImportTask extends AbstractTaxImportTask {
    private final int amtPrecision;

    public TaxDeductImportTask(int amtPrecision, RequestContext requestContext, TaxResultImportConfig conf, String step) {
        super(requestContext, conf, step);
        this.amtPrecision = amtPrecision;
    }

    @Override
    protected CnTaxImportHelper.RowWriter rowWriter(SWCDataServiceHelper helper, Map<String, String> titles) {
        return row -> writeRow(helper, row, titles);
    }

    private void writeRow(SWCDataServiceHelper helper, Map<String, String> row, Map<String, String> titles) {
        DynamicObject employee = CnTaxImportHelper.findEmployee(row, titles);
        QFilter filter = new QFilter("employee.id", "=", employee.getLong("id"));
        filter.and("taxunit.id", "=", conf.getTaxUnitId());
        DynamicObject deduct = helper.queryOne("id,employee,taxunit,crdtype,crdno,isused,entryentity", new QFilter[] {filter});
        if (deduct == null) {
            deduct = helper.generateEmptyDynamicObject();
        } else if ("1".equals(deduct.getString("isused"))) {
            throw new KDBizException(ResManager.loadKDString("工号“{0}”的扣除数据已被使用，不能覆盖。", "TaxDeductImportTask_0",
                "swc-hsas-business", employee.getString("empnumber")));
        }
        deduct.set("employee", employee.getLong("id"));
        deduct.set("taxunit", conf.getTaxUnitId());
        deduct.set("crdtype", row.get(titles.get("hsbs_percre.credentialstype.name")));
        deduct.set("crdno", row.get(titles.get("hsbs_percre.number")));
        deduct.set("isused", "0");
        DynamicObjectCollection entries = deduct.getDynamicObjectCollection("entryentity");
        for (DynamicObject templateEntry : conf.getTemplate().getDynamicObjectCollection("entryentity")) {
            DynamicObject item = templateEntry.getDynamicObject("salaryitem");
            String text = row.get(templateEntry.getString("importfield"));
            if (item == null || StringUtils.isEmpty(text)) {
                continue;
            }
            BigDecimal value;
            try {
                value = new BigDecimal(text).setScale(amtPrecision, RoundingMode.HALF_UP);
            } catch (NumberFormatException e) {
                throw new KDBizException(ResManager.loadKDString("“{0}”请输入数值。", "TaxDeductImportTask_1",
                    "swc-hsas-business", templateEntry.getString("importfield")));
            }
            DynamicObject entry = entries.stream().filter(e -> e.getLong("salaryitem.id") == item.getLong("id")).findFirst()
                .orElseGet(entries::addNew);
            entry.set("salaryitem", item.getLong("id"));
            entry.set("value", value);
        }
        helper.saveOne(deduct);
    }
}
