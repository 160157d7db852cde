/*
 * Drives the formula page's item tree, its value float panel and the formula editor. A single
 * click on a node that passes the FT_ check loads the node's fetch configuration through the page
 * cache. It then gathers candidate values from a combo field, an entity field or an enum config
 * and shows them in the float panel. A double click on a tree node, or a pick in the float panel,
 * sends a message to the formula editor, but only while the bill is in EDIT or ADDNEW status. A
 * search rebuilds the whole tree from node lists chosen by the formula's use type.
 */
package kd.swc.hsas.formplugin.web.formula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaItemOrFuncTreeHelper;
import kd.swc.hsbp.business.cal.helper.CalItemHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

public final class FormulaItemTreePlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener {
    private static final Log LOGGER = LogFactory.getLog(FormulaItemTreePlugin.class);
    private static final String ITEMTREEVIEW = "itemtreeview";
    private static final String SEARCHAP = "searchap";
    private static final String FORMULAEDITOR = "formulaeditor";
    private static final String FLOAT = "float";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both listeners are attached here so that treeNodeClick, treeNodeDoubleClick and search
        // are called for these two controls.
        TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
        treeView.addTreeNodeClickListener(this);
        Search search = this.getView().getControl(SEARCHAP);
        search.addEnterListener(this);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {

        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();
        // A node without a parent id never opens the float panel.
        if (SWCStringUtils.isEmpty(parentId)) {
            return;
        } else if (StringUtils.contains(parentId, "FT_") || StringUtils.contains(nodeId, "FT_")) {
            // showItem returns null for source type 0 or missing source metadata, and isEmpty
            // treats null like an empty list, so both cases hide the panel.
            List<String> showItemList = this.showItem(nodeId, parentId);
            if (!ObjectUtils.isEmpty(showItemList)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{FLOAT});
                this.showFloat(showItemList);
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{FLOAT});
            }
        }
    }

    /**
     * Returns the fetch configuration entries for a node, going through the page cache; a null
     * page id yields an empty list, which showItem treats as nothing to show.
     */
    private List<Map<String, Object>> getItemValue(String nodeId, String parentId) {
        String pageId = this.getView().getPageId();
        if (pageId == null) {
            return new ArrayList<>();
        }
        SWCPageCache pageCache = new SWCPageCache(this.getView());
        List<Map<String, Object>> resultList = pageCache.get(nodeId, List.class);
        if (ObjectUtils.isEmpty(resultList)) {
            DynamicObjectCollection dynamicObjects = FormulaDataServiceHelper.getFetchConfigEntryByUniqueCode(nodeId);
            // The fetched collection is cached under nodeId inside a one-element list and read
            // back through the cache, so both this branch and a cache hit hold a wrapper list.
            pageCache.put(nodeId, Collections.singletonList(dynamicObjects));
            resultList = pageCache.get(nodeId, List.class);
        }

        // Element 0 of the wrapper list is unwrapped, so anything cached under these keys must be
        // a non-empty list whose first element is the entry list.
        resultList = (List<Map<String, Object>>) (Object) resultList.get(0);
        return resultList;
    }

    /**
     * Takes each entry whose uniquecode equals nodeId, or every entry when nodeId contains FT_,
     * and collects that entry's values. It pushes the list to the float panel after each such
     * entry. Type 0, or type 1 or 3 without a source entity number or source field, returns null
     * at once.
     */
    private List<String> showItem(String nodeId, String parentId) {
        List<Map<String, Object>> itemList = this.getItemValue(nodeId, parentId);

        List<String> valueList = new ArrayList<>();

        if (ObjectUtils.isEmpty(itemList)) {
            return valueList;
        }

        for (Map<String, Object> itemMap : itemList) {
            if ((nodeId.equals(itemMap.get("uniquecode")) || nodeId.contains("FT_"))) {
                String srcType = (String) itemMap.get("srctype");
                String srcField = ((String) itemMap.get("srcfield")).trim();
                //获取当前传入的签名项的属性
                if (SWCStringUtils.equals(srcType, "0")) {
                    return null;
                } else if (SWCStringUtils.equals(srcType, "1")
                        || "3".equals(srcType)) {
                    Map<String, Object> srcentityMap = (Map<String, Object>) itemMap.get("srcentity");
                    if (CollectionUtils.isEmpty(srcentityMap)) {
                        return null;
                    }
                    String srcEntity = (String) srcentityMap.get("number");
                    String field = (String) itemMap.get("field");
                    if (SWCStringUtils.isEmpty(srcEntity)) {
                        return null;
                    }
                    if (SWCStringUtils.isEmpty(srcField)) {
                        return null;
                    }
                    // Type 3 replaces valueList with the combo option names; types 1 and 2 append
                    // to it without duplicates.
                    if ("3".equals(srcType)) {
                        valueList = getComboItemList(srcEntity, field);
                    } else {
                        getEntityItemList(srcEntity, valueList, srcField, field);
                    }
                } else if (SWCStringUtils.equals(srcType, "2")) {
                    getEnumItemList(itemMap, valueList, "enumname");
                }
                // treeNodeClick shows the returned list once more after this loop.
                showFloat(valueList);
            }
        }

        return valueList;

    }

    /**
     * Finds the combo property named by field among srcEntity's combo fields and returns its
     * option names in the current locale, in option order; an unknown field gives an empty list.
     */
    private List<String> getComboItemList(String srcEntity, String field) {
        Map<String, ComboProp> comboFieldMap = CalItemHelper.getComboItemDataByEntityNumber(srcEntity);
        ComboProp comboProp = comboFieldMap.get(field);
        if (comboProp == null) {
            return new ArrayList<>(0);
        }
        List<ValueMapItem> itemList = comboProp.getComboItems();
        return itemList.stream().map(obj -> obj.getName().getLocaleValue()).collect(Collectors.toList());
    }


    /**
     * Appends the distinct srcField values of srcEntity's rows in query order, so rows A, B, A
     * give [A, B]. The always-true 1 = 1 filter is narrowed below.
     */
    private void getEntityItemList(String srcEntity, List<String> valueList, String srcField, String field) {
        List<String> fiels = new ArrayList<>(10);
        SWCDataServiceHelper basehelper = new SWCDataServiceHelper(srcEntity);
        StringBuilder baseQueryField = new StringBuilder();
        baseQueryField.append("id,number,name");
        baseQueryField.append(", ");
        baseQueryField.append(srcField);
        QFilter baseFilter = new QFilter("1", "=", 1);

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(srcEntity);
        Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();
        for (Map.Entry<String, IDataEntityProperty> entry : allFieldsMap.entrySet()) {
            // Only stored status and enable fields add a condition (status C, enable 1); an entity
            // lacking them is queried without one.
            if (SWCStringUtils.equals(entry.getKey(), "status") && !entry.getValue().isDbIgnore()) {
                baseFilter.and(new QFilter("status", "=", "C"));
            }
            if (SWCStringUtils.equals(entry.getKey(), "enable") && !entry.getValue().isDbIgnore()) {
                baseFilter.and(new QFilter("enable", "=", "1"));
            }
            fiels.add(entry.getKey());
        }

        // A srcField that is not among the entity's fields leaves valueList untouched and skips
        // the query.
        if (!fiels.contains(srcField)) {
            return;
        }

        DynamicObject[] baseResults = null;
        try {
            baseResults = basehelper.query(baseQueryField.toString(), new QFilter[]{baseFilter});
        } catch (Exception exception) {
            LOGGER.error("the meta is not exist.{}", srcEntity);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
        }
        // An empty result adds one empty string, so treeNodeClick still gets a non-empty list and
        // shows the panel with a blank row.
        if (ObjectUtils.isEmpty(baseResults)) {
            valueList.add("");
            return;
        }
        for (DynamicObject obj : baseResults) {
            String srcFieldStr = "";
            try {
                srcFieldStr = obj.getString(srcField);
            } catch (Exception exception) {
                LOGGER.error("the meta {} is not exist {}", srcEntity, srcField);
                throw new KDBizException(ExceptionUtils.getFullStackTrace(exception));
            }
            if (!valueList.contains(srcFieldStr)) {
                valueList.add(obj.getString(srcField));
            }
        }
    }

    /**
     * Loads the hsbs_enumconfig record with the srcenum id and appends the distinct values of the
     * entry column named by srcfield; showItem passes enumname. With no entry rows it pushes an
     * empty list to the panel and leaves valueList unchanged.
     */
    private void getEnumItemList(Map<String, Object> itemMap, List<String> valueList, String srcfield) {
        Map<String, Object> srcenumMap = (Map<String, Object>) itemMap.get("srcenum");
        Long srcenum = (Long) srcenumMap.get("id");

        SWCDataServiceHelper basehelper = new SWCDataServiceHelper("hsbs_enumconfig");
        String baseQueryField = "id,number,name,entryentity ,entryentity.enumname,entryentity.enumvalue";
        QFilter baseFilter = new QFilter("id", "=", srcenum);
        DynamicObject object = basehelper.queryOne(baseQueryField, new QFilter[]{baseFilter});
        DynamicObjectCollection objects = object.getDynamicObjectCollection("entryentity");
        if (ObjectUtils.isEmpty(objects)) {
            showFloat(new ArrayList<>());
            return;
        }
        for (DynamicObject obj : objects) {
            if (!valueList.contains(obj.get(srcfield).toString())) {
                valueList.add(obj.get(srcfield).toString());
            }
        }
    }

    /**
     * Sends the list to the float control with a localized title, the itemlistflex dom key and a
     * timestamp in milliseconds.
     */
    private void showFloat(List<String> valueList) {
        CustomControl floatControl = this.getView().getControl(FLOAT);
        Map<String, Object> data = new HashMap<>();
        data.put("title", ResManager.loadKDString("项目", "FormulaItemTreePlugin_0", "swc-hsas-formplugin", new Object[0]));
        data.put("listItem", valueList);
        data.put("treeDom", "itemlistflex");
        data.put("date", String.valueOf(System.currentTimeMillis()));

        floatControl.setData(data);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
        String nodeId = evt.getNodeId().toString();
        String parentId = (String) evt.getParentNodeId();

        BillOperationStatus formStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        boolean isEdit = BillOperationStatus.EDIT.equals(formStatus) || BillOperationStatus.ADDNEW.equals(formStatus);

        // Skips top-level nodes, ids containing _@_, and any bill status other than EDIT or
        // ADDNEW.
        if (SWCStringUtils.isEmpty(parentId) || nodeId.contains("_@_") || !isEdit) {
            return;
        }
        CustomControl formulaEditor = this.getView().getControl(FORMULAEDITOR);
        SWCPageCache cache = new SWCPageCache(this.getView());
        // uniqueCodeRelMap maps node and parent unique codes to the names written into the
        // formula; without it nothing is inserted.
        Map<String, String> uniqueCodeRelMap = (Map<String, String>) cache.get("uniqueCodeRelMap", Map.class);
        if (uniqueCodeRelMap == null) {
            return;
        }
        String itemName;
        String name = uniqueCodeRelMap.get(nodeId);
        // For SD_01.SDP_02, indexOf(".SDP") + 1 starts the substring at SDP_02, whose name gives
        // SD[parent name].[name]; with no .SDP the index is 0 and the whole id is looked up.
        if (nodeId.startsWith("SD_") && !parentId.equals("_@_SD")) {
            name = uniqueCodeRelMap.get(nodeId.substring(nodeId.indexOf(".SDP") + 1));
            itemName = "SD[" + uniqueCodeRelMap.get(parentId) + "].[" + name + ']';
        } else if (nodeId.startsWith("BSP_") && parentId.startsWith("BS")) {
            itemName = "BS[" + uniqueCodeRelMap.get(parentId) + "].[" + name + ']';
        } else if (nodeId.startsWith("SDP") && parentId.startsWith("SDP")) {
            itemName = "SD[" + uniqueCodeRelMap.get(parentId) + "].[" + name + ']';
        } else {
            // Other nodes take the last _@_ segment of parentId as prefix, so parent _@_FT and a
            // node named Base give FT[Base].
            itemName = this.getItemPrefix(parentId) + '[' + name + ']';
        }

        Map<String, String> data = new HashMap<>();
        data.put("method", "insertValue");
        data.put("value", " " + itemName + " ");
        data.put("date", String.valueOf(System.currentTimeMillis()));
        formulaEditor.setData(data);
    }

    /**
     * split drops trailing empty strings, so _@_FT and _@_FT_@_ both give FT; an id without _@_ is
     * returned whole.
     */
    private String getItemPrefix(String parentId) {
        String[] array = parentId.split("_@_");
        return array[array.length - 1];
    }

    @Override
    public void search(SearchEnterEvent arg) {
        String searchText = arg.getText();
        DynamicObject formulaObj = getModel().getDataEntity();
        Map<String, Map<String, Map<String, Object>>> dataMap = FormulaDataServiceHelper.getAllItemAndFuncData(this.getView(), formulaObj);
        boolean isExpend = true;
        // An empty text is passed on as null with isExpend false.
        if (SWCStringUtils.isEmpty(searchText)) {
            isExpend = false;
            searchText = null;
        }
        String useType = formulaObj.getString("usetype");
        boolean isProrationFormula = false;
        // Use types 1 and 2 build only the FT, BS and SD lists; any other use type builds FT, SL,
        // SD, BS, SP and AC, in that order.
        if ("1".equals(useType) || "2".equals(useType)) {
            isProrationFormula = true;
        }
        List<TreeNode> nodeItemList = FormulaItemOrFuncTreeHelper.loadFTTreeNodeList(searchText, isExpend, dataMap);
        if (isProrationFormula) {
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(searchText, isExpend, dataMap));
        } else {
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSLItemChildNode(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSDTreeNodeList(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadBSTreeNodeList(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadSPTreeNodeList(searchText, isExpend, dataMap));
            nodeItemList.addAll(FormulaItemOrFuncTreeHelper.loadACTreeNodeList(searchText, isExpend, dataMap));
        }

        // When nothing matches, the tree keeps its nodes and only a tip is shown; otherwise every
        // node is replaced.
        if (ObjectUtils.isEmpty(nodeItemList)) {
            this.getView().showTipNotification(ResManager.loadKDString("搜索已完成，未找到搜索项。", "FormulaItemTreePlugin_8", "swc-hsas-formplugin", new Object[0]));
        } else {
            TreeView treeView = this.getView().getControl(ITEMTREEVIEW);
            treeView.deleteAllNodes();
            treeView.addNodes(nodeItemList);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String name = e.getEventName();
        String args = e.getEventArgs();
        BillOperationStatus formStatus = ((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus();
        boolean isEdit = BillOperationStatus.EDIT.equals(formStatus) || BillOperationStatus.ADDNEW.equals(formStatus);
        // The event name becomes the editor method and the picked value is wrapped in double
        // quotes, so picking Male sends "Male" as a string literal.
        if (SWCStringUtils.equals(key, FLOAT) && isEdit) {
            CustomControl formulaeditor = this.getView().getControl(FORMULAEDITOR);
            Map<String, String> data = new HashMap<>();
            data.put("method", name);
            data.put("value", "\"" + args + "\"");
            data.put("date", String.valueOf(System.currentTimeMillis()));
            formulaeditor.setData(data);
        }
    }
}
