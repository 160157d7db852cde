/*
 * Drives the tax import/export template list. Before a page is shown, it loads the templates
 * behind the visible rows and fills the display-only "scenesearch" column with a scene name from
 * the helper. When the list is filtered, it rewrites conditions on scene properties so that a
 * search on "scenesearch" matches tax group names, tax category names and scene codes. A localized
 * scene name typed by the user is turned into its scene code. beforeDoOperation writes "opType"
 * ("new" or "copy") into the page cache, and beforeShowBill reads and removes it to choose the
 * form and the status to open.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.constants.TaxImportExportTemplateConstants;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.ArrayUtils;

/**
 * 模版列表
 */
public final class TaxImportExportTemplateListPlugin extends SWCDataBaseList implements TaxImportExportTemplateConstants {

    /**
     * Fetches the templates for all rows on the current page in one query and maps them by id, so
     * each row is looked up without a query of its own. A row is only given a "scenesearch" value
     * when the helper returns a non-empty name; otherwise the row keeps what it had.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection coll = evt.getPageData();
        if (CollectionUtils.isEmpty(coll)) {
            return;
        }
        // 取所有行的主键id
        Set<Long> ids = coll.stream().map(row -> row.getLong("id")).collect(Collectors.toSet());
        DynamicObject[] dynamicObjects = queryTemplates(ids, null);

        // If none of the page's ids load, no row is touched.
        if (ArrayUtils.isEmpty(dynamicObjects)) {
            return;
        }
        // The merge function keeps the later object when an id appears twice, so toMap cannot fail
        // on a duplicate key.
        Map<Long, DynamicObject> map = Arrays.stream(dynamicObjects)
                .collect(Collectors.toMap(object -> object.getLong("id"), Function.identity(), (first, second) -> second));

        for (DynamicObject dy : coll) {
            DynamicObject dynamicObject = map.get(dy.getLong("id"));
            String sceneName = TaxImportExportTemplateHelper.getTaxImportExportTemplateSceneName(dynamicObject);
            if (SWCStringUtils.isNotEmpty(sceneName)) {
                dy.set("scenesearch", sceneName);
            }
        }
    }

    /**
     * Walks the top-level filters and lets setSceneFilter rewrite those on scene properties. A
     * filter can be dropped through the iterator, and new filters go into a separate list. That
     * list is appended only after the loop, so the list being walked is never changed except
     * through its own iterator.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        // 对列表过滤条件根据字段进行智能匹配
        List<QFilter> qFilters = evt.getQFilters();
        final List<QFilter> list = new ArrayList<>(16);
        for (Iterator iterator = qFilters.iterator(); iterator.hasNext(); ) {
            QFilter qFilter = (QFilter) iterator.next();
            // 当qFilter为null时，所有的过滤条件已经遍历完成，跳出循环
            if (null==qFilter) {
                break;
            }
            setSceneFilter(qFilter,iterator,list);
        }

        if (!CollectionUtils.isEmpty(list)) {
            qFilters.addAll(list);
        }
    }

    /**
     * Recurses into nested filters whose property contains "scene". It passes the nest iterator so
     * that extractedFilter can drop that nest, while any filters it creates still go into the
     * shared top-level list. If every nest was removed, the nests are cleared and the method
     * returns without testing this filter's own property. Otherwise each remaining nest is added
     * back at the front with its original operator.
     */
    private void setSceneFilter(QFilter qFilter , Iterator iterator,List<QFilter> qFilters){
        final List<QFilter.QFilterNest> nests = qFilter.getNests(true);
        if (!CollectionUtils.isEmpty(nests)) {
            for (Iterator nestIterator = nests.iterator(); nestIterator.hasNext();) {
                QFilter.QFilterNest next = (QFilter.QFilterNest) nestIterator.next();
                if (next != null && next.getFilter().getProperty().contains("scene")) {
                    setSceneFilter(next.getFilter(),nestIterator,qFilters);
                }
            }
            if (CollectionUtils.isEmpty(nests)) {
                qFilter.clearNests();
                return;
            }
            for (final QFilter.QFilterNest nest2 : nests) {
                qFilter.addFirstNest(nest2.getFilter(), nest2.getOp());
            }
        }
        // The substring test matches "scene" as well as "scenesearch", and any other property name
        // that contains it.
        if (qFilter.getProperty().contains("scene")) {
            extractedFilter(qFilter, iterator, qFilters);
        }
    }

    /**
     * Chooses a rewrite by comparison type. "is not null" drops the condition. "is null" replaces
     * it with three is-null filters on scene, taxgroup.name and taxcategory.name. An empty value
     * only renames "scenesearch" to "scene". Any other value is renamed to "taxgroup.name", then
     * ORed with "taxcategory.name" and, where the text matches a localized scene name, with a
     * scene-code filter.
     */
    private void extractedFilter(QFilter qFilter, Iterator iterator, List<QFilter> qFilters) {
        String compareType = qFilter.getCP();
        Object qValue = qFilter.getValue();
        switch (compareType) {
            case "is not null":
                iterator.remove();
                break;
            case "is null":
                QFilter sceneFilter1 = new QFilter("scene", compareType, Boolean.TRUE);
                qFilters.add(sceneFilter1);
                QFilter taxGroupFilter = new QFilter("taxgroup.name", compareType, Boolean.TRUE);
                qFilters.add(taxGroupFilter);
                QFilter taxcategoryFilter = new QFilter("taxcategory.name", compareType, Boolean.TRUE);
                qFilters.add(taxcategoryFilter);
                iterator.remove();
                break;
            default:
                // The identity test against the QEmptyValue marker separates an empty search from
                // a real value.
                if (QEmptyValue.value == qValue) {
                    String property = qFilter.getProperty();
                    String newProperty = property.replace("scenesearch", "scene");
                    qFilter.__setProperty(newProperty);
                } else {
                    String property = qFilter.getProperty();
                    String newProperty = property.replace("scenesearch", "taxgroup.name");
                    qFilter.__setProperty(newProperty);

                    Object value = qFilter.getValue();
                    QFilter filter = new QFilter("taxcategory.name", compareType, value);
                    qFilter.or(filter);
                    // 个税申报
                    final String exportPersonStr = TaxImportExportTemplateSceneEnums.TAX_PERSON_REPORT.getI18nName().loadKDString();
                    // 专项附加扣除导入
                    final String importSpecialAdditionalStr = TaxImportExportTemplateSceneEnums.TAX_DEDUCT_IMPORT.getI18nName().loadKDString();

                    // A null value returns here after the tax group and tax category rewrite is
                    // already in place, so only the scene-code match is skipped.
                    if (null == value) {
                        return;
                    }
                    // List values are handled element by element. Each string loses its "%"
                    // characters and is tested for containment in both names. One element can add
                    // both codes, and the collected codes go into a single scene filter that
                    // reuses the original comparison type.
                    if (value instanceof List) {
                        List<String> list = new ArrayList<>(10);
                        ((List) value).forEach(key -> {
                            if (null != key && key instanceof String) {
                                String keyText = ((String) key).replaceAll("%", "");
                                String sceneCode = null;
                                if (exportPersonStr.contains(keyText)) {
                                    sceneCode = TaxImportExportTemplateSceneEnums.TAX_PERSON_REPORT.getCode();
                                    list.add(sceneCode);
                                }
                                if (importSpecialAdditionalStr.contains(keyText)) {
                                    sceneCode = TaxImportExportTemplateSceneEnums.TAX_DEDUCT_IMPORT.getCode();
                                    list.add(sceneCode);
                                }
                            }
                        });
                        if (!CollectionUtils.isEmpty(list)) {
                            QFilter sceneFilter = new QFilter("scene", compareType, list);
                            qFilter.or(sceneFilter);
                        }
                    } else if (value instanceof String) {
                        // The value is trimmed before the wildcards are removed, so the pattern
                        // checks below see the trimmed text. If both names contain the search
                        // text, the later assignment wins and the deduction-import scene is used.
                        String valueStr = (String) value;
                        valueStr = valueStr.trim();
                        String searchText = valueStr.replaceAll("%", "");

                        String loadKDString = "";
                        String scene = null;

                        if (exportPersonStr.contains(searchText)) {
                            loadKDString = exportPersonStr;
                            scene = TaxImportExportTemplateSceneEnums.TAX_PERSON_REPORT.getCode();
                        }
                        if (importSpecialAdditionalStr.contains(searchText)) {
                            loadKDString = importSpecialAdditionalStr;
                            scene = TaxImportExportTemplateSceneEnums.TAX_DEDUCT_IMPORT.getCode();
                        }

                        // An empty result means neither localized name contains the search text,
                        // so no scene condition is added.
                        if (StringUtils.isEmpty(loadKDString)) {
                            return;
                        }
                        // demo:%清场%
                        if (valueStr.startsWith("%") && valueStr.endsWith("%")) {
                            QFilter sceneFilter = new QFilter("scene", compareType, scene);
                            qFilter.or(sceneFilter);
                        } else if (loadKDString.startsWith(searchText) && !valueStr.startsWith("%") && valueStr.endsWith("%")) {
                            // demo:清场%
                            QFilter sceneFilter = new QFilter("scene", compareType, scene);
                            qFilter.or(sceneFilter);
                        } else if (loadKDString.endsWith(searchText) && valueStr.startsWith("%") && !valueStr.endsWith("%")) {
                            // demo:%场
                            QFilter sceneFilter = new QFilter("scene", compareType, scene);
                            qFilter.or(sceneFilter);
                        } else if (valueStr.equals(loadKDString)) {
                            // demo:清场
                            QFilter sceneFilter = new QFilter("scene", compareType, scene);
                            qFilter.or(sceneFilter);
                        }
                    }
                }

                break;
        }

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent args) {
        setTemplateViewParam(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        IListView listView = (IListView) this.getView();
        ListSelectedRowCollection selectedRows = listView.getSelectedRows();
        switch (key) {
            case "copy":
                beforeCopyDo(args, selectedRows);
                break;
            case "new":
                IPageCache pageCache = this.getPageCache();
                pageCache.put("opType", "new");
                break;
            default:
                break;
        }

    }

    /**
     * Copy needs exactly one selected row. With none or several, the user is notified and the
     * operation is cancelled before opType is written, so beforeShowBill never sees "copy" for a
     * rejected copy.
     */
    private void beforeCopyDo(BeforeDoOperationEventArgs args, ListSelectedRowCollection selectedRows) {
        if (CollectionUtils.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager
                    .loadKDString("请选中一行再进行操作。", "TaxImportExportTemplateListPlugin_0", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        if (selectedRows.size() > 1) {
            this.getView().showErrorNotification(ResManager
                    .loadKDString("不支持批量复制，请重新选择数据。", "TaxImportExportTemplateListPlugin_1", "swc-hsas-formplugin"));
            args.setCancel(true);
            return;
        }

        IPageCache pageCache = this.getPageCache();
        pageCache.put("opType", "copy");
    }

    /**
     * A plain new (ADDNEW status with opType "new") keeps the default form and only clears the
     * cache entry. Every other open, including copy and opening an existing row, is redirected to
     * "hsas_taxtemplateview". opType is removed on every path, so a stale value cannot affect the
     * next form opened from this list.
     */
    private void setTemplateViewParam(BeforeShowBillFormEvent args) {
        BillShowParameter showParameter = (BillShowParameter) args.getParameter();
        OperationStatus operStatus = showParameter.getStatus();
        IPageCache pageCache = this.getPageCache();
        String opType = pageCache.get("opType");
        if (OperationStatus.ADDNEW.equals(operStatus) && "new".equals(opType)) {
            pageCache.remove("opType");
            return;
        }

        showParameter.setFormId("hsas_taxtemplateview");
        // 设置状态，预置数据查看，非预置数据编辑
        OperationStatus setStatus = setStatus(showParameter.getPkId(), opType);
        showParameter.setStatus(setStatus);
        pageCache.remove("opType");
    }

    /**
     * A copy always opens as ADDNEW. Otherwise the record's "issyspreset" flag is read by primary
     * key, and a preset record opens as VIEW while any other record opens as EDIT.
     */
    private OperationStatus setStatus(Object pkId, String opType) {
        if ("copy".equals(opType)) {
            return OperationStatus.ADDNEW;
        } else {
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
            DynamicObject dy = helper.queryOne("issyspreset", pkId);
            boolean isSysPreset = dy.getBoolean("issyspreset");
            if (isSysPreset) {
                return OperationStatus.VIEW;
            } else {
                return OperationStatus.EDIT;
            }
        }
    }

    /**
     * Loads only the listed properties for the given ids. statusFilter is ANDed to the id filter
     * when it is not null; the only caller passes null, so it filters by id alone.
     */
    private DynamicObject[] queryTemplates(final Set<Long> pkSet, final QFilter statusFilter) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
        String selectProperties = "enable,templatetype,scenetype,scene,taxgroup.id,taxcategory.id";
        QFilter pkFilter = new QFilter("id", "in", pkSet);
        if (statusFilter != null) {
            pkFilter.and(statusFilter);
        }
        QFilter[] filters = {pkFilter};
        return helper.load(selectProperties, filters);
    }


}
