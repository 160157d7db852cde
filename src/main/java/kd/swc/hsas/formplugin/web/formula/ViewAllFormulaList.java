/*
 * Lists payroll formulas in read-only mode, restricted to the IDs that the opening page passes in
 * "formulaBaseIdList". A custom data provider loads the base rows, keeps only the listed IDs in
 * the list's order, and, when unique-code expressions are enabled, replaces the shown expression
 * with the current-language version. The tab title gains the calculation rule name when one is
 * given. Any formula opened from the list is shown in view status and flagged as coming from a
 * calculation rule or group.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.tab.UpdateTabNameHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class ViewAllFormulaList extends SWCDataBaseList {
    private static Log logger = LogFactory.getLog(ViewAllFormulaList.class);

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that filtering and expression replacement run on every
        // data load.
        args.setListDataProvider(new TempFieldDataProvider());
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Long> formulaBaseIdList = (List<Long>) getView().getFormShowParameter().getCustomParam("formulaBaseIdList");
        if (formulaBaseIdList != null && formulaBaseIdList.size() > 0) {
            e.getQFilters().add(new QFilter("id", QCP.in, formulaBaseIdList));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置页签标题
        String prefix =
                ResManager.loadKDString("公式列表", "ViewAllFormulaList_0", "swc-hsas-formplugin", new Object[0]);
        String calRuleName = (String) getView().getFormShowParameter().getCustomParam("calRuleName");
        if (SWCStringUtils.isNotEmpty(calRuleName)) {
            // For example, with calRuleName "Rule A" the title becomes the localized prefix, then
            // " - Rule A"; without a name the tab title is left unchanged.
            String tabName = prefix + " - " + calRuleName;
            UpdateTabNameHelper.updateTabNameByWholeValue(getView(), tabName);
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        //设置界面为只读
        e.getParameter().setStatus(OperationStatus.VIEW);
        e.getParameter().setBillStatus(BillOperationStatus.VIEW);
        // The opened bill form receives this flag as a custom parameter, next to the VIEW status
        // set above.
        e.getParameter().setCustomParam("comefromcalruleorgroup", Boolean.TRUE);
    }

    class TempFieldDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the requested page; the query is already restricted to the listed IDs.
            DynamicObjectCollection rows = super.getData(start, limit);
            if (rows.size() == 0) {
                return rows;
            }
            logger.info("data size = " + rows.size());

            //根据参数拿到对应的数据
            ListShowParameter showParameter = (ListShowParameter) ViewAllFormulaList.this.getView().getFormShowParameter();
            List<Long> formulaBaseIdList = (List<Long>) showParameter.getCustomParam("formulaBaseIdList");
            // When no ID list was passed, every loaded row is returned unfiltered and no
            // expression replacement is done.
            if (formulaBaseIdList == null || formulaBaseIdList.size() == 0) {
                return rows;
            }
            logger.info("formulaBaseIdList =" + formulaBaseIdList);
            // Indexing by id lets each requested ID be looked up in constant time.
            Map<Long, DynamicObject> map = new HashMap<>(rows.size());
            for (DynamicObject temp : rows) {
                map.put(temp.getLong("id"), temp);
            }

            DynamicObjectCollection result = new DynamicObjectCollection();
            DynamicObject formula = null;
            // The output follows the order of formulaBaseIdList, not the load order. For example,
            // loaded ids 1, 2, 3 and list [3, 1, 9] give rows 3 then 1; 9 is skipped, and a
            // repeated ID adds the same row twice.
            for (Long pkId : formulaBaseIdList) {
                formula = map.get(pkId);
                if (formula != null) {
                    result.add(formula);
                }
            }
            //判断是否启用标准公式编码
            if (FormulaUtils.isUseUniqueCodeExp() && result.size() > 0) {
                //更新标准公式显示
                Map<Long, DynamicObject> resultMap = new HashMap<>(result.size());
                for (DynamicObject obj : result) {
                    //非草稿且原始表达式不为空的才进行内容替换
                    if (!obj.getBoolean("isdraft") && SWCStringUtils.isNotEmpty(obj.getString("originalexp"))) {
                        resultMap.put(obj.getLong("id"), obj);
                    }
                }
                if (!resultMap.isEmpty()) {
                    FormulaDataServiceHelper formulaDataServiceHelper = new FormulaDataServiceHelper();
                    Map<Long, String> replaceExpMap = formulaDataServiceHelper.getCurrentLangFormulaExpForList(resultMap.keySet());
                    // Only IDs present in the returned map are updated; any other candidate keeps
                    // its stored originalexp. The value is changed on the row object itself, so
                    // the returned result shows the new text.
                    for (Map.Entry<Long, String> entry : replaceExpMap.entrySet()) {
                        DynamicObject obj = resultMap.get(entry.getKey());
                        if (obj != null) {
                            obj.set("originalexp", entry.getValue());
                        }
                    }
                }
            }

            return result;
        }
    }
}
