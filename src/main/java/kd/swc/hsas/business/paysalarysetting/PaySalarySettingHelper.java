// Product helper for pay settings (hsas_paysetting): their salary files, pay rules, bank cards, payroll
// group items and the grid rows shown on the pay-setting pages.
package kd.swc.hsas.business.paysalarysetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.common.dto.PaySalAccountConfigDTO;
import kd.swc.hsas.common.dto.PaySettingDTO;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PaySalarySettingHelper {

    private static final String PROJECT = "swc-hsas-business";

    private PaySalarySettingHelper() {
    }

    /** Text shown for a row's salary item: the chosen item's name, or the mark's own caption. */
    private static String itemText(String mark, String itemName) {
        if ("1".equals(mark)) {
            return itemName;
        }
        if ("0".equals(mark)) {
            return ResManager.loadKDString("其他", "PaySalarySettingHelper_0", PROJECT);
        }
        return mark;
    }

    /** Salary-item column of a pay-setting list row. */
    public static String getSalaryItemName(DynamicObject rowData) {
        return itemText(rowData.getString("entryentity.salaryitemmark"), rowData.getString("entryentity.salaryitem.name"));
    }

    /** Rewrites each entry row's shown salary item from its mark and item, then redraws the grid. */
    public static void rebuildData(IFormView view) {
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        view.getModel().beginInit();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String mark = row.getString("salaryitemmark");
            if ("1".equals(mark) && row.getDynamicObject("salaryitem") != null) {
                view.getModel().setValue("salaryitemshow", row.getString("salaryitem.name"), i);
            } else if (!"1".equals(mark)) {
                view.getModel().setValue("salaryitemshow", mark, i);
            }
        }
        view.getModel().endInit();
        view.updateView("entryentity");
    }

    public static DynamicObjectType getEntryDynamicObjectType(String entityId, String entryKey) {
        EntryProp entryProp = (EntryProp) EntityMetadataCache.getDataEntityType(entityId).getProperties().get(entryKey);
        return entryProp == null ? null : (DynamicObjectType) entryProp.getDynamicCollectionItemPropertyType();
    }

    /** Adds a column for each extension field that the entry really has. */
    public static void addExtFieldColumns(TableValueSetter vs, List<String> extFieldNames, DynamicObjectType entryType) {
        for (String name : extFieldNames) {
            if (entryType != null && entryType.getProperties().containsKey(name)) {
                vs.addField(name, new Object[0]);
            }
        }
    }

    /** Appends the row's values for the columns that addExtFieldColumns added, in the same order. */
    public static void addExtFieldRowValues(List<Object> rowValues, Map<String, Object> extFields,
        List<String> extFieldNames, DynamicObjectType entryType) {
        for (String name : extFieldNames) {
            if (entryType != null && entryType.getProperties().containsKey(name)) {
                rowValues.add(extFields == null ? null : extFields.get(name));
            }
        }
    }

    /** Id of the salary item with this name, or null ("other" rows have none). */
    public static Long getSalaryItem(String salaryName) {
        if (salaryName == null || salaryName.isEmpty()) {
            return null;
        }
        DynamicObject item = new SWCDataServiceHelper("hsbs_salaryitem").queryOne("id",
            new QFilter[] {new QFilter("name", "=", salaryName)});
        return item == null ? null : item.getLong("id");
    }

    public static DynamicObject querySalaryFileInfoById(Long salaryFileId) {
        return new SWCDataServiceHelper("hsas_salaryfile").queryOne(
            "id,number,employee,org,payrollgroup,payrollregion,empgroup,status", salaryFileId);
    }

    /** Calculation currency of a payroll group, or null. */
    public static DynamicObject getSalaryFileCalCurrency(Long groupId) {
        DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("currency", groupId);
        return group == null ? null : group.getDynamicObject("currency");
    }

    /** The audited, enabled pay rule of an org and country, or null. */
    public static DynamicObject getAuditAndEnableData(Long orgId, Long countryId) {
        QFilter filter = new QFilter("status", "=", "C").and(new QFilter("enable", "=", "1"))
            .and(new QFilter("useorg.id", "=", orgId)).and(new QFilter("country.id", "=", countryId));
        DynamicObject[] rules = new SWCDataServiceHelper("hsas_payaccountcfg").query("id", new QFilter[] {filter});
        return rules.length == 0 ? null
            : new SWCDataServiceHelper("hsas_payaccountcfg").queryOne(rules[0].getLong("id"));
    }

    public static List<DynamicObject> queryBankCardAllInfoByEmployeeId(Long employeeId) {
        DynamicObject[] cards = new SWCDataServiceHelper("hsbs_perbankcard").query(
            "id,employee,bankcardnum,isdefault,paycategory", new QFilter[] {new QFilter("employee.id", "=", employeeId)},
            "isdefault desc");
        return new ArrayList<>(Arrays.asList(cards));
    }

    /**
     * Puts the range of the rule that each file falls in: a special row (specialentryentity) naming
     * the file's employee group wins; otherwise the rule's default rows cover every file.
     */
    public static void getSalaryFilePersonRangeRule(DynamicObject rule, List<Long> salaryFileIds,
        Map<Long, PersonRangeDTO> result) {
        if (rule == null) {
            return;
        }
        DynamicObject[] files = new SWCDataServiceHelper("hsas_salaryfile").query("id,empgroup",
            new QFilter[] {new QFilter("id", "in", salaryFileIds)});
        DynamicObjectCollection specials = rule.getDynamicObjectCollection("specialentryentity");
        for (DynamicObject file : files) {
            DynamicObject range = null;
            for (DynamicObject special : specials) {
                if (special.getLong("empgroup.id") != 0L && special.getLong("empgroup.id") == file.getLong("empgroup.id")) {
                    range = special;
                    break;
                }
            }
            if (range != null || !rule.getDynamicObjectCollection("opentryentity").isEmpty()) {
                result.put(file.getLong("id"), new PersonRangeDTO(file.getLong("id"), range));
            }
        }
    }

    /** Salary items of each payroll group: the payout items of its scenes' calculation rules. */
    public static Map<Long, List<DynamicObject>> getPayRollGroupAndItemMap(Set<Long> groupIds) {
        Map<Long, List<DynamicObject>> result = new HashMap<>(groupIds.size());
        for (Long groupId : groupIds) {
            List<DynamicObject> items = new ArrayList<>();
            DynamicObject group = new SWCDataServiceHelper("hsas_payrollgrp").queryOne("payrollsceneentry", groupId);
            if (group != null) {
                for (DynamicObject scene : group.getDynamicObjectCollection("payrollsceneentry")) {
                    long ruleId = scene.getLong("payrollscene.calrule.id");
                    DynamicObject calRule = new SWCDataServiceHelper("hsas_calrule").queryOne("calruleitementry", ruleId);
                    if (calRule == null) {
                        continue;
                    }
                    for (DynamicObject entry : calRule.getDynamicObjectCollection("calruleitementry")) {
                        if (entry.getBoolean("ispayoutitem") && entry.getDynamicObject("salaryitem") != null) {
                            items.add(entry.getDynamicObject("salaryitem"));
                        }
                    }
                }
            }
            result.put(groupId, items);
        }
        return result;
    }

    /** After the rule has covered the settings: fills each row's shown item and marks the settings unsaved. */
    public static void invokeAfterRulePaySetting(DynamicObject[] paySettings, List<UpdateErrorResult> errorList) {
        for (DynamicObject paySetting : paySettings) {
            for (DynamicObject row : paySetting.getDynamicObjectCollection("entryentity")) {
                DynamicObject item = row.getDynamicObject("salaryitem");
                row.set("salaryitemshow", itemText(row.getString("salaryitemmark"), item == null ? null : item.getString("name")));
            }
            paySetting.set("status", "A");
        }
    }

    public static List<PaySettingDTO> createPaySettingData(DynamicObjectCollection rows) {
        List<PaySettingDTO> result = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            PaySettingDTO dto = new PaySettingDTO();
            DynamicObject item = row.getDynamicObject("salaryitem");
            dto.setSalaryItem(row.getString("salaryitemmark"));
            dto.setSalaryItemId(item == null ? null : item.getLong("id"));
            dto.setSalaryName(itemText(row.getString("salaryitemmark"), item == null ? null : item.getString("name")));
            dto.setPayCurrencyId(idOf(row.getDynamicObject("currency")));
            dto.setPaymentWay(row.getString("paymentway"));
            dto.setPayScale(row.getBigDecimal("payrate"));
            dto.setPayAmount(row.getBigDecimal("payamount"));
            dto.setPaySubjectId(idOf(row.getDynamicObject("paysubject")));
            dto.setPayType(idOf(row.getDynamicObject("paytype")));
            dto.setPerBankCardId(idOf(row.getDynamicObject("perbankcard")));
            result.add(dto);
        }
        return result;
    }

    private static Long idOf(DynamicObject object) {
        return object == null ? null : object.getLong("id");
    }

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

    /**
     * Disables the given configurations (enable "0"), e.g. the one a newly audited or enabled
     * configuration replaces.
     */
    public static void disableBo(List<Long> ids) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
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
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payaccountcfg");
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
