/*
 * Drives a dialog that shows the salary-calculation people of one calculation task split into five
 * lists: to add, to update, to delete, added this period and reduced this period. Each list reads
 * its ids from the form's custom parameters in setFilter, narrowed by the fast-filter string that
 * the search listener stores in the page cache. Clicking a left-hand container restyles the side
 * bar, switches the tab and shows the buttons that fit that list. Add, update and delete hand the
 * selected ids to the hscs calculation-person service and then open a progress form on the parent
 * view. Export writes the selected rows of the current tab to an xlsx file and starts a download.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListGridView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.helper.CalPersonListHelper;
import kd.swc.hsas.business.cal.helper.HSASCalListFilterParser;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.log.SWCOpLogServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.CalTaskExcTypeEnum;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * @Description 更新核算人员
 */
public final class CalRefreshListPlugin extends SWCDataBaseList implements SetFilterListener, SelectRowsEventListener {

    /**
     * Resource-bundle project name passed to every ResManager.loadKDString call here, so the
     * localized texts and the export sheet names come from the same bundle.
     */
    private static final String SWC_HSAS_FORMPLUGIN = "swc-hsas-formplugin";
    private static final String EXCEL_SUFFIX = ".xlsx";
    private static final Log logger = LogFactory.getLog(CalRefreshListPlugin.class);

    private static final String DELPERSON_BTN = "delperson";
    private static final String ADDPERSON_BTN = "addperson";
    private static final String PERIODADDBILL = "periodaddbill";
    private static final String REDUCEBILL = "reducebill";
    private static final String CURRENTADDNUM = "currentaddnum";
    private static final String CURRENTREDUCENUM = "currentreducenum";
    private static final String TOPERIODADDAP = "toperiodaddap";
    private static final String TOREDUCEAP = "toreduceap";
    private static final String PERIODADDGRIDVIEW = "periodaddgridview";
    private static final String REDUCEGRIDVIEW = "reducegridview";
    private static final String TAB_REDUCE = "tabreduceap";
    private static final String TAB_PERIODADD = "tabperiodaddap";

    /**
     * Localized sheet names for the export workbook, resolved once per plugin instance. doExport
     * names one sheet with each of these, and a sheet is only created when its list has selected
     * rows.
     */
    private final String addPerson = ResManager.loadKDString("添加人员", "CalRefreshListPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String updatePerson = ResManager.loadKDString("更新人员", "CalRefreshListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String delPerson = ResManager.loadKDString("删除人员", "CalRefreshListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String periodAdd = ResManager.loadKDString("本期新增", "CalRefreshListPlugin_23", SWC_HSAS_FORMPLUGIN, new Object[0]);
    private final String periodReduce = ResManager.loadKDString("本期减少", "CalRefreshListPlugin_24", SWC_HSAS_FORMPLUGIN, new Object[0]);

    /**
     * Export column field paths, filled once in the static block. writerContent writes field j
     * into column j, so each list's order must match the order of the visible, non-sequence
     * columns in the grid view that writerHeader reads.
     */
    private static final List<String> salaryFileColumnFields = new ArrayList<>(10);
    private static final List<String> periodDiffColumnFields = new ArrayList<>(10);
    static {
        salaryFileColumnFields.add("hisversion");
        salaryFileColumnFields.add("number");
        salaryFileColumnFields.add("name");
        salaryFileColumnFields.add("employee.empnumber");
        salaryFileColumnFields.add("paystatus");
        salaryFileColumnFields.add("salarycalcstyle.name");
        salaryFileColumnFields.add("payrollgroup.name");
        salaryFileColumnFields.add("adminorg.name");
        salaryFileColumnFields.add("empgroup.name");
        salaryFileColumnFields.add("org.name");
        salaryFileColumnFields.add("payrollregion.name");
        salaryFileColumnFields.add("assignment.number");
        salaryFileColumnFields.add("empposorgrel.number");
        periodDiffColumnFields.add("number");
        periodDiffColumnFields.add("name");
        periodDiffColumnFields.add("employee.empnumber");
        periodDiffColumnFields.add("paystatus");
        periodDiffColumnFields.add("salarycalcstyle.name");
        periodDiffColumnFields.add("payrollgroup.name");
        periodDiffColumnFields.add("adminorg.name");
        periodDiffColumnFields.add("empgroup.name");
        periodDiffColumnFields.add("org.name");
        periodDiffColumnFields.add("payrollregion.name");
        periodDiffColumnFields.add("assignment.number");
        periodDiffColumnFields.add("empposorgrel.number");
        periodDiffColumnFields.add("empposorgrel.adminorg.name");
        periodDiffColumnFields.add("empposorgrel.position.name");
    }

    /**
     * Keys of the left-hand side-bar containers, their caption and count labels, the tab pages and
     * the grid views for the add, update and delete lists. click, changeLeftStyle and
     * afterBindData switch on these keys, so they must match the form's control keys.
     */
    private final String TO_ADD_AP = "toaddap";
    private final String TO_UPDATE_AP = "toupdateap";
    private final String TO_DEL_AP = "todelap";
    private final String TO_ADD_LABEL = "toaddlabel";
    private final String TO_UPDATE_LABEL = "toupdatelabel";
    private final String TO_DEL_LABEL = "todellabel";
    private final String TO_ADD_NUM = "toaddnum";
    private final String TO_UPDATE_NUM = "toupdatenum";
    private final String TO_DEL_NUM = "todelnum";
    private final String TIP_LABEL = "tiplabelap";
    private final String TAB = "tabap";
    private final String TAB_ADD = "tabaddap";
    private final String TAB_UPDATE = "tabupdateap";
    private final String TAB_DEL = "tabdelap";
    private final String ADD_LIST_GRID_VIEW_AP = "addlistgridviewap";
    private final String UPDATE_LIST_GRID_VIEW_AP = "updatelistgridviewap";
    private final String DEL_LIST_GRID_VIEW_AP = "dellistgridviewap";

    @Override
    public void initialize() {
        // Every container click, list filter request and row click in this form is routed back to
        // this plugin. All five lists are bound the same way, so a list that is left out would
        // keep its rows unfiltered and its count label stale.
        super.initialize();

        BillList addBill = this.getControl("addbill");
        BillList updateBill = this.getControl("updatebill");
        BillList delBill = this.getControl("delbill");
        BillList periodAddBill = this.getControl(PERIODADDBILL);
        BillList reduceBill = this.getControl(REDUCEBILL);
        Container addContainer = this.getControl(TO_ADD_AP);
        Container updateContainer = this.getControl(TO_UPDATE_AP);
        Container delContainer = this.getControl(TO_DEL_AP);
        Container periodAddContainer = this.getControl(TOPERIODADDAP);
        Container reduceContainer = this.getControl(TOREDUCEAP);
        // Container clicks arrive in click(), where the container key picks the list to activate.
        addContainer.addClickListener(this);
        updateContainer.addClickListener(this);
        delContainer.addClickListener(this);
        periodAddContainer.addClickListener(this);
        reduceContainer.addClickListener(this);
        // Each list asks setFilter for its conditions on every query; setFilter tells the lists
        // apart by their control key.
        addBill.addSetFilterListener(this);
        updateBill.addSetFilterListener(this);
        delBill.addSetFilterListener(this);
        periodAddBill.addSetFilterListener(this);
        reduceBill.addSetFilterListener(this);
        addBill.addListRowClickListener(this);
        updateBill.addListRowClickListener(this);
        delBill.addListRowClickListener(this);
        periodAddBill.addListRowClickListener(this);
        reduceBill.addListRowClickListener(this);

        // 列表全选事件，各个列表分别绑定
        addBill.addListRowSelectAllListeners(evt -> {
            // Select-all and clear-selection events do not pass through listRowClick, so each list
            // gets its own handler that recomputes the "total / selected" label for the list that
            // fired the event.
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        updateBill.addListRowSelectAllListeners(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        delBill.addListRowSelectAllListeners(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        periodAddBill.addListRowSelectAllListeners(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        reduceBill.addListRowSelectAllListeners(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        // 清理选中，各个列表分别绑定
        addBill.addClearSelectionListener(evt -> {
            // After the selection is cleared the selected count drops to zero; calling
            // changeNumLabelText keeps the label in step with the grid.
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        updateBill.addClearSelectionListener(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        delBill.addClearSelectionListener(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

        periodAddBill.addClearSelectionListener(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });
        reduceBill.addClearSelectionListener(evt -> {
            BillList billList = (BillList) evt.getSource();
            String billKey = billList.getKey();
            changeNumLabelText(billKey);
        });

    }

    @Override
    public void registerListener(EventObject e) {
        // Registers the button clicks and the search handler. The handler turns the fast filter
        // into condition strings that later list queries read back from the page cache.
        super.registerListener(e);

        // 增加事件监听
        this.addClickListeners("btncancel", "btnok", "btnexport", "addperson", "delperson");

        // 过滤器查询事件
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        // The page cache holds only strings, so each filter is stored through toString and rebuilt
        // with QFilter.of in setFilter. A null filter removes the key, so clearing the search
        // shows the unfiltered lists again.
        filterContainer.addSearchClickListener(searchClickEvent -> {
            // TRUE gives the salary-file form of the conditions, used by all five lists. FALSE
            // gives the same conditions ANDed with the task id, and it is cached under its own
            // key.
            QFilter addFilters = this.getQueryFilters(Boolean.TRUE);
            QFilter updateFilters = this.getQueryFilters(Boolean.FALSE);
            if (addFilters == null) {
                this.getView().getPageCache().remove("fileFilters");
            } else {
                this.getView().getPageCache().put("fileFilters", addFilters.toString());
            }
            if (updateFilters == null) {
                this.getView().getPageCache().remove("personFilters");
            } else {
                this.getView().getPageCache().put("personFilters", updateFilters.toString());
            }
            // Refreshing the tab panel makes the lists query again, which sends them back through
            // setFilter with the new cached conditions.
            this.getView().updateView("tabap");
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Prepares the five lists before their first query, all with the same settings.
        super.beforeBindData(e);
        BillList addBill = this.getControl("addbill");
        BillList updateBill = this.getControl("updatebill");
        BillList delBill = this.getControl("delbill");
        BillList periodAddBill = this.getControl(PERIODADDBILL);
        BillList reduceBill = this.getControl(REDUCEBILL);

        // Index mode, visible pagination and the query type are set before data binding, so they
        // already apply to the first load.
        addBill.setIndexMode(true);
        updateBill.setIndexMode(true);
        delBill.setIndexMode(true);
        periodAddBill.setIndexMode(true);
        reduceBill.setIndexMode(true);

        ListGridView addGridView = this.getControl("addlistgridviewap");
        ListGridView updateGridView = this.getControl("updatelistgridviewap");
        ListGridView delGridView = this.getControl("dellistgridviewap");
        ListGridView periodAddGridView = this.getControl(PERIODADDGRIDVIEW);
        ListGridView reduceGridView = this.getControl(REDUCEGRIDVIEW);

        addGridView.setPaginationHide(false);
        updateGridView.setPaginationHide(false);
        delGridView.setPaginationHide(false);
        periodAddGridView.setPaginationHide(false);
        reduceGridView.setPaginationHide(false);

        // 列表查询类型设为0
        addBill.setQueryType("0");
        updateBill.setQueryType("0");
        delBill.setQueryType("0");
        periodAddBill.setQueryType("0");
        reduceBill.setQueryType("0");
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sizes the lists and picks the list to open with. A list with no rows has its side-bar
        // container hidden. The clickType custom parameter decides which container is clicked
        // first and which action buttons show.
        super.afterBindData(e);
        BillList addBill = this.getControl("addbill");
        BillList updateBill = this.getControl("updatebill");
        BillList delBill = this.getControl("delbill");
        BillList periodAddBill = this.getControl(PERIODADDBILL);
        BillList reduceBill = this.getControl(REDUCEBILL);
        // queryBillDataCount runs each list's query, and so setFilter, once here. These counts
        // drive both visibility and the initial labels, which always show zero selected.
        int addCount = addBill.queryBillDataCount();
        int updataCount = updateBill.queryBillDataCount();
        int delCount = delBill.queryBillDataCount();
        int periodAddCount = periodAddBill.queryBillDataCount();
        int reduceCount = reduceBill.queryBillDataCount();
        if (addCount == 0) {
            this.getView().setVisible(false, TO_ADD_AP);
        } else {
            this.getView().setVisible(true, TO_ADD_AP);
        }
        if (updataCount == 0) {
            this.getView().setVisible(false, TO_UPDATE_AP);
        } else {
            this.getView().setVisible(true, TO_UPDATE_AP);
        }
        if (delCount == 0) {
            this.getView().setVisible(false, TO_DEL_AP);
        } else {
            this.getView().setVisible(true, TO_DEL_AP);
        }
        if (periodAddCount == 0) {
            this.getView().setVisible(false, TOPERIODADDAP);
        } else {
            this.getView().setVisible(true, TOPERIODADDAP);
        }
        if (reduceCount == 0) {
            this.getView().setVisible(false, TOREDUCEAP);
        } else {
            this.getView().setVisible(true, TOREDUCEAP);
        }
        // clickType comes from the opener. An unknown or missing value clicks no container and
        // leaves every button as laid out in the form.
        String clickType = (String) this.getView().getFormShowParameter().getCustomParam("clickType");
        String[] hidenBtn = null;
        String[] showBtn = null;
        // Calling click() on a container goes through click(), which restyles the side bar,
        // switches the tab and sets the tip text. The button arrays set here are applied after
        // that call and so decide the final button state.
        if (CalTaskExcTypeEnum.ADD.getCode().equals(clickType)) {
            Container addAp = this.getControl(TO_ADD_AP);
            addAp.click();
            hidenBtn = new String[] {"btnok", DELPERSON_BTN};
            showBtn = new String[] {ADDPERSON_BTN};
        } else if (CalTaskExcTypeEnum.DELETE.getCode().equals(clickType)) {
            Container delAp = this.getControl(TO_DEL_AP);
            delAp.click();
            hidenBtn = new String[] {"btnok", ADDPERSON_BTN};
            showBtn = new String[] {DELPERSON_BTN};
        } else if (CalTaskExcTypeEnum.UPDATE.getCode().equals(clickType)) {
            Container updateAp = this.getControl(TO_UPDATE_AP);
            updateAp.click();
            hidenBtn = new String[] {"addperson", DELPERSON_BTN};
            showBtn = new String[] {"btnok"};
        } else if ("currentperiodadd".equals(clickType)) {
            Container periodAddContainer = this.getControl(TOPERIODADDAP);
            periodAddContainer.click();
            hidenBtn = new String[] {"btnok", ADDPERSON_BTN};
            showBtn = new String[] {DELPERSON_BTN};
        } else if ("currentperiodreduce".equals(clickType)) {
            Container reduceContainer = this.getControl(TOREDUCEAP);
            reduceContainer.click();
            hidenBtn = new String[] {"btnok", DELPERSON_BTN};
            showBtn = new String[] {ADDPERSON_BTN};
        }

        // A null array means no known clickType matched, so button visibility is left as it is.
        if (hidenBtn != null) {
            this.getView().setVisible(false, hidenBtn);
        }
        if (showBtn != null) {
            this.getView().setVisible(true, showBtn);
        }

        ((Label)this.getControl(TO_ADD_NUM)).setText(this.numLabelText(addCount, 0));
        ((Label)this.getControl(TO_UPDATE_NUM)).setText(this.numLabelText(updataCount, 0));
        ((Label)this.getControl(TO_DEL_NUM)).setText(this.numLabelText(delCount, 0));
        ((Label)this.getControl(CURRENTADDNUM)).setText(this.numLabelText(periodAddCount, 0));
        ((Label)this.getControl(CURRENTREDUCENUM)).setText(this.numLabelText(reduceCount, 0));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Supplies each list's conditions. Every list is limited to an id list passed by the
        // opener, plus the search conditions cached under fileFilters. A missing id parameter
        // becomes an empty list, so the "id in" condition gets no ids instead of being left out.
        BillList billList = (BillList) e.getSource();
        String billKey = billList.getKey();
        // The task id is read from the custom parameters as a Long and is only used by the delete
        // branch below.
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        switch (billKey) {
            case "addbill":
                // Custom parameters arrive as fastjson arrays. Re-parsing the JSON text with
                // Long.class turns whatever number type the array holds into Longs for the "in"
                // condition.
                JSONArray addJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("addFileHisIds");

                List<Long> addFileHisIds = null;
                if (addJsonArray != null) {
                    addFileHisIds = JSONObject.parseArray(addJsonArray.toJSONString(), Long.class);
                } else {
                    addFileHisIds = new ArrayList<>(0);
                }
                // The add list filters on its id column directly with addFileHisIds, so the opener
                // passes ids that match this list's rows as they are.
                QFilter fileIdFilter = new QFilter("id", "in", addFileHisIds);

                String addFilter = this.getView().getPageCache().get("fileFilters");
                if (addFilter != null) {
                    QFilter qFilter = QFilter.of(addFilter);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(fileIdFilter);
                break;
            case "updatebill":
                JSONArray updateJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("updateFileIds");
                List<Long> updateFileIds = null;
                if (updateJsonArray != null) {
                    updateFileIds = JSONObject.parseArray(updateJsonArray.toJSONString(), Long.class);
                } else {
                    updateFileIds = new ArrayList<>(0);
                }
                String updateFilters = this.getView().getPageCache().get("fileFilters");
                if (updateFilters != null) {
                    QFilter qFilter = QFilter.of(updateFilters);
                    e.getQFilters().add(qFilter);
                }
                QFilter updateFilter = new QFilter("id", "in", updateFileIds);
                e.getQFilters().add(updateFilter);
                break;
            case "delbill":
                JSONArray delJsonArray = (JSONArray) this.getView().getFormShowParameter().getCustomParam("delFileIds");
                List<Long> delFileIds = null;
                if (delJsonArray != null) {
                    delFileIds = JSONObject.parseArray(delJsonArray.toJSONString(), Long.class);
                } else {
                    delFileIds = new ArrayList<>(0);
                }
                // The opener passes salary-file ids for deletion, but this list is filtered by
                // version id. The task's calculation-person records map one to the other. For
                // example, files 7 and 9 in task 100 give the salaryfilev ids stored on those two
                // records.
                SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
                QFilter taskIdFilter = new QFilter("caltask.id", "=", calTaskId);
                QFilter boIdFilter = new QFilter("salaryfile.id", "in", delFileIds);
                // Only calculation-person rows of the current task are read, so a file that also
                // belongs to other tasks yields just this task's version id.
                DynamicObject[] calPersons = calPersonHelper.query("salaryfilev.id", new QFilter[] {boIdFilter, taskIdFilter});
                List<Long> delFileHisIds = Arrays.stream(calPersons).map(o -> o.getLong("salaryfilev.id"))
                    .collect(Collectors.toList());

                QFilter delFilter = new QFilter("id", "in", delFileHisIds);
                String delFilters = this.getView().getPageCache().get("fileFilters");
                if (delFilters != null) {
                    QFilter qFilter = QFilter.of(delFilters);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(delFilter);
                break;
            // Both period-difference lists filter the id column directly with the ids given by the
            // opener. Apart from the parameter names, these two branches match the add branch.
            case PERIODADDBILL:
                JSONArray currentPeriodAddArray =
                    (JSONArray) this.getView().getFormShowParameter().getCustomParam("currentPeriodAddFileIds");
                List<Long> currentPeriodAddList = null;
                if (currentPeriodAddArray != null) {
                    currentPeriodAddList = JSONObject.parseArray(currentPeriodAddArray.toJSONString(), Long.class);

                } else {
                    currentPeriodAddList = new ArrayList<>(0);
                }
                QFilter addfileIdFilter = new QFilter("id", "in", currentPeriodAddList);
                String periodAddFilter = this.getView().getPageCache().get("fileFilters");
                if (periodAddFilter != null) {
                    QFilter qFilter = QFilter.of(periodAddFilter);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(addfileIdFilter);
                break;
            case REDUCEBILL:
                JSONArray currentPeriodReduceArray =
                    (JSONArray) this.getView().getFormShowParameter().getCustomParam("currentPeriodReduceFileIds");
                List<Long> currentPeriodReduceList = null;
                if (currentPeriodReduceArray != null) {
                    currentPeriodReduceList = JSONObject.parseArray(currentPeriodReduceArray.toJSONString(), Long.class);

                } else {
                    currentPeriodReduceList = new ArrayList<>(0);
                }
                QFilter reduceFileIdFilter = new QFilter("id", "in", currentPeriodReduceList);
                String reduceFilter = this.getView().getPageCache().get("fileFilters");
                if (reduceFilter != null) {
                    QFilter qFilter = QFilter.of(reduceFilter);
                    e.getQFilters().add(qFilter);
                }
                e.getQFilters().add(reduceFileIdFilter);
                break;
        }

        // An order chosen by the user is kept; otherwise rows sort by the sort code of the
        // employee's position-organization relation, in ascending order.
        if (e.getOrderBy() == null) {
            e.setOrderBy("empposorgrel.sortcode asc");
        }
    }

    @Override
    public void click(EventObject evt) {
        // Handles both the side-bar containers and the toolbar buttons. The control key picks the
        // branch, and the selected-row counts of all five lists are read up front for export and
        // the person actions.
        super.click(evt);
        // Starts as "0", so a click whose source is neither a Button nor a Container matches no
        // case and does nothing.
        String apKey = "0";
        if (evt.getSource() instanceof Button) {
            Button button = (Button) evt.getSource();
            apKey = button.getKey();
        } else if (evt.getSource() instanceof Container) {
            Container container = (Container) evt.getSource();
            apKey = container.getKey();
        }

        BillList addBill = this.getControl("addbill");
        BillList updateBill = this.getControl("updatebill");
        BillList delBill = this.getControl("delbill");
        BillList periodAddBill = this.getControl(PERIODADDBILL);
        BillList reduceBill = this.getControl(REDUCEBILL);

        // getSelectedRows is read for every list, even hidden ones. A list keeps its selection
        // when the user switches tabs, so these counts can be non-zero for lists that are not on
        // screen.
        int addSelectRowSize = addBill.getSelectedRows().size();
        int updateSelectRowSize = updateBill.getSelectedRows().size();
        int delSelectRowSize = delBill.getSelectedRows().size();
        int periodAddSelectRowSize = periodAddBill.getSelectedRows().size();
        int reduceSelectRowSize = reduceBill.getSelectedRows().size();

        // In difference mode, the add and delete buttons act on the reduced-this-period and
        // added-this-period lists instead of the add and delete lists; getSelectSize, doRefresh
        // and the export all switch on this flag.
        String pageFromType = (String) this.getView().getFormShowParameter().getCustomParam("pageFromType");

        // 是否从核算人员差异界面打开，是则使用《本期新增》《本期减少》列表
        boolean isCalPersonDiff = false;
        if (SWCStringUtils.equals(pageFromType, "calPersonDiff")) {
            isCalPersonDiff = true;
        }

        switch (apKey) {
            // Each container branch shows only the action button that fits its list and sets the
            // tip text that explains why those people are listed there.
            case TO_ADD_AP:
                this.changeLeftStyle(apKey, TO_ADD_LABEL, TAB_ADD);
                this.getView().setVisible(false, "btnok", DELPERSON_BTN);
                this.getView().setVisible(true, ADDPERSON_BTN);
                ((Label)this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
                    "以下人员的信息发生变更，符合当前薪资核算任务的核算名单范围，若需要添加这些人员，请勾选具体的人员执行添加操作。",
                    "CalRefreshListPlugin_11", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TO_UPDATE_AP:
                this.changeLeftStyle(apKey, TO_UPDATE_LABEL, TAB_UPDATE);
                this.getView().setVisible(false, ADDPERSON_BTN, DELPERSON_BTN);
                this.getView().setVisible(true, "btnok");
                ((Label)this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
                    "以下人员的信息发生变更，仍然符合当前薪资核算任务的核算名单范围，若需要更新人员的信息用于薪资核算，请勾选具体的人员执行更新操作。",
                    "CalRefreshListPlugin_12", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TO_DEL_AP:
                this.changeLeftStyle(apKey, TO_DEL_LABEL, TAB_DEL);
                this.getView().setVisible(false, ADDPERSON_BTN, "btnok");
                this.getView().setVisible(true, DELPERSON_BTN);
                ((Label)this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
                    "以下人员的信息发生变更，已不再符合当前薪资核算任务的核算名单范围，若需要删除这些人员，请勾选具体的人员执行删除操作。",
                    "CalRefreshListPlugin_13", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TOPERIODADDAP:
                this.changeLeftStyle(apKey, "currentaddlabel", TAB_PERIODADD);
                this.getView().setVisible(false, "btnok", ADDPERSON_BTN);
                this.getView().setVisible(true, DELPERSON_BTN);
                ((Label)this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
                    "以下人员是当前核算任务中存在，但是相同薪资核算场景下上个薪资期间的核算任务中不存在的人员。",
                    "CalRefreshListPlugin_21", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case TOREDUCEAP:
                this.changeLeftStyle(apKey, "currentreducelable", TAB_REDUCE);
                this.getView().setVisible(false, "btnok", DELPERSON_BTN);
                this.getView().setVisible(true, ADDPERSON_BTN);
                ((Label)this.getControl(TIP_LABEL)).setText(ResManager.loadKDString(
                    "以下人员是当前核算任务中不存在，但是相同薪资核算场景下上个薪资期间的核算任务中存在的人员。",
                    "CalRefreshListPlugin_22", SWC_HSAS_FORMPLUGIN, new Object[0]));
                break;
            case "btnexport":
                // 当前选项卡
                Tab tab = (Tab) this.getControl("tabap");
                // Export covers only the list on the active tab. The other counts are set to zero
                // so doExport skips their sheets; with 3 rows ticked on the update tab, the
                // workbook gets only the update sheet.
                String key = tab.getCurrentTab();
                int selectSize = 0;
                if ("tabaddap".equals(key)) {
                    selectSize = addSelectRowSize;
                    updateSelectRowSize = 0;
                    delSelectRowSize = 0;
                    periodAddSelectRowSize = 0;
                    reduceSelectRowSize = 0;
                } else if ("tabupdateap".equals(key)) {
                    selectSize = updateSelectRowSize;
                    addSelectRowSize = 0;
                    delSelectRowSize = 0;
                    periodAddSelectRowSize = 0;
                    reduceSelectRowSize = 0;
                } else if ("tabdelap".equals(key)) {
                    selectSize = delSelectRowSize;
                    addSelectRowSize = 0;
                    updateSelectRowSize = 0;
                    periodAddSelectRowSize = 0;
                    reduceSelectRowSize = 0;
                } else if (TAB_PERIODADD.equals(key)) {
                    selectSize = periodAddSelectRowSize;
                    addSelectRowSize = 0;
                    updateSelectRowSize = 0;
                    delSelectRowSize = 0;
                    reduceSelectRowSize = 0;
                } else if (TAB_REDUCE.equals(key)) {
                    selectSize = reduceSelectRowSize;
                    addSelectRowSize = 0;
                    updateSelectRowSize = 0;
                    delSelectRowSize = 0;
                    periodAddSelectRowSize = 0;
                }
                // An unknown tab key leaves selectSize at 0 as well, so that case also ends with
                // the "tick data to export" tip.
                if (selectSize == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请勾选需要导出的数据。", "CalRefreshListPlugin_3", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                }
                // isCalPersonDiff chooses the header grid and the field list. It does not change
                // which sheets are written, because the zeroed counts already do that.
                this.doExport(addSelectRowSize, updateSelectRowSize, delSelectRowSize, periodAddSelectRowSize,
                    reduceSelectRowSize, isCalPersonDiff);
                break;
            case "btnok":
            case ADDPERSON_BTN:
            case DELPERSON_BTN:
                // All three actions share one permission check on the calculation-person entity
                // with the permission item given here. Without it, an error built from the list
                // and operation names is shown and the method returns before anything is counted
                // or sent.
                if (!SWCPermissionServiceHelper.hasPerm(RequestContext.get().getCurrUserId(), "hsas_calperson",
                    "2B+P9JO85L/T")) {
                    this.getView()
                        .showErrorNotification(SWCPermissionServiceHelper.getNoPermTips(
                            ResManager.loadKDString("核算名单", "CalRefreshListPlugin_19", SWC_HSAS_FORMPLUGIN, new Object[0]),
                            ResManager.loadKDString("更新核算人员", "CalRefreshListPlugin_16", SWC_HSAS_FORMPLUGIN, new Object[0])));
                    return;
                }
                Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
                // getSelectSize maps the button to the list it acts on. With nothing ticked in
                // that list, the user only gets a tip.
                int totalSize = getSelectSize(apKey, addSelectRowSize, updateSelectRowSize, delSelectRowSize,
                    periodAddSelectRowSize, reduceSelectRowSize);
                if (totalSize == 0) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请勾选需要操作的数据。", "CalRefreshListPlugin_4", SWC_HSAS_FORMPLUGIN, new Object[0]));
                    break;
                }
                // 非添加操作且任务启用个税计算时，需先确认
                if (!ADDPERSON_BTN.equals(apKey) && PayrollTaskHelper.isUseCalTax(calTaskId)) {
                    // Update and delete go through a confirmation, with ID doRefresh, when the
                    // task uses tax calculation. confirmCallBack then rebuilds the action type
                    // from the active tab, because the button key is not kept with the dialog.
                    this.getView().showConfirm(ResManager.loadKDString("若核算人员已经生成个税人员报送数据，更新核算人员时将重新生成个税人员报送数据，是否继续？",
                        "CalRefreshListPlugin_20", SWC_HSAS_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("doRefresh"));
                } else {
                    // Add actions and tasks without tax calculation refresh at once.
                    this.doRefresh(apKey, isCalPersonDiff);
                }
                break;
        }
    }

    /**
     * Returns the selected count of the list that the button key acts on. btnok always reads the
     * update list. The add and delete buttons read the reduced or added-this-period list in
     * difference mode and the add or delete list otherwise. Any other key returns 0.
     */
    private int getSelectSize(String key, int addSelectRowSize, int updateSelectRowSize, int delSelectRowSize,
        int periodAddSelectRowSize, int reduceSelectRowSize) {
        int size = 0;
        // The difference-mode flag is worked out again from the custom parameter instead of being
        // passed in, so it always agrees with the flag computed in click.
        String pageFromType = (String) this.getView().getFormShowParameter().getCustomParam("pageFromType");
        boolean isCalPersonDiff = false;
        if (SWCStringUtils.equals(pageFromType, "calPersonDiff")) {
            isCalPersonDiff = true;
        }
        switch (key) {

            case "btnok":
                size = updateSelectRowSize;
                break;
            case ADDPERSON_BTN:
                if (isCalPersonDiff) {
                    size = reduceSelectRowSize;
                } else {
                    size = addSelectRowSize;
                }

                break;
            case DELPERSON_BTN:
                if (isCalPersonDiff) {
                    size = periodAddSelectRowSize;
                } else {
                    size = delSelectRowSize;
                }
                break;
        }
        return size;
    }

    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
    }

    /**
     * Recounts only the clicked list's label. Select-all and clear-selection events reach the same
     * method through the lambdas registered in initialize.
     */
    public void listRowClick(ListRowClickEvent evt) {
        BillList billList = (BillList) evt.getSource();
        String billKey = billList.getKey();
        changeNumLabelText(billKey);
    }

    /**
     * Maps a list key to its count label and re-queries the list's total every time, so a search
     * that changed the total is reflected. updateView pushes the new label text to the client.
     * Unknown keys do nothing.
     */
    private void changeNumLabelText(String billKey) {
        BillList billList = (BillList) this.getControl(billKey);
        switch (billKey) {
            case "addbill":
                ((Label)this.getControl(TO_ADD_NUM))
                    .setText(this.numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_ADD_NUM);
                break;
            case "updatebill":
                ((Label)this.getControl(TO_UPDATE_NUM))
                    .setText(this.numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_UPDATE_NUM);
                break;
            case "delbill":
                ((Label)this.getControl(TO_DEL_NUM))
                    .setText(this.numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(TO_DEL_NUM);
                break;
            case PERIODADDBILL:
                ((Label)this.getControl(CURRENTADDNUM))
                    .setText(this.numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(CURRENTADDNUM);
                break;
            case REDUCEBILL:
                ((Label)this.getControl(CURRENTREDUCENUM))
                    .setText(this.numLabelText(billList.queryBillDataCount(), billList.getSelectedRows().size()));
                this.getView().updateView(CURRENTREDUCENUM);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the localized "total / selected" pattern; for total 12 with 3 selected, the text reads
     * 共12人，已选3人.
     */
    private String numLabelText(int total, int select) {
        return MessageFormat.format(
            ResManager.loadKDString("共{0}人，已选{1}人", "CalRefreshListPlugin_14", SWC_HSAS_FORMPLUGIN, new Object[0]),
            total, select);
    }

    /**
     * Sends the selected ids to the hscs service and then opens a progress form on the parent
     * view. Only one of the three id lists is filled per call; the others stay empty, so the
     * service gets a single kind of change, and refreshTotalNum equals the size of that one list.
     */
    private void doRefresh(String type, boolean isCalPersonDiff) {
        CalPersonListHelper listHelper = new CalPersonListHelper();
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        String calTaskName = (String) this.getView().getFormShowParameter().getCustomParam("calTaskName");
        List<Long> addSalaryFileHisIds = new ArrayList<>(10);
        List<Long> updateSalaryFileHisIds = new ArrayList<>(10);
        List<Long> delSalaryFileHisIds = new ArrayList<>(10);
        String caption = null;
        // In difference mode the add button leaves for addCalPerson, which calls a different
        // service method and its own progress form, and returns here. The delete button converts
        // the selected salary-file ids to version ids first, since the service gets version ids.
        if (isCalPersonDiff) {
            if (ADDPERSON_BTN.equals(type)) {
                BillList reduceBill = this.getControl(REDUCEBILL);
                List<Long> addSalaryFileIdList = CalPersonListHelper.getSelectedPkid(reduceBill);
                this.addCalPerson(addSalaryFileIdList, calTaskId, calTaskName);
                return;
            } else if (DELPERSON_BTN.equals(type)) {
                BillList periodAddBill = this.getControl(PERIODADDBILL);
                List<Long> salaryFileIdList = CalPersonListHelper.getSelectedPkid(periodAddBill);
                // getSelectedPkid on the added-this-period list gives salary-file ids, which are
                // mapped to this task's salaryfilev ids through the calculation-person records.
                delSalaryFileHisIds = this.getSalaryFileHisIds(calTaskId, salaryFileIdList);
                caption = ResManager.loadKDString("删除人员", "CalRefreshListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
        } else {
            // Outside difference mode the selected primary keys of the add, delete or update list
            // go to the service as they are. Any type other than the add and delete buttons, btnok
            // included, takes the update branch.
            if (ADDPERSON_BTN.equals(type)) {
                BillList addBill = this.getControl("addbill");
                addSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(addBill);
                caption = ResManager.loadKDString("添加人员", "CalRefreshListPlugin_0", SWC_HSAS_FORMPLUGIN, new Object[0]);
            } else if (DELPERSON_BTN.equals(type)) {
                BillList delBill = this.getControl("delbill");
                delSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(delBill);
                caption = ResManager.loadKDString("删除人员", "CalRefreshListPlugin_2", SWC_HSAS_FORMPLUGIN, new Object[0]);
            } else {
                BillList updateBill = this.getControl("updatebill");
                updateSalaryFileHisIds = CalPersonListHelper.getSelectedPkid(updateBill);
                caption = ResManager.loadKDString("更新人员", "CalRefreshListPlugin_1", SWC_HSAS_FORMPLUGIN, new Object[0]);
            }
        }
        // 关闭回调
        CloseCallBack closeCallBack =
            new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonViewListPlugin", "doRefreshBack");
        // Job parameters for the progress form. taskName fills the localized "更新核算人员_%s" pattern
        // with the task name, so a task named T gets the title 更新核算人员_T.
        Map<String, Object> jobFormInfo = new HashMap<>(16);
        jobFormInfo.put("calTaskId", calTaskId);
        // 进度条标题：更新核算人员_核算任务名称
        String taskName = String.format(Locale.ROOT,
            ResManager.loadKDString("更新核算人员_%s", "CalRefreshListPlugin_5", SWC_HSAS_FORMPLUGIN, new Object[0]), calTaskName);
        jobFormInfo.put("taskName", taskName);
        FormShowParameter formShowParameter =
            listHelper.getProgressView(jobFormInfo, "hsas_caldorefreshprog", closeCallBack);
        formShowParameter.setCaption(caption);
        formShowParameter.setCustomParam("calTaskId", calTaskId);
        // The progress form gets the number of people sent, the sum of the three lists, of which
        // only one is non-empty.
        formShowParameter.setCustomParam("refreshTotalNum",
            addSalaryFileHisIds.size() + updateSalaryFileHisIds.size() + delSalaryFileHisIds.size());
        // The service is called before the progress form opens. A non-empty return string is shown
        // as an error, and this dialog stays open with its selection, so the user can retry.
        String errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
            "updateCalPerson", new Object[] {calTaskId, addSalaryFileHisIds, delSalaryFileHisIds,
                updateSalaryFileHisIds});
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            this.getView().showErrorNotification(errorCode);
            return;
        }
        // The progress form opens on the parent view, since this dialog closes right after.
        // sendFormAction pushes the pending parent actions to the client. Its close callback is
        // handled by CalPersonViewListPlugin.doRefreshBack.
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        // The release flag is set to "false" in this page's cache just before the dialog closes,
        // after the progress form was shown.
        this.getView().getPageCache().put("release", "false");
        this.getView().close();
    }

    /**
     * Adds people back from the reduced-this-period list. The salary-file ids go to the service's
     * previous-period-compare add method, and a modal progress form that gets the task id and name
     * opens on the parent view. A non-empty error string from the service stops here with the
     * dialog still open.
     */
    private void addCalPerson(List<Long> addSalaryFileIdList, Long calTaskId, String calTaskName) {
        String errorCode = (String) SWCMServiceUtils.invokeSWCService("hscs", "ICalPersonService",
            "addCalPersonForPrePeriodCompare", new Object[] {calTaskId, addSalaryFileIdList});
        if (SWCStringUtils.isNotEmpty(errorCode)) {
            this.getView().showErrorNotification(errorCode);
            return;
        }
        // This progress form gets its parameters directly, without
        // CalPersonListHelper.getProgressView, but its close callback goes to the same parent
        // handler as doRefresh.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addpersonprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("taskId", calTaskId);
        showParameter.setCustomParam("name", calTaskName);
        // 关闭回调
        CloseCallBack closeCallBack =
            new CloseCallBack("kd.swc.hsas.formplugin.web.calpersonlist.CalPersonViewListPlugin", "doRefreshBack");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().getParentView().showForm(showParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().getPageCache().put("release", "false");
        this.getView().close();
    }

    /**
     * Returns the salaryfilev id of each calculation-person record of the task found for the given
     * salary files, in query order. A file with no record in this task adds nothing, so the result
     * can be shorter than the input.
     */
    private List<Long> getSalaryFileHisIds(Long calTaskId, List<Long> salaryFileIdList) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        QFilter filter = new QFilter("caltask.id", "=", calTaskId);
        filter.and(new QFilter("salaryfile.id", "in", salaryFileIdList));
        DynamicObjectCollection calPersoData =
            helper.queryOriginalCollection("salaryfilev.id", new QFilter[] {filter});
        return calPersoData.stream().map(obj -> obj.getLong("salaryfilev.id")).collect(Collectors.toList());
    }

    /**
     * 取消选中状态-格式化
     */
    private Map<String, Object> inActiveCustomMap(String key) {
        // Side-bar style for controls that are not selected. The cstyles value is a fixed encoded
        // style string that the client applies to the control with the given id.
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles",
            "eyJ0eXBlIjowLCJjb250ZW50IjoiJDpob3ZlciB7XG4gICAgY29sb3I6J3RoZW1lQ29sb3InIWltcG9ydGFudCA7XG59XG4kOmhvdmVyIGRpdiB7XG4gICAgY29sb3I6J3RoZW1lQ29sb3InIWltcG9ydGFudCA7XG59In0");
        return ctl;
    }

    /**
     * 选中状态-格式化
     */
    private Map<String, Object> activeCustomMap(String key) {
        // Side-bar style for the selected container. changeLeftStyle applies it to every container
        // except the add container, which has its own variant.
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles",
            "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgICAgIGJvcmRlci1sZWZ0OjNweCBzb2xpZCAndGhlbWVDb2xvcicgIWltcG9ydGFudDtcbiAgICAgIGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItcmlnaHQ6MHB4ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItYm90dG9tOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG4gICAgICBib3JkZXItdG9wOjFweCBzb2xpZCAjZDlkOWQ5ICFpbXBvcnRhbnQ7XG59In0=");
        return ctl;
    }

    /**
     * 加粗字体-格式化
     */
    private Map<String, Object> bolderCustomMap(String key) {
        // Style for the caption of the selected container; changeLeftStyle puts it on one label
        // after resetting all five labels.
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles", "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgZm9udC13ZWlnaHQ6ODAwO1xufSJ9");
        return ctl;
    }

    /**
     * 新增起始项-选中状态-格式化
     */
    private Map<String, Object> addLabelActiveCustomMap(String key) {
        // Selected-state style used only for the add container.
        Map<String, Object> ctl = new HashMap<>(16);
        ctl.put("id", key);
        ctl.put("cstyles",
            "eyJ0eXBlIjowLCJjb250ZW50IjoiJHtcbiAgXHRib3JkZXItbGVmdDozcHggc29saWQgJ3RoZW1lQ29sb3InICFpbXBvcnRhbnQ7XG5cdGJhY2tncm91bmQtY29sb3I6IHdoaXRlICFpbXBvcnRhbnQ7XG4gIFx0Ym9yZGVyLXJpZ2h0OjBweCAhaW1wb3J0YW50O1xuICAgIGJvcmRlci1ib3R0b206MXB4IHNvbGlkICNkOWQ5ZDkgIWltcG9ydGFudDtcbn0ifQ==");
        return ctl;
    }

    /**
     * Turns the filter container's cached fast-filter values into one ANDed condition, or null
     * when the parser returns null. isAdd gives the salary-file form; otherwise the task-id
     * condition is ANDed in front of the parsed conditions.
     */
    private QFilter getQueryFilters(Boolean isAdd) {

        HSASCalListFilterParser parser = new HSASCalListFilterParser();
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        FilterContainer filterContainer = (FilterContainer) this.getControl("filtercontainerap");
        Map<String, List<Map<String, List<Object>>>> filterValues =
            filterContainer.getCachedFilterValues().createMapFilterValues();
        List<LinkedHashMap<String, List<Object>>> fastFilter = new ArrayList<>(10);
        // A missing fastfilter entry becomes an empty list, so the parser always gets a list. The
        // raw cast is needed because the cached map's value type does not match the parser's
        // parameter type.
        if (filterValues.get("fastfilter") != null) {
            fastFilter = (List<LinkedHashMap<String, List<Object>>>) (List) filterValues.get("fastfilter");
        }
        QFilter[] fFilter = parser.parseFastFilterUseAnd(fastFilter);

        if (fFilter != null) {
            if (isAdd) {
                QFilter[] addFilters = new QFilter[0];
                for (QFilter qf : fFilter) {
                    // The fast-filter fields are renamed by plain text replacement into paths on
                    // the salary-file list, applied to the whole condition string in this order:
                    // filenumber becomes number, name becomes employee.name and empnumber becomes
                    // employee.empnumber.
                    String qfString = qf.toString().replaceAll("filenumber", "number").replaceAll("name", "employee.name")
                        .replaceAll("empnumber", "employee.empnumber");
                    QFilter qFilter = QFilter.of(qfString);
                    // addFilters holds at most one element, the running AND of the conditions seen
                    // so far. Each new condition is ANDed with it and replaces it, so after three
                    // conditions A, B and C the result is C and (B and A).
                    qFilter = margeFilter(qFilter, addFilters);

                    addFilters = new QFilter[] {qFilter};
                }
                return addFilters[0];
            } else {
                // Conditions for the task's calculation-person records: the task id first, then
                // every parsed condition ANDed in order.
                QFilter filter = new QFilter("caltask.id", "=", calTaskId);
                filter = margeFilter(filter, fFilter);
                QFilter[] filters = {filter};
                return filters[0];
            }
        }

        return null;
    }

    /**
     * ANDs every element of filters into filter, left to right. A null filter takes the first
     * element as its start, and a null array returns filter unchanged.
     */
    private QFilter margeFilter(QFilter filter, QFilter[] filters) {
        if (filters != null) {
            for (QFilter qFilter : filters) {
                if (filter == null) {
                    filter = qFilter;
                } else {
                    filter = filter.and(qFilter);
                }
            }
        }
        return filter;
    }

    /**
     * Builds an in-memory streaming workbook with one sheet for each list whose count is positive,
     * fills it from the salary-file entity by the selected primary keys, and offers the file for
     * download. click zeroes every count except the active tab's, so in practice one sheet is
     * written.
     */
    private void doExport(int addSelectRowSize, int updateSelectRowSize, int delSelectRowSize,
        int periodAddSelectRowSize, int reduceSelectRowSize, boolean isCalPersonDiff) {
        SXSSFWorkbook wb = new SXSSFWorkbook();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_salaryfile");
        // 添加人员
        if (addSelectRowSize > 0) {
            // Each sheet gets the header from the grid view chosen by the difference flag and
            // content from the matching field list. The cell style is created once per sheet and
            // shared by all its content cells.
            SXSSFSheet sheet = wb.createSheet(addPerson);
            writerHeader(sheet, wb, isCalPersonDiff);
            BillList addBill = this.getControl("addbill");
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(addBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query(
                "org.name,payrollgroup.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"
                    + "employee.person.number,salarycalcstyle.name,assignment.number,empposorgrel.number",
                new QFilter[] {idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects, isCalPersonDiff);
        }
        // 更新人员
        if (updateSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(updatePerson);
            writerHeader(sheet, wb, isCalPersonDiff);
            BillList updateBill = this.getControl("updatebill");
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(updateBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query(
                "org.name,payrollgroup.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"
                    + "employee.person.number,salarycalcstyle.name,assignment.number,empposorgrel.number",
                new QFilter[] {idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects, isCalPersonDiff);
        }
        // 删除人员
        if (delSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(delPerson);
            writerHeader(sheet, wb, isCalPersonDiff);
            BillList delBill = this.getControl("delbill");
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(delBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query(
                "org.name,payrollgroup.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,hisversion,number,employee.person.name,"
                    + "employee.person.number,salarycalcstyle.name,assignment.number,empposorgrel.number",
                new QFilter[] {idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects, isCalPersonDiff);
        }
        // 本期新增人员
        if (periodAddSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(periodAdd);
            writerHeader(sheet, wb, isCalPersonDiff);
            BillList periodAddBill = this.getControl(PERIODADDBILL);
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(periodAddBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            // The two period-difference sheets query the admin-org and position names of the
            // position-organization relation instead of hisversion, in line with
            // periodDiffColumnFields.
            DynamicObject[] dynamicObjects = helper.query(
                "org.name,payrollgroup.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,number,employee.person.name,"
                    + "employee.person.number,salarycalcstyle.name,assignment.number,empposorgrel.number,empposorgrel.adminorg.name,empposorgrel.position.name",
                new QFilter[] {idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects, isCalPersonDiff);
        }
        // 本期减少人员
        if (reduceSelectRowSize > 0) {
            SXSSFSheet sheet = wb.createSheet(periodReduce);
            writerHeader(sheet, wb, isCalPersonDiff);
            BillList reduceBill = this.getControl(REDUCEBILL);
            List<Long> selectedRowIdList = CalPersonListHelper.getSelectedPkid(reduceBill);
            QFilter idFilter = new QFilter("id", "in", selectedRowIdList);
            DynamicObject[] dynamicObjects = helper.query(
                "org.name,payrollgroup.name,empgroup.name,adminorg.name,payrollregion.name,paystatus,number,employee.person.name,"
                    + "employee.person.number,salarycalcstyle.name,assignment.number,empposorgrel.number,empposorgrel.adminorg.name,empposorgrel.position.name",
                new QFilter[] {idFilter});
            writerContent(sheet, wb.createCellStyle(), dynamicObjects, isCalPersonDiff);
        }
        // The workbook is closed in finally whether the write worked or not. A failed close is
        // only logged, while a failed write is rethrown as a business exception holding the full
        // stack trace.
        String exportUrl = null;
        try {
            exportUrl = writeFile(wb);
        } catch (IOException e) {
            logger.error("calperson refreshlist export error", e);
            throw new KDBizException(ExceptionUtils.getFullStackTrace(e));
        } finally {
            try {
                wb.close();
            } catch (IOException e) {
                logger.error("calperson refreshlist export wb close error", e);
            }
            wb.dispose();
        }

        // The download action and the operation log entry only happen when a URL came back.
        // writeFile either returns the URL from saveAsUrl or throws.
        IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
        if (exportUrl != null) {
            clientViewProxy.addAction("download", exportUrl);
            MultiLangEnumBridge opbridge = new MultiLangEnumBridge("导出", "CalRefreshListPlugin_17", "swc-hsas-formplugin");
            MultiLangEnumBridge bridge = new MultiLangEnumBridge("导出更新内容成功。", "CalRefreshListPlugin_18", "swc-hsas-formplugin");
            SWCOpLogServiceHelper.addOpLog("hsas", "hsas_calperson", "export", opbridge, "", bridge, new String[0]);
        }

    }

    /**
     * 构建标题
     */
    private void writerHeader(SXSSFSheet sheet, SXSSFWorkbook wb, boolean isCalPersonDiff) {
        // In difference mode the header comes from the added-this-period grid, otherwise from the
        // add grid, whichever sheet is being written, so every sheet of one export has the same
        // header.
        ListGridView listGridView = null;
        if (isCalPersonDiff) {
            listGridView = this.getControl(PERIODADDGRIDVIEW);
        } else {
            listGridView = this.getControl(ADD_LIST_GRID_VIEW_AP);
        }
        List<Control> items = listGridView.getItems();
        CellStyle cellStyle = this.getHeadColumnStyle(wb);
        // Row 0 is the header; writerContent starts at row 1.
        SXSSFRow headRow = getRow(sheet, 0);
        int i = 0;
        for (Control control : items) {
            ListColumn listColumn = (ListColumn) control;
            // 如果列是序号，跳过不处理
            if (SWCStringUtils.equals(listColumn.getListFieldKey(), "fseq")) {
                // Skipping the sequence column without advancing i keeps header cells packed from
                // column 0. For columns fseq, number and name, the number caption lands in column
                // 0 and the name caption in column 1.
                continue;
            }
            createCell(headRow, i, cellStyle).setCellValue(listColumn.getCaption().getLocaleValue());
            // Each header column is made four times its current width.
            sheet.setColumnWidth(i, sheet.getColumnWidth(i) * 4);
            i++;
        }
    }

    /**
     * 写入内容
     */
    private void writerContent(SXSSFSheet sheet, CellStyle style, DynamicObject[] dynamicObjects,
        boolean isCalPersonDiff) {
        // The style object passed in is shared by every content cell of this sheet, so turning off
        // wrapping here applies to the whole sheet body.
        style.setWrapText(false);
        List<String> columnFields = null;
        if (isCalPersonDiff) {
            columnFields = periodDiffColumnFields;
        } else {
            columnFields = salaryFileColumnFields;
        }
        // Data row i goes to sheet row i + 1, under the header. Rows follow the order the query
        // returned, not the order they were selected in the list.
        for (int i = 0; i < dynamicObjects.length; i++) {
            DynamicObject dy = dynamicObjects[i];
            SXSSFRow contentRow = getRow(sheet, i + 1);
            // 下拉枚举字段取显示名称，其余字段直接取值
            for (int j = 0; j < columnFields.size(); j++) {
                String fieldKey = columnFields.get(j);
                String content = "";
                // Combo fields are looked up in the salary-file entity metadata, whose combo items
                // carry the localized display names.
                DynamicObjectType calTask = EntityMetadataCache.getDataEntityType("hsas_salaryfile");
                // status, datastatus and paystatus (matched ignoring case, so the paystatus field
                // listed above takes this branch) show the label of the combo item whose value
                // equals the stored value. If no item matches, the cell stays an empty string.
                if (SWCStringUtils.equals(fieldKey, "status") || SWCStringUtils.equals(fieldKey, "datastatus")
                    || SWCStringUtils.equalsIgnoreCase(fieldKey, "payStatus")) {
                    ComboProp taskTypeCombo = (ComboProp) calTask.getProperties().get(fieldKey);
                    List<ValueMapItem> comboItems = taskTypeCombo.getComboItems();
                    for (ValueMapItem item : comboItems) {
                        if (item.getValue().equals(dy.getString(fieldKey))) {
                            content = item.getName().getLocaleValue();
                        }
                    }
                } else {
                    content = dy.getString(fieldKey);
                }

                // Column j comes from field j of the list, independent of the header, so the cells
                // line up only while both keep the same order.
                createCell(contentRow, j, style).setCellValue(content);
            }
        }
    }

    /**
     * 新建单元格
     */
    private static SXSSFCell createCell(SXSSFRow row, int column, CellStyle style) {
        // Creates the cell and gives it a style in one step, for header and content cells.
        SXSSFCell cell = row.createCell(column);
        cell.setCellStyle(style);
        return cell;
    }

    /**
     * 获取当前行，不存在则新建
     */
    private static SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        // Rows are looked up before being created, so writing the same row index twice on a sheet
        // reuses the existing row.
        SXSSFRow row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    /**
     * 写文件，返回临时文件下载地址
     */
    private String writeFile(SXSSFWorkbook wb) throws IOException {
        // Writes the workbook to a byte array, then stores it in the temporary file cache under a
        // name made from the parent view's cached task name and the current month and day, and
        // returns the download URL. Both streams are closed in finally.
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());

            // 文件名
            String calTaskName = (String) this.getView().getParentView().getPageCache().get("calTaskName");
            // date is the month and day, each padded to two digits: 5 March gives 0305.
            LocalDate now = LocalDate.now();
            String date =
                String.format(Locale.ROOT, "%02d", now.getMonthValue()) + String.format(Locale.ROOT, "%02d", now.getDayOfMonth());
            // The localized pattern fills in task name and date, and ".xlsx" is appended.
            String fileName = MessageFormat.format(
                ResManager.loadKDString("核算名单更新内容导出_{0}_{1}", "CalRefreshListPlugin_10", SWC_HSAS_FORMPLUGIN, new Object[0]),
                calTaskName, date) + EXCEL_SUFFIX;
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, inStream, 10000);

        } finally {
            if (null != outStream) {
                outStream.close();
            }

            if (null != inStream) {
                inStream.close();
            }
        }
    }

    /**
     * 调整头部单元格样式
     */
    private CellStyle getHeadColumnStyle(SXSSFWorkbook wb) {
        // Header style: no wrapping, thin borders on all four sides, solid 25 % grey fill and text
        // centred both ways.
        CellStyle headColumnStyle = wb.createCellStyle();
        headColumnStyle.setWrapText(false);// 不自动换行
        headColumnStyle.setBorderBottom(BorderStyle.THIN);
        headColumnStyle.setBorderBottom(BorderStyle.THIN);// 底边边框
        headColumnStyle.setBorderTop(BorderStyle.THIN);// 上边框
        headColumnStyle.setBorderLeft(BorderStyle.THIN);// 左边框
        headColumnStyle.setBorderRight(BorderStyle.THIN);// 右边框
        headColumnStyle.setFillForegroundColor(HSSFColor.HSSFColorPredefined.GREY_25_PERCENT.getIndex());
        headColumnStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);// 填充模式
        headColumnStyle.setAlignment(HorizontalAlignment.CENTER);// 水平居中
        headColumnStyle.setVerticalAlignment(VerticalAlignment.CENTER);// 垂直居中
        headColumnStyle.setHidden(false);
        return headColumnStyle;
    }

    /**
     * Marks one side-bar entry as the selected one. Every container and every caption label is
     * reset to the inactive style first, so only the given container and label end up highlighted
     * whichever was selected before. Then the matching tab page is activated.
     */
    private void changeLeftStyle(String apKey, String labelKey, String tabKey) {
        this.getView().updateControlMetadata(TO_ADD_AP, inActiveCustomMap(TO_ADD_AP));
        this.getView().updateControlMetadata(TO_UPDATE_AP, inActiveCustomMap(TO_UPDATE_AP));
        this.getView().updateControlMetadata(TO_DEL_AP, inActiveCustomMap(TO_DEL_AP));
        this.getView().updateControlMetadata(TOPERIODADDAP, inActiveCustomMap(TOPERIODADDAP));
        this.getView().updateControlMetadata(TOREDUCEAP, inActiveCustomMap(TOREDUCEAP));
        // 选中项改变背景色和边框
        if (SWCStringUtils.equals(apKey, TO_ADD_AP)) {
            // The add container gets addLabelActiveCustomMap; every other container gets
            // activeCustomMap.
            this.getView().updateControlMetadata(apKey, addLabelActiveCustomMap(apKey));
        } else {
            this.getView().updateControlMetadata(apKey, activeCustomMap(apKey));
        }

        // The labels are reset as a group too, then labelKey alone is made bold. The reduce label
        // key is spelled currentreducelable, as in the form.
        this.getView().updateControlMetadata(TO_ADD_LABEL, inActiveCustomMap(TO_ADD_LABEL));
        this.getView().updateControlMetadata(TO_UPDATE_LABEL, inActiveCustomMap(TO_UPDATE_LABEL));
        this.getView().updateControlMetadata(TO_DEL_LABEL, inActiveCustomMap(TO_DEL_LABEL));
        this.getView().updateControlMetadata("currentaddlabel", inActiveCustomMap("currentaddlabel"));
        this.getView().updateControlMetadata("currentreducelable", inActiveCustomMap("currentreducelable"));
        this.getView().updateControlMetadata(labelKey, bolderCustomMap(labelKey));
        // Activating the tab last makes the list of the chosen entry the one shown, and the one
        // whose key export reads through getCurrentTab.
        Tab tab = (Tab) this.getControl(TAB);
        tab.activeTab(tabKey);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only the doRefresh confirmation is handled, and only on Yes; any other answer leaves the
        // dialog as it was.
        String confirmKey = messageBoxClosedEvent.getCallBackId();
        switch (confirmKey) {
            case "doRefresh":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Tab tab = (Tab) this.getControl(TAB);
                    String key = tab.getCurrentTab();
                    String type = "btnok";
                    // The action is rebuilt from the active tab. The delete tab or the
                    // added-this-period tab means delete; every other tab means update. Add never
                    // reaches this callback, because click skips the confirmation for the add
                    // button.
                    if ("tabdelap".equals(key) || TAB_PERIODADD.equals(key)) {
                        type = DELPERSON_BTN;
                    }
                    // The difference-mode flag is read from the custom parameter again, so
                    // doRefresh uses the same list mapping as the original click.
                    String pageFromType = (String) this.getView().getFormShowParameter().getCustomParam("pageFromType");
                    boolean isCalPersonDiff = false;
                    if (SWCStringUtils.equals(pageFromType, "calPersonDiff")) {
                        isCalPersonDiff = true;
                    }
                    this.doRefresh(type, isCalPersonDiff);
                }
                break;
        }
    }
}
