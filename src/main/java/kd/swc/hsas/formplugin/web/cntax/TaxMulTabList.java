/*
 * Base for multi-tab tax lists whose tabs are built at runtime, one per tax group or one per tax
 * category, as the subclass chooses through tabByGroup. getTabPage loads the payroll task from the
 * calTaskId parameter and stores it back as a Base64 string under "taskEntity". It then
 * deserializes the taxCategoryIds parameter, queries those categories sorted by number, and turns
 * them into tab pages keyed by id. tabFilterValue parses each tab key back to a Long filter value.
 * A "switchsch" button opens a modal scheme picker for the current tab and refreshes the list when
 * the picker returns a value.
 */
package kd.swc.hsas.formplugin.web.cntax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.swc.hsas.business.cntax.PayRollTaskTaxHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.business.cntax.entity.TaxGroupEntity;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.multab.AbstractTabListPlugin;

import org.apache.commons.collections4.CollectionUtils;

public abstract class TaxMulTabList extends AbstractTabListPlugin {

    @Override
    protected TabPageAp[] getTabPage(FormShowParameter formShowParameter) {
        // calTaskId must be stored as a Long for this cast; a task that does not load yields no
        // tabs at all.
        Long payrollTaskId = (Long) formShowParameter.getCustomParam("calTaskId");
        CalPayRollTaskEntity taskEntity = PayRollTaskTaxHelper.loadTaxTaskEntity(payrollTaskId);
        if (taskEntity == null) {
            return new TabPageAp[0];
        }
        // The loaded task is written back onto the same show parameter as a Base64 string, so
        // readers of this form's parameters can get it without reloading.
        formShowParameter.setCustomParam("taskEntity", SerializationUtils.serializeToBase64(taskEntity));

        String taxCategoryIdStr =(String)formShowParameter.getCustomParam("taxCategoryIds");
        // A null or empty string gives no ids and therefore no tabs. Otherwise the value must be a
        // Base64-serialized Set of Long ids.
        Set<Long> taxCategoryIds = StringUtils.isEmpty(taxCategoryIdStr)? null : (Set<Long>) SerializationUtils.deSerializeFromBase64(taxCategoryIdStr);
        if(CollectionUtils.isEmpty(taxCategoryIds)){
            return new TabPageAp[0];
        }
        List<TaxCategoryEntity> taxCategoryList = queryTaxCategoryByIds(taxCategoryIds);
        if (CollectionUtils.isEmpty(taxCategoryList)) {
            return new TabPageAp[0];
        } else {
            if (tabByGroup()) {
                // LinkedHashMap keeps first-seen order, and categories arrive sorted by number, so
                // groups appear in the order of their lowest-numbered category. For example, C01
                // (group G2), C02 (G1), C03 (G2) give tabs G2, G1. Categories without a group are
                // dropped, so if none has a group the result is an empty array.
                Map<Long, TaxGroupEntity> groupMap = new LinkedHashMap<>();
                for (TaxCategoryEntity cat : taxCategoryList) {
                    TaxGroupEntity group = cat.getTaxGroup();
                    if (group != null && !groupMap.containsKey(group.getId())) {
                        groupMap.put(group.getId(), group);
                    }
                }
                List<TaxGroupEntity> groupList = new ArrayList<>(groupMap.values());
                return this.tabPageFromGroup(groupList);
            } else {
                return this.tabPageFromCat(taxCategoryList);
            }
        }
    }

    /**
     * True builds one tab per tax group and false one per category. It also picks the import or
     * export scene and the parameter name when the scheme picker opens.
     */
    protected abstract boolean tabByGroup();

    @Override
    protected Object tabFilterValue(String tabKey) {
        // An empty key falls back to 0 instead of reaching Long.parseLong; a non-numeric key
        // throws NumberFormatException.
        if (SWCStringUtils.isEmpty(tabKey)) {
            return 0;
        }
        return Long.parseLong(tabKey);
    }

    protected List<TaxCategoryEntity> queryTaxCategoryByIds(Set<Long> taxCategoryIds) {
        if(CollectionUtils.isEmpty(taxCategoryIds)){
            return Collections.emptyList();
        }
        // Returns an empty list for empty input or no matching rows, so callers never receive
        // null.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxcategory");
        QFilter filter = new QFilter("id", "in", taxCategoryIds);
        // Only the listed fields are loaded, ordered by category number. The group fields come
        // through the taxgroup reference, so no second query is needed.
        DynamicObject[] dyArr = helper.query("id,number,name,taxgroup.id,taxgroup.number,taxgroup.name,taxableitemname",
            new QFilter[] {filter}, "number asc");

        if (dyArr == null || dyArr.length == 0) {
            return Collections.emptyList();
        }
        List<TaxCategoryEntity> result = new ArrayList<>(dyArr.length);
        for (DynamicObject dy : dyArr) {
            DynamicObject groupDy = dy.getDynamicObject("taxgroup");
            TaxGroupEntity groupEntity = null;
            // A category with no group gets a null group, which getTabPage skips when grouping.
            if(groupDy != null){
                groupEntity = new TaxGroupEntity(groupDy.getLong("id"), groupDy.getString("number"), groupDy.getString("name"));
            }
            TaxCategoryEntity catEntity = new TaxCategoryEntity(dy.getLong("id"), dy.getString("number"), dy.getString("name"),
                dy.getString("taxableitemname"), groupEntity);
            // The raw row is kept on the entity so callers can reach fields beyond the
            // constructor's arguments.
            catEntity.setTaxCategoryDyn(dy);
            result.add(catEntity);
        }
        return result;
    }

    protected TabPageAp[] tabPageFromGroup(List<TaxGroupEntity> groupList) {
        TabPageAp[] result = new TabPageAp[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            TaxGroupEntity group = groupList.get(i);
            TabPageAp tabPageAp = new TabPageAp();
            // The key is the group id as text, which tabFilterValue parses back to a Long; the
            // array keeps the list's order.
            tabPageAp.setKey(String.valueOf(group.getId()));
            tabPageAp.setName(new LocaleString(group.getName()));
            tabPageAp.setBackColor("#ffffff");
            result[i] = tabPageAp;
        }
        return result;
    }

    protected TabPageAp[] tabPageFromCat(List<TaxCategoryEntity> catList) {
        TabPageAp[] result = new TabPageAp[catList.size()];
        for (int i = 0; i < catList.size(); i++) {
            TaxCategoryEntity categoryEntity = catList.get(i);
            TabPageAp tabPageAp = new TabPageAp();
            // Same key scheme as tabPageFromGroup, but with the category id, so the filter value
            // becomes a category id.
            tabPageAp.setKey(String.valueOf(categoryEntity.getId()));
            tabPageAp.setName(new LocaleString(categoryEntity.getName()));
            tabPageAp.setBackColor("#ffffff");
            result[i] = tabPageAp;
        }
        return result;
    }

    /**
     * 注册监听事件
     * @param event 事件
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Without this registration, click never receives events from the switchsch button.
        this.addClickListeners("switchsch");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("switchsch".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("hsas_taxinexscheme");
            Tab tab = this.getView().getControl("tabap");
            String tabKeyStr = tab.getCurrentTab();
            // When the tab control reports no current tab, the key falls back to the "curTab" show
            // parameter.
            if(SWCStringUtils.isEmpty(tabKeyStr)){
                tabKeyStr = (String)this.getView().getFormShowParameter().getCustomParam("curTab");
            }
            // Group tabs open the picker in the import scene with the group id. Category tabs open
            // it in the export scene with the category id.
            if (tabByGroup()) {
                parameter.setCustomParam("scenetype", TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode());
                parameter.setCustomParam("taxgroup", tabKeyStr);
            }else {
                parameter.setCustomParam("scenetype", TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode());
                parameter.setCustomParam("taxcategory", tabKeyStr);
            }
            // The "changescheme" action id ties the picker's close to the check in closedCallBack.
            parameter.setCloseCallBack(new CloseCallBack(this, "changescheme"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // 切换方案回调
        if ("changescheme".equals(actionId)) {
            Object defaultSchemeId = event.getReturnData();
            // Closing the picker without return data leaves the list as it is; any returned value
            // triggers a refresh.
            if (null != defaultSchemeId) {
                this.getView().invokeOperation("refresh");
            }
        }
    }

}
