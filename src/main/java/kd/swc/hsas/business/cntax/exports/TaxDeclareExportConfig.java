/*
 * Everything one tax declaration export run needs, shared by its two steps: the records to export
 * (in the list's sort order), the export template's columns, the progress dialog's view (whose page
 * cache carries the progress) and custom options such as markComplete. The "prepareData" step fills
 * the rows and the "exportdata" step writes them.
 */
package kd.swc.hsas.business.cntax.exports;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;

import org.apache.commons.lang3.StringUtils;

public class TaxDeclareExportConfig {
    /** Column key prefix of a salary item column; the rest of the key is the item id. */
    public static final String ITEM_PREFIX = "item:";
    private final List<Long> pkIds;
    private final Long templateId;
    private final IFormView view;
    private final Map<String, Object> customParam = new HashMap<>(4);
    private final List<String> fieldKeys = new ArrayList<>(16);
    private final List<String> titles = new ArrayList<>(16);
    private final List<List<String>> rows = Collections.synchronizedList(new ArrayList<>());
    private String orderBy;
    private volatile boolean prepared;

    public TaxDeclareExportConfig(List<Long> pkIds, Long templateId, IFormView view) {
        this.pkIds = pkIds;
        this.templateId = templateId;
        this.view = view;
    }

    /**
     * Takes the template's exported rows in entry order: an employee field by its key, a salary item
     * as ITEM_PREFIX plus its id, each with its export column title.
     */
    public void initExportFields() {
        DynamicObject template = TaxImportExportTemplateHelper.getTaxTemplateById(templateId, null);
        if (template == null) {
            return;
        }
        for (DynamicObject entry : template.getDynamicObjectCollection("entryentity")) {
            if (!entry.getBoolean("isexport")) {
                continue;
            }
            DynamicObject item = entry.getDynamicObject("salaryitem");
            String key = item != null ? ITEM_PREFIX + item.getLong("id") : entry.getString("field");
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            fieldKeys.add(key);
            titles.add(entry.getString("exportfield"));
        }
    }

    public List<Long> getPkIds() {
        return pkIds;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public IFormView getView() {
        return view;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public List<String> getFieldKeys() {
        return fieldKeys;
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<List<String>> getRows() {
        return rows;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void setPrepared(boolean prepared) {
        this.prepared = prepared;
    }
}
