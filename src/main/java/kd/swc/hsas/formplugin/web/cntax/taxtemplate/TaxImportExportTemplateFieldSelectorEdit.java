/*
 * Drives a field-picker dialog with three tabs from which the user picks columns for a tax import
 * or export template: salary items, items referenced through trdtaxfield, and employee tax query
 * fields. The sceneType custom parameter decides at bind time which tabs stay visible and which
 * one is filled first. Tab switches and search-box entries re-run the same show method, with an
 * optional filter text. Each show method reads candidates from the parent view's page cache, or
 * from TaxImportExportTemplateHelper when that cache is empty, drops entries the caller passed as
 * already selected, and rebuilds that tab's entry grid. On OK, the checked rows of the current tab
 * become maps that are returned to the parent view before the dialog closes.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.constants.TaxImportExportTemplateConstants;
import kd.swc.hsas.common.dto.TaxImportExportTemplateItemDTO;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 导入导出模板字段选择
 */

public final class TaxImportExportTemplateFieldSelectorEdit extends SWCDataBaseEdit
        implements TabSelectListener, SearchEnterListener, TaxImportExportTemplateConstants {

    private static final Log LOGGER = LogFactory.getLog(TaxImportExportTemplateFieldSelectorEdit.class);

    /**
     * Keys of the three tab pages. The same strings are compared against Tab.getCurrentTab() to
     * decide which grid a search or the OK button works on.
     */
    private static final String TRD_TAX_FIELD_PAGE = "trdtaxfieldpage";
    private static final String SALARY_ITEM_PAGE = "salaryitempage";
    private static final String EMPLOYEE_TAX_CN_PAGE = "employeetaxcnpage";
    private static final String KEY_TAB = "tabap";
    private static final String HSBS_EMPLOYEETAXCNQUERY_CACHE = "hsbs_employeetaxcnquery_cache";
    /**
     * Page-cache key on this dialog's own view, not the parent's. showEmployeeTaxCNPage stores
     * false here after its first fill, so later unfiltered visits to that tab skip the reload.
     */
    private static final String IS_EMPLOYEE_TAX_CN_SHOW_FIRST = "IS_EMPLOYEE_TAX_CN_SHOW_FIRST";
    private static final String EMPLOYEE_TAX_CN_ENTRY_ENTITY = "employeetaxcnentryentity";
    /**
     * Key of the search control whose Enter event reaches doSearch through search().
     */
    private static final String BTN_SEARCH = "btnsearch";
    private static final String KEY_FIELD_NAME = "fieldname";
    private static final String KEY_FIELD = "field";
    private static final String SALARY_ITEM_ENTRY_ENTITY = "salaryitementryentity";
    private static final String TRD_TAX_FIELD_ENTRY_ENTITY = "trdtaxfieldentryentity";
    private static final String KEY_SALARY_ITEM = "salaryitem";
    /**
     * Keys of the maps returned to the parent. Salary item rows carry id and number under the
     * salary keys, and trdtaxfield rows under the trdTaxField keys. Employee tax rows use
     * KEY_FIELD and KEY_FIELD_NAME instead.
     */
    private static final String SALARY_ITEM_ID = "salaryItemId";
    private static final String SALARY_ITEM_NUMBER = "salaryItemNumber";
    private static final String TRD_TAX_FIELD_ID = "trdTaxFieldId";
    private static final String TRD_TAX_FIELD_NUMBER = "trdTaxFieldnumber";


    @Override
    public void registerListener(EventObject ex) {
        super.registerListener(ex);
        // Only btnok and btncancel have a branch in click. The tab keys registered here fall to
        // the default branch, and tab changes are handled through tabSelected instead.
        this.addClickListeners("btnok", "btncancel", EMPLOYEE_TAX_CN_PAGE, TRD_TAX_FIELD_PAGE, SALARY_ITEM_PAGE);
        Tab tab = this.getView().getControl(KEY_TAB);
        tab.addTabSelectListener(this);
        Search search = this.getView().getControl(BTN_SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void search(SearchEnterEvent ex) {
        this.doSearch(ex);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Any failure while loading candidates is logged and rethrown as a KDBizException with an
        // empty error code and the cause's message.
        try {
            this.initPage();
        } catch (Exception ext) {
            LOGGER.error(ext);
            throw new KDBizException(ext, new ErrorCode("", ext.getMessage()));
        }

    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        // Each branch passes null as the filter, so switching tabs lists the full candidate set.
        // The employee tax tab is the exception: it returns early once it has been filled.
        String currentTab = evt.getTabKey();
        if (SWCStringUtils.equals(SALARY_ITEM_PAGE, currentTab)) {
            try {
                this.showSalaryItemPage(null);
            } catch (Exception ex) {
                LOGGER.error(ex);
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        } else if (SWCStringUtils.equals(EMPLOYEE_TAX_CN_PAGE, currentTab)) {
            try {
                this.showEmployeeTaxCNPage(null);
            } catch (Exception ex) {
                LOGGER.error(ex);
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        } else if (SWCStringUtils.equals(TRD_TAX_FIELD_PAGE, currentTab)) {
            try {
                this.showTrdTaxFieldPage(null);
            } catch (Exception ex) {
                LOGGER.error(ex);
                throw new KDBizException(ex, new ErrorCode("", ex.getMessage()));
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "btnok":
                this.clickOkBnt();
                break;
            case "btncancel":
                this.clickCancel();
                break;
            default:
                break;
        }
    }

    /**
     * Routes the search text to whichever tab is current. Any tab key other than the salary and
     * trdtaxfield pages falls through to the employee tax page.
     */
    private void doSearch(SearchEnterEvent event) {
        // A null or empty text means no filter on the salary and trdtaxfield pages. The employee
        // tax page checks only for null before its early return, so an empty non-null text makes
        // it reload its full list.
        String target = event.getText();
        Tab tab = this.getView().getControl(KEY_TAB);
        String currentTab = tab.getCurrentTab();
        if ("salaryitempage".equals(currentTab)) {
            this.showSalaryItemPage(target);
        }
        else if ("trdtaxfieldpage".equals(currentTab)) {
            this.showTrdTaxFieldPage(target);
        }
        else {
            this.showEmployeeTaxCNPage(target);
        }
    }

    private void initPage() {
        FormShowParameter prams = this.getView().getFormShowParameter();
        String sceneType = (String) prams.getCustomParam("sceneType");
        // Personal tax report export shows only the employee tax tab. Tax report import hides the
        // salary item tab and opens the trdtaxfield tab. Every other scene, including a null
        // sceneType, hides the trdtaxfield tab and opens the salary item tab.
        if (SWCStringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode())) {
            this.getView().setVisible(false, TRD_TAX_FIELD_PAGE, SALARY_ITEM_PAGE);
            this.showEmployeeTaxCNPage(null);
        } else if (SWCStringUtils.equals(sceneType, TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode())) {
            this.getView().setVisible(false, SALARY_ITEM_PAGE);
            this.showTrdTaxFieldPage(null);
        } else {
            this.getView().setVisible(false, TRD_TAX_FIELD_PAGE);
            this.showSalaryItemPage(null);
        }
    }

    /**
     * Builds one map per checked row of the current tab and returns the list to the parent. With
     * no row checked it only shows a tip, returns early, and keeps the dialog open.
     */
    private void clickOkBnt() {

        Tab tab = this.getView().getControl(KEY_TAB);
        String currentTab = tab.getCurrentTab();
        List<Map<String, Object>> returnMapList = new ArrayList(10);
        if (SALARY_ITEM_PAGE.equals(currentTab)) {
            EntryGrid entryGrid = this.getView().getControl(SALARY_ITEM_ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // 未勾选任何行时给出提示
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行。", "TaxImportExportTemplateFieldSelectorEdit_0", "swc-hsas-formplugin"));
                return;
            } else {
                // 将选中的数据返回主界面
                for (int selectRow : selectRows) {
                    // The selected grid index is used directly as an index into the model's entry
                    // collection. Values are read through the salaryitem reference, so name, id
                    // and number come from the referenced salary item.
                    DynamicObject selectOvDy = this.getModel().getEntryEntity(SALARY_ITEM_ENTRY_ENTITY).get(selectRow);
                    if (null != selectOvDy) {
                        String name = selectOvDy.getString(KEY_SALARY_ITEM + "." + "name");
                        // getLong gives a primitive here, so the map always holds a boxed Long,
                        // never null.
                        long primaryKeyValue = selectOvDy.getLong(KEY_SALARY_ITEM + "." + "id");
                        String salaryItemNumber  = selectOvDy.getString(KEY_SALARY_ITEM + "." + "number");
                        Map<String, Object> map = new HashMap(16);
                        map.put(KEY_FIELD_NAME, name);
                        map.put(SALARY_ITEM_ID, primaryKeyValue);
                        map.put(SALARY_ITEM_NUMBER,salaryItemNumber);
                        returnMapList.add(map);
                    }
                }
            }
        } else if (EMPLOYEE_TAX_CN_PAGE.equals(currentTab)) {
            EntryGrid entryGrid = this.getView().getControl(EMPLOYEE_TAX_CN_ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // 未勾选任何行时给出提示
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行。", "FieldSelectorEdit_0", "swc-hsas-formplugin"));
                return;
            } else {
                // 将选中的数据返回主界面
                for (int selectRow : selectRows) {
                    DynamicObject selectOvDy = this.getModel().getEntryEntity(EMPLOYEE_TAX_CN_ENTRY_ENTITY).get(selectRow);
                    // Rows with a blank field alias are skipped. The returned list can therefore
                    // be shorter than the selection, or even empty, and it is still returned and
                    // the dialog closed.
                    if (!(StringUtils.isNotBlank(selectOvDy.getString(KEY_FIELD)))) {
                        continue;
                    }
                    String field = selectOvDy.getString(KEY_FIELD);
                    String name = selectOvDy.getString(KEY_FIELD_NAME);
                    Map<String, Object> map = new HashMap(16);
                    map.put(KEY_FIELD_NAME, name);
                    map.put(KEY_FIELD, field);
                    returnMapList.add(map);
                }
            }
        } else {
            // Any current tab other than the salary and employee tax pages is read as the
            // trdtaxfield grid.
            EntryGrid entryGrid = this.getView().getControl(TRD_TAX_FIELD_ENTRY_ENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            // 未勾选任何行时给出提示
            if (selectRows.length == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择一行。", "FieldSelectorEdit_0", "swc-hsas-formplugin"));
                return;
            } else {
                // 将选中的数据返回主界面
                for (int selectRow : selectRows) {
                    DynamicObject selectOvDy = this.getModel().getEntryEntity(TRD_TAX_FIELD_ENTRY_ENTITY).get(selectRow);
                    if (null != selectOvDy) {
                        // Assigned to a Long, so the map entry under TRD_TAX_FIELD_ID is boxed
                        // just like the salary item id.
                        Long trdTaxFieldId = selectOvDy.getLong("trdtaxfield" + "." + "id");
                        String name = selectOvDy.getString("trdtaxfield" + "." + "name");
                        String trdTaxFieldNumber  = selectOvDy.getString("trdtaxfield" + "." + "number");
                        Map<String, Object> map = new HashMap(16);
                        map.put(KEY_FIELD_NAME, name);
                        map.put(TRD_TAX_FIELD_ID, trdTaxFieldId);
                        map.put(TRD_TAX_FIELD_NUMBER,trdTaxFieldNumber);
                        returnMapList.add(map);
                    }
                }
            }
        }
        // The parent receives a List of maps in the order given by getSelectRows, and only then is
        // the dialog closed.
        this.getView().returnDataToParent(returnMapList);
        this.getView().close();
    }

    private void clickCancel() {
        this.getView().close();
    }


    /**
     * Activates the salary tab first so that the grid being refilled is the visible one, even when
     * the call comes from a search.
     */
    private void showSalaryItemPage(String target) {
        Tab tab = (Tab)this.getControl(KEY_TAB);
        tab.activeTab(SALARY_ITEM_PAGE);
        FormShowParameter prams = this.getView().getFormShowParameter();
        String taxCategoryIdJson = (String)prams.getCustomParam("taxCategoryId");
        // taxCategoryId is read as a JSON string and deserialized on every call, even when the
        // cached list means it is never used.
        Set<Long> taxCategoryIds = SerializationUtils.fromJsonString(taxCategoryIdJson, Set.class);
        String sceneType = (String)prams.getCustomParam("sceneType");
        // selectedSalaryItemIds lists the ids the template already holds. When the parameter is
        // absent or empty, the set stays empty and nothing is excluded.
        String selectedSalaryItemIdsStr = (String)prams.getCustomParam("selectedSalaryItemIds");
        Set<Long> selectedSalaryItemIds = new HashSet();
        if (SWCStringUtils.isNotEmpty(selectedSalaryItemIdsStr)) {
            selectedSalaryItemIds = SerializationUtils.fromJsonString(selectedSalaryItemIdsStr, Set.class);
        }

        // The cache is read from the parent view, so a list stored there under this key is reused
        // on every tab switch and search instead of being fetched from the helper again.
        SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
        String salaryItemsCache = (String)parentPageCache.get("tax_template_salary_item_cache", String.class);
        List<TaxImportExportTemplateItemDTO> salaryItems;
        if (SWCStringUtils.isNotEmpty(salaryItemsCache)) {
            salaryItems = JSON.parseArray(salaryItemsCache, TaxImportExportTemplateItemDTO.class);
        } else {
            salaryItems = TaxImportExportTemplateHelper.getSalaryItems(taxCategoryIds, sceneType);
        }

        List<TaxImportExportTemplateItemDTO> insertSalaryItems = new ArrayList(10);
        if (SWCStringUtils.isNotEmpty(target)) {
            Iterator<TaxImportExportTemplateItemDTO> iterator = salaryItems.iterator();

            while(iterator.hasNext()) {
                TaxImportExportTemplateItemDTO salaryItem = iterator.next();
                // Keeps an item if the target is a case-sensitive substring of its name or number.
                // For example, target "Tax" keeps an item numbered "Tax01" but not one named only
                // "tax". StringUtils.contains returns false for a null name or number.
                boolean containTarget = StringUtils.contains(salaryItem.getName(), target) || StringUtils.contains(salaryItem.getNumber(), target);
                if (containTarget) {
                    insertSalaryItems.add(salaryItem);
                }
            }
        } else {
            // Without a filter, the list is passed on unchanged. Items already selected are
            // removed later, in insertSalaryItemEntry.
            insertSalaryItems = salaryItems;
        }

        this.insertSalaryItemEntry(insertSalaryItems, selectedSalaryItemIds);
    }

    /**
     * Replaces all rows of the salary grid with one row per item whose id is not in
     * selectedSalaryItemIds.
     */
    private void insertSalaryItemEntry(List<TaxImportExportTemplateItemDTO> salaryItems, Set<Long> selectedSalaryItemIds) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(SALARY_ITEM_ENTRY_ENTITY);
        if (null != entryEntity) {
            // Existing rows are cleared first so that a new search or tab visit replaces the
            // previous result instead of appending to it.
            this.getModel().deleteEntryData(SALARY_ITEM_ENTRY_ENTITY);
            this.getView().updateView(SALARY_ITEM_ENTRY_ENTITY);
        }

        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int entryentityIndex = 0;
        // beginInit and endInit bracket the batch creation of rows and must stay paired around
        // batchCreateNewEntryRow.
        model.beginInit();
        // 初始化valueSetter
        TableValueSetter vs = new TableValueSetter();
        Iterator<TaxImportExportTemplateItemDTO> iterator = salaryItems.iterator();
        while(iterator.hasNext()) {
            TaxImportExportTemplateItemDTO salaryItem = iterator.next();
            if (!selectedSalaryItemIds.contains(salaryItem.getId())) {
                // Only the salaryitem reference id is set on each row. entryentityIndex counts the
                // rows added, not the items read, so skipped items leave no gaps. For example,
                // items 5, 6 and 7 with 6 already selected give row 0 holding 5 and row 1 holding
                // 7.
                TableValueSetter addValueSetter = vs.addRow();
                addValueSetter.set("salaryitem", salaryItem.getId(), new int[]{entryentityIndex});
                ++entryentityIndex;
            }
        }
        model.batchCreateNewEntryRow(SALARY_ITEM_ENTRY_ENTITY, vs);// 将赋值完成的分录数据写入模型对象，实现数据填充
        model.endInit();
        this.getView().updateView(SALARY_ITEM_ENTRY_ENTITY);// 刷新分录

    }

    /**
     * Same rebuild as insertSalaryItemEntry, applied to the trdtaxfield grid: clear the grid, then
     * add one row per id not yet selected, inside an init bracket.
     */
    private void insertTrdTaxFileItemEntry(List<TaxImportExportTemplateItemDTO> trdTaxFieldItems, Set<Long> selectedTrdTaxFieldIds) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(TRD_TAX_FIELD_ENTRY_ENTITY);
        if (null != entryEntity) {
            this.getModel().deleteEntryData(TRD_TAX_FIELD_ENTRY_ENTITY);
            this.getView().updateView(TRD_TAX_FIELD_ENTRY_ENTITY);
        }
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        int entryentityIndex = 0;
        model.beginInit();
        // 初始化valueSetter
        TableValueSetter vs = new TableValueSetter();
        Iterator<TaxImportExportTemplateItemDTO> iterator = trdTaxFieldItems.iterator();
        while(iterator.hasNext()) {
            TaxImportExportTemplateItemDTO item = iterator.next();
            if (!selectedTrdTaxFieldIds.contains(item.getId())) {
                TableValueSetter addValueSetter = vs.addRow();
                // Row index advances only for added rows, exactly as in the salary grid.
                addValueSetter.set("trdtaxfield", item.getId(), new int[]{entryentityIndex});
                ++entryentityIndex;
            }
        }
        model.batchCreateNewEntryRow(TRD_TAX_FIELD_ENTRY_ENTITY, vs);// 将赋值完成的分录数据写入模型对象，实现数据填充
        model.endInit();
        this.getView().updateView(TRD_TAX_FIELD_ENTRY_ENTITY);// 刷新分录
    }

    private void showEmployeeTaxCNPage(String target) {
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        // isFirst is null before the first fill, so the early return below fires only after a
        // completed fill has stored false.
        Boolean isFirst = (Boolean) pageCache.get(IS_EMPLOYEE_TAX_CN_SHOW_FIRST, Boolean.class);

        Tab tab = (Tab)this.getControl(KEY_TAB);
        tab.activeTab("employeetaxcnpage");

        // 已加载过且无搜索条件时不再重复加载
        if (Boolean.FALSE.equals(isFirst) && target == null) {
            return;
        }

        // 查询个税字段缓存是否存在
        SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
        // The parent's cached JSON is parsed when it is present; a blank cache triggers a query
        // through the helper.
        String taxFileCache = (String)parentPageCache.get("employee_tax_cn_query_field_cache", String.class);
        List<QuerySelectField> employeeTaxCNFields;
        if (StringUtils.isBlank(taxFileCache)) {
            employeeTaxCNFields = TaxImportExportTemplateHelper.queryTaxFileFields();
        } else {
            employeeTaxCNFields = JSON.parseArray(taxFileCache, QuerySelectField.class);
        }
        FormShowParameter prams = this.getView().getFormShowParameter();
        String selectedFields = (String) prams.getCustomParam("selectedEmployeeTaxCNQueryFields");
        // Holds the field aliases the template already uses. Rows whose alias appears in it are
        // not added to the grid.
        Set<String> selectedTrdTaxFieldIds = new HashSet<>(16);
        if (SWCStringUtils.isNotEmpty(selectedFields)) {
            selectedTrdTaxFieldIds = SerializationUtils.fromJsonString(selectedFields, Set.class);
        }

        List<QuerySelectField> insertEmployeeTaxCNFields = new ArrayList(10);
        if (SWCStringUtils.isNotEmpty(target)) {
            for (QuerySelectField employeeTaxCNField : employeeTaxCNFields) {
                // Matches only on the display name, case-sensitively. Aliases are not searched.
                boolean containTarget = StringUtils.contains(employeeTaxCNField.getDisplayName(), target);
                if (containTarget) {
                    insertEmployeeTaxCNFields.add(employeeTaxCNField);
                }
            }
        } else {
            insertEmployeeTaxCNFields = employeeTaxCNFields;
        }

        this.insertEmployeeTaxCNPageEntry(insertEmployeeTaxCNFields, selectedTrdTaxFieldIds);
        // The flag is stored only after the grid is filled. If loading throws, it stays unset and
        // the next visit to the tab tries again.
        pageCache.put(IS_EMPLOYEE_TAX_CN_SHOW_FIRST, false);
    }

    private void showTrdTaxFieldPage(String target) {
        Tab tab = (Tab) this.getControl(KEY_TAB);
        // Activates the trdtaxfield tab before loading, just as showSalaryItemPage does for its
        // own tab.
        tab.activeTab("trdtaxfieldpage");
        FormShowParameter prams = this.getView().getFormShowParameter();
        String taxCategoryIdJson = (String) prams.getCustomParam("taxCategoryId");
        Set<Long> taxCategoryIds = SerializationUtils.fromJsonString(taxCategoryIdJson, Set.class);
        String sceneType = (String) prams.getCustomParam("sceneType");
        // An absent or empty selectedTrdTaxFieldIds parameter leaves an empty set, so every
        // candidate gets a row.
        String selectedTrdTaxFieldIdsStr = (String)prams.getCustomParam("selectedTrdTaxFieldIds");
        Set<Long> selectedTrdTaxFieldIds = new HashSet<>();
        if (SWCStringUtils.isNotEmpty(selectedTrdTaxFieldIdsStr)) {
            selectedTrdTaxFieldIds = SerializationUtils.fromJsonString(selectedTrdTaxFieldIdsStr, Set.class);
        }

        SWCPageCache parentPageCache = new SWCPageCache(this.getView().getParentView());
        // Uses its own cache key on the parent view; a blank value falls back to
        // TaxImportExportTemplateHelper.trdTaxFieldItems.
        String trdTaxFileCache = (String) parentPageCache.get("tax_template_trd_tax_field_item_cache", String.class);
        List<TaxImportExportTemplateItemDTO> trdTaxFieldItems;
        if (SWCStringUtils.isNotEmpty(trdTaxFileCache)) {
            trdTaxFieldItems = JSON.parseArray(trdTaxFileCache, TaxImportExportTemplateItemDTO.class);
        } else {
            trdTaxFieldItems = TaxImportExportTemplateHelper.trdTaxFieldItems(taxCategoryIds, sceneType);
        }

        List<TaxImportExportTemplateItemDTO> insertTrdTaxFieldItems = new ArrayList(10);
        if (SWCStringUtils.isNotEmpty(target)) {
            Iterator<TaxImportExportTemplateItemDTO> iterator = trdTaxFieldItems.iterator();
            while (iterator.hasNext()) {
                TaxImportExportTemplateItemDTO trdTaxFieldItem = iterator.next();
                // Same case-sensitive substring test on name or number as the salary item filter.
                boolean containTarget = StringUtils.contains(trdTaxFieldItem.getName(), target) || StringUtils.contains(trdTaxFieldItem.getNumber(), target);
                if (containTarget) {
                    insertTrdTaxFieldItems.add(trdTaxFieldItem);
                }
            }
        } else {
            insertTrdTaxFieldItems = trdTaxFieldItems;
        }
        // Ids already selected are removed inside insertTrdTaxFileItemEntry, not here.
        this.insertTrdTaxFileItemEntry(insertTrdTaxFieldItems, selectedTrdTaxFieldIds);
    }

    /**
     * Unlike the other two grids, this one adds rows one at a time with createNewEntryRow and
     * setValue, without an init bracket.
     */
    private void insertEmployeeTaxCNPageEntry(List<QuerySelectField> selectFields, Set<String> selectedFields) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(EMPLOYEE_TAX_CN_ENTRY_ENTITY);
        if (null != entryEntity) {
            this.getModel().deleteEntryData(EMPLOYEE_TAX_CN_ENTRY_ENTITY);
            this.getView().updateView(EMPLOYEE_TAX_CN_ENTRY_ENTITY);
        }
        IDataModel model = this.getModel();
        for (QuerySelectField field : selectFields) {
            // A null set excludes nothing; otherwise a field whose alias is already selected gets
            // no row.
            if (null != selectedFields && selectedFields.contains(field.getAlias())) {
                continue;
            }
            int index = model.createNewEntryRow(EMPLOYEE_TAX_CN_ENTRY_ENTITY);
            String alias = field.getAlias();
            // The grid shows the locale value of the display name, while the alias is stored in
            // KEY_FIELD and is what the OK button returns.
            String displayName = field.getLocaleDisplayName().getLocaleValue();
            this.getModel().setValue(KEY_FIELD_NAME, displayName, index);
            this.getView().updateView(KEY_FIELD_NAME, index);
            this.getModel().setValue(KEY_FIELD, alias, index);
        }

    }

}
