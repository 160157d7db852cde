/*
 * Adjusts how the salary file attach-table import resolves, validates and saves its rows. It
 * widens the status condition used when looking up salary file references. It registers a
 * validator that runs after the others and records the import log it receives in currImportLog, so
 * subclasses can read that log later in the import. Before a save call it adds extra filter and
 * status variables to that entity's operate option.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;

/**
 * @Description 薪酬档案附表格导入插件
 */
public abstract class SalaryFileAttachHRImportPlugin implements HRImportPlugin {
    private static final Log LOG = LogFactory.getLog(SalaryFileAttachHRImportPlugin.class);
    /**
     * Null until the custom validator runs; it then holds the last ImportLog that validator
     * received, and subclasses can read it.
     */
    protected ImportLog currImportLog = null;
    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // Filters are replaced only when the helper returns a list, which happens only for the
        // hsas_salaryfile base data; every other entity keeps its filters unchanged.
        getQFilterBeforeQueryRefBd(args.getFilters(), args.getBaseDataName()).ifPresent(qFilters -> args.setFilters(qFilters.toArray(new QFilter[0])));
    }

    /**
     * Returns empty for any entity other than hsas_salaryfile. For hsas_salaryfile it copies the
     * filters in order and swaps every condition on status for status in A, B, C. Example: [status
     * = C, number = X] becomes [status in (A,B,C), number = X].
     */
    private Optional<List<QFilter>> getQFilterBeforeQueryRefBd(QFilter[] filters, String entityId) {
        long startTime = System.currentTimeMillis();
        // A null array is treated as empty, so the salary file case yields an empty list rather
        // than failing in Lists.newArrayList.
        if (filters == null) {
            filters = new QFilter[0];
        }
        List<QFilter> qFilters = null;
        if ("hsas_salaryfile".equals(entityId)) {
            qFilters = Lists.newArrayList(filters);
            // Replacing by index keeps every other filter in its original position.
            for (int index = 0; index < qFilters.size(); index++) {
                QFilter qFilter = qFilters.get(index);
                if ("status".equals(qFilter.getProperty())) {
                    QFilter filter = new QFilter("status", "in", new String[] {"A", "B", "C"});
                    qFilters.set(index, filter);
                }
            }
        }
        LOG.info("SWC_HSAS_SALARYFILE, SalaryFileAttachHRImportPlugin.beforeQueryRefBd: "
                + "cost time : {}", System.currentTimeMillis() - startTime);
        return Optional.ofNullable(qFilters);
    }

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        // 增加一个获取importlog实例的校验器，此实例可在beforecalloperation时拿到，可用来处理其他逻辑
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                // AFTER role, so the validator receives the log once the earlier validators have
                // run.
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // Overwrites the shared field on each call, so only the most recent log is kept.
                currImportLog = importLog;
            }
        });
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        long startTime = System.currentTimeMillis();
        Object[] dynamicObjects = args.getDynamicObjects();
        // Only the first element is checked; its entity type name is used as the key for the whole
        // batch.
        if (dynamicObjects == null || dynamicObjects.length == 0 || !(dynamicObjects[0] instanceof DynamicObject)) {
            return;
        }
        String entityName = ((DynamicObject)dynamicObjects[0]).getDynamicObjectType().getName();
        String opKey = args.getSubmitOPs().get(entityName);
        // Any operation other than save leaves the operate options untouched.
        if (!"save".equals(opKey)) {
            return;
        }
        // computeIfAbsent reuses an option that is already registered for this entity, so
        // variables set elsewhere are kept.
        OperateOption option = args.getOperateOptions().computeIfAbsent(entityName, key -> OperateOption.create());
        Map<String, String> extraFilterMap = new HashMap<String, String>(8);
        extraFilterMap.put("salaryfile.status", "C");
        extraFilterMap.put("status", "A");
        // The map travels as a JSON string variable: salaryfile.status must be C and status must
        // be A.
        option.setVariableValue("EXTRA_FILTER_MAP", SerializationUtils.toJsonString(extraFilterMap));
        option.setVariableValue("status", "C");
        LOG.info("SWC_HSAS_SALARYFILE, SalaryFileAttachHRImportPlugin.beforeCallOperation：end"
                + ", cost time={}", System.currentTimeMillis() - startTime);
    }
}
