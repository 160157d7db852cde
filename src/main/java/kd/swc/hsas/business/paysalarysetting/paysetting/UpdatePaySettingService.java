// Product service: rebuilds the pay settings of many salary files from their pay rules, recording the
// outcome for the progress page, and opens the pages around that run.
package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.paysalarysetting.PaySalarySettingHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.ErrorResultObserver;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdateErrorResult;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingDTO;
import kd.swc.hsas.business.paysalarysetting.paysetting.entity.UpdatePaySettingEnum;
import kd.swc.hsas.business.paysalarysetting.paysetting.updateobject.UpdateCoverStrategy;
import kd.swc.hsas.common.dto.PersonRangeDTO;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * Pages use these three public methods together: openUpdatePaySettingProgress shows the progress
 * dialog, updatePaySetting caches its outcome under RESULT_KEY plus a page id, and
 * openPaySettingList reads a map with the same successIds key.
 */
public class UpdatePaySettingService {

    /** App-cache key (suffixed with the page id) of the last run's outcome. */
    public static final String RESULT_KEY = "updatepaysettingresult_";

    /**
     * The dialog opens modally with the total and the caller's page id (as parentPageId) in its
     * custom params, and closeCallBack receives control when it closes.
     */
    public void openUpdatePaySettingProgress(int total, IFormView view, CloseCallBack closeCallBack) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hsas_paysettingupdateprog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("total", total);
        parameter.setCustomParam("parentPageId", view.getPageId());
        parameter.setCloseCallBack(closeCallBack);
        view.showForm(parameter);
    }

    /**
     * Rebuilds each file's pay setting from the org and region's pay rule and saves it. A setting that
     * a user changed by hand is kept unless isManuallyModify asks to cover it too. The outcome goes to
     * the app cache under RESULT_KEY + pageId, and the update lock is freed.
     */
    public void updatePaySetting(List<Long> salaryFileIds, String pageId, boolean isManuallyModify) {
        // The lock flag in the shared hsas app cache is set before any work and reset to 0 in the
        // finally block, so it is freed even when a query or save throws; in that case the method
        // exits without caching any result.
        ISWCAppCache appCache = SWCAppCache.get("hsas");
        appCache.put("updatepaysettinglock", "1");
        // successIds holds the files that were saved; errors holds one "number: reason" text for
        // each file that was kept because of a manual edit or stopped by an Error-level problem.
        List<Long> successIds = new ArrayList<>();
        List<String> errors = new ArrayList<>();
        // This one helper, bound to hsas_paysetting, does the lookup, the creation of an empty
        // setting and the save.
        SWCDataServiceHelper payHelper = new SWCDataServiceHelper("hsas_paysetting");
        try {
            for (Long fileId : salaryFileIds) {
                DynamicObject salaryFile = PaySalarySettingHelper.querySalaryFileInfoById(fileId);
                // Ids with no salary file are skipped silently and land in neither list, so 5 ids
                // with one missing give at most 4 entries in successIds and errors together.
                if (salaryFile == null) {
                    continue;
                }
                // The lookup is by salary file id, and queryOne yields a single setting per file.
                DynamicObject paySetting = payHelper.queryOne(new QFilter[] {new QFilter("salaryfile.id", "=", fileId)});
                // A hand-edited setting is kept unless the caller asks to cover it:
                // ismanuallymodify true with isManuallyModify false is reported and not saved,
                // while isManuallyModify true rebuilds it and clears the flag below.
                if (paySetting != null && paySetting.getBoolean("ismanuallymodify") && !isManuallyModify) {
                    errors.add(salaryFile.getString("number") + ": manually modified, kept");
                    continue;
                }
                // A file with no setting yet gets a fresh empty one tied to it, so the first run
                // creates the setting.
                if (paySetting == null) {
                    paySetting = payHelper.generateEmptyDynamicObject();
                    paySetting.set("salaryfile", salaryFile);
                }
                // Only Error-level problems stop the save; Warnings, such as a skipped item or a
                // missing bank card, are dropped here and the file still counts as a success.
                UpdateErrorResult error = rebuild(salaryFile, paySetting);
                if (error != null && ErrorLevel.Error == error.getErrorLevel()) {
                    errors.add(salaryFile.getString("number") + ": " + error.getErrorReason());
                    continue;
                }
                // A setting saved by this run is marked as not hand-edited, so a later run without
                // isManuallyModify will cover it again.
                paySetting.set("ismanuallymodify", Boolean.FALSE);
                payHelper.saveOne(paySetting);
                successIds.add(fileId);
            }
        } finally {
            appCache.put("updatepaysettinglock", "0");
        }
        // The cached map has two keys: successIds, a List<Long>, and errors, a List<String>.
        Map<String, Object> result = new HashMap<>(4);
        result.put("successIds", successIds);
        result.put("errors", errors);
        appCache.put(RESULT_KEY + pageId, result);
    }

    /** Opens the pay settings of the files the progress page returned as updated. */
    @SuppressWarnings("unchecked")
    public void openPaySettingList(IFormView view, Map<String, Object> returnData) {
        // Return data that is missing or has no successIds means there is nothing to show.
        if (returnData == null || returnData.get("successIds") == null) {
            return;
        }
        // This unchecked cast holds only when successIds was stored as a List<Long>, as
        // updatePaySetting does.
        List<Long> ids = (List<Long>) returnData.get("successIds");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("hsas_paysetting");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("salaryfile.id", "in", ids));
        view.showForm(parameter);
    }

    /** Covers the setting with its rule; returns the first error, else the first problem, if any. */
    private UpdateErrorResult rebuild(DynamicObject salaryFile, DynamicObject paySetting) {
        Long fileId = salaryFile.getLong("id");
        Long groupId = salaryFile.getLong("payrollgroup.id");
        // The rule is found by the file's org and payroll region; a null rule is passed on and
        // becomes an Error in the strategy.
        DynamicObject rule = PaySalarySettingHelper.getAuditAndEnableData(salaryFile.getLong("org.id"),
            salaryFile.getLong("payrollregion.id"));
        // If the helper puts no entry under this file id, getPersonRange stays null and the
        // strategy reports an Error.
        Map<Long, PersonRangeDTO> ranges = new HashMap<>(2);
        PaySalarySettingHelper.getSalaryFilePersonRangeRule(rule, Collections.singletonList(fileId), ranges);
        // The inputs are save mode, cover mode, the rule, all bank cards of the file's employee
        // and the calculation currency of its payroll group.
        UpdatePaySettingDTO dto = new UpdatePaySettingDTO(Boolean.TRUE, salaryFile, paySetting,
            UpdatePaySettingEnum.UPDATE_COVER, rule,
            PaySalarySettingHelper.queryBankCardAllInfoByEmployeeId(salaryFile.getLong("employee.id")),
            PaySalarySettingHelper.getSalaryFileCalCurrency(groupId));
        dto.setPersonRange(ranges.get(fileId));
        Set<Long> groupIds = new HashSet<>(Collections.singletonList(groupId));
        // These are the salary items of the file's own payroll group; a null entry turns off the
        // strategy's item check.
        dto.setSalaryItem(PaySalarySettingHelper.getPayRollGroupAndItemMap(groupIds).get(groupId));
        ErrorResultObserver observer = new ErrorResultObserver();
        // strategyMethod returns false only after an Error that stops it before any row is built,
        // and only then is the after-rule hook skipped; the hook gets the same list, so anything
        // it adds is scanned below too.
        boolean updated = new UpdateCoverStrategy(observer).strategyMethod(dto);
        if (updated) {
            PaySalarySettingHelper.invokeAfterRulePaySetting(new DynamicObject[] {dto.getPaySetting()},
                observer.getErrorList());
        }
        // An Error is returned before any earlier Warning: [Warning, Error] gives the Error,
        // [Warning, Warning] gives the first Warning, and an empty list gives null.
        for (UpdateErrorResult problem : observer.getErrorList()) {
            if (problem != null && ErrorLevel.Error == problem.getErrorLevel()) {
                return problem;
            }
        }
        return observer.getErrorList().isEmpty() ? null : observer.getErrorList().get(0);
    }
}
