/*
 * Imports social insurance payment rows and fills in the data each row needs before it is saved.
 * initImportContext reads the form header and stores the match type, the employee-match config and
 * a "withhodeinfo" map in the ext params. afterInitialize and beforeSave later read those same
 * ext-param keys, so initImportContext has to run before them. doEmployeeMatch resolves an
 * employee id for each row. beforeSave then runs a fixed pipeline over the framework's
 * DynamicObjects: assignment lookup, credentials, header values, insurance period, entry matching,
 * defaults and a duplicate check. Problems are reported by adding ParseErrors to the matching
 * SWCImportBillData rather than by throwing.
 */
package kd.swc.hsas.formplugin.web.insurdataimp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.sdk.swc.hsbp.business.extpoint.customimport.ISWCBizDataImportPlugin;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterInitializeEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.AfterSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.BeforeSaveEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.DoEmployeeMatchEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.args.ImportBaseEventArgs;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.ParseError;
import kd.sdk.swc.hsbp.business.extpoint.customimport.model.SWCImportBillData;
import kd.sdk.swc.hsbp.common.EmpMatchConfigDto;
import kd.swc.hsas.business.insurdataimp.InsurDataImportConstants;
import kd.swc.hsas.business.insurdataimp.matcher.EmpIdentityByCredentialMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.EmpIdentityByEmpNumMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.HorizontalInsuranceItemMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.IEntryMatcher;
import kd.swc.hsas.business.insurdataimp.matcher.VerticalInsuranceItemMatcher;
import kd.swc.hsbp.business.customimport.DynamicObjectValueHelper;
import kd.swc.hsbp.business.customimport.matcher.IEmployeeMatcher;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.util.SWCDateHelper;
import kd.swc.hsbp.common.constants.CustomImportConstants;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 社保缴纳数据导入插件
 * <p>
 * 实现 ISWCBizDataImportPlugin，处理社保缴纳的业务细节：
 * 任职经历匹配、证件信息补充、代扣信息补充、社保期间匹配、分录匹配等。
 *
 * @see ISWCBizDataImportPlugin
 */
public class InsurDataImportPlugin implements ISWCBizDataImportPlugin {

    private static final Log log = LogFactory.getLog(InsurDataImportPlugin.class);

    /** 资源文件模块ID */
    private static final String RES_MODULE = "swc-hsas-formplugin";

    /** 员工ID字段key（employee.id） */
    private static final String FIELD_EMPLOYEE_DOT_ID = "employee.id";

    /** 员工ID字段名 */
    private static final String FIELD_EMPLOYEE_ID = "employee_id";

    /** 任职经历ID字段名 */
    private static final String FIELD_EMPPOSORGREL_ID = "empposorgrel_id";

    /** 任职经历BD字段key */
    private static final String FIELD_EMPPOSORGREL = "empposorgrel";

    /** 主任职字段名 */
    private static final String FIELD_ISPRIMARY = "isprimary";

    /** 业务版本字段名 */
    private static final String FIELD_ASSIGNMENT = "assignment";

    /** 业务版本ID回写字段名 */
    private static final String FIELD_ASSIGNMENT_ID = "assignment_id";

    /** 错误类型：未找到符合条件的任职经历 */
    private static final String ERROR_TYPE_EMPPOS_NOT_FOUND = "EMPPOS_NOT_FOUND";

    /** 国家国籍字段名 */
    private static final String FIELD_COUNTRY_ID = "country.id";

    /** 中国国家ID */
    private static final long COUNTRY_CHINA_ID = 1000001L;

    /** 缴纳年月字段名 */
    private static final String FIELD_PERIODDATE = "perioddate";

    /** 证件号码字段名 */
    private static final String FIELD_PERCRENUM = "percrenum";

    /** 证件类型ID字段名 */
    private static final String FIELD_CREDENTIALSTYPE_ID = "credentialstype_id";

    /** 证件类型BD字段key */
    private static final String FIELD_CREDENTIALSTYPE = "credentialstype";

    /** 社保期间实体 */
    private static final String ENTITY_SIPS_SINSURPERIOD = "sitbs_sinsurperiod";

    /** 社保期间ID字段名 */
    private static final String FIELD_SINSURPERIOD_ID = "sinsurperiod_id";

    /** 社保期间编号字段名 */
    private static final String FIELD_SINSURPERIOD_NUMBER = "sinsurperiodnumber";

    /** 错误类型：未找到社保期间 */
    private static final String ERROR_TYPE_SINSUR_PERIOD_NOT_FOUND = "SINSUR_PERIOD_NOT_FOUND";

    // ==================== 导入前/后预处理 ====================

    /**
     * 初始化导入上下文
     * <p>在导入开始前将单据级信息注入 extParams。</p>
     * <p>单据级字段：matchtype、empmatchconfig、perioddate、payrollgroup、
     * withholdtype、withholddate、welfarepayer、impwelfaretypeent。</p>
     *
     * @param args 导入事件参数
     */
    @Override
    public void initImportContext(ImportBaseEventArgs args) {
        // Without a form view nothing is stored, so afterInitialize sees no withhodeinfo and marks
        // both dates as required, and supplementDeductInfo copies nothing.
        IFormView formView = (IFormView) args.getExtParam("_formView");
        if(formView == null) {
            return;
        }
        // Passing true gets the header entity whose fields below become bill-level defaults for
        // every imported row.
        DynamicObject dy = formView.getModel().getDataEntity(true);
        args.putExtParam("enableEmployeeMatch", Boolean.TRUE);
        // The match type string chooses the entry matcher in matchInsuranceItems: "1" uses the
        // horizontal matcher and "2" the vertical one.
        args.setMatchType(dy.getString("matchtype"));
        DynamicObject empMatchConfig = dy.getDynamicObject("empmatchconfig");
        if(empMatchConfig != null){
            // Only the config id is carried forward; doEmployeeMatch compares it against the known
            // identity-match constants.
            EmpMatchConfigDto empMatchConfigDto = new EmpMatchConfigDto();
            empMatchConfigDto.setConfigId(empMatchConfig.getLong("id"));
            args.setEmpMatchConfig(empMatchConfigDto);
        }
        // These values are later copied onto every row by supplementDeductInfo, and a non-null
        // header value overwrites whatever the row itself held.
        Map<String, Object> withhodeinfo = new HashMap<>();
        {
            Date periodEndDate = dy.getDate(FIELD_PERIODDATE);
            if(periodEndDate != null) {
                // The payment month is moved to the last day of its month, so any day within a
                // month gives the same stored value.
                periodEndDate = SWCDateHelper.lastDateOfMonth(periodEndDate);
            }
            withhodeinfo.put(FIELD_PERIODDATE, periodEndDate);
            Date withHoldDate = dy.getDate("withholddate");
            if(withHoldDate != null) {
                // The withholding date is moved to the first day of its month, the opposite end
                // from the payment month.
                withHoldDate = SWCDateHelper.firstDayOfMonth(withHoldDate);
            }
            withhodeinfo.put("withholdtype", dy.getString("withholdtype"));
            withhodeinfo.put("withholddate", withHoldDate);
        }

        DynamicObject payrollGroup = dy.getDynamicObject("payrollgroup");
        if(payrollGroup != null) {
            // Only the id is stored; converting it into the row's reference field is left to
            // DynamicObjectValueHelper.
            withhodeinfo.put("payrollgroup", payrollGroup.getLong("id"));
        }

        DynamicObject insurCompany = dy.getDynamicObject("welfarepayer");
        if(insurCompany != null) {
            withhodeinfo.put("welfarepayer", insurCompany.getLong("id"));
        }
        // Keys not set above, such as payrollgroup when the header has none, are simply absent; a
        // null date is still stored under its key, and mapToEntity skips it.
        args.putExtParam("withhodeinfo", withhodeinfo);

        // In vertical mode each data row names its welfare type as text, so the header's
        // text-to-id table is registered for the framework to resolve it.
        if("2".equals(dy.getString("matchtype"))) {
            // 纵向模式：构建福利类型字段映射，登记到 _fieldMappingRegistry
            // registryKey 使用 InsurDataImportConstants.FIELD_ID_WELFARE_TYPE 作为 fieldId
            Map<String, Long> welfareTypeMapping = buildWelfareTypeMappingFromDy(dy);
            @SuppressWarnings("unchecked")
            Map<String, Map<String, Long>> registry = (Map<String, Map<String, Long>>) args.getExtParams()
                    .computeIfAbsent("_fieldMappingRegistry", k -> new HashMap<>());
            // computeIfAbsent reuses a registry that another step may already have created, so
            // only this field's entry is replaced.
            registry.put(String.valueOf(InsurDataImportConstants.FIELD_ID_WELFARE_TYPE), welfareTypeMapping);
        }

    }

    @Override
    public void afterInitialize(AfterInitializeEventArgs args) {
        // ===== 纵向模式：福利类型字段广播 =====
        if("2".equals(args.getMatchType())) {
            // In vertical mode welfaretype is listed under broadcastFieldKeys.
            Set<String> broadcastFieldKeys = new HashSet<>();
            broadcastFieldKeys.add("welfaretype");
            args.putExtParam("broadcastFieldKeys", broadcastFieldKeys);
        }

        // ===== 设置权限校验 =====
        Set<String> skipPermCheckFields = new HashSet<>();
        // The employee field is excluded from the generic permission check; assignment matching in
        // beforeSave applies its own data rule instead.
        skipPermCheckFields.add("employee");
        args.putExtParam("skipPermCheckFieldKeys", skipPermCheckFields);
        // 跨功能实体权限校验配置
        args.putExtParam("tightenCrossFuncPerm", 2);
        // Cross-function permission settings for the welfare payer entity are keyed by entity
        // name, with the values given as configured.
        Map<String, Map<String, String>> crossFuncEntityAppIds = new HashMap<>(4);
        Map<String, String> welfarepayerConfig = new HashMap<>(4);
        welfarepayerConfig.put("appId", "/UHLXNRR9KPZ");
        welfarepayerConfig.put("permissionItemId", "47150e89000000ac");
        crossFuncEntityAppIds.put("sitbs_welfarepayer", welfarepayerConfig);
        args.putExtParam("crossFuncEntityAppIDs", crossFuncEntityAppIds);

        // ===== WithholdInfo 必填字段校验配置 =====
        Object extParam = args.getExtParam("withhodeinfo");

        // An empty map stands in when initImportContext stored nothing, so every date check below
        // treats the header value as missing.
        Map<String, Object> withhodeinfo = Collections.emptyMap();
        if(extParam instanceof Map) {
            withhodeinfo = (Map<String, Object>) extParam;
        }

        Map<String, Boolean> fieldsMustInputOrNotMap = new HashMap<>(4);
        Object insurPayMonth = withhodeinfo.get(FIELD_PERIODDATE);
        // When the header has no valid payment month, the import marks perioddate as must-input,
        // so each row has to supply its own.
        if(!(insurPayMonth instanceof Date)) {
            fieldsMustInputOrNotMap.put(FIELD_PERIODDATE, Boolean.TRUE);
        }
        Object withHoldDate = withhodeinfo.get("withholddate");
        // The same rule applies to the withholding date: each row must supply it only when the
        // header did not.
        if(!(withHoldDate instanceof Date)) {
            fieldsMustInputOrNotMap.put("withholddate", Boolean.TRUE);
        }
        args.putExtParam("FieldsMustInputOrNot", fieldsMustInputOrNotMap);
    }

    // ==================== 员工匹配 ====================

    /**
     * 批量员工匹配
     * <p>根据员工匹配配置的方案，调用对应的身份匹配器进行批量匹配。</p>
     * <p>支持的匹配方案：</p>
     * <ul>
     *     <li>按证件信息匹配身份</li>
     *     <li>按员工号匹配身份</li>
     * </ul>
     *
     * @param billDataList 待匹配的单据数据列表
     * @param args         员工匹配事件参数
     */
    @Override
    public void doEmployeeMatch(List<SWCImportBillData> billDataList, DoEmployeeMatchEventArgs args) {
        EmpMatchConfigDto empMatchConfig = args.getEmpMatchConfig();
        // A missing, null or non-positive config id leaves rows unmatched; no error is added here.
        if(empMatchConfig == null || empMatchConfig.getConfigId() == null || empMatchConfig.getConfigId() <= 0) {
            return;
        }

        Long empMatchConfigId = empMatchConfig.getConfigId();

        // The id is compared with Long.equals, so an id that matches neither constant leaves
        // matcher null and no matching runs.
        IEmployeeMatcher matcher = null;
        // 根据匹配方案选择对应的匹配器
        if(CustomImportConstants.EMP_MATCH_CONFIG_IDENTITY_CREDENTIAL.equals(empMatchConfigId)) {

            // 按证件信息匹配身份
            matcher = new EmpIdentityByCredentialMatcher();

        } else if(CustomImportConstants.EMP_MATCH_CONFIG_IDENTITY_EMPNUMBER.equals(empMatchConfigId)) {

            // 按员工号匹配身份
            matcher = new EmpIdentityByEmpNumMatcher();

        }

        // 调用匹配器的批量匹配方法
        if(matcher != null) {
            // The matcher works on the whole list at once and writes its results through the list
            // and args.
            matcher.batchMatch(billDataList, args);
        }
    }

    // ==================== 保存前处理 ====================

    /**
     * 保存前处理
     * <p>依次执行：</p>
     * <ol>
     *     <li>匹配任职经历（empposorgrel_id）</li>
     *     <li>补充证件信息（证件类型、证件号码）</li>
     *     <li>补充代扣信息（来自单据级配置）</li>
     *     <li>匹配社保期间</li>
     *     <li>分录数据匹配（根据模式选择横/纵向分录匹配器）</li>
     *     <li>设置默认字段值</li>
     *     <li>校验分录险种项目不重复</li>
     * </ol>
     *
     * @param billDataList 原始单据数据列表
     * @param args         保存前事件参数
     */
    @Override
    public void beforeSave(List<SWCImportBillData> billDataList, BeforeSaveEventArgs args) {
        // The steps below run in an order that matters. Employee ids must exist before assignment
        // and credential lookup. supplementDeductInfo writes the header payment month onto rows
        // before matchSinsurPeriod reads it. The duplicate check runs last, so rows that already
        // failed are skipped.
        List<DynamicObject> dynamicObjects = args.getDynamicObjects();
        // With no entities there is nothing to enrich, and the duplicate check, which indexes
        // billDataList by position, is never reached.
        if(dynamicObjects == null || dynamicObjects.isEmpty()) {
            return;
        }

        // 步骤 0：匹配任职经历
        matchEmpposorgrel(billDataList, dynamicObjects, args);

        // 步骤 0.5：补充证件信息（证件类型、证件号码）
        fillCredentialInfo(dynamicObjects);

        // 步骤 1：补充代扣信息（来自单据级配置）
        supplementDeductInfo(dynamicObjects, args);

        // 步骤 2：匹配社保期间
        matchSinsurPeriod(billDataList, dynamicObjects);

        // 步骤 3：匹配分录明细（根据导入模式）
        matchInsuranceItems(billDataList, args);

        // 步骤 4：设置默认字段值（数据来源、使用状态、创建者、创建时间等）
        setDefaultFieldValues(dynamicObjects);

        // 批量加载所有 DynamicObject 的引用实体数据
        if(!dynamicObjects.isEmpty()) {
            // Referenced data for all rows is loaded in one call after every id has been written,
            // so later reads such as the item name in the duplicate check can use it.
            BusinessDataServiceHelper.loadRefence(
                    dynamicObjects.toArray(new DynamicObject[0]),
                    dynamicObjects.get(0).getDataEntityType());
        }

        // Runs after every enrichment step, so rows that already have an assignment or period
        // error are skipped rather than reported twice.
        validateDuplicateInsurItems(billDataList, dynamicObjects);
        log.info("InsurDataImportPlugin.beforeSave: 已完成险种匹配和代扣信息补充，数据量={}", dynamicObjects.size());
    }

    /**
     * 从单据级数据构建 welfaretype 字段的字符串→Long 映射。
     * <p>读取单据级分录 impwelfaretypeent，以 impwelfaretype 为 Key、welfaretype.id 为值构建映射。</p>
     */
    private Map<String, Long> buildWelfareTypeMappingFromDy(DynamicObject dy) {
        // An empty map is still returned and registered when the header has no entries, so the
        // registry always has a welfare-type key in vertical mode.
        Map<String, Long> welfareTypeMapping = new HashMap<>();
        // 获取单据级引入参保险种分录
        DynamicObjectCollection welfareEntries = dy.getDynamicObjectCollection("impwelfaretypeent");
        if(welfareEntries == null || welfareEntries.isEmpty()) {
            return welfareTypeMapping;
        }

        // 遍历引入参保险种定义，按 impwelfaretype 作为 Key 构建映射
        for (DynamicObject entry : welfareEntries) {
            String impWelfareType = entry.getString("impwelfaretype");
            DynamicObject welfareType = entry.getDynamicObject("welfaretype");
            // Entries missing either the import text or the welfare type are ignored rather than
            // mapped to null.
            if(impWelfareType == null || welfareType == null) {
                continue;
            }
            // If two entries share the same text, the later one overwrites the earlier id.
            welfareTypeMapping.put(impWelfareType, welfareType.getLong("id"));
        }
        return welfareTypeMapping;
    }

    /**
     * 设置缴纳数据的默认字段值
     * <p>为所有 DynamicObject 设置以下默认值：</p>
     * <ul>
     *     <li>{@code datasource}（数据来源）= "1"</li>
     *     <li>{@code usestatus}（使用状态）= "0"</li>
     *     <li>{@code creator_id}（创建者ID）= 当前用户ID</li>
     *     <li>{@code modifier_id}（修改者ID）= 当前用户ID</li>
     *     <li>{@code createtime}（创建时间）= 当前时间</li>
     *     <li>{@code modifytime}（更新时间）= 当前时间</li>
     * </ul>
     *
     * @param dynamicObjects 待设置默认值的 DynamicObject 列表
     */
    private void setDefaultFieldValues(List<DynamicObject> dynamicObjects) {
        // One user id and one timestamp are read once and shared by every row, so the whole batch
        // carries identical audit values.
        Long userId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        // These values overwrite anything the row or earlier steps held, including the creator
        // fields.
        dynamicObjects.forEach(dynamicObject -> {
            // 数据来源
            dynamicObject.set("datasource", "1");

            // 使用状态
            dynamicObject.set("usestatus", "0");

            // 创建者
            dynamicObject.set("creator_id", userId);

            // 修改者
            dynamicObject.set("modifier_id", userId);

            // 创建时间
            dynamicObject.set("createtime", now);

            // 更新时间
            dynamicObject.set("modifytime", now);
        });
    }

    /**
     * 匹配缴纳分录（根据导入模式选择横向/纵向匹配器）
     * <p>模式1（横向）：使用 {@link HorizontalInsuranceItemMatcher} 按列头匹配分录</p>
     * <p>模式2（纵向）：使用 {@link VerticalInsuranceItemMatcher} 从数据行级福利类型/险种列获取</p>
     *
     * @param billDataList    原始单据数据列表
     * @param args 保存前事件参数
     */
    private void matchInsuranceItems(List<SWCImportBillData> billDataList, BeforeSaveEventArgs args) {

        String matchType = args.getMatchType();
        List<DynamicObject> dynamicObjects = args.getDynamicObjects();

        // A null or empty match type skips entry matching entirely, leaving entries as the
        // framework parsed them.
        if(matchType == null || matchType.isEmpty()) {
            return;
        }

        // 根据导入模式选择对应的分录匹配器
        IEntryMatcher matcher = null;
        // Any value other than "1" or "2" leaves matcher null, so entries are not matched.
        if("1".equals(matchType)) {
            // 模式1（横向）：按列头匹配分录
            matcher = new HorizontalInsuranceItemMatcher();

        } else if("2".equals(matchType)) {
            // 模式2（纵向）：从数据行级列获取福利类型和险种
            matcher = new VerticalInsuranceItemMatcher();
        }

        // The header-name mapping and the result-column flag must be set before matchEntries,
        // which relies on them to find the columns.
        if(matcher != null) {
            // 设置列与表头名称的映射
            matcher.setColToHeaderNameMapping(args.getColToHeaderNameMapping());
            matcher.setHasImportResultCol(args.isHasImportResultCol());
            // 执行分录匹配
            matcher.matchEntries(dynamicObjects, billDataList);
        }
    }

    /**
     * 校验同一条数据的分录中险种项目不重复
     * <p>处理规则：</p>
     * <ul>
     *   <li>如果数据行已有错误 → 跳过</li>
     *   <li>分录中出现重复的险种项目 → 加错误提示，并停止检查该行</li>
     * </ul>
     *
     * @param billDataList   原始单据数据列表
     * @param dynamicObjects 框架产出的 DynamicObject 列表
     */
    private void validateDuplicateInsurItems(List<SWCImportBillData> billDataList, 
            List<DynamicObject> dynamicObjects) {
        // 遍历 dynamicObjects
        for (int i = 0; i < dynamicObjects.size(); i++) {
            // billDataList and dynamicObjects are assumed to line up by index; row i of one must
            // describe entity i of the other.
            DynamicObject dy = dynamicObjects.get(i);
            SWCImportBillData billData = billDataList.get(i);

            // 如果数据行已有错误 → 校验时跳过
            if(billData.hasError()) {
                // Rows that already carry an error are not checked again, so each row reports at
                // most the errors found so far plus one duplicate.
                continue;
            }

            DynamicObjectCollection entries = dy.getDynamicObjectCollection("entryentity");
            if(entries == null || entries.isEmpty()) {
                continue;
            }
            // 使用 Set 记录已出现的险种项目ID，发现重复即报错
            Set<Long> seenItemIds = new HashSet<>(entries.size());
            // For example, entries with item ids 5, 7 and 5 add 5 and then 7, and the add fails on
            // the second 5, which is reported.
            for (DynamicObject entry : entries) {
                DynamicObject insuranceItemDy = entry.getDynamicObject("insuranceitem");
                // Entries without an insurance item are ignored and never count as duplicates.
                if(HRObjectUtils.isEmpty(insuranceItemDy)){
                    continue;
                }
                Long itemId = insuranceItemDy.getLong("id");
                // Set.add returns false when the id is already present.
                if(!seenItemIds.add(itemId)) {
                    String msg = String.format(ResManager.loadKDString("员工已存在同一“社保缴交年月+参保单位+险种项目（%s）”的数据，请检查。", "InsurDataImportPlugin_2", RES_MODULE), 
                            insuranceItemDy.getString("name"));
                    // The error is attached to the row's start line with no column (-1), since it
                    // concerns the row as a whole.
                    billData.addParseError(new ParseError(
                            billData.getStartIndex(), -1, null, null, null,
                            "DUPLICATE_INSUR_ITEM", msg));
                    // Only the first duplicate per row is reported; later duplicates in the same
                    // row are not examined.
                    break;
                }
            }
        }
    }

    /**
     * 补充证件信息（证件类型、证件号码）
     * <p>如果只录入了证件号码，找到该证件号码最新创建的一条 hrpi_percre 记录，
     * 取出证件类型一起保存。</p>
     * <p>如果没有证件号码，找到该员工证件信息（hrpi_percre）中的主证件，
     * 取出证件类型、证件号码一起保存。</p>
     * <p>批量查询：先收集所有数据行，合并查询避免循环查询。</p>
     *
     * @param dynamicObjects 待处理的数据实体列表
     */
    private void fillCredentialInfo(List<DynamicObject> dynamicObjects) {
        // 收集需要补充证件信息的数据
        Set<Long> needMainCredEmpIds = new HashSet<>();
        // Two lookups are collected in one pass so each becomes a single batched query instead of
        // one query per row.
        Set<String> needTypeByNumSet = new HashSet<>();

        // A row that has a credential number and a type needs nothing. A row with a number but no
        // type needs a type lookup. A row with neither number nor type but with an employee needs
        // that employee's main credential.
        for (DynamicObject dy : dynamicObjects) {
            String percrenum = dy.getString(FIELD_PERCRENUM);
            long credTypeId = dy.getLong(FIELD_CREDENTIALSTYPE_ID);
            long employeeId = dy.getLong(FIELD_EMPLOYEE_ID);
            if(percrenum != null && !percrenum.isEmpty()) {
                if(credTypeId <= 0) {
                    needTypeByNumSet.add(percrenum);
                }
            } else if(employeeId > 0) {
                // Rows with no number and no employee id (0) are not collected; the second pass
                // then finds no entry for id 0 and leaves them unchanged.
                needMainCredEmpIds.add(employeeId);
            }
        }

        // 批量查询主证件（按员工）
        Map<Long, DynamicObject> mainCredMap = queryMainCredByEmployeeIds(needMainCredEmpIds);
        // 批量查询证件类型（按证件号码）
        Map<String, Long> numToTypeMap = queryCredTypeByNumbers(needTypeByNumSet);


        // 逐条补充证件信息
        for (DynamicObject dy : dynamicObjects) {
            String percrenum = dy.getString(FIELD_PERCRENUM);
            long credTypeId = dy.getLong(FIELD_CREDENTIALSTYPE_ID);
            long employeeId = dy.getLong(FIELD_EMPLOYEE_ID);

            // Both branches test emptiness of the same number; the first pass and the second pass
            // place each row in the same case.
            if(SWCStringUtils.isEmpty(percrenum)) {
                // 场景2：没有证件号码 → 找员工的主证件
                DynamicObject mainCred = mainCredMap.get(employeeId);
                if(mainCred != null) {
                    // Both type and number are taken from the main credential, which replaces any
                    // type the row had entered without a number.
                    dy.set(FIELD_CREDENTIALSTYPE_ID, mainCred.getLong(FIELD_CREDENTIALSTYPE + ".id"));
                    dy.set(FIELD_PERCRENUM, mainCred.getString("number"));
                }
            } else {
                // 场景1：有证件号码
                if(credTypeId <= 0) {
                    // 证件类型未录入，从证件表查找最新记录的类型
                    Long typeId = numToTypeMap.get(percrenum);
                    // A number with no matching credential record leaves the type empty; no error
                    // is raised here.
                    if(typeId != null) {
                        dy.set(FIELD_CREDENTIALSTYPE_ID, typeId);
                    }
                }
            }
        }
    }

    /**
     * 批量查询员工的主证件信息
     *
     * @param employeeIds 员工ID列表
     * @return 员工ID → 主证件 DynamicObject 的映射
     */
    private Map<Long, DynamicObject> queryMainCredByEmployeeIds(Set<Long> employeeIds) {
        if(employeeIds == null || employeeIds.isEmpty()) {
            return Collections.emptyMap();
        }
        // Only records flagged as the major credential of the given employees are loaded.
        QFilter filter = new QFilter("employee", "in", employeeIds);
        filter.and("ismajor", "=", Boolean.TRUE);

        DynamicObject[] percreDys = BusinessDataServiceHelper.load("hrpi_percre",
                "id,employee.id,credentialstype.id,number",
                new QFilter[]{filter});
        if(percreDys == null || percreDys.length == 0) {
            return Collections.emptyMap();
        }
        // 每个员工取第一条主证件
        Map<Long, DynamicObject> result = new HashMap<>(percreDys.length);
        for (DynamicObject dy : percreDys) {
            Long empId = dy.getLong("employee.id");
            // putIfAbsent keeps the first record returned for each employee when an employee has
            // several major credentials.
            result.putIfAbsent(empId, dy);
        }
        return result;
    }

    /**
     * 批量查询证件号码对应的证件类型（取最新创建的）
     *
     * @param numbers 证件号码集合
     * @return 证件号码 → 证件类型ID 的映射
     */
    private Map<String, Long> queryCredTypeByNumbers(Set<String> numbers) {
        if(numbers == null || numbers.isEmpty()) {
            return Collections.emptyMap();
        }
        // 按创建时间降序查询，同一证件号码首次出现的即为最新记录
        QFilter filter = new QFilter("number", "in", numbers);
        // Sorting by createtime descending puts the newest record for each number first.
        DynamicObject[] percreDys = BusinessDataServiceHelper.load("hrpi_percre",
                "id,number,credentialstype.id,createtime",
                new QFilter[]{filter},
                "createtime desc");
        if(percreDys == null || percreDys.length == 0) {
            return Collections.emptyMap();
        }
        // 取每个证件号码首次出现的记录的证件类型
        Map<String, Long> result = new HashMap<>(percreDys.length);
        for (DynamicObject dy : percreDys) {
            String num = dy.getString("number");
            // Only the first, and so newest, record per number is kept; for example, two records
            // with the same number keep the type of the more recently created one.
            if(!result.containsKey(num)) {
                result.put(num, dy.getLong(FIELD_CREDENTIALSTYPE + ".id"));
            }
        }
        return result;
    }

    /**
     * 匹配社保期间
     * <p>根据每条数据的缴纳年月，匹配其所在月最后一天落入的社保期间（期间类型ID 1010），
     * 期间数据一次查询后在内存中匹配。</p>
     *
     * @param billDataList   原始单据数据列表
     * @param dynamicObjects 框架产出的 DynamicObject 列表
     */
    private void matchSinsurPeriod(List<SWCImportBillData> billDataList,
            List<DynamicObject> dynamicObjects) {

        // 步骤 1：一次性查询指定期间类型下的所有社保期间
        QFilter countryFilter = new QFilter("periodtype.id", "=", 1010L);
        // All periods of type 1010 are loaded once and matched in memory, instead of one query per
        // row.
        DynamicObject[] periods = BusinessDataServiceHelper.load(ENTITY_SIPS_SINSURPERIOD,
                "id,number,startdate,enddate",
                new QFilter[]{countryFilter});
        // With no periods at all, the method returns without flagging any row.
        if(periods == null || periods.length == 0) {
            return;
        }

        // 步骤 2：构建 pkId → billData 映射，用于错误归集
        Map<Object, SWCImportBillData> pkToBillData = buildPkToBillDataMap(billDataList);

        // perioddate here may already be the header value written by supplementDeductInfo.
        for (DynamicObject dy : dynamicObjects) {
            Date bizDate = dy.getDate(FIELD_PERIODDATE);
            // Rows without a payment month are skipped without an error.
            if(bizDate == null) {
                continue;
            }
            // 取缴纳年月所在月的最后一天，经 SWCDateHelper.ceil 处理后与期间起止日期比较
            bizDate = SWCDateHelper.ceil(SWCDateHelper.lastDateOfMonth(bizDate));
            // The month-end date is first passed through SWCDateHelper.ceil. The result is then
            // compared with each period's start and end dates, both inclusive.
            DynamicObject matchedPeriod = findMatchingPeriod(periods, bizDate);

            // Only the period number is written to the row.
            if(matchedPeriod != null) {
                dy.set(FIELD_SINSURPERIOD_NUMBER, matchedPeriod.getString("number"));
            } else {
                // The error is looked up through the row's primary key; a row whose key has no
                // SWCImportBillData gets no error.
                SWCImportBillData billData = pkToBillData.get(dy.getPkValue());
                if(billData != null) {
                    billData.addParseError(new ParseError(billData.getStartIndex(), -1, null,
                            FIELD_PERIODDATE, null, ERROR_TYPE_SINSUR_PERIOD_NOT_FOUND,
                            ResManager.loadKDString("未找到缴交年月对应的社保期间。", "InsurDataImportPlugin_1", RES_MODULE)));
                }
            }
        }
    }

    /**
     * 从 periods 数组中查找 bizDate 所在的社保期间。
     *
     * @param periods 社保期间数组
     * @param bizDate 缴纳日期
     * @return 匹配的社保期间 DynamicObject，null 表示未找到
     */
    private DynamicObject findMatchingPeriod(DynamicObject[] periods, Date bizDate) {
        if(bizDate == null){
            return null;
        }
        for (DynamicObject period : periods) {
            Date startDate = period.getDate("startdate");
            Date endDate = period.getDate("enddate");
            // Periods missing a start or end date are skipped. When periods overlap, the first one
            // in array order wins.
            if(startDate != null && endDate != null
                    && !bizDate.before(startDate) && !bizDate.after(endDate)) {
                return period;
            }
        }
        return null;
    }

    /**
     * 批量匹配员工任职经历
     * <p>根据员工ID、任职经历有效性过滤条件、数据权限规则批量查询员工的任职经历，
     * 每个员工按优先级选出一条回写任职经历和业务版本。</p>
     * <p>如果员工在权限范围内没有查到任职经历，报错"权限范围内无有效的任职经历。"</p>
     *
     * @param billDataList   原始单据数据列表
     * @param dynamicObjects 框架产出的 DynamicObject 列表
     * @param args           保存前事件参数
     */
    private void matchEmpposorgrel(List<SWCImportBillData> billDataList,
            List<DynamicObject> dynamicObjects, BeforeSaveEventArgs args) {

        // 步骤 1：构建 pkId → billData 映射，用于错误归集
        Map<Object, SWCImportBillData> pkToBillData = buildPkToBillDataMap(billDataList);

        // 步骤 2：收集所有员工ID（去重）
        Set<Long> employeeIds = new HashSet<>(dynamicObjects.size());
        // Employee ids come from the earlier employee match; 0 means the row has no employee, and
        // such a row is left out.
        for (DynamicObject dy : dynamicObjects) {
            long employeeId = dy.getLong(FIELD_EMPLOYEE_ID);
            if(employeeId > 0) {
                employeeIds.add(employeeId);
            }
        }
        // When no row has an employee, no query runs and no assignment error is raised.
        if(employeeIds.isEmpty()) {
            return;
        }

        // 步骤 3：批量查询任职经历
        Map<Long, DynamicObject> empToEmppos = queryLatestEmpposorgrel(employeeIds, args.getCheckRightAppId(), args.getTargetEntity());

        // 步骤 4：填充任职经历字段
        for (DynamicObject dy : dynamicObjects) {
            // Rows without an employee are skipped here too, so they get no assignment error.
            long employeeId = dy.getLong(FIELD_EMPLOYEE_ID);
            if(employeeId <= 0) {
                continue;
            }

            DynamicObject emppos = empToEmppos.get(employeeId);
            if(emppos != null) {
                dy.set(FIELD_EMPPOSORGREL_ID, emppos.getLong("id"));
                // 获取业务版本ID
                DynamicObject assignment = emppos.getDynamicObject(FIELD_ASSIGNMENT);
                // The assignment id is written only when the selected record has an assignment;
                // the assignment id alone is never set without the record id.
                if(assignment != null) {
                    dy.set(FIELD_ASSIGNMENT_ID, assignment.getLong("id"));
                }
            } else {
                // Every row whose employee has no selected record gets the error. This includes
                // records that exist but are filtered out by validity or by the user's data rule.
                SWCImportBillData billData = pkToBillData.get(dy.getPkValue());
                if(billData != null) {
                    billData.addParseError(new ParseError(billData.getStartIndex(), -1, null,
                            FIELD_EMPPOSORGREL, null, ERROR_TYPE_EMPPOS_NOT_FOUND,
                            ResManager.loadKDString("权限范围内无有效的任职经历。", "InsurDataImportPlugin_0", RES_MODULE)));
                }
            }
        }
    }

    /**
     * 构建 pkId → SWCImportBillData 映射，用于错误归集。
     */
    private Map<Object, SWCImportBillData> buildPkToBillDataMap(List<SWCImportBillData> billDataList) {
        // Rows with a null primary key are left out, so errors for them cannot be attached by the
        // callers.
        Map<Object, SWCImportBillData> map = new HashMap<>(billDataList.size());
        for (SWCImportBillData bd : billDataList) {
            // With duplicate keys, the later bill data replaces the earlier one.
            if(bd.getPkId() != null) {
                map.put(bd.getPkId(), bd);
            }
        }
        return map;
    }

    /**
     * 查询员工的任职经历
     * <ul>
     *     <li>按员工ID、任职经历有效性过滤条件、数据权限规则批量查询</li>
     *     <li>按 enddate、startdate、createtime 降序排列</li>
     *     <li>在内存中按员工分组，每组按优先级选出一条</li>
     * </ul>
     *
     * @param employeeIds     员工ID列表
     * @param checkRightAppId 权限校验应用ID
     * @param targetEntity    目标实体
     * @return 员工ID → 任职经历 DynamicObject 的映射
     */
    private Map<Long, DynamicObject> queryLatestEmpposorgrel(Set<Long> employeeIds, String checkRightAppId, String targetEntity) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        if(employeeIds == null || employeeIds.isEmpty()) {
            return result;
        }

        // 步骤 1：构建查询过滤条件，按员工ID、任职经历有效性、数据权限规则批量查询
        SWCDataServiceHelper empPosServiceHelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        // The query is limited to the given employees, to records accepted by EmployeeHelper's
        // validity filter, and to records the current user may see under the data rule for the
        // empposorgrel property.
        QFilter employeeFilter = new QFilter("employee.id", "in", employeeIds);
        employeeFilter.and(EmployeeHelper.getEmpposValidateFilter());
        employeeFilter.and(SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(),
                checkRightAppId, targetEntity, FIELD_EMPPOSORGREL, "4730fc9f000003ae"));
        // The descending order puts each employee's record with the latest end date first. Ties
        // are broken by start date and then by creation time, so that selection can fall back on
        // the first record in the list.
        DynamicObject[] empposArray = empPosServiceHelper.load(
                SWCEntityServiceHelper.getSelectProperties(empPosServiceHelper.getEntityName()),
                new QFilter[] { employeeFilter },
                "enddate desc,startdate desc,createtime desc");
        // 按员工分组，组内保持查询排序
        Map<Long, List<DynamicObject>> groupedByEmployee = new HashMap<>(16);
        // Records are added to each group in the query order, so every group keeps the sort.
        for (DynamicObject emppos : empposArray) {
            Long empId = emppos.getLong("employee.id");
            groupedByEmployee.computeIfAbsent(empId, k -> new ArrayList<>()).add(emppos);
        }

        // 步骤 2：每个员工按优先级选出最佳的任职经历
        for (Map.Entry<Long, List<DynamicObject>> entry : groupedByEmployee.entrySet()) {
            // An employee absent from the query result gets no map entry, which the caller treats
            // as not found.
            DynamicObject selected = selectBestEmpposorgrel(entry.getValue());
            if(selected != null) {
                result.put(entry.getKey(), selected);
            }
        }
        return result;
    }

    /**
     * 从任职经历列表中按优先级选择最佳记录。
     * <p>优先级别（同级取列表中靠前的一条）：</p>
     * <ol>
     *     <li><b>最高：主业务版本 + 主任职</b></li>
     *     <li><b>中：主业务版本 + 兼任职</b></li>
     *     <li><b>中：兼业务版本 + 主任职</b></li>
     *     <li><b>低：以上都没有</b> → 取列表第一条</li>
     * </ol>
     *
     * @param empposList 同一员工的任职经历列表（已按 enddate 降序排列），为空返回 null
     * @return 选中的任职经历，null 表示未找到
     */
    private DynamicObject selectBestEmpposorgrel(List<DynamicObject> empposList) {
        if(empposList == null || empposList.isEmpty()) {
            return null;
        }

        // Each slot keeps only the first record of its kind seen in the sorted list.
        DynamicObject primaryAssignPrimaryPos = null;    // 最高：主业务 + 主任职
        DynamicObject primaryAssignNonPrimaryPos = null; // 中：主业务 + 兼任职
        DynamicObject nonPrimaryAssignPrimaryPos = null; // 中：兼业务 + 主任职

        for (DynamicObject emppos : empposList) {
            boolean isMainPosition = emppos.getBoolean(FIELD_ISPRIMARY);
            DynamicObject assignment = emppos.getDynamicObject(FIELD_ASSIGNMENT);
            // A record without an assignment counts as non-primary on the assignment side.
            boolean isAssignmentPrimary = (assignment != null) && assignment.getBoolean(FIELD_ISPRIMARY);

            // For example, a list of A (non-primary assignment, primary position), B (primary
            // assignment, non-primary position) and C (both primary) fills all three slots, and C
            // is returned.
            if(isAssignmentPrimary && isMainPosition && primaryAssignPrimaryPos == null) {
                primaryAssignPrimaryPos = emppos;
            } else if(isAssignmentPrimary && !isMainPosition && primaryAssignNonPrimaryPos == null) {
                primaryAssignNonPrimaryPos = emppos;
            } else if(!isAssignmentPrimary && isMainPosition && nonPrimaryAssignPrimaryPos == null) {
                nonPrimaryAssignPrimaryPos = emppos;
            }
        }

        // 按优先级返回最高级别的任职经历
        if(primaryAssignPrimaryPos != null) {
            return primaryAssignPrimaryPos;
        }
        if(primaryAssignNonPrimaryPos != null) {
            return primaryAssignNonPrimaryPos;
        }
        // When no record falls into any slot, because both flags are false on all of them, the
        // first record, the one with the latest end date, is returned.
        if(nonPrimaryAssignPrimaryPos != null) {
            return nonPrimaryAssignPrimaryPos;
        }

        // 最低：取第 0 条
        return empposList.get(0);
    }

    /**
     * 补充代扣信息
     * <p>将 initImportContext 阶段放入 extParams 的单据级 withhodeinfo 按字段key赋值到每条数据。</p>
     *
     * @param dynamicObjects 框架产出的 DynamicObject 列表
     * @param args           保存前事件参数
     */
    private void supplementDeductInfo(List<DynamicObject> dynamicObjects, BeforeSaveEventArgs args) {
        // The stored value is cast to a map without a check; a missing key yields an empty map.
        Map<String, Object> withHodeinfo = (Map<String, Object>) args.getExtParams().getOrDefault("withhodeinfo", Collections.emptyMap());
        // With no header values there is nothing to copy.
        if(withHodeinfo.isEmpty() || dynamicObjects.isEmpty()) {
            return;
        }

        // The same header map is applied to every row, overwriting row values for each non-empty
        // key.
        for (DynamicObject dy : dynamicObjects) {
            mapToEntity(withHodeinfo, dy);
        }
    }

    /**
     * 将 dataMap 中的数据按字段key赋值到 DynamicObject，
     * 跳过空值和实体中不存在的字段。
     *
     * @param dataMap 单据级数据,字段key和数据对应的Map
     * @param dy      待赋值的DynamicObject
     */
    private void mapToEntity(Map<String, Object> dataMap, DynamicObject dy) {
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String fieldKey = entry.getKey();
            Object value = entry.getValue();
            // Null and empty-string header values are skipped, so they never clear a value the row
            // already has.
            if(value == null || (value instanceof String && ((String) value).isEmpty())) {
                continue;
            }
            // Keys that are not properties of the row's type are ignored.
            IDataEntityProperty property = dy.getDynamicObjectType().getProperties().get(fieldKey);
            if(property == null) {
                continue;
            }
            // The conversion of the value to the property's type is left to the helper.
            setPropertyValue(dy, property, fieldKey, value);
        }
    }

    /**
     * 根据字段属性为 DynamicObject 赋值
     *
     * @param dy       待赋值的DynamicObject
     * @param property 字段属性
     * @param fieldKey 字段key
     * @param value    字段值
     */
    private void setPropertyValue(DynamicObject dy, IDataEntityProperty property, String fieldKey, Object value) {
        // Delegates directly; no conversion happens in this class.
        DynamicObjectValueHelper.setPropertyValue(dy, property, fieldKey, value);
    }

    // ==================== 保存后处理 ====================

    /**
     * 保存后处理
     * <p>根据OP保存返回的结果记录日志。</p>
     *
     * @param billDataList 原始单据数据列表
     * @param args         保存后事件参数
     */
    @Override
    public void afterSave(List<SWCImportBillData> billDataList, AfterSaveEventArgs args) {
        // 获取OP操作结果，判断是否成功
        if(args.getOpResult() != null && args.getOpResult().isSuccess()) {
            // A null op result falls to the failure branch, the same as an unsuccessful one.
            log.info("InsurDataImportPlugin.afterSave: OP操作成功，数据量={}", billDataList.size());
        } else {
            // Only logs; row-level results are not changed after saving.
            log.warn("InsurDataImportPlugin.afterSave: OP操作存在失败");
        }
    }

}
