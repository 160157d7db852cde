/*
 * Shows the embedded "hsas_bizdatarecord" list in the "bizitemlistpannel" container, filtered by a
 * chosen business item group and its items. The group and item pickers are narrowed in
 * beforeF7Select. Choosing a group fills the item field with the group's enabled items. Changing
 * items reopens the list and passes the group id and item ids through an application cache keyed
 * by the new list's page id. A selection above BIZITEMCOUNT asks for confirmation first. A cancel
 * restores the previous selection from the page cache, so propertyChanged and confirmCallBack must
 * share that key. On first bind, custom parameters from the opener can preset a salary file, a
 * group and record ids.
 */
package kd.swc.hsas.formplugin.web.bizdata.transversetable;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.CollectionUtils;

/**
 * Desc 业务数据（横表）页面
 *
 */
public class BizDataRecordDynamicPlugin extends SWCDataBaseList implements BeforeF7SelectListener {
    /**
     * Per-instance logger used to trace custom parameters and the data-rule filter.
     */
    public final Log log = LogFactory.getLog(BizDataRecordDynamicPlugin.class);
    private static final String BIZITEMGROUP = "bizitemgroup";
    private static final String BIZITEM = "bizitem";
    /**
     * Threshold checked with a strict greater-than: 200 selected items load directly, while 201
     * triggers the confirmation.
     */
    public static int BIZITEMCOUNT = 200;

    @Override
    public void registerListener(EventObject event) {
        // 注册业务项目分组字段监听事件
        BasedataEdit bizItemGroupEdit = (BasedataEdit) this.getView().getControl(BIZITEMGROUP);
        // The plugin registers itself on both pickers, so the single beforeF7Select method handles
        // both and dispatches by field name.
        bizItemGroupEdit.addBeforeF7SelectListener(this);
        // 注册业务项目字段监听事件
        BasedataEdit bizItemEdit = (BasedataEdit) this.getView().getControl(BIZITEM);
        bizItemEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject event) {
        // Items are derived from the group before the list is loaded, so the first list sees the
        // preset item field.
        super.afterBindData(event);
        //根据业务项目分组带出业务项目
        bizItemGroupChangeEvent();
        //加载业务数据列表
        loadBizDataRecordList(null);
    }

    /**
     * 业务项目分组、业务项目字段变更事件
     *
     * @param event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        String optKey = event.getProperty().getName();
        switch (optKey) {
            // A group change only recomputes the item field; the list is not reopened here.
            case BIZITEMGROUP:
                bizItemGroupChangeEvent();
                break;
            case BIZITEM:
                //业务项目字段变更
                ChangeData[] changeDatas1 = event.getChangeSet();
                // 获取业务项目及旧值
                ChangeData data1 = changeDatas1[0];
                // Both values are cast as multi-basedata collections. The old value is kept so a
                // cancelled confirmation can put it back.
                MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) data1.getNewValue();
                MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection) data1.getOldValue();
                // The confirm answer arrives in a later call to confirmCallBack, so the old
                // selection is serialized into the page cache before the prompt. Meanwhile the
                // model keeps the new selection.
                if (bizItemColl.size() > BIZITEMCOUNT) {
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    pageCache.put("bizItemCollOld", SerializationUtils.serializeToBase64(bizItemCollOld));
                    this.getView().showConfirm(MessageFormat.format(ResManager.loadKDString("查询的业务项目数量超过{0}，数据量太大可能会影响页面查询和导出性能，建议减少查询业务项目数量，确认继续？",
                            "BizDataRecordDynamicPlugin_0", "swc-hsas-formplugin"), BIZITEMCOUNT), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("mulbizitemover200callBackId"));
                    // Skips loading the list now; confirmCallBack loads it when the user chooses
                    // OK.
                    return;
                }
                confirmLoadBizDataRecordList("bizitem", bizItemColl);
                break;
        }
    }

    /**
     * 根据当前选择的业务项目分组带出业务项目
     */
    private void bizItemGroupChangeEvent() {
        // 获取当前选择的业务项目分组
        DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);
        // With no group, the item field is disabled and emptied, because items are only chosen
        // within a group.
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            this.getView().setEnable(Boolean.FALSE, new String[] {BIZITEM});
            this.getModel().setValue(BIZITEM, null);
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[] {BIZITEM});
            Long bizItemGroupId = (Long) bizItemGroup.getLong("id");
            DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById(bizItemGroupId);
            if (bizItemGroupColl == null || bizItemGroupColl.length == 0) {
                this.getModel().setValue(BIZITEM, null);
                return;
            }

            // Only entries whose usestatus is "1" are collected, in the entryentity.seq order the
            // query returns. Example: entries A("1"), B("0"), C("1") yield [A, C].
            List<Long> bizItemIdList = new ArrayList(10);
            for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
                DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryObj : entryColl) {
                    String useStatus = entryObj.getString("usestatus");
                    // 只获取启用的业务项目
                    if (SWCStringUtils.equals(useStatus, "1")) {
                        bizItemIdList.add(entryObj.getLong("bizitem.id"));
                    }
                }
            }
            // The list is never null here; being empty means the group has no enabled items, so
            // the field is cleared.
            if (bizItemIdList == null || bizItemIdList.size() == 0) {
                this.getModel().setValue(BIZITEM, null);
                return;
            }

            Long[] bizItemIds = new Long[bizItemIdList.size()];
            for (int index = 0; index < bizItemIdList.size(); index++) {
                bizItemIds[index] = bizItemIdList.get(index);
            }
            // A multi-basedata field is set from an array of ids.
            this.getModel().setValue(BIZITEM, bizItemIds);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Both pickers share this listener, so the field name selects the filter to apply.
        String name = beforeF7SelectEvent.getProperty().getName();
        if (SWCStringUtils.equals(name, BIZITEMGROUP)) {
            bizItemGroupBeforeF7Select(beforeF7SelectEvent);
        } else if (SWCStringUtils.equals(name, BIZITEM)) {
            bizItemBeforeF7Select(beforeF7SelectEvent);
        }
    }

    /**
     * 根据业务项目分组id获取信息
     *
     * @param bizItemGroupId
     * @return
     */
    private DynamicObject[] getBizItemGroupInfoById(Long bizItemGroupId) {
        // Loads the group by id together with its entry rows, the item id and the use status,
        // sorted by entry sequence.
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_bizitemgroup");
        QFilter filter = new QFilter("id", "=", bizItemGroupId);
        DynamicObject[] bizItemGroupColl = helper.query("entryentity,entryentity.bizitem,entryentity.bizitem.id,entryentity.usestatus", new QFilter[] {filter}, "entryentity.seq asc");
        return bizItemGroupColl;
    }

    /**
     * 业务项目，展示选中的业务项目分组中的项目
     *
     * @param beforeF7SelectEvent
     */
    private void bizItemBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        //获取当前选择的业务项目分组
        DynamicObject bizItemGroup = this.getModel().getDataEntity().getDynamicObject(BIZITEMGROUP);
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            // The condition compares the constant 1 with itself and cannot hold, so without a
            // group the item picker lists no rows.
            QFilter filter = new QFilter("1","!=",1);
            qFilters.add(filter);
            showParameter.getListFilterParameter().setQFilters(qFilters);
            return;
        }
        Long bizItemGroupId = (Long) bizItemGroup.getLong("id");
        DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById(bizItemGroupId);
        // Unlike bizItemGroupChangeEvent, this collects entries of every usestatus, so the picker
        // offers all items of the group, not only enabled ones.
        Set<Long> biziTemIdSet = new HashSet(16);
        for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
            DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryObj : entryColl) {
                biziTemIdSet.add(entryObj.getLong("bizitem.id"));
            }
        }
        QFilter bizItemFilter = new QFilter("id", "in", biziTemIdSet);
        qFilters.add(bizItemFilter);
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    /**
     * 业务项目分组，按状态、数据权限及组织权限过滤
     *
     * @param beforeF7SelectEvent
     */
    private void bizItemGroupBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent){
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        //增加业务项目分组生效状态过滤
        QFilter filter = new QFilter("modeltype","=","2");
        filter.and("status", "=", "C");
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");

        // Superusers skip the data-rule filter; other users have it ANDed onto the status filter.
        if (!PermissionServiceHelper.isSuperUser(RequestContext.get().getCurrUserId())) {
            //增加业务项目分组数据权限过滤
            QFilter authorizedDataRuleQFilter = SWCPermissionServiceHelper.getDataRuleForBdProp(RequestContext.get().getCurrUserId(), checkRightAppId,
                    "hsas_bizdatarecord",
                    "bizdataaccesstpl",
                    "47150e89000000ac");
            log.info("BizDataRecordDynamicPlugin authorizedDataRuleQFilter is:{}", authorizedDataRuleQFilter);
            filter.and(authorizedDataRuleQFilter);
        }

        qFilters.add(filter);

        // The organization restriction applies to all users, superusers included. It adds a filter
        // only when the user lacks permission for every organization.
        HasPermOrgResult hasPermOrgResult = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId,
                "hsas_bizdatarecord", "47150e89000000ac");
        if (!hasPermOrgResult.hasAllOrgPerm()) {
            List<Long> allOrgList = hasPermOrgResult.getHasPermOrgs();
            QFilter orgFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_bizitemgroup", allOrgList, true);
            qFilters.add(orgFilter);
        }
        showParameter.getListFilterParameter().setQFilters(qFilters);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        switch (key) {
            case "mulbizitemover200callBackId":
                // On cancel, the old selection is set between beginInit and endInit, so the
                // restore is treated as initialization and does not re-enter propertyChanged or
                // reopen the list. updateView then refreshes the field on screen.
                if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
                    IPageCache pageCache = this.getView().getService(IPageCache.class);
                    String argsStr = pageCache.get("bizItemCollOld");
                    MulBasedataDynamicObjectCollection bizItemCollOld = (MulBasedataDynamicObjectCollection) SerializationUtils.deSerializeFromBase64(argsStr);
                    getModel().beginInit();
                    this.getModel().setValue(BIZITEM, bizItemCollOld);
                    this.getView().updateView(BIZITEM);
                    getModel().endInit();
                } else {
                    // On OK, the model already holds the new selection, so it is read back from
                    // the data entity.
                    confirmLoadBizDataRecordList("bizitem", this.getModel().getDataEntity().getDynamicObjectCollection(BIZITEM));
                }
                break;
        }
    }

    /**
     * Rebuilds the embedded list after an item change. The group id and item ids are written to
     * the application cache under the new list's page id before showForm. A null propName shows
     * nothing, and a null value still opens the list without cache entries.
     */
    private void confirmLoadBizDataRecordList(String propName, Object newValue) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_bizdatarecord");
        listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("前端业务数据（横表）",
                "BizDataRecordListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        // The page id is known before showForm, which lets each opened list get its own cache
        // entries.
        String subPageId = listShowParameter.getPageId();
        if (propName != null) {
            if (newValue != null) {
                if ("bizitem".equals(propName)) {
                    ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                    DynamicObject bizItemGroupObj = this.getModel().getDataEntity().getDynamicObject("bizitemgroup");
                    if (bizItemGroupObj != null) {
                        long bizItemGroupId = bizItemGroupObj.getLong("id");
                        appCache.put(subPageId + "_cachegroupid", bizItemGroupId);
                    }

                    MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) newValue;
                    List<String> mulBizItemIds = null;
                    if (CollectionUtils.isNotEmpty(bizItemColl)) {
                        // Item ids are read through "fbasedataid.id" and stored as strings.
                        mulBizItemIds = bizItemColl.stream().map(item -> item.getString("fbasedataid.id")).collect(Collectors.toList());
                    }
                    // An empty selection writes no item entry for this page id.
                    if (CollectionUtils.isNotEmpty(mulBizItemIds)) {
                        appCache.put(subPageId + "_cachebizitemid", mulBizItemIds);
                    }
                }
            }

            this.getView().showForm(listShowParameter);
            // After showing, the child view is looked up by page id, and a form action is sent
            // only if it exists.
            IFormView listView = this.getView().getView(subPageId);
            if (null != listView) {
                this.getView().sendFormAction(listView);
            }
        }
    }


    /**
     * 业务数据（横表）
     *
     * @param event
     */
    private void loadBizDataRecordList(PropertyChangedArgs event) {
        // afterBindData calls this with null, so on load the custom-parameter branch runs. A
        // non-null event instead caches the item ids taken from the change set.
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("hsas_bizdatarecord");
        listShowParameter.getOpenStyle().setTargetKey("bizitemlistpannel");
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("前端业务数据（横表）",
                "BizDataRecordListPlugin_0", "swc-hsas-formplugin", new Object[0]));
        String subPageId = listShowParameter.getPageId();
        if (event != null) {
            ChangeData[] changeDatas0 = event.getChangeSet();
            // 获取业务项目
            ChangeData data = changeDatas0[0];
            if (data.getNewValue() != null) {
                MulBasedataDynamicObjectCollection bizItemColl = (MulBasedataDynamicObjectCollection) data.getNewValue();
                List<String> bizItemIdList = new ArrayList(10);
                for (DynamicObject bizItemObj : bizItemColl) {
                    String bizItemId = bizItemObj.getString("fbasedataid_id");
                    bizItemIdList.add(bizItemId);
                }
                // 缓存业务项目id
                ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                appCache.put(subPageId + "_cachebizitemid", bizItemIdList);
                DynamicObject bizItemGroupObj = getModel().getDataEntity().getDynamicObject("bizitemgroup");
                if (!SWCObjectUtils.isEmpty(bizItemGroupObj)) {
                    appCache.put(subPageId + "_cachegroupid", bizItemGroupObj.getLong("id"));
                }
            }
        } else {
            // Custom parameters come from the opener; without them the list opens with no presets.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            log.info("BizDataRecordDynamicPlugin customParams is:{}", customParams);
            if (customParams != null && !customParams.isEmpty()) {
                SWCPageCache pageCache = new SWCPageCache(this.getView());

                Object salaryFileId = customParams.get("salaryFileId");
                log.info("BizDataRecordDynamicPlugin salaryFileId is:{}", salaryFileId);
                // The cast unboxes the parameter as a Long, and zero is treated as absent.
                if (salaryFileId != null && (long) salaryFileId != 0L) {
                    pageCache.put("salaryFileId", String.valueOf(salaryFileId));
                }
                Object bizItemGroup = customParams.get(BIZITEMGROUP);
                log.info("BizDataRecordDynamicPlugin bizItemGroup is:{}", bizItemGroup);
                if (bizItemGroup != null && (long) bizItemGroup != 0L) {
                    // Sets the group from the parameter and derives enabled items here directly,
                    // mirroring bizItemGroupChangeEvent. The string ids are kept for the cache and
                    // the Long ids for the field.
                    this.getModel().setValue(BIZITEMGROUP, bizItemGroup);
                    //缓存业务项目分组id
                    ISWCAppCache appCache = SWCAppCache.get("bizdatagroupcacheid");
                    appCache.put(subPageId + "_cachegroupid", bizItemGroup);
                    DynamicObject[] bizItemGroupColl = getBizItemGroupInfoById((Long) bizItemGroup);
                    if (bizItemGroupColl == null || bizItemGroupColl.length == 0) {
                        this.getModel().setValue(BIZITEM, null);
                        // This return, and the one for no enabled items below, also skips showing
                        // the list at the end of the method.
                        return;
                    }

                    List<Long> bizItemIdList = new ArrayList(10);
                    List<String> bizItemIdStrList = new ArrayList(10);
                    for (DynamicObject bizItemGroupObj : bizItemGroupColl) {
                        DynamicObjectCollection entryColl = bizItemGroupObj.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entryObj : entryColl) {
                            String useStatus = entryObj.getString("usestatus");
                            // 只获取启用的业务项目
                            if (SWCStringUtils.equals(useStatus, "1")) {
                                bizItemIdList.add(entryObj.getLong("bizitem.id"));
                                bizItemIdStrList.add(entryObj.getString("bizitem.id"));
                            }
                        }
                    }
                    if (bizItemIdList == null || bizItemIdList.size() == 0) {
                        this.getModel().setValue(BIZITEM, null);
                        return;
                    }
                    //缓存业务项目id
                    appCache.put(subPageId + "_cachebizitemid", bizItemIdStrList);
                    Long[] bizItemIds = new Long[bizItemIdList.size()];
                    for (int index = 0; index < bizItemIdList.size(); index++) {
                        bizItemIds[index] = bizItemIdList.get(index);
                    }
                    this.getModel().setValue(BIZITEM, bizItemIds);
                    // Enables the item field and refreshes both fields, because values set during
                    // binding may not yet appear on screen.
                    this.getView().setEnable(Boolean.TRUE, new String[] {BIZITEM});
                    this.getView().updateView(BIZITEMGROUP);
                    this.getView().updateView(BIZITEM);
                }

                // Record ids are kept as a string in the page cache, separate from the application
                // cache.
                String bizDataRecordIds = (String) customParams.get("bizDataRecordIds");
                if (SWCStringUtils.isNotEmpty(bizDataRecordIds)) {
                    log.info("BizDataRecordDynamicPlugin bizDataRecordIds is:{}", bizDataRecordIds);
                    pageCache.put("bizDataRecordIds", bizDataRecordIds);
                }
            }
        }

        // Runs for every path that does not return early, including when no custom parameters were
        // given.
        this.getView().showForm(listShowParameter);
        IFormView listView = this.getView().getView(subPageId);
        if (null != listView) {
            this.getView().sendFormAction(listView);
        }
    }
}
