/*
 * Business helper of the salary-payment account configuration (hsas_payaccountcfg): finds the
 * configuration already in force for an organisation and country, disables replaced ones, and
 * moves special rules between the form's sub-entry and the DTO kept in the page cache.
 */
package kd.swc.hsas.business.paysalarysetting;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PaySalarySettingHelper {

    private static final String ENTITY = "hsas_payaccountcfg";

    /** Plain fields of a special rule's pay row (sub-entry "subentryentity"). */
    private static final List<String> SUB_PLAIN_FIELDS = Arrays.asList("salaryitem", "paycurrency", "paymentway",
            "payscale", "payamount", "paysubject", "bankpurpose", "payrollacrelation");

    /** Base data fields of a special rule's pay row, with the entity each one refers to. */
    private static final Map<String, String> SUB_BASEDATA_FIELDS = new LinkedHashMap<>(8);

    static {
        SUB_BASEDATA_FIELDS.put("salaryitemdata", "hsbs_salaryitem");
        SUB_BASEDATA_FIELDS.put("paycurrencydata", "bd_currency");
        SUB_BASEDATA_FIELDS.put("paysubjectdata", "hsbs_paysubject");
        SUB_BASEDATA_FIELDS.put("paytype", "hsbs_paytype");
        SUB_BASEDATA_FIELDS.put("bankpurposedata", "hbss_bankpurpose");
        SUB_BASEDATA_FIELDS.put("payrollacrelationdata", "hbss_payrollacrelation");
    }

    private PaySalarySettingHelper() {
    }

    /**
     * Disables the given configurations (enable "0"), e.g. the one a newly audited or enabled
     * configuration replaces.
     */
    public static void disableBo(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        DynamicObject[] configs = helper.query("id,enable", new QFilter[] {new QFilter("id", "in", ids)});
        for (DynamicObject config : configs) {
            config.set("enable", "0");
        }
        helper.save(configs);
    }

    /**
     * The first configuration that matches the filters, with the names the confirm text shows, or
     * null when none matches.
     */
    public static DynamicObject getAuditAndEnableData(QFilter[] filters) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(ENTITY);
        return helper.queryOne("id,number,name,status,enable,useorg,useorg.name,country,country.name", filters);
    }

    /**
     * Turns a special rule's sub-entry into the DTO kept in the page cache.
     */
    public static PaySalAccountConfigDTO getSpecialRuleDataToCache(DynamicObjectCollection subEntryEntity,
            String ruleContent) {
        PaySalAccountConfigDTO.PayRuleDetailDTO detail = new PaySalAccountConfigDTO.PayRuleDetailDTO();
        detail.setRuleContent(ruleContent);
        if (subEntryEntity != null) {
            for (DynamicObject sub : subEntryEntity) {
                Map<String, Object> row = new HashMap<>(16);
                for (String field : SUB_PLAIN_FIELDS) {
                    row.put(field, sub.get(field));
                }
                for (String field : SUB_BASEDATA_FIELDS.keySet()) {
                    DynamicObject ref = sub.getDynamicObject(field);
                    row.put(field, ref == null ? null : ref.getPkValue());
                }
                detail.getPayRows().add(row);
            }
        }
        PaySalAccountConfigDTO dto = new PaySalAccountConfigDTO();
        dto.setPayRuleDetailDTO(detail);
        return dto;
    }

    /**
     * Writes the DTO's pay rows into the sub-entry of special rule row seq, replacing what was
     * there.
     */
    public static void setSpecialRuleDataToSubEntry(int seq, PaySalAccountConfigDTO dto, IFormView view) {
        DynamicObject specialRow = view.getModel().getEntryEntity("specialentryentity").get(seq);
        DynamicObjectCollection subEntry = specialRow.getDynamicObjectCollection("subentryentity");
        subEntry.clear();
        for (Map<String, Object> row : dto.getPayRuleDetailDTO().getPayRows()) {
            DynamicObject sub = subEntry.addNew();
            for (String field : SUB_PLAIN_FIELDS) {
                sub.set(field, row.get(field));
            }
            for (Map.Entry<String, String> field : SUB_BASEDATA_FIELDS.entrySet()) {
                Object id = row.get(field.getKey());
                sub.set(field.getKey(), id == null ? null
                        : BusinessDataServiceHelper.loadSingle(((Number) id).longValue(), field.getValue()));
            }
        }
    }
}
