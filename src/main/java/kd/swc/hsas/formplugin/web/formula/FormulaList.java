/*
 * Customizes the formula list page. It hides confirm-change actions on the toolbar and, outside
 * the current-record view, in the operation columns. It opens the formula example page, and gives
 * each submit or confirm-change its own app-cache key, whose listed entries are removed after the
 * operation. Salary item filters are limited by the base-data permission of the org cached as
 * createOrg. Each list page shows the expressions of non-draft formulas in the current language.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.list.IListColumn;
import kd.bos.list.ListOperationColumn;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsas.common.utils.FormulaUtils;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class FormulaList extends SWCDataBaseList {

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // The toolbar button is hidden in every view; hideCol handles the same action inside
        // operation columns.
        this.getView().setVisible(Boolean.FALSE, new String[]{"confirmchange"});
        hideCol(args);
    }


    /**
     * 非当前记录视图时隐藏操作列中的有效确认按钮
     */
    private void hideCol(BeforeCreateListColumnsArgs args) {

        List<IListColumn> columnList = args.getListColumns();
        Iterator<IListColumn> it = columnList.iterator();
        boolean isCurrList = BaseDataHisHelper.isCurrList(getView());
        while (it.hasNext()) {
            IListColumn col = it.next();

            String fieldKey = col.getListFieldKey();

            // Both column keys are cast to ListOperationColumn, and removing through the iterator
            // edits that column's item list in place before the columns are created.
            if (!isCurrList && ("listoperatecol".equals(fieldKey) || "hisoperation".equals(fieldKey))) {
                ListOperationColumn opCol = (ListOperationColumn) col;

                Iterator<OperationColItem> opItemIt = opCol.getOperationColItems().iterator();
                while (opItemIt.hasNext()) {
                    OperationColItem opColItem = opItemIt.next();
                    String opKey = opColItem.getOperationKey();

                    //有效确认
                    if ("confirmchange".equals(opKey)) {
                        opItemIt.remove();
                    }
                }
            }
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        switch (operate.getOperateKey()) {
            // Opens hsas_formulaexamplepage in a new main tab, filled with the helper's example
            // text.
            case "showformula":
                FormulaItemOrFuncTreeHelper.openFormulaExamplePage(this.getView(), "hsas_formulaexamplepage", ShowType.MainNewTabPage,
                        FormulaItemOrFuncTreeHelper.getFormulaExample());
                break;
            case "submit":
            case "confirmchange":
                // Each run gets submit = true and a fresh formula_submit_<uuid> key in
                // formulaOpVar, so concurrent operations use separate app caches.
                operate.getOption().setVariableValue("submit", Boolean.TRUE.toString());
                String appCacheKey = "formula_submit_" + UUID.randomUUID().toString();
                operate.getOption().setVariableValue("formulaOpVar", appCacheKey);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // For either operation, when the options carry a subKeySet JSON set, every key in it is
        // removed from the app cache named by formulaOpVar. Submit arrives from a Submit source
        // and confirmchange from a Save source; the handling is otherwise the same.
        String operateKey = args.getOperateKey();
        if ("submit".equals(operateKey)) {
            Submit submit = (Submit) args.getSource();
            Map<String, String> variables = submit.getOption().getVariables();
            String appCacheKey = variables.get("formulaOpVar");
            String subKeyStr = variables.get("subKeySet");
            if (SWCStringUtils.isNotEmpty(subKeyStr)) {
                Set<String> subKeySet = SerializationUtils.fromJsonString(subKeyStr, Set.class);
                ISWCAppCache appCache = SWCAppCache.get(appCacheKey);
                subKeySet.forEach(key -> appCache.remove(key));
            }
        } else if ("confirmchange".equals(operateKey)) {
            Save save = (Save) args.getSource();
            Map<String, String> variables = save.getOption().getVariables();
            String appCacheKey = variables.get("formulaOpVar");
            String subKeyStr = variables.get("subKeySet");
            if (SWCStringUtils.isNotEmpty(subKeyStr)) {
                Set<String> subKeySet = SerializationUtils.fromJsonString(subKeyStr, Set.class);
                ISWCAppCache appCache = SWCAppCache.get(appCacheKey);
                subKeySet.forEach(key -> appCache.remove(key));
            }
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 薪酬项目按创建组织的基础数据权限过滤
        switch (args.getFieldName()) {
            case "salaryitem.id":
            case "salaryitem.name":
                // createOrg must hold a numeric id: a blank value adds no filter, and non-numeric
                // text makes Long.valueOf throw NumberFormatException.
                String createOrg = getPageCache().get("createOrg");
                QFilter orgFilter = null;
                if (StringUtils.isNotBlank(createOrg)) {
                    orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem",
                            Long.valueOf(createOrg));
                }
                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        // Applies the same createOrg permission filter as filterContainerBeforeF7Select, here to
        // the column filter of the salary item fields.
        switch (args.getFieldName()) {
            case "salaryitem.id":
            case "salaryitem.name":
                String createOrg = getPageCache().get("createOrg");
                QFilter orgFilter = null;
                if (StringUtils.isNotBlank(createOrg)) {
                    orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_salaryitem", Long.valueOf(createOrg));
                }

                if (orgFilter != null) {
                    args.addCustomQFilter(orgFilter);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection list = super.getData(start, limit);
                // The default page is returned unchanged when all rows are selected, when
                // unique-code expressions are off, or when the page is empty.
                if (getQueryBuilder().isSelectedAllRows() || !FormulaUtils.isUseUniqueCodeExp() || list.size() == 0) {
                    return list;
                }
                Map<Long, DynamicObject> formulaMap = new HashMap<>(list.size());

                // Only non-draft rows with a stored originalexp are rewritten, keyed by id; a page
                // of three rows with one draft sends two ids.
                for (DynamicObject obj : list) {
                    if (!obj.getBoolean("isdraft") && !SWCStringUtils.isEmpty(obj.getString("originalexp"))) {
                        formulaMap.put(obj.getLong("id"), obj);
                    }
                }
                if (formulaMap.isEmpty()) {
                    return list;
                }
                FormulaDataServiceHelper formulaDataServiceHelper = new FormulaDataServiceHelper();
                Map<Long, String> replaceExpMap = formulaDataServiceHelper.getCurrentLangFormulaExpForList(formulaMap.keySet());
                if (replaceExpMap.isEmpty()) {
                    return list;
                }
                DynamicObject obj = null;
                // Matched rows are changed in place in the page collection; rows whose ids are
                // missing from the returned map keep their stored text.
                for (Map.Entry<Long, String> entry : replaceExpMap.entrySet()) {
                    obj = formulaMap.get(entry.getKey());
                    if (obj != null) {
                        obj.set("originalexp", entry.getValue());
                    }
                }
                return list;
            }
        });
    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        //历史视图隐藏按钮
        boolean isHisList = BaseDataHisHelper.isHisList(getView());
        if (isHisList) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"baritemap1"});
        }
    }
}
