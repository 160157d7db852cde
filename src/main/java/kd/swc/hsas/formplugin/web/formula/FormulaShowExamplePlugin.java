/*
 * Shows a read-only list of sample payroll formulas and displays the selected sample's content in
 * a custom editor control. Before data binding, the entry grid is filled from
 * FormulaExampleHelper, and then the first row's formula is shown. Clicking a row sends that row's
 * formula content to the same editor. The editor key map is fetched once, stored as JSON in the
 * page cache and reused on every later editor update.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.config.client.util.JSONUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hsas.business.formula.helper.FormulaExampleHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.exception.ExceptionUtils;

/**
 *算薪公式
 */
public final class FormulaShowExamplePlugin extends SWCDataBaseEdit
    implements RowClickEventListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 分录点击
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Row clicks on the grid call entryRowClick on this plugin, which replaces the editor
        // content.
        entryGrid.addRowClickListener(this);
    }

    private static final Log logger = LogFactory.getLog(FormulaShowExamplePlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The order matters: initExampleEditor reads row 0 of the entry, so the list has to be
        // filled first or the editor would stay blank.
        initExampleList();
        initExampleEditor();
    }

    /**
     * 单据分录行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Clicks are handled only for the grid keyed "entryentity".
        if (SWCStringUtils.equals("entryentity", entryGrid.getKey())) {
            // 获取选中行的数据
            DynamicObject matchFormula = entryGrid.getEntryData().getDataEntitys()[evt.getRow()];
//加载案例数据
            setExampleEditor(matchFormula.getString("formulacontent"));
        }
    }

    /**
     * 展示公式案例列表
     */
    private void initExampleList() {

        addFormulaExampleEntry(FormulaExampleHelper.getAllFormulaExample());

    }

    /**
     * 给Form的分录控件entry赋值
     *
     * @param formulaExampleList 案例公式配置的map
     */
    private void addFormulaExampleEntry(List<Map<String, String>> formulaExampleList) {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();

        // beginInit and endInit wrap the batch row creation so the rows are loaded as initial data
        // in one step.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // The four fields are declared in the same order as the values passed to addRow below, so
        // each value lands in its own column.
        setter.addField("name");
        setter.addField("description");
        setter.addField("formulacontent");
        setter.addField("level");
        for (Map<String, String> formulaExample : formulaExampleList) {
            setter.addRow(formulaExample.get("name"), formulaExample.get("description"),
                formulaExample.get("formulacontent"), formulaExample.get("level"));
        }
        // Every example becomes one new row in "entryentity", in the order the helper returned
        // them.
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
    }

    /**
     * 初始化示例编辑控件
     */
    private void initExampleEditor() {
        DynamicObjectCollection entryEntity =
            (DynamicObjectCollection)this.getModel().getEntryEntity("entryentity");
        // With no examples the editor gets no data at all; otherwise the first formula is
        // preselected.
        if (CollectionUtils.isNotEmpty(entryEntity)) {
            setExampleEditor(entryEntity.get(0).getString("formulacontent"));
        }
    }

    /**
     * 设置示例编辑数据
     */
    private void setExampleEditor(String formulaExp) {
        // The key map is cached as a JSON string because the page cache holds strings; it is
        // parsed back into a Map on each call.
        String keyMapStr = (String)getView().getPageCache().get("keyMapStr");
        Map<String, Object> keyMap = null;
        if (!SWCStringUtils.isEmpty(keyMapStr)) {
            try {
                keyMap = JSONUtils.cast(keyMapStr, Map.class);
            } catch (Exception exception) {
                logger.error("cast keyMap error :", exception);
                // A cached value that cannot be parsed stops the update with a business exception
                // that carries the full stack trace.
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }

        // When the cache is empty (the first call), the map comes from the helper and is cached,
        // so later row clicks reuse it.
        if (keyMap == null) {
            keyMap = FormulaExampleHelper.getEditorKey();
            try {
                getView().getPageCache().put("keyMapStr", JSONUtils.toString(keyMap));
            } catch (Exception exception) {
                logger.error("cache keyMap error :", exception);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
        }

        CustomControl showEditor = this.getView().getControl("formulaexample");
        Map<String, Object> data = new HashMap<>(5);
        data.put("key", keyMap);
        data.put("method", "setValue");
        data.put("value", formulaExp);
        // The timestamp changes on every call, so two payloads that carry the same formula still
        // differ.
        data.put("date", String.valueOf(System.currentTimeMillis()));
        // readOnly is sent as the string "true", not as a boolean.
        data.put("readOnly", "true");
        showEditor.setData(data);
    }

}
