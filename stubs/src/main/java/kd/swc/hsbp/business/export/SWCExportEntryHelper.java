// Stand-in for the payroll library's entry export helper: reads the columns an entry grid shows
// from the custom control metadata its page's plug-ins send (each a map with id and caption), and
// lays them out as header rows (one row per level of grouped columns).
package kd.swc.hsbp.business.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.IFormView;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public final class SWCExportEntryHelper {
    private SWCExportEntryHelper() {
    }

    /** Asks the page's plug-ins for their custom control metadata: {"metas": {"items": [...]}}. */
    public static Map<String, Object> invokeLoadCustomControlMetas(IFormView view) {
        LoadCustomControlMetasArgs args = new LoadCustomControlMetasArgs(view.getFormShowParameter());
        for (AbstractFormPlugin p : ((FormView) view).getPlugins()) {
            p.loadCustomControlMetas(args);
        }
        Map<String, Object> metas = new LinkedHashMap<>();
        metas.put("items", args.getItems());
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("metas", metas);
        return result;
    }

    /** The column maps of the entry among the metadata items. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> getEntryColumnsFromMeta(Map<String, Object> metas, String entryKey) {
        for (Map<String, Object> item : (List<Map<String, Object>>) metas.get("items")) {
            if (entryKey.equals(item.get("id"))) {
                return (List<Map<String, Object>>) item.get("columns");
            }
        }
        return new ArrayList<>();
    }

    /** The columns as containers, in order; a column with "columns" of its own groups them. */
    @SuppressWarnings("unchecked")
    public static EntryColumnWrapper convertToEntryColumnInfo(List<Map<String, Object>> columns) {
        EntryColumnWrapper wrapper = new EntryColumnWrapper();
        for (Map<String, Object> column : columns) {
            EntryColumnContainer container = new EntryColumnContainer((String) column.get("id"),
                String.valueOf(column.get("caption")));
            if (column.get("columns") != null) {
                container.getChildren().addAll(
                    convertToEntryColumnInfo((List<Map<String, Object>>) column.get("columns")).getContainers());
            }
            wrapper.getContainers().add(container);
        }
        return wrapper;
    }

    /** The entry's columns as the page shows them, each marked required when its property is. */
    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        Map<String, Object> metas = invokeLoadCustomControlMetas(view);
        @SuppressWarnings("unchecked")
        EntryColumnWrapper wrapper = convertToEntryColumnInfo(getEntryColumnsFromMeta((Map<String, Object>) metas.get("metas"), entryKey));
        IDataEntityProperty entry = view.getModel().getDataEntityType().getProperty(entryKey);
        if (entry instanceof EntryProp) {
            for (EntryColumnContainer c : wrapper.getContainers()) {
                IDataEntityProperty p = ((EntryProp) entry).getDynamicCollectionItemPropertyType().getProperty(c.getKey());
                c.setMustInput(p instanceof FieldProp && ((FieldProp) p).isMustInput());
            }
        }
        return wrapper;
    }

    /** Drops the columns with these keys, at every level. */
    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignoreKeys) {
        containers.removeIf(c -> ignoreKeys.contains(c.getKey()));
        for (EntryColumnContainer c : containers) {
            removeIgnoreColumn(c.getChildren(), ignoreKeys);
        }
    }

    /** Number of header rows: the deepest level of grouped columns. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        int height = 0;
        for (EntryColumnContainer c : containers) {
            height = Math.max(height, 1 + calcSheetHeadHeight(c.getChildren()));
        }
        return height;
    }

    /** The leaf columns' keys with their captions, in order. */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer c : containers) {
            if (c.getChildren().isEmpty()) {
                captions.put(c.getKey(), new KeyValue(c.getKey(), c.getCaption()));
            } else {
                captions.putAll(getEntryFieldCaptions(c.getChildren()));
            }
        }
        return captions;
    }

    /**
     * Writes the captions into the header array from the given row and column: a group's caption
     * over its first column, its columns one row below. Gives the next free column.
     */
    public static int fillSheetHeadArray(List<EntryColumnContainer> containers, String[][] headArray, int row, int col) {
        for (EntryColumnContainer c : containers) {
            headArray[row][col] = c.getCaption();
            if (c.getChildren().isEmpty()) {
                col++;
            } else {
                col = fillSheetHeadArray(c.getChildren(), headArray, row + 1, col);
            }
        }
        return col;
    }
}
