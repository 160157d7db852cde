/*
 * Hooks into the salary file import pipeline at three points. Before validators are built, it
 * swaps the data rule permission check for a no-op handler and installs a custom handler that
 * keeps the current ImportLog. Reference lookups for hsas_empposf7query get an extra filter that
 * excludes position status 1020_S. Before the operation runs, a confirmchange operation is renamed
 * to saveafteraudit. Each hsas_salaryfile object is then filled in from its empposorgrel position
 * record, objects whose reference ids changed have their references reloaded, and every
 * OperateOption is set to require permission checks.
 */
package kd.swc.hsas.formplugin.web.file;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬档案导入插件
 *
 */
public final class SalaryFileHRImportPlugin implements HRImportPlugin {

    private static final Log LOG = LogFactory.getLog(SalaryFileHRImportPlugin.class);

    /**
     * Set by the custom validator registered in beforeInitValidator, and stays null until that
     * validator runs for an import batch.
     */
    private ImportLog currImportLog;

    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {

        // 忽略数据规则权限校验
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new SalaryFileHRImportPermIgnoreValidator());

        // 自定义校验中记录导入的importLog
        args.setValidator(ValidatorEnum.CUSTOM_VALIDATOR, new AbstractValidateHandler() {
            // AFTER is the order role this handler reports to the import framework.
            @Override
            public ValidatorOrderEnum setValidatorRole() {
                return ValidatorOrderEnum.AFTER;
            }

            @Override
            public void validate(List<ImportBillData> list, ImportLog importLog) {
                // Only stores the log reference; no rows are checked or rejected here.
                currImportLog = importLog;
            }
        });

    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        // The helper returns empty for other base data, and in that case the event filters are not
        // replaced.
        Optional<List<QFilter>> filters = getQFilterBeforeQueryRefBd(args.getFilters(), args.getBaseDataName(),
                args.getExtParams());
        filters.ifPresent(qFilters -> args.setFilters(qFilters.toArray(new QFilter[0])));
    }

    private Optional<List<QFilter>> getQFilterBeforeQueryRefBd(QFilter[] filtersIn, String baseDataName,
                                                               String extParams) {
        long startTime = System.currentTimeMillis();
        // A null filter array from the event is treated as empty, so the list copy never sees
        // null.
        if (null == filtersIn) {
            filtersIn = new QFilter[0];
        }
        List<QFilter> filters = null;
        // Only position lookups are narrowed: the copy keeps every incoming filter and adds
        // posstatus.number != 1020_S.
        if ("hsbs_empposf7query".equals(baseDataName)) {
            filters = Lists.newArrayList(filtersIn);
            // 排除任职状态编码为1020_S的数据
            filters.add(new QFilter("posstatus.number", "!=", "1020_S"));
        }
        LOG.info("SWC_HSAS_SALARYFILE, SalaryFileHRImportPlugin.beforeQueryRefBd: cost time : {}",
                System.currentTimeMillis() - startTime);
        // filters is still null for any other base data, which gives an empty Optional.
        return Optional.ofNullable(filters);
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args) {
        long startTime = System.currentTimeMillis();
        // 导入的操作为确认变更的话，改为saveafteraudit
        if ("confirmchange".equals(args.getSubmitOPs().get("hsas_salaryfile"))) {
            LOG.info("SWC_HSAS_SALARYFILE, SalaryFileHRImportPlugin.beforeCallOperation：confirmchange, size = {}",
                    args.getDynamicObjects() == null ? 0 : args.getDynamicObjects().length);
            args.getSubmitOPs().put("hsas_salaryfile",
                    "saveafteraudit");
        }

        // Fills empty or mismatched fields from the position record on the objects about to be
        // submitted, after the operation key has been settled.
        handleDataBeforeCallOperation(args.getDynamicObjects());

        // Applied to every operation option, not just the salary file one.
        openPermissionParams(args.getOperateOptions());

        LOG.info("SWC_HSAS_SALARYFILE, SalaryFileHRImportPlugin.beforeCallOperation：end, cost time={}",
                System.currentTimeMillis() - startTime);
    }

    // 设置opHandler的权限参数
    private static void openPermissionParams(Map<String, OperateOption> operateOptions) {
        // A null map is skipped. Otherwise each option gets the same three variables, stored as
        // the strings false, false and true.
        if (operateOptions != null) {
            operateOptions.forEach((key, operateOption) -> {
                operateOption.setVariableValue("skipCheckDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("skipCheckSpecialDataPermission", Boolean.FALSE.toString());
                operateOption.setVariableValue("PERM_SAVEOP_NEEDCHECKPERM", Boolean.TRUE.toString());
            });
        }
    }

    /**
     * 保存前根据员工任职对薪酬档案的相关字段重新赋值
     */
    private void handleDataBeforeCallOperation(Object[] dynamicObjects) {
        // A null or empty array does nothing, and the reference load is skipped as well.
        if (dynamicObjects != null && dynamicObjects.length > 0) {
            List<DynamicObject> salaryFileDyObjs = new ArrayList<>(dynamicObjects.length);
            for (Object obj : dynamicObjects) {
                // Entries that are not DynamicObject, and objects of other entity types, are
                // skipped and left untouched.
                if (!(obj instanceof DynamicObject)) {
                    continue;
                }
                DynamicObject salaryFileDyobj = (DynamicObject) obj;
                if (!"hsas_salaryfile".equals(salaryFileDyobj.getDynamicObjectType().getName())) {
                    continue;
                }
                // 是否需要更新的标记
                boolean isNeedUpdate = false;

                // 员工为空时取员工任职上的员工
                if (salaryFileDyobj.getLong("employee.id") <= 0) {
                    salaryFileDyobj.set("employee_id",
                            salaryFileDyobj.getLong("empposorgrel.employee.id"));
                    isNeedUpdate = true;
                }

                // 任职经历为空时取员工任职上的任职经历
                if (salaryFileDyobj.getLong("assignment.id") <= 0) {
                    salaryFileDyobj.set("assignment_id",
                            salaryFileDyobj.getLong("empposorgrel.assignment.id"));
                    isNeedUpdate = true;
                }

                // 生效日期为空时取员工任职的开始日期
                if (salaryFileDyobj.getDate("bsed") == null) {
                    salaryFileDyobj.set("bsed",
                            salaryFileDyobj.getDate("empposorgrel.startdate"));
                }

                // 行政组织版本与员工任职上的不一致时，取员工任职上的行政组织版本
                if (salaryFileDyobj.getLong("adminorgvid.id")
                    != salaryFileDyobj.getLong("empposorgrel.adminorgvid.id")) {
                    salaryFileDyobj.set("adminorgvid_id",
                            salaryFileDyobj.getLong("empposorgrel.adminorgvid.id"));
                    isNeedUpdate = true;
                }

                DynamicObject adminOrgDy = salaryFileDyobj.getDynamicObject("adminorg");
                // 行政组织为空时，使用员工任职上的行政组织
                if (SWCObjectUtils.isEmpty(adminOrgDy)) {
                    salaryFileDyobj.set("adminorg_id",
                            salaryFileDyobj.getLong("empposorgrel.adminorg.id"));
                    // 重新进行异地判断
                    salaryFileDyobj.set("isescrowstaff", Boolean.FALSE);
                    isNeedUpdate = true;
                }
                // 行政组织与员工任职上的不一致时为异地人员
                else {
                    // 界面行政组织
                    String orgNEmpGrpAdminOrgId = adminOrgDy.getString("id");
                    // 员工任职上面的行政组织
                    String personAdminOrgId = salaryFileDyobj.getString("empposorgrel.adminorg.id");
                    // Ids are compared as strings: file org 100 against position org 200 gives
                    // isescrowstaff true, and equal ids give false. This branch does not mark the
                    // object for reloading.
                    salaryFileDyobj.set("isescrowstaff",
                            !SWCStringUtils.equals(personAdminOrgId, orgNEmpGrpAdminOrgId));
                }
                // 发薪状态取算发薪方式上的值
                salaryFileDyobj.set("paystatus",
                        salaryFileDyobj.getString(
                                "salarycalcstyle.salarycalstyle"));

                // 薪酬档案为空时用boid赋值
                if (salaryFileDyobj.getLong("salaryfile.id") <= 0) {
                    // A missing salaryfile reference is pointed at the object's own boid.
                    isNeedUpdate = true;
                    salaryFileDyobj.set("salaryfile_id", salaryFileDyobj.getLong("boid"));
                }

                // Only objects whose reference ids were set are collected; the others keep the
                // references they already loaded.
                if (isNeedUpdate) {
                    salaryFileDyObjs.add(salaryFileDyobj);
                }
            }

            // loadRefence fills the referenced objects for the new ids using the hsas_salaryfile
            // metadata. It runs even when no object was collected.
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
            // 加载引用数据
            BusinessDataServiceHelper.loadRefence(salaryFileDyObjs.toArray(new DynamicObject[0]), dataEntityType);
        }
    }

}
