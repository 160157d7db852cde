/*
 * Builds a read-only table of the members of one accumulator result for one calculated person, all
 * inside beforeBindData. It reads the stored member list and optional fixed percentages from the
 * result detail record, then looks up salary and business item definitions and their calculated
 * values for that person. Each member becomes one row with its own value and, when a member
 * definition exists for the accumulator, a percentage-weighted result. Rows are written in one
 * batch between beginInit and endInit, and the entry grid is then refreshed.
 */
package kd.swc.hsas.formplugin.web.accumulator.accmember;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.sdk.swc.hsas.common.enums.SalaryItemTypeEnum;
import kd.swc.hsas.business.accumulator.accmember.AccMemberHelper;
import kd.swc.hsas.business.cal.helper.CalResultQueryHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * 累计成员展示 表单插件
 *
 */
public final class AccMemberPlugin extends SWCDataBaseEdit {

    /**
     * Key of the entry grid that receives the generated rows; used both for the batch insert and
     * the view refresh.
     */
    private static final String ACC_MEMBER_ENTRY = "accmemberentry";

    /**
     * Fills the grid only when both accResultId and calPersonId were passed in. It also returns
     * early, leaving the grid empty, if no detail record exists or its memberinfo text is empty.
     * The unchecked casts cover the JSON maps read from memberinfo and memberpercent.
     */
    @SuppressWarnings ("unchecked")
    @Override
    public void beforeBindData(EventObject event) {
        Long accResultId = (Long) this.getView().getFormShowParameter().getCustomParam("accResultId");
        Long calPersonId = (Long) this.getView().getFormShowParameter().getCustomParam("calPersonId");
        if (calPersonId != null && accResultId != null) {
            AccMemberHelper accMemberHelper = new AccMemberHelper();
            DynamicObject accDetailInfo = accMemberHelper.getAccDetailInfo(calPersonId, accResultId);
            if (accDetailInfo == null) {
                return;
            }
            String memberInfo = accDetailInfo.getString("memberinfo");
            if (SWCStringUtils.isEmpty(memberInfo)) {
                return;
            }
            String memberPercent = accDetailInfo.getString("memberpercent");
            Map<String, String> memberPercentMap = null;
            // A missing memberpercent becomes an empty map, so every member later falls back to
            // the percentage in its member definition.
            if (SWCStringUtils.isEmpty(memberPercent)) {
                memberPercentMap = new HashMap<>(0);
            } else {
                memberPercentMap = (Map<String, String>) SerializationUtils.fromJsonString(memberPercent, Map.class);
            }
            // 获取累计项公式中组定义信息
            Map<String, String> memberMap = (Map<String, String>) SerializationUtils.fromJsonString(memberInfo,
                    Map.class);
            // accId is read without a null check and passed straight to the helper that loads
            // member definitions keyed by item code.
            Long accId = (Long) this.getView().getFormShowParameter().getCustomParam("accId");
            // 获取累计项的成员定义信息
            Map<String, DynamicObject> accMemberMap = accMemberHelper.getAccMemberInfoMapByAccId(accId);
            // 获取相关项目参数化项
            Set<String> itemCodeSet = memberMap.keySet();
            // 获取薪酬项目
            Map<String, DynamicObject> slItemMap = accMemberHelper.getSalaryItemInfo(itemCodeSet);
            // 获取业务项目
            Map<String, DynamicObject> bsItemMap = accMemberHelper.getBusinessItemInfo(itemCodeSet);
            CalResultQueryHelper calResultQueryHelper = new CalResultQueryHelper();
            // 根据人员Id和项目Id集合 获取到计算结果
            List<Long> salaryItemIdList = slItemMap.values()
                .stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
            List<Long> bsItemIdList = bsItemMap.values()
                .stream()
                .map(obj -> obj.getLong("id"))
                .collect(Collectors.toList());
            List<Long> calPersonIdList = new ArrayList<>(1);
            calPersonIdList.add(calPersonId);
            // 获取薪酬项目结果
            Map<Long, Map<Long, Object>> slResultMap = null;
            // Skips the result query when no item of that kind matched, leaving an empty map so
            // lookups below simply find nothing.
            if (SWCListUtils.isEmpty(salaryItemIdList)) {
                slResultMap = new HashMap<>(0);
            } else {
                slResultMap = calResultQueryHelper.getCalResult(calPersonIdList,
                        SalaryItemTypeEnum.ITEMSL.getCode(), salaryItemIdList);
            }
            // 获取业务项目结果
            Map<Long, Map<Long, Object>> bsResultMap = null;
            if (SWCListUtils.isEmpty(bsItemIdList)) {
                bsResultMap = new HashMap<>(0);
            } else {
                bsResultMap = calResultQueryHelper.getCalResult(calPersonIdList, SalaryItemTypeEnum.ITEMBS.getCode(),
                        bsItemIdList);
            }
            // Results are keyed by person id and then by item id; a person with no results gets an
            // empty map, so every value for that person stays null.
            Map<Long, Object> slItemResultMap = slResultMap.getOrDefault(calPersonId, new HashMap<>(0));
            Map<Long, Object> bsItemResultMap = bsResultMap.getOrDefault(calPersonId, new HashMap<>(0));
            AbstractFormDataModel model = (AbstractFormDataModel) getModel();
            // beginInit/endInit bracket the batch row creation; the column order registered here
            // must match the argument order of every addRow call below.
            model.beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField("itemtype");
            vs.addField("itemnumber");
            vs.addField("itemname");
            vs.addField("startdate");
            vs.addField("enddate");
            vs.addField("operator");
            vs.addField("accpercent");
            vs.addField("initvalue");
            vs.addField("accresultvalue");
            vs.addField("accpercenttype");
            DynamicObject memberObj;
            // scale is unboxed from a custom parameter and sets the rounding precision for values,
            // percentages and results.
            int scale = (int) this.getView().getFormShowParameter().getCustomParam("scale");
            boolean isSlItem;
            DynamicObject itemObj;
            BigDecimal accResultValue;
            BigDecimal value;
            String itemType;
            // Rows follow the key order of memberMap; a code found as a salary item wins over a
            // business item with the same code, and a code matching neither is dropped.
            for (String itemCode : itemCodeSet) {
                memberObj = accMemberMap.get(itemCode);
                isSlItem = true;
                itemType = "1";
                // 先判断是否为薪酬项目
                itemObj = slItemMap.get(itemCode);
                if (itemObj == null) {
                    isSlItem = false;
                    itemType = "2";
                    // 非薪酬项目再判断是否为业务项目
                    itemObj = bsItemMap.get(itemCode);
                }
                // 既非薪酬项目也非业务项目时跳过
                if (itemObj == null) {
                    continue;
                }
                if (isSlItem) {
                    value = (BigDecimal) slItemResultMap.get(itemObj.getLong("id"));
                } else {
                    value = (BigDecimal) bsItemResultMap.get(itemObj.getLong("id"));
                }
                // A missing result shows as zero; otherwise it is rounded half-up, e.g. 1234.567
                // at scale 2 becomes 1234.57.
                BigDecimal itemValue = BigDecimal.ZERO;
                if (value != null) {
                    itemValue = value.setScale(scale, BigDecimal.ROUND_HALF_UP);
                }
                // Without a member definition only type, number, name and own value are filled;
                // dates, operator, percentage, result and percentage type stay null.
                if (memberObj == null) {
                    vs.addRow(itemType, itemObj.getString("number"),
                            itemObj.getString("name"), null, null, null, null,
                            itemValue.toPlainString(), null, null);
                } else {
                    // 先看累计定义信息表中项目是否定义了固定系数 没有则用累计中配置的
                    String percentStr = memberPercentMap.get(itemCode);
                    BigDecimal percentFixVal = null;
                    // A percentage stored on the result detail takes precedence over the one
                    // configured in the member definition.
                    if (SWCStringUtils.isEmpty(percentStr)) {
                        percentFixVal = memberObj.getBigDecimal("accmemberentry.percentfixval");
                    } else {
                        percentFixVal = new BigDecimal(percentStr);
                    }
                    accResultValue = BigDecimal.ZERO;
                    if (value != null) {
                        // The percentage is a whole-number percent: value 1234.567 with 50 gives
                        // 61728.350 / 100 = 617.2835, rounded half-up at scale 2 to 617.28. A null
                        // value keeps the result at zero instead.
                        accResultValue = value.multiply(percentFixVal).divide(new BigDecimal(100));
                        accResultValue = accResultValue.setScale(scale, BigDecimal.ROUND_HALF_UP);
                    }
                    vs.addRow(itemType, itemObj.getString("number"),
                            itemObj.getString("name"),
                            memberObj.getDate("accmemberentry.accmemstartdate"),
                            memberObj.getDate("accmemberentry.accmemenddate"),
                            memberObj.getString("accmemberentry.operator"),
                            percentFixVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(),
                            itemValue.toPlainString(), accResultValue.toPlainString(),
                            memberObj.getString("accmemberentry.accpercenttype"));
                }
            }

            // All collected rows are created in one call; if no member matched, an empty batch is
            // added.
            model.batchCreateNewEntryRow(ACC_MEMBER_ENTRY, vs);
            model.endInit();
            this.getView().updateView(ACC_MEMBER_ENTRY);
            this.getView().updateView(ACC_MEMBER_ENTRY);
        }
    }
}
