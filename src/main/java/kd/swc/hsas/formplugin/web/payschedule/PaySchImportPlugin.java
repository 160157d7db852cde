/*
 * Adjusts pay schedule import at four points of the import run. Before referenced basedata is
 * queried, it adds the columns needed later and appends permission filters for scenes and groups.
 * After scenes are queried, it records each scene's period type in a shared map. After period
 * candidates are matched, it uses that map to keep only periods of the matching type. Before the
 * operation runs, it fills in group version, period type, org and source on every row. Scenes must
 * therefore be queried before periods are matched.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.hr.impt.common.dto.ImportBillData;
import kd.hr.impt.common.plugin.AfterF7MatchedEventArgs;
import kd.hr.impt.common.plugin.AfterQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.BeforeCallOperationEventArgs;
import kd.hr.impt.common.plugin.BeforeQueryRefBdEventArgs;
import kd.hr.impt.common.plugin.HRImportPlugin;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 薪资日程单引入模板处理逻辑
 */
public class PaySchImportPlugin implements HRImportPlugin {
	private static final Log logger = LogFactory.getLog(PaySchImportPlugin.class);

	/** key为薪资核算场景标识，value为薪资核算场景期间类型id */
	Map<String, Long> payrollSceneMapPeriodtype = new NullableConcurrentHashMap<>(true);

	@Override
	public void beforeQueryRefBd(BeforeQueryRefBdEventArgs args) {
		String fieldId = args.getFieldId();
		if ("payrollscene".equals(fieldId)) {
            // Each extra column is read later: periodtype when filling the map, periodtypeid when
            // filtering periods, and org when copied in beforeCallOperation.
            args.getSelectFields().add("periodtype");
            // 设置 控制薪资核算场景 数据权限 数据规则权限过滤
            setPayrollSceneFilter(args);
		} else if (HRStringUtils.equals(fieldId, "calperiod")) {
            args.getSelectFields().add("periodtypeid");
		} else if (HRStringUtils.equals(fieldId, "payrollgrp")) {
            args.getSelectFields().add("org");
            // 设置 控制薪资核算组 数据权限 数据规则权限过滤
            setPayrollGrpFilter(args);
        }
	}

	/**
	 * 基础资料查询后处理逻辑
	 * @param args 查询后参数
	 */
	@Override
	public void afterQueryRefBd(AfterQueryRefBdEventArgs args) {
		DynamicObject[] datas = args.getDatas();
		String fieldId = args.getFieldId();
		if ("payrollscene".equals(fieldId) && datas != null) {
			List<ImportBillData> billDataList = args.getBillDataList();
			// payrollscene使用哪个取值规则
			String itemFiled = "name";
			if (billDataList != null) {
				for (ImportBillData importBillData : billDataList) {
					JSONObject data = importBillData.getData();
					JSONObject payScheduleJson = data.getJSONObject("hsas_payschedule");
					// If a bill has no "hsas_payschedule" object, the method returns at once and
					// adds nothing to the map.
					if (payScheduleJson == null) {
						return;
					}

					JSONObject payrollsceneJson = payScheduleJson.getJSONObject("payrollscene");
					if (payrollsceneJson != null) {
						itemFiled = payrollsceneJson.getString("$imptattr");
						if (HRStringUtils.equals("number_name", itemFiled)) {
							itemFiled = "number";
						}
						break;
					}
				}
			}

			for (DynamicObject data : datas) {
				// If two queried scenes share the same key, the later one overwrites the earlier.
				payrollSceneMapPeriodtype.put(data.getString(itemFiled), data.getLong("periodtype.id"));
			}
		}
	}

	/**
	 * 对查询到的多个基础资料过滤
	 * @param args 查询后基础资料处理参数
	 */
	@Override
	public void afterF7Matched(AfterF7MatchedEventArgs args) {
		JSONObject data = args.getData();
		JSONObject payrollscene = data.getJSONObject("payrollscene");
		String itemFiled = payrollscene.getString("$imptattr");
		// The key is derived exactly as in afterQueryRefBd, so the lookup finds the entry stored
		// for this row's scene.
		if (HRStringUtils.equals("number_name", itemFiled)) {
			itemFiled = "number";
		}
		String payrollSceneName = payrollscene.getString(itemFiled);
		String fieldId = args.getFieldId();
		if (HRStringUtils.equals(fieldId, "calperiod")) {
			Long periodTypeId = payrollSceneMapPeriodtype.get(payrollSceneName);
			// A missing or zero period type leaves the candidates untouched. Otherwise only
			// matching periods are kept: with type 5 and candidates of types 5 and 7, only the
			// type-5 period remains, and if none match the list becomes empty.
			if (periodTypeId != null && periodTypeId != 0) {
				List<DynamicObject> baseDataDys = args.getBaseDataDys();
				if (baseDataDys != null) {
					List<DynamicObject> onlyBaseDataDys = new ArrayList<>();
					for (DynamicObject baseDataDy : baseDataDys) {
						long periodtypeid = baseDataDy.getLong("periodtypeid");
						if (periodtypeid == periodTypeId) {
							onlyBaseDataDys.add(baseDataDy);
						}
					}

					args.setBaseDataDys(onlyBaseDataDys);
				}
			}
		}
	}

	@Override
	public void beforeCallOperation(BeforeCallOperationEventArgs args) {
		HRImportPlugin.super.beforeCallOperation(args);
		DynamicObject[] dynamicObjects = (DynamicObject[]) args.getDynamicObjects();
		//根据薪资核算组查询获取薪资核算组版本
		List<String> payrollGrpNumbers = Arrays.stream(dynamicObjects).map(dynamicObject -> dynamicObject.getString("payrollgrp.number")).collect(Collectors.toList());
		SWCDataServiceHelper payrollGrpHelper = new SWCDataServiceHelper("hsas_payrollgrp");

		QFilter grpvFilter = new QFilter("number", "in", payrollGrpNumbers);
		// Only versions with datastatus "1" that pass the history-version filter are loaded, one
		// per group number.
		grpvFilter.and("datastatus", "=", "1");
        BaseDataHisHelper.addHisVerFilter(grpvFilter);
		DynamicObject[] payrollGrpvDys = payrollGrpHelper.load("id,number", grpvFilter.toArray());
		// If the same number appears twice, the first version loaded is kept.
		Map<String, DynamicObject> payrollGrpvMap = Arrays.stream(payrollGrpvDys).collect(Collectors.toMap(dy -> dy.getString("number"), Function.identity(), (v1, v2) -> v1));

		for (DynamicObject dynamicObject : dynamicObjects) {
			DynamicObject payrollgrp = dynamicObject.getDynamicObject("payrollgrp");
			DynamicObject payrollscene = dynamicObject.getDynamicObject("payrollscene");

			// A group number with no loaded version sets payrollgrpv to null.
			dynamicObject.set("payrollgrpv", payrollGrpvMap.get(payrollgrp.getString("number")));
			dynamicObject.set("calperiodtype", payrollscene.get("periodtype"));
			dynamicObject.set("org", payrollgrp.get("org"));
			dynamicObject.set("generatesource", "1");
		}
	}

    /**
     * Builds one filter from the scene data rule and, when the user lacks all-org permission, from
     * an org "in" condition, then appends it to the existing filters. For example, with no rule
     * but restricted orgs, only a new org filter is added. When neither applies, the filters are
     * set back unchanged.
     */
    private void setPayrollSceneFilter(BeforeQueryRefBdEventArgs args) {
        QFilter[] qfilters = args.getFilters();
        QFilter qFilter = null;
        // 控制薪资核算场景 数据权限 数据规则权限
        QFilter payrollSceneForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_payschedule", "payrollscene");
        if (payrollSceneForBdProp != null) {
            logger.info("薪资核算场景 数据权限及数据规则权限 payrollSceneForBdProp {}", payrollSceneForBdProp);
            qFilter = payrollSceneForBdProp;
        }
        // 获取拥有薪资核算场景权限范围内的场景
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payschedule", "4730fc9f000003ae");
        if (!permOrgs.hasAllOrgPerm()) {
            if (qFilter != null) {
                // 只取拥有权限的组织列表
                qFilter.and("org", "in", permOrgs.getHasPermOrgs());
            } else {
                qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
            }
        }
        if (qFilter != null) {
            qfilters = ArrayUtils.addAll(qfilters, qFilter);
        }

        args.setFilters(qfilters);
    }

    /**
     * Same steps as setPayrollSceneFilter, applied to the payroll group data rule with the same
     * permission item.
     */
    private void setPayrollGrpFilter(BeforeQueryRefBdEventArgs args) {
        QFilter[] qfilters = args.getFilters();
        QFilter qFilter = null;
        // 控制薪资核算组 数据权限 数据规则权限
        QFilter payrollGrpForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp("/UHMBBGZQ65X", "hsas_payschedule", "payrollgrp");
        if (payrollGrpForBdProp != null) {
            logger.info("薪资核算组 数据权限及数据规则权限 payrollGrpForBdProp {}", payrollGrpForBdProp);
            qFilter = payrollGrpForBdProp;
        }
        // 获取拥有薪资核算组权限范围内的组
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs("/UHMBBGZQ65X", "hsas_payschedule", "4730fc9f000003ae");
        if (!permOrgs.hasAllOrgPerm()) {
            if (qFilter != null) {
                // 只取拥有权限的组织列表
                qFilter.and("org", "in", permOrgs.getHasPermOrgs());
            } else {
                qFilter = new QFilter("org", "in", permOrgs.getHasPermOrgs());
            }
        }
        if (qFilter != null) {
            qfilters = ArrayUtils.addAll(qfilters, qFilter);
        }

        args.setFilters(qfilters);
    }
}
