/*
 * Checks the rows of a salary-detail result template import and writes every problem to the
 * ImportLog; it never throws for bad data. validate makes two passes over the rows. The first pass
 * collects template numbers, organization numbers, payroll-group keys, item numbers by category
 * and default-template claims. Batched queries then turn these into lookup maps: organizations,
 * groups, valid items, fetch items, items per organization, the field dictionary, tax fields,
 * permissions and the entries of templates already stored. The second pass checks each row against
 * those maps through checkAreaType, checkGroup, checkFieldEntry and checkResultEntry. Besides
 * logging, it writes back into the row JSON: it clears isdefault, fills item names and sets
 * fieldnumber, fieldtype and itemunicodeid.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.Pair;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.dto.ImportLog;
import kd.hr.impt.common.enu.ValidatorOrderEnum;
import kd.hr.impt.core.validate.AbstractValidateHandler;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplAddItemServiceHelper;
import kd.swc.hsas.business.calresulttpl.helper.CalResultTplServiceHelper;
import kd.swc.hsas.common.enums.ItemTypeEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.business.taxservice.TaxCalServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪资明细结果模板导入校验
 */
public class CalResultTemplateImportValidator extends AbstractValidateHandler {
    private static final Log logger = LogFactory.getLog(CalResultTemplateImportValidator.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call. The row values compared
     * with localized labels ("是", "通用", "指定") must equal the text returned for these keys.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";

    /**
     * 算发薪组按编码导入
     */
    private static final String PAYROLLGRP_IMPORTTYPE_NUMBER = "number";
    /**
     * 算发薪组按名称导入
     */
    private static final String PAYROLLGRP_IMPORTTYPE_NAME = "name";
    /**
     * 算发薪组按编码加名称导入
     */
    private static final String PAYROLLGRP_IMPORTTYPE_NUMBERANDNAME = "numberandname";

    /**
     * Country id that checkFieldEntry compares countryId against. Tax-info fields are rejected for
     * any other id, including 0 for a template without a country.
     */
    private static final Long COUNTRY_CN = 1000001L;

    /**
     * Returns ValidatorOrderEnum.AFTER as this handler's place in the import framework's validator
     * order.
     */
    @Override
    public ValidatorOrderEnum setValidatorRole() {
        return ValidatorOrderEnum.AFTER;
    }

    /**
     * Entry point. It reports rows as failed only through importLog.writeRowLog and returns
     * nothing. An empty list returns at once. Row-level errors use the row's startIndex, and
     * entry-level errors use the entry's $excelIndex.
     */
    @Override
    public void validate(List<ImportBillData> dataList, ImportLog importLog) {
        if (SWCListUtils.isEmpty(dataList)) {
            return;
        }
        // The payroll-group import mode is read from the first group of the first row only, then
        // applied to every row. When the mode cannot be found, every row gets the same
        // configuration error and no other check runs.
        String groupImportType = getPayRollGroupImportType(dataList);
        if (SWCStringUtils.isEmpty(groupImportType)) {
            for (ImportBillData billData : dataList) {
                String errorMsg = ResManager.loadKDString("薪资核算组配置有误，请检查。", "CalResultTemplateImportValidator_31", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), errorMsg);
            }
            return;
        }
        // Application id passed with the entity and permission item to getPayrollGrpSetByPermItem
        // below.
        String appId = "/UHMBBGZQ65X";
        Set<String> orgNumberSet = new HashSet<>(16);
        Set<String> groupImportAttrSet = new HashSet<>(16);

        // 获取字段字典
        Map<String, Map<String, Map<String, Object>>> fieldTypeMap = getFieldTypeMap();

        Set<String> importNumberSet = new HashSet<>(16);
        // Maps item category text to the item numbers gathered across all rows, so each category
        // is queried once in queryValidItemNumbers.
        Map<String, Set<String>> itemNumberMap = new HashMap<>(16);
        // Holds default-template claims in row order; each pair is a template number and the group
        // keys it lists. A stack is used so removeRepeatDefaultNumber can walk them from the last
        // row back to the first.
        Stack<Pair<String, Set<String>>> defaultNumberGroupStack = new Stack<>();
        // 收集数据
        for (ImportBillData billData : dataList) {
            // Each row's fields sit under the hsas_calresulttpl key of its data object. The second
            // pass reads the same object and changes it in place.
            JSONObject data = billData.getData().getJSONObject("hsas_calresulttpl");
            String number = data.getString("number");
            String orgNumber = data.getJSONObject("org").getString("number");
            String isDefault = data.getString("isdefault");
            Set<String> tempGroupNameSet = new HashSet<>(16);
            // 获取常规字段信息,收集编码，名称
            JSONArray payrollgroups = data.getJSONArray("payrollgroups");
            // Rows without a number, an organization or payroll groups add nothing to the batched
            // queries. The second pass skips them too, after handling only isdefault.
            if (SWCStringUtils.isEmpty(number) || SWCStringUtils.isEmpty(orgNumber) || payrollgroups == null || payrollgroups.size() == 0) {
                continue;
            }
            for (Object payrollgroup : payrollgroups) {
                JSONObject obj = (JSONObject) payrollgroup;
                // Group objects with a single key are skipped here and again in checkGroup, so
                // they never count as a group of the row.
                if (obj.size() > 1) {
                    // In number and number-and-name mode only the number is collected. In name
                    // mode both number and name are added, so the name query gets every name and
                    // the default-overlap test compares both keys.
                    tempGroupNameSet.add(obj.getString("number"));
                    // 算发薪名称导入
                    if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                        tempGroupNameSet.add(obj.getString("name"));
                    }
                }
            }

            // Group keys from all rows feed one group query. The row's own set stays in
            // tempGroupNameSet for the default-overlap test.
            groupImportAttrSet.addAll(tempGroupNameSet);

            // 保存是否默认函数，逆序
            if (SWCStringUtils.equals(ResManager.loadKDString("是", "CalResultTemplateImportValidator_16", SWC_HSAS_FORMPLUGIN), isDefault)) {
                // Only rows whose isdefault equals the text returned for the "是" key push a claim.
                defaultNumberGroupStack.push(new Pair<>(number, tempGroupNameSet));
            }

            // 获取所有组织编码
            orgNumberSet.add(orgNumber);

            // 关联导入数据，用于获取已经存在的数据
            importNumberSet.add(number);

            // 获取所有项目编码
            JSONArray resultEntry = data.getJSONArray("resultlist");
            if (resultEntry != null && resultEntry.size() > 0) {
                for (int i = 0; i < resultEntry.size(); i++) {
                    JSONObject itemRet = resultEntry.getJSONObject(i);
                    String itemNumber = itemRet.getString("itemnumber");
                    String itemType = itemRet.getString("itemcategory");

                    // Numbers are grouped by their category text. These are the same ItemTypeEnum
                    // desc strings that queryValidItemNumbers looks up, so a category matching
                    // none of them is collected but never queried.
                    Set<String> itemNumberSet = itemNumberMap.computeIfAbsent(itemType, single -> new HashSet<>(16));

                    itemNumberSet.add(itemNumber);
                }
            }
        }

        // Holds the template numbers that stay default after overlapping groups are resolved. The
        // second pass clears isdefault on every other row marked default.
        Set<String> defaultNumberSet = removeRepeatDefaultNumber(defaultNumberGroupStack);

        // 根据编码组装组织信息
        Map<String, String> orgNumberNameMap = new HashMap<>(orgNumberSet.size());
        Map<Long, String> orgIdNumberMap = new HashMap<>(orgNumberSet.size());
        Map<String, Long> orgNumberIdMap = new HashMap<>(orgNumberSet.size());
        // Fills the three organization maps with one query. Numbers not found stay absent, so
        // orgNumberIdMap.get returns null for them later.
        assembleOrgInfoByNumber(orgNumberSet, orgNumberNameMap, orgIdNumberMap, orgNumberIdMap);

        //  查询算发薪组id和管理组织
        Map<String, Map<String, String>> groupInfoMap = queryGroupInfo(groupImportAttrSet, groupImportType);
        logger.info("groupInfoMap:{}", groupInfoMap);

        // 查询有效项目
        Map<String, Map<String, Pair<String, Long>>> validItemNumberMap = queryValidItemNumbers(itemNumberMap);

        // 查询取数项
        Map<String, DynamicObject> fetchItemMap = queryFetchItem(validItemNumberMap);

        // 查询各组织下的项目
        Map<Long, Map<String, Map<String, Map<String, Object>>>> orgItemMap = queryOrgItem(orgIdNumberMap.keySet());
        // 查询薪资个税计算要素配置的字段
        Set<String> calListFieldCFGSet = queryCalListFieldCFG();

        // 当前用户有权限的组织
        List<Long> hasPermOrgIds = SWCPermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        // When the permission lookup returns null, orgIds stays null and the permission part of the
        // organization check in the second pass is skipped for every row.
        List<Long> orgIds;
        if (hasPermOrgIds != null) {
            orgIds = hasPermOrgIds;
        } else {
            orgIds = null;
        }
        // 按权限项获取有权的算发薪组
        Set<Long> payrollGroupIdSet =
                SWCPermissionServiceHelper.getPayrollGrpSetByPermItem(appId, "hsas_calresulttpl", "47150e89000000ac");
        //算发薪模板表，数据库已存在数据
        CalResultTplServiceHelper serviceHelper = new CalResultTplServiceHelper();
        // Loads stored templates with the imported numbers. A number not yet stored has no entry
        // in the maps built below, which marks that row as a new template.
        List<DynamicObject> resultTplList = serviceHelper.getCalResultTplByNumber(importNumberSet);
        Map<String, Map<String, Set<String>>> resultTplEntryMap = new HashMap<>(16);
        // 算发薪模板编码--地区类型、国家映射关联
        Map<String, Pair<String, Long>> numberCountryRLMap = new HashMap<>(16);
        // Each returned object carries one payrolllist entry id and one resultlist entry id, so a
        // template can appear in several objects. The loop folds them into one itemEntry key set
        // and one resultEntry key set per template number.
        for (DynamicObject tplObj : resultTplList) {
            String number = tplObj.getString("number");
            String areaType = tplObj.getString("areatype");
            // A missing country becomes "0", the same value the second pass uses for a row without
            // a country, so checkAreaType can compare the two directly.
            String country = tplObj.getString("country") == null ? "0" : tplObj.getString("country");
            // computeIfAbsent keeps the area type and country from the first object of each
            // template.
            numberCountryRLMap.computeIfAbsent(number, k -> new Pair<>(areaType, Long.parseLong(country)));
            Map<String, Set<String>> entryMap = resultTplEntryMap.computeIfAbsent(number, single -> new HashMap<>(16));

            Set<String> itemList = entryMap.computeIfAbsent("itemEntry", single -> new HashSet<>(16));

            Set<String> resultList = entryMap.computeIfAbsent("resultEntry", single -> new HashSet<>(16));

            long itemEntryId = tplObj.getLong("payrolllist.id");
            long resultEntryId = tplObj.getLong("resultlist.id");
            // item--sourceType_field
            if (itemEntryId > 0) {
                // Builds a key of the form entryId#fieldsource_field, for example "123#A_f1".
                // checkFieldEntry splits on '#' to map "A_f1" back to entry 123. An id of 0 means
                // the object has no field entry, and nothing is recorded.
                String itemKey = tplObj.getString("payrolllist.id") + "#" + tplObj.getString("payrolllist.fieldsource") + "_" + tplObj.getString("payrolllist.field");
                itemList.add(itemKey);
            }
            // Builds a key of the form entryId#itemcategory_itemnumber. checkResultEntry matches
            // the part after '#' against ItemTypeEnum.getPrefixByName(category) + "_" + number, so
            // a stored key matches only when its category text equals that prefix.
            if (resultEntryId > 0) {
                // result--sourceType_field
                String resultKey = resultEntryId + "#" + tplObj.getString("resultlist.itemcategory") + "_" + tplObj.getString("resultlist.itemnumber");
                resultList.add(resultKey);
            }
        }

        // 进行导入校验
        for (ImportBillData billData : dataList) {
            // Second pass. Only the two organization checks end a row early. The area, group,
            // field and result checks each log their own errors, and all of them run.
            JSONObject data = billData.getData().getJSONObject("hsas_calresulttpl");

            // 是否默认非重复性校验
            String number = data.getString("number");
            String isDefault = data.getString("isdefault");
            // A row marked default that lost the overlap test is not logged as an error. Its
            // isdefault is cleared and the row goes on importing as non-default. This happens
            // before the empty-row skip below.
            if (SWCStringUtils.equals(ResManager.loadKDString("是", "CalResultTemplateImportValidator_16", SWC_HSAS_FORMPLUGIN), isDefault)) {
                if (!defaultNumberSet.contains(number)) {
                    data.put("isdefault", null);
                }
            }

            String orgNumber = data.getJSONObject("org").getString("number");
            JSONArray payrollgroups = data.getJSONArray("payrollgroups");
            if (SWCStringUtils.isEmpty(number) || SWCStringUtils.isEmpty(orgNumber) || payrollgroups == null || payrollgroups.size() == 0) {
                continue;
            }
            logger.debug("payrollgroups:{}", JSONObject.toJSONString(payrollgroups));

            String orgName = data.getJSONObject("org").getString("name");

            String dbOrgName = orgNumberNameMap.get(orgNumber);
            // orgId is null when the organization number was not found in bos_org. Such a row
            // fails the organization check below.
            Long orgId = orgNumberIdMap.get(orgNumber);
            // Converts the localized label to "1" (通用) or "2" (指定), or to "" when the label is
            // blank or not recognized.
            String areaType = getAreaType(data.getString("areatype"));
            // The country id defaults to 0 when the row has no country object.
            String countryIdStr = "0";
            if (data.getJSONObject("country") != null) {
                countryIdStr = data.getJSONObject("country").getString("id");
            }
            long countryId = Long.parseLong(countryIdStr);

            // 校验算发薪组织权限
            if (orgId == null || (orgIds != null && !orgIds.contains(orgId))) {
                // 算发薪组织为空或没有分配权限
                String errorMsg = ResManager.loadKDString("第{0}行“算发薪组织”数据不存在，或者没有权限：编码“{1}”。",
                        "CalResultTemplateImportValidator_0", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), orgNumber));
                continue;
            }
            // The name is compared only when the row supplies one, so a blank name passes on the
            // number alone.
            if (SWCStringUtils.isNotEmpty(orgName)) {
                if (!SWCStringUtils.equals(orgName, dbOrgName)) {
                    String errorMsg = ResManager.loadKDString("第{0}行“算发薪组织”编码与名称不匹配：编码“{1}”。",
                            "CalResultTemplateImportValidator_1", SWC_HSAS_FORMPLUGIN);
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), orgNumber));
                    continue;
                }
            }

            // Holds one key per position in payrollgroups: the name in name mode, the number
            // otherwise. An empty key leaves that slot null, and checkGroup compares against each
            // slot by index.
            String[] groupNames;
            groupNames = new String[payrollgroups.size()];
            for (int i = 0; i < payrollgroups.size(); i++) {
                JSONObject groupNameObj = (JSONObject) payrollgroups.get(i);
                String groupNameStr = groupNameObj.getString("number");
                // 算发薪名称导入
                if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                    groupNameStr = groupNameObj.getString("name");
                }
                if (SWCStringUtils.isNotEmpty(groupNameStr)) {
                    groupNames[i] = groupNameStr;
                }
            }
            logger.info("groupNames:{}", (Object) groupNames);

            // 【地区类型和国家或地区判断】非空校验
            checkAreaType(importLog, billData, countryId, areaType, number, numberCountryRLMap);

            // areaType and countryId are passed so that a 指定 template cannot take groups bound to
            // another country.
            checkGroup(importLog, groupInfoMap, payrollGroupIdSet, billData, orgId, payrollgroups, groupNames, areaType, countryId, groupImportType);


            JSONArray fieldEntry = data.getJSONArray("payrolllist");
            // entryMap is null for a template not yet stored, so checkFieldEntry and
            // checkResultEntry find no existing entries to clash with.
            Map<String, Set<String>> entryMap = resultTplEntryMap.get(number);
            if (fieldEntry != null) {
                // The map is new for each row, so duplicate fields are detected within one
                // template's entries, not across templates.
                Map<String, Set<String>> existFieldMap = new HashMap<>(16);

                checkFieldEntry(importLog, fieldTypeMap, billData, fieldEntry, existFieldMap, entryMap, calListFieldCFGSet, areaType, countryId);
            }

            JSONArray resultEntry = data.getJSONArray("resultlist");
            if (resultEntry != null) {
                // Holds the items available to this row's organization, keyed by category desc as
                // built in queryOrgItem.
                Map<String, Map<String, Map<String, Object>>> orgItemTypeMap = orgItemMap.get(orgId);
                Map<String, Set<String>> existItemMap = new HashMap<>(16);
                // Both validItemNumberMap (enabled, audited items) and the organization's items
                // are passed, because an entry's item must appear in both.
                checkResultEntry(importLog, billData, resultEntry, orgItemTypeMap, existItemMap, entryMap, validItemNumberMap, fetchItemMap,
                        areaType, countryId);
            }
        }
    }

    /**
     * Reads the import mode from the $basedataFieldKey of the first group in the first row.
     * "payrollgroups.number" gives number mode, "payrollgroups.name" gives name mode and
     * "payrollgroups" gives number-and-name mode. It returns null for any other value or when the
     * data or groups are missing.
     */
    private String getPayRollGroupImportType(List<ImportBillData> dataList) {
        JSONObject data = dataList.get(0).getData().getJSONObject("hsas_calresulttpl");
        if (data == null || data.size() == 0) {
            return null;
        }
        JSONArray payrollgroups = data.getJSONArray("payrollgroups");
        if (payrollgroups == null || payrollgroups.size() == 0) {
            return null;
        }
        JSONObject firstObj = payrollgroups.getJSONObject(0);
        if (firstObj == null || firstObj.size() == 0) {
            return null;
        }
        String basedataFieldKey = firstObj.getString("$basedataFieldKey");
        if (SWCStringUtils.equals(basedataFieldKey, "payrollgroups.number")) {
            return PAYROLLGRP_IMPORTTYPE_NUMBER;
        } else if (SWCStringUtils.equals(basedataFieldKey, "payrollgroups.name")) {
            return PAYROLLGRP_IMPORTTYPE_NAME;
        } else if (SWCStringUtils.equals(basedataFieldKey, "payrollgroups")) {
            return PAYROLLGRP_IMPORTTYPE_NUMBERANDNAME;
        } else {
            return null;
        }
    }

    /**
     * 获取地区类型
     *
     * @param areaType 地区类型
     * @return 参数值
     */
    private String getAreaType(String areaType) {
        // Blank input and any unrecognized label both return "". checkAreaType treats "" like 通用,
        // so the country must then be 0.
        if (SWCStringUtils.isNotEmpty(areaType)) {
            // “通用”地区类型
            if (SWCStringUtils.equals(areaType, ResManager.loadKDString("通用",
                    "CalResultTemplateImportValidator_20", SWC_HSAS_FORMPLUGIN))) {
                return "1";
            } else if (SWCStringUtils.equals(areaType, ResManager.loadKDString("指定",
                    "CalResultTemplateImportValidator_21", SWC_HSAS_FORMPLUGIN))) {
                return "2";
            }
        }
        return "";
    }

    /**
     * 校验地区类型和国家或地区
     *
     * @param importLog      导入日志
     * @param billData       导入数据
     * @param countryId      国家或地区id
     * @param areaType       地区类型
     * @param number         编码
     * @param numberCountryRLMap    模板编码与地区类型和国家或地区的关联关系
     */
    private void checkAreaType(ImportLog importLog, ImportBillData billData, long countryId,
                               String areaType, String number, Map<String, Pair<String, Long>> numberCountryRLMap){
        // 获取模板编码原始的地区类型和国家或地区id
        Pair<String, Long> countryRL = numberCountryRLMap.get(number);
        // countryRL is null for a new template. oldAreaType then stays "", and only the rule that
        // requires or forbids a country applies.
        String oldAreaType = "";
        Long oldCountryId = 0L;
        if (countryRL != null){
            oldAreaType = countryRL.getKey();
            oldCountryId = countryRL.getValue();
        }
        // 地区类型为指定时，国家或地区必填
        if ("2".equals(areaType)){
            if (countryId == 0){
                String errorMsg = ResManager.loadKDString("第{0}行“国家/地区类型”为指定时，“国家/地区”不可为空。",
                        "CalResultTemplateImportValidator_23", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
                return;
            }
        } else {
            if (countryId != 0){
                String errorMsg = ResManager.loadKDString("第{0}行“国家/地区类型”为通用时，“国家/地区”不可录入（更新导入请填写NULL）。",
                        "CalResultTemplateImportValidator_24", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
                return;
            }
        }
        // 地区类型与国家或地区关联性，不允许修改地区类型，不允许修改国家或地区
        if (SWCStringUtils.equals(oldAreaType, "")){
            return;
        }
        if (!SWCStringUtils.equals(oldAreaType, areaType)){
            String errorMsg = ResManager.loadKDString("第{0}行不可更新国家/地区类型。",
                    "CalResultTemplateImportValidator_29", SWC_HSAS_FORMPLUGIN);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
            return;
        }
        // oldCountryId is unboxed here, so the comparison is numeric.
        if (countryId != oldCountryId){
            String errorMsg = ResManager.loadKDString("第{0}行不可更新国家/地区。",
                    "CalResultTemplateImportValidator_30", SWC_HSAS_FORMPLUGIN);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
        }
    }

    /**
     * Queries enabled (enable 1) and audited (status C) fetch items among the numbers collected
     * for the fetch-item category. It reads number and datatype.id, and keeps the later object
     * when two share a number.
     */
    private Map<String, DynamicObject> queryFetchItem(Map<String, Map<String, Pair<String, Long>>> validItemNumberMap) {
        Map<String, Pair<String, Long>> fetchItemNumbers = validItemNumberMap.get(ItemTypeEnum.FTITEMKEY.getDesc());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_fetchitem");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("number", "in", fetchItemNumbers == null ? null : fetchItemNumbers.keySet());
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("number,datatype.id", new QFilter[]{filter});
        Map<String, DynamicObject> fetchItemMap = itemObjs.stream().collect(Collectors.toMap(single -> single.getString("number"), single -> single, (x,y) -> y));
        return fetchItemMap;
    }

    // 移除重复的默认值
    private Set<String> removeRepeatDefaultNumber(Stack<Pair<String, Set<String>>> defaultNumberGroupStack) {
        // Resolves overlapping default claims so that later rows win. It pops the stack and keeps
        // a template only when none of its group keys were already claimed by a kept one. Example:
        // rows A{g1,g2}, B{g2} and C{g3}, all default, keep C (g3 claimed) and B (g2, g3 claimed).
        // A shares g2 and is dropped, so its isdefault is cleared.
        Set<String> defaultNumberSet = new HashSet<>(16);
        Set<String> defaultGroupSet = new HashSet<>(16);
        while (!defaultNumberGroupStack.isEmpty()) {
            Pair<String, Set<String>> pair = defaultNumberGroupStack.pop();
            Set<String> groups = pair.getValue();
            // Intersects on a copy so that groups stays whole for the addAll below.
            Set<String> tempGroup = new HashSet<>(groups);
            tempGroup.retainAll(defaultGroupSet);
            if (tempGroup.size() == 0) {
                defaultGroupSet.addAll(groups);
                defaultNumberSet.add(pair.getKey());
            }
        }
        return defaultNumberSet;
    }

    /**
     * Queries each known item category against its own entity and returns category desc → number →
     * (areatype, country). A category with no collected numbers, or with no enabled audited
     * matches, gets no entry at all.
     */
    private Map<String, Map<String, Pair<String, Long>>> queryValidItemNumbers(Map<String, Set<String>> itemNumberMap) {
        Map<String, Map<String, Pair<String, Long>>> itemMap = new HashMap<>(16);
        Set<String> salaryItemSet = itemNumberMap.get(ItemTypeEnum.SALARYITEMKEY.getDesc());
        if (salaryItemSet != null && salaryItemSet.size() > 0) {
            queryValidItemNumbers("hsbs_salaryitem", itemMap, salaryItemSet, ItemTypeEnum.SALARYITEMKEY.getDesc());
        }
        Set<String> fetchItemSet = itemNumberMap.get(ItemTypeEnum.FTITEMKEY.getDesc());
        if (fetchItemSet != null && fetchItemSet.size() > 0) {
            queryValidItemNumbers("hsbs_fetchitem", itemMap, fetchItemSet, ItemTypeEnum.FTITEMKEY.getDesc());
        }
        Set<String> bizItemSet = itemNumberMap.get(ItemTypeEnum.BSITEMKEY.getDesc());
        if (bizItemSet != null && bizItemSet.size() > 0) {
            queryValidItemNumbers("hsbs_bizitem", itemMap, bizItemSet, ItemTypeEnum.BSITEMKEY.getDesc());
        }
        Set<String> spItemSet = itemNumberMap.get(ItemTypeEnum.SPITEMKEY.getDesc());
        if (spItemSet != null && spItemSet.size() > 0) {
            queryValidItemNumbers("hsbs_supportitem", itemMap, spItemSet, ItemTypeEnum.SPITEMKEY.getDesc());
        }
        Set<String> accItemSet = itemNumberMap.get(ItemTypeEnum.ACKEY.getDesc());
        if (accItemSet != null && accItemSet.size() > 0) {
            queryValidItemNumbers("hsas_accumulator", itemMap, accItemSet, ItemTypeEnum.ACKEY.getDesc());
        }
        Set<String> bsAttItemSet = itemNumberMap.get(ItemTypeEnum.BSATTITEMKEY.getDesc());
        if (bsAttItemSet != null && bsAttItemSet.size() > 0) {
            queryValidItemNumbers("hsbs_attbizitem", itemMap, bsAttItemSet, ItemTypeEnum.BSATTITEMKEY.getDesc());
        }


        return itemMap;
    }

    /**
     * Keeps only enabled, audited items whose numbers are in itemSet, keeping the later object on
     * duplicate numbers. Nothing is put when the query is empty, so callers must treat a missing
     * category as having no valid items.
     */
    private void queryValidItemNumbers(String entity, Map<String, Map<String, Pair<String, Long>>> itemMap, Set<String> itemSet, String itemType) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(entity);
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("status", "=", "C");
        filter.and("number", "in", itemSet);
        // Reads areatype and country so that checkResultEntry can compare each item's area with
        // the template's.
        DynamicObjectCollection itemObjs = helper.queryOriginalCollection("number, areatype, country", new QFilter[]{filter});
        if (!SWCListUtils.isEmpty(itemObjs)) {
            Map<String, Pair<String, Long>> fetchItemMap = itemObjs.stream()
                    .collect(Collectors.toMap(single -> single.getString("number"),
                            single -> new Pair<>(single.getString("areatype"), single.getLong("country")),
                            (x,y) -> y));
            itemMap.put(itemType, fetchItemMap);
        }
    }

    /**
     * 校验算发薪组数据
     *
     * @param importLog      导入日志
     * @param groupInfoMap   导入模板中的算发薪组
     * @param payrollGroupIdSet 当前用户有权组织下的算发薪组
     * @param billData       导入数据
     * @param orgId          导入算发薪模板所属组织id
     * @param payrollgroups  导入模板的算发薪组
     * @param groupNames      导入的算发薪组名称
     * @param groupImportType 算发薪组导入类型
     */
    private void checkGroup(ImportLog importLog, Map<String, Map<String, String>> groupInfoMap, Set<Long> payrollGroupIdSet,
                            ImportBillData billData, Long orgId, JSONArray payrollgroups, String[] groupNames,
                            String areaType, long country, String groupImportType) {


        // groupNames is compared by position with payrollgroups, so both must have the same length
        // for the per-group checks to run.
        if (groupNames != null && groupNames.length > 0 && groupNames.length != payrollgroups.size()) {
            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”编码与名称不匹配。", "CalResultTemplateImportValidator_14", SWC_HSAS_FORMPLUGIN);
            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
        } else {
            for (int j = 0; j < payrollgroups.size(); j++) {
                JSONObject group = (JSONObject) payrollgroups.get(j);
                logger.debug("group:{}", JSONObject.toJSONString(group));
                // Applies the same single-key skip as the collection pass.
                if (group.size() == 1) {
                    continue;
                }
                Long payRollGroupId = group.getLong("id");
                // Groups without an id, or with id 0, are skipped with no message.
                if (payRollGroupId == null || payRollGroupId == 0) {
                    continue;
                }
                String groupKey = group.getString("number");
                // 算发薪名称导入
                if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                    groupKey = group.getString("name");
                }
                // A missing entry means no enabled, audited, current-version group has this key.
                // That case and the permission failure below log the same message.
                Map<String, String> groupMap = groupInfoMap.get(groupKey);
                if (groupMap == null || groupMap.size() == 0) {
                    // 算发薪名称导入
                    if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                        String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：名称“{1}”。",
                                "CalResultTemplateImportValidator_2", SWC_HSAS_FORMPLUGIN);
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                    } else {
                        String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：编码“{1}”。",
                                "CalResultTemplateImportValidator_32", SWC_HSAS_FORMPLUGIN);
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                    }

                    continue;
                }
                // groupInfoMap holds strings, so the ids are parsed back to Long here. Because the
                // organization mismatch is tested first, it is reported before any permission
                // failure.
                Long groupId = Long.valueOf(groupMap.get("groupId"));
                Long orgIdT = Long.valueOf(groupMap.get("orgId"));

                // The group's managing organization must be the template's organization.
                if (orgId.compareTo(orgIdT) != 0) {
                    String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”所属算发薪管理组织与模板的算发薪管理组织不一致。",
                            "CalResultTemplateImportValidator_13", SWC_HSAS_FORMPLUGIN);
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex()));
                    continue;
                }

                // 过滤掉无权限的算发薪组
                if (payrollGroupIdSet != null && !payrollGroupIdSet.contains(groupId)) {
                    // 算发薪名称导入
                    if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                        // payrollGroupIdSet is null when no permission set was returned, and then
                        // this branch never runs. Otherwise a group outside the set gets the same
                        // message as an unknown group.
                        String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：名称“{1}”。",
                                "CalResultTemplateImportValidator_2", SWC_HSAS_FORMPLUGIN);
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                    } else {
                        String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”数据不存在，或者没有权限：编码“{1}”。",
                                "CalResultTemplateImportValidator_32", SWC_HSAS_FORMPLUGIN);
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                    }

                    continue;
                }
                // Compares the lookup key with the value gathered in validate for the same
                // position j. In number-and-name mode a given name must equal the stored name.
                String importGroupName = group.getString("name");
                if (groupNames != null && groupNames.length > 0) {
                    if (!SWCStringUtils.equals(groupKey, groupNames[j])
                            || (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NUMBERANDNAME)
                            && SWCStringUtils.isNotEmpty(importGroupName)
                            && !SWCStringUtils.equals(importGroupName, groupMap.get("groupName")))) {
                        // 算发薪名称导入
                        if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”编码与名称不匹配：名称“{1}”。",
                                    "CalResultTemplateImportValidator_10", SWC_HSAS_FORMPLUGIN);
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                        } else {
                            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”编码与名称不匹配：编码“{1}”。",
                                    "CalResultTemplateImportValidator_33", SWC_HSAS_FORMPLUGIN);
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                        }
                        continue;
                    }
                }
                // 如果指定，国家不同，导入校验不过
                if (Objects.equals("2", areaType) && groupMap.get("country") != null) {
                    // Only 指定 templates are checked, and only against groups that have a country.
                    // Example: template country 7 with a group whose country is "5" is logged,
                    // while a group without a country passes.
                    String newCountry = groupMap.get("country");
                    if (country != Long.parseLong(newCountry)){
                        // 算发薪名称导入
                        if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”字段值填写有误，只能填写与指定的“国家/地区”一致的薪资核算组：名称“{1}”。",
                                    "CalResultTemplateImportValidator_22", SWC_HSAS_FORMPLUGIN);
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                        } else {
                            String errorMsg = ResManager.loadKDString("第{0}行“薪资核算组”字段值填写有误，只能填写与指定的“国家/地区”一致的薪资核算组：编码“{1}”。",
                                    "CalResultTemplateImportValidator_34", SWC_HSAS_FORMPLUGIN);
                            importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), billData.getStartIndex(), MessageFormat.format(errorMsg, billData.getStartIndex(), groupKey));
                        }
                    }
                }

            }
        }
    }

    /**
     * 校验核算名单字段配置
     *
     * @param importLog      导入日志
     * @param fieldTypeMap   字段字典
     * @param billData       导入数据
     * @param fieldEntry     导入的核算名单字段分录
     * @param existFieldMap  导入过程中分录中字段来源与字段配置
     * @param entryMap       数据中导入结果与数据库对比数据
     * @param calListFieldCFGSet 薪资个税计算要素配置字段集合
     */
    private void checkFieldEntry(ImportLog importLog, Map<String, Map<String, Map<String, Object>>> fieldTypeMap,
                                 ImportBillData billData, JSONArray fieldEntry,
                                 Map<String, Set<String>> existFieldMap, Map<String, Set<String>> entryMap, Set<String> calListFieldCFGSet,
                                 String areaType, long countryId) {
        // id#sourceType_field
        List<String> existItemKeyList = new ArrayList<>(10);
        // Collects the stored template's field-entry keys, in the form id#fieldsource_field.
        if (entryMap != null && entryMap.size() > 0) {
            Set<String> itemEntry = entryMap.get("itemEntry");
            if (itemEntry != null && itemEntry.size() > 0) {
                existItemKeyList.addAll(itemEntry);
            }
        }
        // 汇总“字段来源”+“字段”作为分组key放入map
        Map<String, String> itemKeyMap = new HashMap<>(16);
        // Reverses the keys into fieldsource_field → entry id, so an imported entry can find which
        // stored entry already holds its field.
        for (String itemKey : existItemKeyList) {
            String[] split = itemKey.split("#");
            itemKeyMap.put(split[1], split[0]);
        }
        for (int i = 0; i < fieldEntry.size(); i++) {
            JSONObject fieldData = fieldEntry.getJSONObject(i);
            // Empty entry objects, and entries missing source, field or name, are skipped without
            // a message.
            if (fieldData.size() == 0) {
                continue;
            }
            String fieldSource = fieldData.getString("fieldsource");
            String field = fieldData.getString("field");
            String fieldName = fieldData.getString("fieldname");
            if (SWCStringUtils.isEmpty(fieldSource) || SWCStringUtils.isEmpty(field) || SWCStringUtils.isEmpty(fieldName)) {
                continue;
            }
            String itemKey = fieldSource + "_" + field;
            String entryId = fieldData.getString("payrolllist_id");
            String existEntryId = itemKeyMap.get(itemKey);
            // A stored field may be imported again only by the entry that already holds it.
            // Example: stored "A_f1" on entry 123 passes when payrolllist_id is "123", but fails
            // when the id is blank or "124".
            if (SWCStringUtils.isNotEmpty(existEntryId) && (SWCStringUtils.isEmpty(entryId) || !SWCStringUtils.equals(entryId, existEntryId))) {
                String errorMsg = ResManager.loadKDString("核算名单字段分录已存在“{0}”字段，请检查后重新导入。",
                        "CalResultTemplateImportValidator_8", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, MessageFormat.format(errorMsg, field));
                continue;
            }

            // The field source must be a root-node name from getFieldTypeMap. The field must be an
            // alias under that source, and its name must equal the stored localized name.
            Map<String, Map<String, Object>> fieldSourceMap = fieldTypeMap.get(fieldSource);
            if (fieldSourceMap == null) {
                String errorMsg = ResManager.loadKDString("分录第{0}行“字段来源”：“{1}”数据不存在。",
                        "CalResultTemplateImportValidator_3", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, MessageFormat.format(errorMsg, errIndex, fieldSource));
                continue;
            }
            // 校验字段信息
            Map<String, Object> fieldMap = fieldSourceMap.get(field);
            if (fieldMap == null) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”无对应字段。",
                        "CalResultTemplateImportValidator_4", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
                continue;
            }
            String dbFieldName = (String) fieldMap.get("name");
            if (!SWCStringUtils.equals(dbFieldName, fieldName)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”与系统字段名称不匹配。",
                        "CalResultTemplateImportValidator_17", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
                continue;
            }
            // 只有国家/地区为“中国”时，才允许填写员工个税信息相关字段。
            if (calListFieldCFGSet.stream().anyMatch(taxField -> Objects.equals(field, taxField))) {
                // Tax-info fields from queryCalListFieldCFG need countryId equal to COUNTRY_CN and
                // the tax calculation service not enabled for that country. Either failure logs an
                // error and leaves the entry unmarked.
                if (!Objects.equals(countryId, COUNTRY_CN)){
                    String errorMsg = ResManager.loadKDString("第%1$s行中“%2$s”，只有国家/地区为“中国”时，才允许填写员工个税信息相关字段。",
                            "CalResultTemplateImportValidator_25", SWC_HSAS_FORMPLUGIN);
                    Integer errIndex = fieldData.getInteger("$excelIndex");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, fieldName));
                    continue;
                }
                // 启用中国个税云计算服务，不允许填写员工个税信息相关字段
                if (TaxCalServiceHelper.getTaxCalEnableStatusByCountryId(countryId)) {
                    String errorMsg = ResManager.loadKDString("第%1$s行中“%2$s”，启用中国个税云计算服务，不允许填写员工个税信息相关字段。",
                            "CalResultTemplateImportValidator_26", SWC_HSAS_FORMPLUGIN);
                    Integer errIndex = fieldData.getInteger("$excelIndex");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, fieldName));
                    continue;
                }
            }

            // existFieldMap is keyed by source and then field, so the same field under two
            // different sources is not a duplicate.
            Set<String> fieldSet = existFieldMap.computeIfAbsent(fieldSource, single -> new HashSet<>(16));
            if (fieldSet.contains(field)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”重复导入。",
                        "CalResultTemplateImportValidator_5", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = fieldData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, fieldSource, fieldName));
            } else {
                // Only the first accepted occurrence gets fieldnumber (leafId_number from the
                // dictionary) and fieldtype written into the row JSON. A later duplicate is logged
                // and left unchanged.
                fieldSet.add(field);
                fieldData.put("fieldnumber", fieldMap.get("number"));
                fieldData.put("fieldtype", fieldMap.get("type"));
            }
        }
    }

    /**
     * 查询薪资个税计算要素配置
     */
    private Set<String> queryCalListFieldCFG() {
        // Builds the set of tax-info field keys. It always holds the two caltask date fields, plus
        // every field configured in hsbs_callistfieldcfg under the rule object numbered
        // hsbs_employeetaxcn.
        Set<String> taxCNIdSet = new HashSet<>(16);
        // 增加基础信息
        taxCNIdSet.add("caltask.taxstartdate");
        taxCNIdSet.add("caltask.taxenddate");
        // 增加相关字段
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        QFilter qFilter = new QFilter("perruleobj.number", "=", "hsbs_employeetaxcn");
        DynamicObject[] taxBaseInfo = helper.queryOriginalArray("id,field", new QFilter[]{qFilter});
        if (ArrayUtils.isNotEmpty(taxBaseInfo)) {
            taxCNIdSet.addAll(Arrays.stream(taxBaseInfo).map(taxBase -> taxBase.getString("field")).collect(Collectors.toList()));
        }
        return taxCNIdSet;
    }

    /**
     * 校验结果配置
     *
     * @param importLog        导入日志
     * @param billData         导入数据
     * @param resultEntry      导入结果
     * @param orgItemTypeMap      模板算发薪管理组织的项目
     * @param existItemMap       导入过程中分录中项目分类与项目编码配置
     * @param entryMap         数据中导入结果与数据库对比数据
     * @param validItemNumberMap 有效的项目编码
     * @param areaType 地区类型
     */
    private void checkResultEntry(ImportLog importLog, ImportBillData billData, JSONArray resultEntry,
                                  Map<String, Map<String, Map<String, Object>>> orgItemTypeMap, Map<String, Set<String>> existItemMap,
                                  Map<String, Set<String>> entryMap, Map<String, Map<String, Pair<String, Long>>> validItemNumberMap,
                                  Map<String, DynamicObject> fetchItemMap, String areaType, long countryId) {
        // id#sourceType_field
        List<String> existResultKeyList = new ArrayList<>(10);
        // Collects the stored template's result-entry keys, in the same id#key form as in
        // checkFieldEntry.
        if (entryMap != null && entryMap.size() > 0) {
            Set<String> existResultEntry = entryMap.get("resultEntry");
            if (existResultEntry != null && existResultEntry.size() > 0) {
                existResultKeyList.addAll(existResultEntry);
            }
        }
        Map<String, String> resultKeyMap = new HashMap<>(16);
        // Maps category_number → stored entry id, used below to detect a clash with an existing
        // result entry.
        for (String itemKey : existResultKeyList) {
            String[] split = itemKey.split("#");
            resultKeyMap.put(split[1], split[0]);
        }
        for (int j = 0; j < resultEntry.size(); j++) {
            JSONObject resultData = resultEntry.getJSONObject(j);
            if (resultData.size() == 0) {
                continue;
            }
            String itemType = resultData.getString("itemcategory");
            String itemNumber = resultData.getString("itemnumber");
            if (SWCStringUtils.isEmpty(itemType) || SWCStringUtils.isEmpty(itemNumber)) {
                continue;
            }
            // 条目分类对应条目
            Map<String, Map<String, Object>> itemTypeMap = orgItemTypeMap.get(itemType);
            // A category for which the organization has no items is skipped without a message.
            if (itemTypeMap == null) {
                continue;
            }
            // Re-keys the category's items by their number field. When two items share a number,
            // the first one is kept.
            Map<Object, Map<String, Object>> itemNumberMap = itemTypeMap.values().stream().collect(Collectors.toMap(obj -> obj.get("number"), Function.identity(), (first, second) -> first));

            // 校验结果表项目信息，结果表分录
            String itemName = resultData.getString("itemname");
            // This key is compared with the stored resultlist keys to find an existing entry. It
            // is also the value later written as itemunicodeid.
            String resultKey = ItemTypeEnum.getPrefixByName(itemType) + "_" + itemNumber;
            String entryId = resultData.getString("resultlist_id");
            String existEntryId = resultKeyMap.get(resultKey);
            // Validity comes only from validItemNumberMap. A category missing there leaves the
            // list empty and fails the check below.
            List<String> validItemNumberList = new ArrayList<>(10);
            if (validItemNumberMap.get(itemType) != null) {
                validItemNumberList = new ArrayList<>(validItemNumberMap.get(itemType).keySet());
            }
            Map<String, Pair<String, Long>> stringPairMap = new HashMap<>(16);
            if (validItemNumberMap.get(itemType) != null) {
                stringPairMap = validItemNumberMap.get(itemType);
            }
            // Holds the item's area type and country, used by the consistency check at the end.
            Pair<String, Long> countryPair = stringPairMap.get(itemNumber);

            // Checks run in this order: the item is valid; a fetch item is not of long data type;
            // the item is available to the organization; it does not clash with a stored entry; it
            // is not repeated in this row; its name matches; its area and country fit. Each
            // failure logs and moves to the next entry.
            if (SWCListUtils.isEmpty(validItemNumberList) || !validItemNumberList.contains(itemNumber)) {
                Integer errIndex = resultData.getInteger("$excelIndex");
                logger.info("errIndex:{},itemType:{}", errIndex, itemType);
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”无对应项目或项目非已审核可用。",
                        "CalResultTemplateImportValidator_18", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
                continue;
            }

            // A fetch item whose datatype.id equals DataTypeEnum.LONG's db id is rejected.
            if (SWCStringUtils.equals(itemType, ItemTypeEnum.FTITEMKEY.getDesc())) {
                DynamicObject fetchItem = fetchItemMap.get(itemNumber);
                if (fetchItem != null && fetchItem.getLong("datatype.id") == DataTypeEnum.LONG.getDbId()) {
                    Integer errIndex = resultData.getInteger("$excelIndex");
                    String errorMsg = ResManager.loadKDString("分录第{0}行 “{1}” 数据类型为长整型，禁止加入薪资明细结果模板。", "CalResultTemplateImportValidator_19", SWC_HSAS_FORMPLUGIN, new Object[]{errIndex, itemNumber});
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, MessageFormat.format(errorMsg, itemType, itemNumber));
                    continue;
                }
            }

            // Reached when the item is valid but is not among the items getAllItemData returned
            // for this organization.
            Map<String, Object> itemMap = itemNumberMap.get(itemNumber);
            if (itemMap == null) {
                Integer errIndex = resultData.getInteger("$excelIndex");
                String errorMsg = ResManager.loadKDString("分录第%1$s行““%2$s””中该““%3$s””使用组织不包含模板的算发薪管理组织。",
                        "CalResultTemplateImportValidator_15", SWC_HSAS_FORMPLUGIN);
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
                continue;
            }


            // Applies the same rule as for field entries: an item already on a stored entry can be
            // imported again only under that entry's resultlist_id.
            if (SWCStringUtils.isNotEmpty(existEntryId) && (SWCStringUtils.isEmpty(entryId) || !SWCStringUtils.equals(entryId, existEntryId))) {
                String errorMsg = ResManager.loadKDString("结果表内容分录已存在{0}“{1}”，请检查后重新导入。",
                        "CalResultTemplateImportValidator_9", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = resultData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, MessageFormat.format(errorMsg, itemType, itemNumber));
                continue;
            }

            // The number is marked as used before the name check. A second entry with the same
            // number is therefore logged as a duplicate even when the first failed on its name.
            Set<String> existItemSet = existItemMap.computeIfAbsent(itemType, single -> new HashSet<>(16));
            if (existItemSet.contains(itemNumber)) {
                String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”中该“%3$s”重复导入。",
                        "CalResultTemplateImportValidator_5", SWC_HSAS_FORMPLUGIN);
                Integer errIndex = resultData.getInteger("$excelIndex");
                importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemType, itemNumber));
            } else {
                existItemSet.add(itemNumber);

                // A blank item name is filled from the organization's item data. A name that is
                // given must equal it exactly.
                if (SWCStringUtils.isEmpty(itemName)) {
                    resultData.put("itemname", itemMap.get("name"));
                } else {
                    if (!SWCStringUtils.equals(itemName, itemMap.get("name") + "")) {
                        String errorMsg = ResManager.loadKDString("分录第%1$s行“%2$s”与“%3$s”不匹配。",
                                "CalResultTemplateImportValidator_11", SWC_HSAS_FORMPLUGIN);
                        Integer errIndex = resultData.getInteger("$excelIndex");
                        importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemName, itemNumber));
                        continue;
                    }
                }
                //地区类型和国家或地区不匹配 报错
                if (Objects.equals(areaType, "1") && countryPair != null && Objects.equals(countryPair.getKey(), "2")) {
                    // A 通用 template ("1") may not take an item of area type "2". A 指定 template
                    // ("2") may not take an item with a different non-zero country. Example:
                    // template country 7 fails item ("2", 5) and passes item ("1", 0). Only
                    // entries that pass get itemunicodeid.
                    String errorMsg = ResManager.loadKDString("第%1$s行“%2$s”的国家/地区类型与薪资明细结果模板的国家/地区类型不一致。",
                            "CalResultTemplateImportValidator_27", SWC_HSAS_FORMPLUGIN);
                    Integer errIndex = resultData.getInteger("$excelIndex");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemNumber));
                } else if (Objects.equals(areaType, "2") && countryPair != null && countryPair.getValue() != 0 && !Objects.equals(countryId, countryPair.getValue())
                        ){
                    String errorMsg = ResManager.loadKDString("第%1$s行“%2$s”的国家/地区与薪资明细结果模板的国家/地区不一致。",
                            "CalResultTemplateImportValidator_28", SWC_HSAS_FORMPLUGIN);
                    Integer errIndex = resultData.getInteger("$excelIndex");
                    importLog.writeRowLog(billData.getSheetName(), billData.getStartIndex(), billData.getEndIndex(), errIndex, String.format(errorMsg, errIndex, itemNumber));
                } else {
                    // 并且设置项目统一id
                    resultData.put("itemunicodeid", ItemTypeEnum.getPrefixByName(itemType) + "_" + itemNumber);
                }
            }
        }
    }

    /**
     * Loads every item of each organization with getAllItemData(orgId, true), one call per
     * organization. It re-keys the outer map with ItemTypeEnum.getDesc so the keys match the
     * category text of the import rows and of validItemNumberMap.
     */
    private Map<Long, Map<String, Map<String, Map<String, Object>>>> queryOrgItem(Set<Long> orgIdSet) {
        Map<Long, Map<String, Map<String, Map<String, Object>>>> orgItemMap = new HashMap<>(orgIdSet.size());
        CalResultTplAddItemServiceHelper helper = new CalResultTplAddItemServiceHelper();
        for (Long orgId : orgIdSet) {
            // 获取组织下的所有项目
            Map<String, Map<String, Map<String, Object>>> dataMap = helper.getAllItemData(orgId, true);
            Map<String, Map<String, Map<String, Object>>> dataMapNew = new HashMap<>(dataMap.size());
            for (Map.Entry<String, Map<String, Map<String, Object>>> entry : dataMap.entrySet()) {
                dataMapNew.put(ItemTypeEnum.getDesc(entry.getKey()), entry.getValue());
            }
            orgItemMap.put(orgId, dataMapNew);
        }
        return orgItemMap;
    }

    /**
     * 根据编码组装组织信息
     *
     * @param orgNumberSet    组织编码
     * @param orgNumberNameMap 编码对应的名称
     * @param orgIdNumberMap   id对应的名称
     * @param orgNumberIdMap   编码对应的id
     */
    private void assembleOrgInfoByNumber(Set<String> orgNumberSet, Map<String, String> orgNumberNameMap, Map<Long, String> orgIdNumberMap, Map<String, Long> orgNumberIdMap) {
        // Uses one query for all organization numbers. An empty result leaves the maps empty, so
        // every row's orgId is null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("bos_org");
        DynamicObjectCollection orgs = helper.queryOriginalCollection("id,number,name", new QFilter("number", "in", orgNumberSet).toArray());
        if (SWCListUtils.isEmpty(orgs)) {
            return;
        }

        for (DynamicObject org : orgs) {
            orgNumberNameMap.put(org.getString("number"), org.getString("name"));
            // orgIdNumberMap is filled with id → name. validate uses only its keys, which are the
            // ids of the organizations found.
            orgIdNumberMap.put(org.getLong("id"), org.getString("name"));
            orgNumberIdMap.put(org.getString("number"), org.getLong("id"));
        }
    }

    /**
     * Looks up enabled, audited, current-version payroll groups, by name in name mode and by
     * number otherwise, including number-and-name mode. Results are keyed the same way. When two
     * groups share a key, the fields of the later one overwrite those of the earlier one in the
     * single map.
     */
    private Map<String, Map<String, String>> queryGroupInfo(Set<String> groupImportAttrSet, String groupImportType) {
        Map<String, Map<String, String>> groupInfoMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_payrollgrp");
        QFilter filter = new QFilter("status", "=", "C");
        filter.and("enable", "=", "1");
        filter.and("iscurrentversion", "=", "1");
        // 算发薪名称导入
        if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
            filter.and("name", "in", groupImportAttrSet);
        } else {
            filter.and("number", "in", groupImportAttrSet);
        }

        DynamicObjectCollection groups = helper.queryOriginalCollection("id,number,name,org.id,country", new QFilter[]{filter});
        if (SWCListUtils.isEmpty(groups)) {
            return groupInfoMap;
        }
        for (DynamicObject group : groups) {
            String key = group.getString("number");
            // 算发薪名称导入
            if (SWCStringUtils.equals(groupImportType, PAYROLLGRP_IMPORTTYPE_NAME)) {
                key = group.getString("name");
            }
            Map<String, String> map = groupInfoMap.computeIfAbsent(key, single -> new HashMap<>(16));
            // All values are stored as strings. checkGroup parses groupId and orgId back to Long,
            // and country with Long.parseLong.
            map.put("groupId", group.getString("id"));
            map.put("groupName", group.getString("name"));
            map.put("orgId", group.getString("org.id"));
            map.put("country", group.getString("country"));
        }
        return groupInfoMap;
    }

    /**
     * 获取字段字典
     *
     * @return 字段字典
     */
    private Map<String, Map<String, Map<String, Object>>> getFieldTypeMap() {
        // 获取字段字典
        Map<String, Map<String, Map<String, Object>>> fieldTypeMap = new HashMap<>(16);
        // 预存的字段
        Map<String, Map<String, Object>> fieldInfoMap = new HashMap<>(16);
        // Reads the rule-object tree. Nodes with parentid 0 are the field sources, and their names
        // become the outer keys. Their direct children are the leaves that own field
        // configurations.
        SWCDataServiceHelper fieldObjHelper = new SWCDataServiceHelper("hsbs_perruleobj");
        // The filter id != 0 loads all nodes, ordered by index.
        QFilter filter = new QFilter("id", "!=", 0L);
        DynamicObject[] objs = fieldObjHelper.query("id,parentid,name,number,table", new QFilter[]{filter}, "index asc");
        // Selects root nodes (parentid 0). typeMap maps each root id to its name.
        List<DynamicObject> secondNodeObjs = Arrays.stream(objs).filter(node -> node.getLong("parentid") == 0).collect(Collectors.toList());
        Map<Long, String> typeMap = secondNodeObjs.stream().collect(Collectors.toMap(node -> node.getLong("id"), node -> node.getString("name")));

        // Groups non-root nodes by parent id. Nodes whose parent is not a root are included here
        // and dropped later when typeMap has no name for that parent.
        Map<Long, List<DynamicObject>> thirdNodeMap =
                Arrays.stream(objs).filter(node -> node.getLong("parentid") != 0).collect(Collectors.groupingBy(dy -> dy.getLong("parentid")));

        // 获取所有叶子节点的ID列表
        List<Long> thirdTreeIdList = new ArrayList<>(10);
        // Collects the ids of the direct children of roots. Only these leaves are queried for
        // field configurations.
        for (DynamicObject secondNodeObj : secondNodeObjs) {
            List<DynamicObject> thirdNodeObjs = thirdNodeMap.get(secondNodeObj.getLong("id"));
            if (thirdNodeObjs == null) {
                continue;
            }
            for (DynamicObject thirdNodeObj : thirdNodeObjs) {
                thirdNodeObj.getString("number");
                Long thirdTreeId = thirdNodeObj.getLong("id");
                thirdTreeIdList.add(thirdTreeId);
            }
        }
        // 获取所有的字段(通过叶子节点ID汇总)
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_callistfieldcfg");
        // 过滤掉不参与转化的字段
        List<String> removeStrList = Arrays.asList("viewdetailresult", "calpersonmark");
        // Excludes these two fields from the dictionary, so rows naming them fail with the "no
        // matching field" error.
        QFilter removeFilter = new QFilter("field", "not in", removeStrList);
        DynamicObject[] filedCfgs =
                helper.query("name,number,perruleobj.number,perruleobj.id,field,type", new QFilter[]{new QFilter("perruleobj", "in", thirdTreeIdList).and(removeFilter)});
        Map<String, List<DynamicObject>> filedCfgMap =
                Arrays.stream(filedCfgs).collect(Collectors.groupingBy(cfg -> cfg.getString("perruleobj.number")));

        // Maps each leaf id to the field keys configured under it.
        Map<Long, List<String>> leafNameMap = new HashMap<>(16);

        for (Map.Entry<String, List<DynamicObject>> filedEntry : filedCfgMap.entrySet()) {
            List<DynamicObject> fields = filedEntry.getValue();
            for (DynamicObject field : fields) {
                Long thirdTreeId = field.getLong("perruleobj.id");
                String number = field.getString("number");
                // Reads the display name in locale-string form; checkFieldEntry compares it with
                // the row's fieldname.
                String name = field.getLocaleString("name").toString();
                String filed = field.getString("field");
                List<String> leafFieldList = leafNameMap.computeIfAbsent(thirdTreeId, single -> new ArrayList<>(10));
                leafFieldList.add(filed);

                // fieldInfoMap is keyed by field only. A field configured under two leaves
                // therefore shares one map, holding the values of the configuration processed
                // last.
                Map<String, Object> dataMap = fieldInfoMap.computeIfAbsent(filed, single -> new HashMap<>(16));
                dataMap.put("name", name);
                String type = field.getString("type");
                dataMap.put("type", type);
                Long perruleobjId = field.getLong("perruleobj.id");
                dataMap.put("perruleobjId", perruleobjId);
                dataMap.put("alias", filed);
                // number is leafId_configNumber; for example, leaf 11 with config number "n1"
                // gives "11_n1". checkFieldEntry copies it into the row as fieldnumber.
                dataMap.put("number", thirdTreeId + "_" + number);
            }
        }

        // Builds source name → alias → field info. Example: root "A" (id 10) whose leaf 11
        // configures field "f1" yields {"A":{"f1":{name, type, perruleobjId 11, alias "f1", number
        // "11_n1"}}}.
        for (Map.Entry<Long, List<DynamicObject>> entry : thirdNodeMap.entrySet()) {
            String typeName = typeMap.get(entry.getKey());
            // typeMap holds only roots, so groups whose parent is a deeper node are skipped.
            if (SWCStringUtils.isEmpty(typeName)) {
                // 父节点不是二级节点，不处理
                continue;
            } else {
                // 叶子节点
                Map<String, Map<String, Object>> fieldNameList = fieldTypeMap.computeIfAbsent(typeName, single -> new HashMap<>(16));
                List<DynamicObject> value = entry.getValue();
                for (DynamicObject obj : value) {
                    long typeId = obj.getLong("id");
                    List<String> list = leafNameMap.get(typeId);
                    if (SWCListUtils.isEmpty(list)) {
                        continue;
                    }
                    for (String field : list) {
                        Map<String, Object> fieldMap = fieldInfoMap.get(field);
                        if (fieldMap != null) {
                            String alias = (String) fieldMap.get("alias");
                            fieldNameList.put(alias, fieldMap);
                        }
                    }
                }
            }
        }
        return fieldTypeMap;
    }

}
