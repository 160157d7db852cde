/*
 * Customizes the HR import of salary business data. Before validation it installs two validator
 * handlers. When the import looks up hsbs_empposf7query reference data, it adds an
 * employee-position filter and requests assignment, isprimary and islatestrecord, then cuts each
 * returned record's assignment, employee and adminorg down to a few fields. When an empposorgrel
 * cell without a number matches several records, only primary, latest ones are kept. Just before
 * the save operation it forces data-permission checks on and fills empty assignment, employee and
 * adminorg from the chosen empposorgrel record.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.impt.common.enu.ValidatorEnum;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeInitValidatorEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>
 * 导入业务数据 hr 插件
 * </p>
 */
public class BizDataHrImportPlugin implements HRImportPlugin {

    private static final Log logger = LogFactory.getLog(BizDataHrImportPlugin.class);

    /**
     * 添加校验
     */
    @Override
    public void beforeInitValidator(BeforeInitValidatorEventArgs args) {
        HRImportPlugin.super.beforeInitValidator(args);
        long startTime = System.currentTimeMillis();
        // The permission validator slot gets BizDataHRImportPermIgnoreValidator. The
        // fill-in-legality slot gets BizDataImportHrValidatorHandler, which compares employee
        // number, name, empposorgrel and bizitem with stored data.
        args.setValidator(ValidatorEnum.DATA_RULE_PERM_VALIDATOR, new BizDataHRImportPermIgnoreValidator());
        args.setValidator(ValidatorEnum.FILL_IN_LEGAL_VALIDATOR, new BizDataImportHrValidatorHandler());
        logger.info("BizDataHrImportPlugin.beforeInitValidator use:{}", System.currentTimeMillis() - startTime);
    }

    @Override
    public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
        long startTime = System.currentTimeMillis();
        QFilter[] filters = args.getFilters();
        // A null filter array becomes an empty one, so Lists.newArrayList below always has an
        // array to copy; the added filter is then the only one.
        if(filters == null){
            filters = new QFilter[0];
        }
        if("hsbs_empposf7query".equals(args.getBaseDataName())){
            List<QFilter> qFilters = Lists.newArrayList(filters);
            qFilters.add(EmployeeHelper.getEmpposValidateFilter());
            args.setFilters(qFilters.toArray(new QFilter[0]));
            // afterF7Matched reads these fields to choose among several matches: isprimary and
            // islatestrecord directly, and assignment for its own isprimary flag.
            args.getSelectFields().add("assignment");
            args.getSelectFields().add("isprimary");
            args.getSelectFields().add("islatestrecord");
        }
        logger.info("BizDataHrImportPlugin.beforeQueryRefBd use:{}", System.currentTimeMillis() - startTime);

    }

    @Override
    public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
        if("hsbs_empposf7query".equals(args.getBaseDataName())){
            DynamicObject[] bizDataColl = args.getDatas();
            resetEmpposorgrel(bizDataColl);
        }
    }

    /**
     * Replaces each referenced object in place with a new object of the same type that holds only
     * id plus a few fields. The assignment keeps isprimary, which is later read as
     * assignment.isprimary; the employee keeps empnumber and name; adminorg keeps only id. Empty
     * references are left unchanged.
     */
    private void resetEmpposorgrel(DynamicObject[] bizDataColl) {
        for(DynamicObject bizDataObj : bizDataColl){
            //职务经历->任职记录
            DynamicObject assignmentObj = bizDataObj.getDynamicObject("assignment");
            if(!SWCObjectUtils.isEmpty(assignmentObj)){
                DynamicObject newAssignmentObj = new DynamicObject(assignmentObj.getDynamicObjectType());
                newAssignmentObj.set("id", assignmentObj.getLong("id"));
                newAssignmentObj.set("isprimary", assignmentObj.get("isprimary"));
                bizDataObj.set("assignment", newAssignmentObj);
            }
            //职务经历->员工ID
            DynamicObject employeeObj = bizDataObj.getDynamicObject("employee");
            if(!SWCObjectUtils.isEmpty(employeeObj)){
                DynamicObject newEmployeeObj = new DynamicObject(employeeObj.getDynamicObjectType());
                newEmployeeObj.set("id", employeeObj.getLong("id"));
                newEmployeeObj.set("empnumber", employeeObj.get("empnumber"));
                newEmployeeObj.set("name", employeeObj.get("name"));
                bizDataObj.set("employee", newEmployeeObj);
            }
            //职务经历->行政组织
            DynamicObject adminOrgObj = bizDataObj.getDynamicObject("adminorg");
            if(!SWCObjectUtils.isEmpty(adminOrgObj)){
                DynamicObject newAdminOrgObj = new DynamicObject(adminOrgObj.getDynamicObjectType());
                newAdminOrgObj.set("id", adminOrgObj.getLong("id"));
                bizDataObj.set("adminorg", newAdminOrgObj);
            }
        }
    }

    /**
     * 添加匹配规则
     */
    @Override
    public void afterF7Matched(AfterF7MatchedEventArgs args){
        // Only the empposorgrel column is narrowed, and only when the sheet gives no number for
        // it; a match made by number is left as the framework found it.
        if("empposorgrel".equals(args.getFieldId())){
            long startTime = System.currentTimeMillis();
            JSONObject data = args.getData();
            if(data == null){
                return;
            }
            JSONObject empposorgrel = data.getJSONObject("empposorgrel");
            if(empposorgrel == null){
                return;
            }
            String number = empposorgrel.getString("number");
            if(SWCStringUtils.isNotEmpty(number)){
                return;
            }
            List<DynamicObject> baseDataDys = args.getBaseDataDys();
            if(baseDataDys == null || baseDataDys.size() <= 1){
                return;
            }
            // A candidate survives only if it is the primary position, its assignment is primary
            // and it is the latest record. For example, three matches of which one meets all three
            // leave a single match; if none meets them, the list is empty.
            List<DynamicObject> isPrimaryDatas = baseDataDys.stream().filter(baseData -> baseData.getBoolean("isprimary")
                    && baseData.getBoolean("assignment.isprimary")
                    && baseData.getBoolean("islatestrecord")).collect(Collectors.toList());
            args.setBaseDataDys(isPrimaryDatas);
            logger.info("BizDataHrImportPlugin.afterF7Matched use:{}", System.currentTimeMillis() - startTime);
        }
    }

    @Override
    public void beforeCallOperation(BeforeCallOperationEventArgs args){
        long startTime = System.currentTimeMillis();
        Map<String, OperateOption> operateOptions = args.getOperateOptions();
        if(operateOptions != null){
            // Every operation option gets both skip flags set to the string "false", so data
            // permission and special data permission checks are not bypassed for the saved
            // records.
            operateOptions.forEach((key, operateOption) -> {
                operateOption.setVariableValue("skipCheckDataPermission", "false");
                operateOption.setVariableValue("skipCheckSpecialDataPermission", "false");
            });
        }
        Object[] dynamicObjects = args.getDynamicObjects();
        // 为空时从任职经历回填任职记录、员工、行政组织
        for(Object obj : dynamicObjects){
            if(obj instanceof DynamicObject){
                DynamicObject bizData = (DynamicObject)obj;
                DynamicObject assignment = bizData.getDynamicObject("assignment");
                DynamicObject empposorgrel = bizData.getDynamicObject("empposorgrel");
                DynamicObject employee = bizData.getDynamicObject("employee");
                DynamicObject adminorg = bizData.getDynamicObject("adminorg");
                if(assignment == null) {
                    bizData.set("assignment",empposorgrel.getDynamicObject("assignment"));
                }
                if(employee == null) {
                    bizData.set("employee",empposorgrel.getDynamicObject("employee"));
                }
                if(adminorg == null) {
                    bizData.set("adminorg",empposorgrel.getDynamicObject("adminorg"));
                }
            }
        }
        logger.info("BizDataHrImportPlugin.beforeCallOperation use:{}", System.currentTimeMillis() - startTime);
    }
}
