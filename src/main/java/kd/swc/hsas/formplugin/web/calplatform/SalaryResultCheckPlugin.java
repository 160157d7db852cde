/*
 * Drives a result-check workbench panel. From the bound payroll group, scene and period it finds
 * the non-hidden payroll tasks the user may see. It reads the workbench-shown items of the
 * matching result check scheme and collects, per item and per task, the set of flagged persons.
 * refreshPage runs the queries, assembleItemCheckStatInfo and its helpers build the per-item
 * statistics, and skipPage embeds one card form per item into five containers, five items per
 * page. The statistics and the paging state are kept as JSON in the page cache under "data" and
 * "page". The previous/next buttons rebuild the view from that cache, while the switch button
 * toggles the currentpage value and reruns the whole refresh.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.hr.hbp.common.model.AuthorizedOrgResult;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * State between events lives only in the model field currentpage and the page cache, so each event
 * rebuilds what it needs from those.
 */
public final class SalaryResultCheckPlugin extends SWCBaseFormPlugin {

    /** 薪酬场景 */
    public static final String KEY_PAYROLLSCENE = "payrollscene";

    /** 上一页 */
    private static final String KEY_PREPAGE = "checkprepage";

    /** 下一页 */
    private static final String KEY_NEXTPAGE = "checknextpage";

    private static final String KEY_SWICTH = "switch";

    /**关闭回调ID*/
    public static final String CLOSE_CALL_BACK_ID = "closecaldetailpage";

    /**基础检查项*/
    public static final String KEY_BASICCHECK = "1";

    /**高阶检查项*/
    public static final String KEY_HIGHCHECK = "2";

    /** 检查项1 */
    public static final String KEY_ITEMCOUNT_1 = "itemcount_1";

    public static final String KEY_ITEMCOUNT_2 = "itemcount_2";

    public static final String KEY_ITEMCOUNT_3 = "itemcount_3";

    public static final String KEY_ITEMCOUNT_4 = "itemcount_4";

    public static final String KEY_ITEMCOUNT_5 = "itemcount_5";

    /**
     * Items per page; it matches the five containers item_1 to item_5 that skipPage and
     * hideCheckPart address.
     */
    public static final int KEY_DEALTCHECKLENGTH = 5;

    private static final Log LOGGER = LogFactory.getLog(SalaryResultCheckPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers both paging buttons, the switch and the five item count controls; click acts
        // only on the paging buttons and the switch.
        this.addClickListeners(new String[] { KEY_PREPAGE, KEY_NEXTPAGE, KEY_ITEMCOUNT_1, KEY_ITEMCOUNT_2, KEY_ITEMCOUNT_3,
                KEY_ITEMCOUNT_4, KEY_ITEMCOUNT_5, KEY_SWICTH });
    }

    @Override
    public void afterBindData(EventObject e) {
        // Every data bind starts on the basic check view before the panel is filled.
        this.getModel().setValue("currentpage", SalaryResultCheckPlugin.KEY_BASICCHECK);
        this.refreshPage();
    }

    private void refreshPage() {
        DynamicObject params = this.getView().getModel().getDataEntity();
        if (null != params) {
            // Without a period the method returns without hiding anything, unlike the missing-id
            // and empty cases below, which call hideCheckPart.
            DynamicObject periodObj = params.getDynamicObject("calperiod");
            if (periodObj == null) {
                return;
            }
            Long calperiod = periodObj.getLong("id");
            Long payrollGroupId = params.getLong("payrollgroup.id");
            Long payrollSceneId = params.getLong("payrollscene.id");

            if (null == calperiod || null == payrollGroupId || null == payrollSceneId) {
                hideCheckPart();
                return;
            }

            // 获取当前期间薪酬核算的有效任务
            List<Long> taskIds = this.assembleTaskId(payrollGroupId, payrollSceneId, calperiod);

            // 没有任务直接返回
            if (SWCListUtils.isEmpty(taskIds)) {
                hideCheckPart();
                return;
            }

            String currentPage = String.valueOf(this.getModel().getValue("currentpage"));

            //获取结果校验方案信息
            DynamicObjectCollection chechScheme = queryCheckScheme(payrollGroupId, payrollSceneId);

            if (null == chechScheme || chechScheme.size() == 0) {
                hideCheckPart();
                return;
            }
            // Rows come back ordered by id ascending with one row per value entry, so this takes
            // the lowest scheme id; the item loop below still reads every returned row.
            Long schemeId = chechScheme.get(0).getLong("id");
            // 存放当前页面需要的检查项
            Map<Long, String> itemMap = new LinkedHashMap<>();
            for (DynamicObject dyObj : chechScheme) {
                // Only entries flagged for the workbench become items; the LinkedHashMap keeps the
                // query order, which is the order items are paged in.
                if (dyObj.getBoolean("valueentry.workbenchshow")) {
                    String itemNameStr = dyObj.getString("valueentry.itemname");
                    // Names longer than nine characters are cut to nine plus "...", so a
                    // twelve-character name shows as its first nine characters followed by three
                    // dots.
                    itemMap.put(dyObj.getLong("valueentry.itemid"),
                            itemNameStr.length() > 9 ?
                                    itemNameStr.substring(0, 9) + "..." : itemNameStr);
                }
            }
            if (null == itemMap || itemMap.size() == 0) {
                hideCheckPart();
                return;
            }
            List<Long> itemIdList = new ArrayList<>(itemMap.keySet());

            Map<Long, List<Map<String, Object>>> dataResult = new HashMap<>();

            DynamicObjectCollection resultCheckStatObjs = queryResultCheckStatObjs(schemeId, taskIds);
            // An empty result is only logged; assembleItemCheckStatInfo still runs and records an
            // empty list for every item.
            if (SWCListUtils.isEmpty(resultCheckStatObjs)) {
                LOGGER.info("resultCheckStatObjs is empty");
            }
            long start = System.currentTimeMillis();

            assembleItemCheckStatInfo(dataResult, resultCheckStatObjs, itemMap);
            LOGGER.info("assembleItemCheckStatInfo_finish,cost:{} ms", System.currentTimeMillis() - start);
            // Stores the per-item statistics as JSON keyed by item id; each list element holds
            // taskid, itemName, count and personList.
            this.getPageCache().put("data", JSON.toJSONString(dataResult));

            // 每页显示的检查项数量
            int pageSize = KEY_DEALTCHECKLENGTH;
            // 检查项总数
            int total = itemIdList.size();
            // 总页数
            int pageNum;
            // Ceiling division: 12 items with a page size of 5 give 12 % 5 = 2, so 12 / 5 + 1 = 3
            // pages; 10 items give exactly 2.
            pageNum = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;

            TaskPage page = new TaskPage();
            page.setCurrentPage(1);
            page.setPageSize(pageSize);
            page.setTotalPage(pageNum);
            page.setData(itemIdList);
            page.setParam(itemMap);

            // A refresh always shows the first page, including after the switch button.
            this.skipPage(page, 1);
        }
    }

    /**
     * Builds dataResult from the check statistic rows: each row id is mapped to its task, the
     * persons flagged per item and statistic are fetched, then the results are merged per task.
     */
    private void assembleItemCheckStatInfo(Map<Long, List<Map<String, Object>>> dataResult, DynamicObjectCollection resultCheckStatObjs, Map<Long, String> itemMap) {

        Map<Long, Map<Long, Map<String, Object>>> dataMap = new HashMap<>(16);
        if (!SWCListUtils.isEmpty(resultCheckStatObjs)) {

            // Maps check statistic id to its calculation task id; Collectors.toMap throws if the
            // same id appears twice.
            Map<Long, Long> checkStatTaskIdMap = resultCheckStatObjs
                    .stream().collect(Collectors.toMap(key -> key.getLong("id"),
                            value -> value.getLong("caltask.id")));

            // 获取校验批次，检查项 对应的人员集合
            Map<String, Set<Long>> indexPersonMap = assembleIndexPersonMap(checkStatTaskIdMap.keySet(), itemMap.keySet());
            assembleIndexStatPersonData(checkStatTaskIdMap, itemMap, indexPersonMap, dataMap);
        }

        // Runs even when no statistics exist, so that every item gets an entry in dataResult.
        assembleStatData(dataResult, dataMap, itemMap);
    }

    /**
     * Merges dataMap (item id to statistic id to data) into dataResult (item id to one data map
     * per task), taking the union of persons when several statistics belong to the same task.
     */
    private void assembleStatData(Map<Long, List<Map<String, Object>>> dataResult,
                                  Map<Long, Map<Long, Map<String, Object>>> dataMap, Map<Long, String> itemMap) {

        // One shared empty list is put for every item without data.
        List<Map<String, Object>> list = new ArrayList<>(0);
        if (dataMap.size() == 0) {
            // 当前批次的校验数据为空，不进行统计
            for (Map.Entry<Long, String> item : itemMap.entrySet()) {

                dataResult.put(item.getKey(), list);
            }
        } else {
            // 将所有的校验批次数据进行过滤聚合
            Map<Long, Map<Long, Map<String, Object>>> itemTaskMap = new HashMap<>(16);
            for (Map.Entry<Long, String> entry : itemMap.entrySet()) {

                Long itemId = entry.getKey();
                Map<Long, Map<String, Object>> itemDataMap = dataMap.get(itemId);
                // 某个检查项失败人数为空
                if (itemDataMap == null || itemDataMap.size() == 0) {
                    dataResult.put(itemId, list);
                    continue;
                }

                // Example: statistics 10 and 11 both for task 7, with persons {1, 2} and {2, 3},
                // end as one entry for task 7 with count 3 and a personList holding 1, 2 and 3.
                itemDataMap.forEach((key, value) -> {
                    Map<Long, Map<String, Object>> singleMap = itemTaskMap.computeIfAbsent(itemId, map -> new HashMap<>(4));
                    // The first statistic is stored as the same map object held in dataMap, so
                    // later merges for that task update it in place.
                    if (singleMap.size() == 0) {
                        // 第一个批次的校检数据直接放入
                        singleMap.put((Long) value.get("taskid"), value);
                    } else {
                        // 其他批次的校验数据对比人员参与信息，然后进行聚合信息
                        Map<String, Object> taskMap = singleMap.computeIfAbsent((Long) value.get("taskid"), tempMap -> new HashMap<>(4));
                        // A task seen for the first time gets a copy of the statistic data; a task
                        // already present takes the deduplicated union of persons.
                        if (taskMap.size() == 0) {
                            taskMap.putAll(value);
                        } else {
                            // 批次的校验结果进行合并，人员重复的进行去重
                            Set<Long> personSet = new HashSet<>(16);
                            personSet.addAll((List<Long>) value.get("personList"));
                            personSet.addAll((List<Long>) taskMap.get("personList"));
                            taskMap.put("count", personSet.size());
                            taskMap.put("personList", new ArrayList<>(personSet));
                        }
                    }
                });

                // itemTaskMap always has an entry for itemId here, because the non-empty
                // itemDataMap made forEach run computeIfAbsent at least once.
                List<Map<String, Object>> collect = itemTaskMap.get(itemId).values().stream().collect(Collectors.toList());
                dataResult.put(itemId, collect);
            }
        }
    }

    /**
     * 组装检查项与人员集合匹配的信息
     * @param checkStatTaskIdMap
     * @param itemMap
     * @param indexPersonMap
     * @param dataMap
     */
    private void assembleIndexStatPersonData(Map<Long, Long> checkStatTaskIdMap, Map<Long, String> itemMap, Map<String, Set<Long>> indexPersonMap, Map<Long, Map<Long, Map<String, Object>>> dataMap) {
        for (Map.Entry<String, Set<Long>> entry : indexPersonMap.entrySet()) {
            // Keys have the form itemId-checkStatId as built by assembleIndexPersonMap, e.g.
            // "5-42" gives item 5 and statistic 42.
            String[] split = entry.getKey().split("-");
            Long itemId = Long.parseLong(split[0]);
            Long statId = Long.parseLong(split[1]);

            Map<Long, Map<String, Object>> statMap = dataMap.computeIfAbsent(itemId, single -> new HashMap<>(4));

            Map<String, Object> taskMap = statMap.computeIfAbsent(statId, single -> new HashMap<>(4));

            Set<Long> personSet = entry.getValue();
            // Each key pair occurs once in indexPersonMap, so this fills a fresh map for that item
            // and statistic.
            taskMap.put("taskid", checkStatTaskIdMap.get(statId));
            taskMap.put("itemName", itemMap.get(itemId));
            taskMap.put("count", personSet.size());
            taskMap.put("personList", new ArrayList<>(personSet));
        }
    }

    /**
     * 获取检查项对应的人员集合
     * @param checkStatIdSet
     * @param itemIdSet
     * @return
     */
    private Map<String, Set<Long>> assembleIndexPersonMap(Set<Long> checkStatIdSet, Set<Long> itemIdSet) {
        Map<String, Set<Long>> indexPersonMap = new HashMap<>(16);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexperson");
        QFilter filter = new QFilter("checkstatid", "in", checkStatIdSet);
        filter.and("itemid", "in", itemIdSet);
        long st = System.currentTimeMillis();
        // Reads one row per flagged person for the given statistics and items; an empty result
        // returns an empty map, so no item gets data.
        DynamicObjectCollection indexPersonObjs = helper.queryOriginalCollection("checkstatid,itemid,personid",
                new QFilter[]{filter});
        LOGGER.info("queryIndexPersonData_cost:{} ms", System.currentTimeMillis() - st);
        if (SWCListUtils.isEmpty(indexPersonObjs)) {
            return indexPersonMap;
        }

        for (DynamicObject personObj : indexPersonObjs) {
            long checkStatId = personObj.getLong("checkstatid");
            long itemId = personObj.getLong("itemid");
            // Groups persons by item and statistic; the HashSet drops a person listed twice under
            // the same pair.
            String key = itemId + "-" + checkStatId;
            Set<Long> personIdSet = indexPersonMap.computeIfAbsent(key, value -> new HashSet<>(16));
            personIdSet.add(personObj.getLong("personid"));
        }
        return indexPersonMap;
    }

    /**
     * 组装检查项的基础统计信息
     * @param checkStatTaskIdMap
     * @param itemMap
     * @param dataMap
     */
    private void assembleIndexStatDataMap(Map<Long, Long> checkStatTaskIdMap, Map<Long, String> itemMap, Map<Long, Map<Long, Map<String, Object>>> dataMap) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_checkindexstats");
        QFilter filter = new QFilter("checkstatid", "in", checkStatTaskIdMap.keySet());
        filter.and("itemid", "in", itemMap.keySet());
        LOGGER.info("queryIndexStatData_begin");
        long st = System.currentTimeMillis();
        DynamicObjectCollection indexStatObjs = helper.queryOriginalCollection("checkstatid,itemid,indexcount",
                new QFilter[]{filter});
        LOGGER.info("queryIndexStatData_finish cost:{} ms", System.currentTimeMillis() - st);
        if (SWCListUtils.isEmpty(indexStatObjs)) {
            return;
        }
        LOGGER.info("indexStatObjs.size:{}", indexStatObjs.size());

        for (DynamicObject statObj : indexStatObjs) {
            long checkStatId = statObj.getLong("checkstatid");
            long itemId = statObj.getLong("itemid");

            Map<Long, Map<String, Object>> map = dataMap.computeIfAbsent(itemId, value -> new HashMap<>(16));
            if (map.containsKey(checkStatId)) {
                continue;
            }
            Map<String, Object> data = new HashMap<>(4);
            data.put("taskid", checkStatTaskIdMap.get(checkStatId));
            data.put("itemName", itemMap.get(itemId));
            map.put(checkStatId, data);
        }
    }

    /**
     * 获取某个结果校验方案对应的统计信息列表
     * @param schemeId
     * @param taskIds
     * @return
     */
    private DynamicObjectCollection queryResultCheckStatObjs(Long schemeId, List<Long> taskIds) {
        SWCDataServiceHelper resultCheckHelper = new SWCDataServiceHelper("hsas_checkretstats");

        // Admin-org permission on calculation persons decides which statistic rows the user may
        // see.
        AuthorizedOrgResult orgFilter = getPermFilter();

        QFilter filter = new QFilter("checkscheme.id", QCP.equals, schemeId);
        filter.and(new QFilter("caltask.id", QCP.in, taskIds));
        // The admin-org restriction is added whenever the user lacks all-org permission; an empty
        // list of permitted orgs matches no rows.
        if (!orgFilter.isHasAllOrgPerm()) {
            filter.and(new QFilter("adminorg.id", QCP.in, CollectionUtils.isNotEmpty(orgFilter.getHasPermOrgs())
                    ? orgFilter.getHasPermOrgs() : new ArrayList<>(0)));
        }
        LOGGER.info("queryResultCheckStatObjs_filters :{}", filter.toString());

        return resultCheckHelper.queryOriginalCollection(
                "id,adminorg.id,caltask.id", new QFilter[] { filter });
    }

    /**
     * 获取结果检查项
     * @param payrollGroupId
     * @param payrollSceneId
     * @return
     */
    private DynamicObjectCollection queryCheckScheme(Long payrollGroupId, Long payrollSceneId) {
        SWCDataServiceHelper checkHelper = new SWCDataServiceHelper("hsas_resultcheckscheme");

        QFilter filter = new QFilter("payrollgroup.id", QCP.equals, payrollGroupId);
        filter.and("payrollscene.id", QCP.equals, payrollSceneId);

        // Each returned row is one value entry of a scheme, carrying the scheme id with that
        // entry's item id, name and workbench flag.
        return checkHelper.queryOriginalCollection("id,valueentry.itemid,valueentry.itemname,valueentry.workbenchshow",
                new QFilter[] { filter }, "id asc");
    }

    /**
     * 获取薪酬核算的有效任务
     *
     * @param payrollGroupId
     * @param payrollSceneId
     * @param calperiod
     * @return
     */
    private List<Long> assembleTaskId(Long payrollGroupId, Long payrollSceneId, Long calperiod) {
        // 获取当前期间薪酬核算的有效任务
        SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("payrollgroup.id", QCP.equals, payrollGroupId);
        filter.and("payrollscene.id", QCP.equals, payrollSceneId);
        filter.and("period.id", QCP.equals, calperiod);
        // Only tasks not marked hidden count.
        filter.and("hide", QCP.equals, Boolean.FALSE);

        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        List<QFilter> authorizedDataRuleQFilter = SWCPermissionServiceHelper.getAuthorizedDataRuleQFilter(checkRightAppId,
                "hsas_calpayrolltask", "47150e89000000ac");
        // A null rule list yields no tasks, which makes refreshPage hide the panel.
        if (authorizedDataRuleQFilter == null) {
            return new ArrayList<>(0);
        }
        // Each data-rule filter is ANDed into the task filter.
        authorizedDataRuleQFilter.forEach(filter::and);

        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
                "hsas_calpayrolltask", "47150e89000000ac");
         // Without all-org permission the tasks are limited to the orgs the user holds permission
         // for.
         if (!permOrgs.hasAllOrgPerm()) {
             filter.and(new QFilter("org", QCP.in, permOrgs.getHasPermOrgs()));
         }

        DynamicObjectCollection tasks = taskHelper.queryOriginalCollection("id", new QFilter[] { filter });
        if (!SWCListUtils.isEmpty(tasks)) {
            return tasks.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());
        }
        return new ArrayList<>(0);
    }

    /**
     * Returns the admin orgs the user is authorized for on calculation persons, used by
     * queryResultCheckStatObjs.
     */
    private AuthorizedOrgResult getPermFilter() {
        AuthorizedOrgResult permOrgs = SWCPermissionServiceHelper.getAuthorizedAdminOrgs(getCheckRightAppId("/UHMBBGZQ65X"),
                "hsas_calperson", "47150e89000000ac", "adminorg");
        return permOrgs;
    }

    /**
     * Hides all five item containers and disables both paging buttons whenever there is nothing to
     * show.
     */
    private void hideCheckPart() {
        for (int i = 0; i < 5; i++) {
            String key = "item_" + (i + 1);
            this.getView().setVisible(Boolean.FALSE, key);
        }
        this.getView().setEnable(Boolean.FALSE, KEY_NEXTPAGE);
        this.getView().setEnable(Boolean.FALSE, KEY_PREPAGE);
    }

    private void skipPage(TaskPage page, int pageNumber) {
        // page.flip supplies the item ids for the requested page.
        List<Long> showItems = page.flip(pageNumber);
        // Each card receives the full id-to-name map, not only its own item.
        Map<Long, Object> itemMap = (Map<Long, Object>) page.getParam();
        for (int i = 0; i < page.getPageSize(); i++) {
            String key = "item_" + (i + 1);
            // Slots beyond the items on this page are hidden; e.g. the third of three pages with
            // 12 items shows two cards and hides item_3 to item_5.
            if (i < showItems.size()) {
                this.getView().setVisible(Boolean.TRUE, key);
                // Opens the card form inside the container with the same key, passing the item id
                // and its 1-based slot index.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getOpenStyle().setShowType(ShowType.InContainer);
                showParameter.getOpenStyle().setTargetKey(key);
                showParameter.setFormId("hsas_singlecheckcard");
                showParameter.setCustomParam("itemid", showItems.get(i));
                showParameter.setCustomParam("index", i + 1);
                showParameter.setCustomParam("itemmap", itemMap);
                this.getView().showForm(showParameter);
            } else {
                this.getView().setVisible(Boolean.FALSE, key);
            }
        }
        // Next is enabled below the last page and previous above the first, so with 3 pages, page
        // 3 enables only previous.
        this.getView().setEnable(Boolean.valueOf(pageNumber < page.getTotalPage()), KEY_NEXTPAGE);
        this.getView().setEnable(Boolean.valueOf(pageNumber > 1), KEY_PREPAGE);
        // The page object is written back so that the next paging click resumes from it.
        this.getPageCache().put("page", JSON.toJSONString(page));
    }

    private void setLabelText(String labelName, String value) {
        Label label = (Label) this.getView().getControl(labelName);
        label.setText(value);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case KEY_PREPAGE:
            case KEY_NEXTPAGE: {
                // Paging reuses the cached page instead of querying again; the button enablement
                // set by skipPage keeps the target number between 1 and the total page count.
                TaskPage page = JSON.parseObject(this.getPageCache().get("page"), TaskPage.class);
                this.skipPage(page, key.equals(KEY_PREPAGE) ? page.getCurrentPage() - 1 : page.getCurrentPage() + 1);
                break;
            }
            case KEY_SWICTH: {
                String currentPage = String.valueOf(this.getModel().getValue("currentpage"));
                // Toggles currentpage between "1" (basic) and "2" (advanced) and sets the
                // checktype label to the matching localized title.
                if (KEY_BASICCHECK.equals(currentPage)) {
                    this.getModel().setValue("currentpage", KEY_HIGHCHECK);
                    setLabelText("checktype", ResManager.loadKDString("高阶检核", "SalaryResultCheckPlugin_0", "swc-hsas-formplugin", new Object[0]));
                } else {
                    this.getModel().setValue("currentpage", KEY_BASICCHECK);
                    setLabelText("checktype", ResManager.loadKDString("基础检核", "SalaryResultCheckPlugin_1", "swc-hsas-formplugin", new Object[0]));
                }
                // Rebuilds the statistics and returns to page one after switching.
                this.refreshPage();
                break;
            }
        }
    }
}
