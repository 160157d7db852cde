/*
 * Page helpers of calculation rules and salary item groups: the salary item behind a formula, all
 * formulas of a rule, and the salary items that the rule's formulas refer to (by unique code, as
 * "{code}" in a formula's expression "originalexp").
 */
package kd.swc.hsas.business.calitem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class CalItemGroupHelper {
    private static final Pattern CODE = Pattern.compile("\\{([^}]+)}");

    public CalItemGroupHelper() {
    }

    /** Opens the salary item of the formula, read-only. */
    public static void opeanSalaryItemPage(IFormView view, DynamicObject formula) {
        DynamicObject f = BusinessDataServiceHelper.loadSingle(formula.getPkValue(), "hsas_formula");
        DynamicObject item = f == null ? null : f.getDynamicObject("salaryitem");
        if (item == null) {
            return;
        }
        BillShowParameter p = new BillShowParameter();
        p.setFormId("hsbs_salaryitem");
        p.setPkId(item.getPkValue());
        p.setStatus(OperationStatus.VIEW);
        p.getOpenStyle().setShowType(ShowType.Modal);
        view.showForm(p);
    }

    /** Shows the formulas of a rule together. */
    public static void showAllFormula(List<Long> formulaIds, IFormView view, String ruleName) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("hsas_showallformula");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("formulaIds", formulaIds);
        p.setCustomParam("name", ruleName);
        view.showForm(p);
    }

    /** Unique codes of the salary items that the formulas of the rows refer to. */
    public static List<String> getFormualDependSItemCodeList(DynamicObjectCollection entries) {
        List<String> codes = new ArrayList<>();
        for (DynamicObject entry : entries) {
            DynamicObject f = loadFormulaWithExpression(entry);
            if (f == null) {
                continue;
            }
            Matcher m = CODE.matcher(f.getString("originalexp"));
            while (m.find()) {
                if (!codes.contains(m.group(1))) {
                    codes.add(m.group(1));
                }
            }
        }
        return codes;
    }

    /**
     * For a rule's (or group's) rows: formula name to the unique codes its expression refers to that
     * no row's salary item has; every such code is also put into missingCodes.
     */
    public static java.util.Map<String, List<String>> checkFormulaDependOnSItemIsExist(DynamicObject data, String entity,
        List<String> missingCodes) {
        DynamicObjectCollection entries = data.getDynamicObjectCollection("hsas_calrule".equals(entity) ? "calruleitementry" : "entryentity");
        List<String> present = new ArrayList<>();
        for (DynamicObject entry : entries) {
            DynamicObject item = entry.getDynamicObject("salaryitem");
            DynamicObject stored = item == null ? null : BusinessDataServiceHelper.loadSingle(item.getPkValue(), "hsbs_salaryitem");
            if (stored != null) {
                present.add(stored.getString("uniquecode"));
            }
        }
        java.util.Map<String, List<String>> missing = new java.util.LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject f = loadFormulaWithExpression(entry);
            if (f == null) {
                continue;
            }
            Matcher m = CODE.matcher(f.getString("originalexp"));
            while (m.find()) {
                if (!present.contains(m.group(1))) {
                    missing.computeIfAbsent(f.getString("name"), k -> new ArrayList<>()).add(m.group(1));
                    if (!missingCodes.contains(m.group(1))) {
                        missingCodes.add(m.group(1));
                    }
                }
            }
        }
        return missing;
    }

    /** The stored formula of the row, or null when the row has none or its formula has no expression. */
    private static DynamicObject loadFormulaWithExpression(DynamicObject entry) {
        DynamicObject formula = entry.getDynamicObject("formula");
        DynamicObject f = formula == null ? null : BusinessDataServiceHelper.loadSingle(formula.getPkValue(), "hsas_formula");
        return f == null || f.getString("originalexp") == null ? null : f;
    }

    /** The calculation rule salary item rows (hsas_calrule's calruleitementry) of these entry ids, with their salary items. */
    public DynamicObject[] getCalRuleItemEntryInfos(java.util.Set<Long> entryIds) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject rule : BusinessDataServiceHelper.load("hsas_calrule", "id,calruleitementry", new kd.bos.orm.query.QFilter[0])) {
            for (DynamicObject entry : rule.getDynamicObjectCollection("calruleitementry")) {
                if (entryIds.contains(entry.getLong("id"))) {
                    rows.add(entry);
                }
            }
        }
        return rows.toArray(new DynamicObject[0]);
    }
}
