/*
 * Fills each list row's tax credential type name before display and rewrites filters on that
 * derived name column into conditions on credential type and nationality. When a page is packaged,
 * each employee's major credential and nationality are matched against enabled tax credential
 * types. A record for a specific nationality wins over a nationwide record of the same credential
 * type. The display matcher and the filter builder both apply that rule, so a change to one must
 * be mirrored in the other. The new, modify, view and history operations are cancelled and open
 * the detail form or history list in a new tab instead. isFromMainMenu decides the page custom
 * parameter, the current-data filter and the toolbar visibility.
 */
package kd.swc.hsas.formplugin.web.cntax;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.swc.hsas.business.cntax.taxemployee.EmployeeTaxCNHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.service.domain.employee.IPerCreDomainService;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 员工个税信息列表插件
 *
 */
public class EmployeeTaxCNListPlugin extends QueryListPlugin {

    /**
     * [查看历史版本]操作选中数据最多只能包含1000条数据
     */
    public static final int SHOW_HIS_VERSION_SELECTED_MAX_ROWS = 1000;

    /**
     * Only a list whose bill form id is not the main menu list gets its controls hidden. A
     * single-history list loses only its more button; any other such list calls setVisible with no
     * control keys.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (!isFromMainMenu()) {
            if (isShowSingleHistory()) {
                // 单条历史版本：隐藏右上角的【更多】
                getView().setVisible(Boolean.FALSE, "more");
            } else {
                getView().setVisible(Boolean.FALSE);
            }
        }
        // Runs on every bind, so the list's select-all behaviour is always pushed as
        // suppressSelectAllRows false.
        Map<String, Object> mapBillListAp = new HashMap<>(2);
        //是否全选列表时不选中列表
        mapBillListAp.put("suppressSelectAllRows", false);
        this.getView().updateControlMetadata("billlistap", mapBillListAp);
    }

    /**
     * Resolves the credential type name column one page at a time, so queries cover only the
     * employees on the current page. First their major credentials are read, then the tax
     * credential types of those credentials.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection pageData = e.getPageData();
        if (CollectionUtils.isEmpty(pageData)) {
            return;
        }
        // 取出员工集合ID
        Set<Long> employeeIds = pageData.stream()
                .map(data -> {
                    return data.getLong("employee.id");
                })
                .filter(id -> {
                    // Rows without an employee read as 0 and are dropped here, so they never take
                    // part in the credential query.
                    return id != null && id != 0;
                })
                .collect(Collectors.toSet());
        // If no row has an employee, the page is left as loaded and no query runs.
        if (employeeIds.isEmpty()) {
            return;
        }
        // 查询员工证件
        QFilter filter = new QFilter("ismajor", "=", "1");
        filter.and(new QFilter("employee", "in", employeeIds));
        DynamicObject[] percres = IPerCreDomainService.getInstance()
                .queryOriginalArray("employee.id,credentialstype.id,number", new QFilter[]{filter});
        Map<Long, DynamicObject> employeeToPercreMap = new HashMap<>(percres.length);
        Set<Long> credentialsTypeIdSet = new HashSet<>(percres.length);
        for (DynamicObject percre : percres) {
            // 做一下容错处理，数据不合法的话，只取第一条数据
            employeeToPercreMap.putIfAbsent(percre.getLong("employee.id"), percre);
            // 取出证件类型集合ID
            long credTypeId = percre.getLong("credentialstype.id");
            // A credential with no type stays in the employee map but adds nothing to the type
            // query. Its row then gets null from matchTaxCredentialsTypeName.
            if (credTypeId != 0L) {
                credentialsTypeIdSet.add(credTypeId);
            }
        }
        // 根据证件类型集合ID，查询个税证件类型
        Map<Long, List<DynamicObject>> taxCredentialsTypeMap = queryTaxCredentialsTypeMap(credentialsTypeIdSet);

        // 组装证件类型名称
        for (DynamicObject data : pageData) {
            Long employeeId = data.getLong("employee.id");
            DynamicObject percre = employeeToPercreMap.get(employeeId);
            // 证件类型
            if (percre == null) {
                data.set("hrpi_percre.credentialstype.name", null);
                continue;
            }
            // 对应的个税证件类型
            String taxCredentialsTypeName = matchTaxCredentialsTypeName(taxCredentialsTypeMap, percre.getLong("credentialstype.id"), data.getLong("employee.nationality.id"));
            // 设置个税证件类型名称
            data.set("hrpi_percre.credentialstype.name", taxCredentialsTypeName);
        }

    }

    /**
     * The default hyperlink action is always cancelled. Only the employee number column opens the
     * detail form: the main menu list opens it read-only and any other list opens it for editing.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        String fieldName = args.getFieldName();

        if ("employee_empnumber".equals(fieldName)) {
            Long pkId = (Long) ObjectConverter.convert(((BillList) args.getHyperLinkClickEvent().getSource()).getFocusRowPkId(), Long.class, false);
            String customParam = isFromMainMenu() ? "viewFromCurrListPage" : "viewFromHisListPage";
            OperationStatus operationStatus = isFromMainMenu() ? OperationStatus.VIEW : OperationStatus.EDIT;
            openForm(pkId, operationStatus, customParam);
        }
    }

    /**
     * Each handled key is cancelled so the standard server operation never runs, and the form is
     * opened client side instead. Keys not listed pass through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        switch (operateKey) {
            case "new":
                // 不触发服务端新增事件
                args.setCancel(true);
                // The custom parameter tells the detail form which action started it and whether
                // it came from the current-data list or a history list.
                String customParam = isFromMainMenu() ? "addFromCurrListPage" : "addFromHisListPage";
                openForm(null, OperationStatus.ADDNEW, customParam);
                break;
            case "modify":
                // 不触发服务端修改事件
                args.setCancel(true);
                // Modify needs exactly one selected row. For example, zero rows or two rows each
                // show a tip and open nothing.
                if (formOperate.getListSelectedData().isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据。", "EmployeeTaxCNListPlugin_1",
                            "swc-hsas-formplugin", new Object[0]));
                } else if (formOperate.getListSelectedData().size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("不支持批量修改，请重新选择数据。",
                            "EmployeeTaxCNListPlugin_2", "swc-hsas-formplugin", new Object[0]));
                } else {
                    Object pkId = formOperate.getListSelectedData().get(0).getPrimaryKeyValue();
                    customParam = isFromMainMenu() ? "modifyFromCurrListPage" : "modifyFromHisListPage";
                    openForm(pkId, OperationStatus.EDIT, customParam);
                }
                break;
            case "view":
                // 不触发服务端查看事件
                args.setCancel(true);
                // View uses the focused row rather than the selection, so it works even when no
                // checkbox is ticked.
                Object pkId = getFocusRowPkId();
                customParam = isFromMainMenu() ? "viewFromCurrListPage" : "viewFromHisListPage";
                openForm(pkId, OperationStatus.VIEW, customParam);
                break;
            case "donothing_hisversioninfo":
                // 不触发服务端查看历史版本事件
                args.setCancel(true);
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // A null selection is treated as empty, so the history list then opens with an
                // empty key list.
                if (selectedRows == null) {
                    selectedRows = new ListSelectedRowCollection();
                }
                // The limit is inclusive: 1000 rows pass, while 1001 shows the tip and stops the
                // operation.
                if (selectedRows.size() > SHOW_HIS_VERSION_SELECTED_MAX_ROWS) {
                    getView().showTipNotification(ResManager.loadKDString(
                            "最多只允许选择{0}条数据。", "EmployeeTaxCNListPlugin_3", "swc-hsas-formplugin", SHOW_HIS_VERSION_SELECTED_MAX_ROWS));
                    return;
                }
                // Primary keys are converted to Long because the helper takes a List<Long> to
                // build the history list parameter.
                List<Long> selectedPkIds = selectedRows.stream()
                        .map(row -> (Long) ObjectConverter.convert(row.getPrimaryKeyValue(), Long.class, false))
                        .collect(Collectors.toList());
                ListShowParameter listShow = EmployeeTaxCNHelper.getEmployeeTaxCNHisListShowParameter(selectedPkIds);
                CalStepHelper.setPageDrawer(getView(), listShow);
                getView().showForm(listShow);
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * After a delete, the list refreshes when the result is missing or at least one key succeeded.
     * If every key failed, no refresh happens.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();

        switch (operateKey) {

            case "donothing_delete_obj":
                // 有删除成功的数据时刷新列表
                if (operationResult == null || !operationResult.getSuccessPkIds().isEmpty()) {
                    getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }

    /**
     * 打开员工个税信息界面
     *
     * @param pkId            主键ID
     * @param operationStatus 操作状态
     * @param customParam     自定义参数pageCustomParam
     */
    private void openForm(Object pkId, OperationStatus operationStatus, String customParam) {
        // The detail form always opens in a new main tab, and the drawer settings come from
        // CalStepHelper.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setStatus(operationStatus);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("hsas_employeetaxcn_ly");
        // 自定义参数
        if (customParam != null) {
            showParameter.setCustomParam("pageCustomParam", customParam);
        }
        // ADDNEW passes a null key and skips this block. For an existing key, the employee name is
        // read for the tab caption.
        if (pkId != null) {
            HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_employeetaxcn");
            DynamicObject employeeTaxCN = helper.queryOriginalOne("employee.name", pkId);
            // If the record no longer exists, the method returns and no form is shown.
            if (employeeTaxCN == null) {
                return;
            }
            showParameter.setPkId(pkId);
            showParameter.setCaption(MessageFormat.format(
                    ResManager.loadKDString("员工个税信息 - {0}", "EmployeeTaxCNListPlugin_0", "swc-hsas-formplugin", new Object[0]),
                    employeeTaxCN.getString("employee.name")));
        }
        CalStepHelper.setPageDrawer(getView(), showParameter);
        getView().showForm(showParameter);
    }

    /**
     * A default order is applied only when none was given, and the main menu list is limited to
     * current data. Filters on the derived credential type name are then rewritten, because that
     * column is filled at package time and the database cannot evaluate it.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        if (e.getOrderBy() == null) {
            e.setOrderBy("assignment.sortcode asc, taxunit.name desc, startdate desc");
        }
        List<QFilter> qFilters = e.getQFilters();
        if (qFilters == null) {
            qFilters = new ArrayList<>();
            e.setQFilters(qFilters);
        }
        if (isFromMainMenu()) {
            qFilters.add(new QFilter("iscurrentdata", "=", "1"));
        }

        // ========== 处理证件类型名称筛选字段 ==========
        // 收集所有 hrpi_percre.credentialstype.name 筛选节点（含顶层和嵌套）
        List<QFilter> targetNodes = new ArrayList<>();
        // Only top-level filters and the nests returned by getNests(true) are inspected for the
        // name property.
        for (QFilter qFilter : qFilters) {
            if (qFilter == null) {
                continue;
            }
            if (isCredentialsTypeNameFilter(qFilter)) {
                targetNodes.add(qFilter);
            }
            // 检查嵌套子过滤器
            List<QFilter.QFilterNest> nestList = qFilter.getNests(true);
            for (QFilter.QFilterNest nest : nestList) {
                QFilter nestedFilter = nest.getFilter();
                if (isCredentialsTypeNameFilter(nestedFilter)) {
                    targetNodes.add(nestedFilter);
                }
            }
        }
        if (targetNodes.isEmpty()) {
            return;
        }

        // 统一构建 name 搜索条件，用于匹配个税证件类型
        QFilter nameOrFilter = null;
        boolean hasIsNotNull = false;
        boolean hasIsNull = false;
        boolean hasNegative = false;
        // is null and is not null nodes are only flagged. Every other node becomes a name
        // condition on the tax credential type with the same operator and value, and these are
        // ORed together.
        for (QFilter targetNode : targetNodes) {
            String cp = targetNode.getCP();
            if ("is not null".equals(cp)) {
                hasIsNotNull = true;
                continue;
            }
            if ("is null".equals(cp)) {
                hasIsNull = true;
                continue;
            }
            if (isNegativeCP(cp)) {
                hasNegative = true;
            }
            QFilter singleNameFilter = new QFilter("name", cp, targetNode.getValue());
            nameOrFilter = (nameOrFilter == null) ? singleNameFilter : nameOrFilter.or(singleNameFilter);
        }
        // 全部为is null，不做任何处理
        if (!hasIsNotNull && !hasNegative && nameOrFilter == null && hasIsNull) {
            return;
        }
        // 查询启用的个税证件类型，credentialstype 为空的记录在内存中排除
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxcrdltype");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 存在 is not null 或负向节点时需要全量查询; 其余场景直接把 name 条件拼上
        boolean needFullQuery = hasIsNotNull || hasNegative;
        QFilter nameQueryFilter = (!needFullQuery && nameOrFilter != null)
                ? new QFilter("enable", "=", "1").and(nameOrFilter)
                : enableFilter;
        DynamicObjectCollection taxCrdlTypes = helper.queryOriginalCollection(
                "name,credentialstype.id,nationality.id,nationalitytype",
                new QFilter[]{nameQueryFilter}, null);

        // 建立 name -> List<DynamicObject> 映射，便于按节点条件分组处理
        Map<String, List<DynamicObject>> nameToTaxCrdlTypeMap = new HashMap<>();
        // 命中 name 条件的全国通用个税证件类型对应的证件类型ID
        Set<Long> universalHitCredentialsTypeIds = new HashSet<>();
        // 全集：所有有效个税证件类型(credentialstype.id 非空, enable=1)的 credentialstype.id 去重集合,
        // 用于 is not null 与负向搜索兜底
        Set<Long> allKnownCredentialsTypeIds = new HashSet<>();
        if (!CollectionUtils.isEmpty(taxCrdlTypes)) {
            for (DynamicObject taxCrdlType : taxCrdlTypes) {
                long credentialsTypeId = taxCrdlType.getLong("credentialstype.id");
                // Tax types without a credential type are ignored entirely and are not counted in
                // the known set.
                if (credentialsTypeId == 0L) {
                    continue;
                }
                allKnownCredentialsTypeIds.add(credentialsTypeId);
                String name = taxCrdlType.getString("name");
                // 当前个税证件类型是否命中任一 name 节点
                boolean nameMatched = false;
                // Records are matched in memory against all non-is-null nodes. isNameMatched
                // returns true for is not null, so such a node makes every record match.
                for (QFilter targetNode : targetNodes) {
                    String cp = targetNode.getCP();
                    if ("is null".equals(cp)) {
                        continue;
                    }
                    if (isNameMatched(name, cp, targetNode.getValue())) {
                        nameMatched = true;
                        break;
                    }
                }
                if (!nameMatched) {
                    continue;
                }
                nameToTaxCrdlTypeMap
                        .computeIfAbsent(name, k -> new ArrayList<>())
                        .add(taxCrdlType);
                // nationalitytype 0 marks a nationwide record. Only hit nationwide credential
                // types need the exclusion lookup below.
                if ("0".equals(taxCrdlType.getString("nationalitytype"))) {
                    universalHitCredentialsTypeIds.add(credentialsTypeId);
                }
            }
        }
        // 对命中的全国通用证件类型，查询同证件类型下国籍指定的记录，
        // 这些国籍需要从全国通用的匹配中排除
        Map<Long, Set<Long>> credentialsTypeIdToExcludeNationalityIds = new HashMap<>();
        // An employee whose nationality has its own record under credential type X is displayed
        // with that record's name, not the nationwide one. For example, X has nationwide A and a
        // record B for nationality N: an employee with X and N shows B, so a search for A must
        // exclude N.
        if (!universalHitCredentialsTypeIds.isEmpty()) {
            QFilter excludeFilter = new QFilter("enable", "=", "1")
                    .and(new QFilter("credentialstype", "in", universalHitCredentialsTypeIds))
                    .and(new QFilter("nationalitytype", "=", "1"));
            DynamicObjectCollection designatedRecords = helper.queryOriginalCollection(
                    "credentialstype.id,nationality.id",
                    new QFilter[]{excludeFilter}, null);
            if (!CollectionUtils.isEmpty(designatedRecords)) {
                for (DynamicObject record : designatedRecords) {
                    long credentialsTypeId = record.getLong("credentialstype.id");
                    long nationalityId = record.getLong("nationality.id");
                    if (nationalityId == 0L) {
                        continue;
                    }
                    credentialsTypeIdToExcludeNationalityIds
                            .computeIfAbsent(credentialsTypeId, k -> new HashSet<>())
                            .add(nationalityId);
                }
            }
        }


        // 逐节点重建条件：转换 name 搜索值 → 证件类型ID，构建国籍+证件筛选
        for (QFilter targetNode : targetNodes) {
            String cp = targetNode.getCP();
            if ("is null".equals(cp)) {
                continue;
            }
            QFilter newFilter;
            if ("is not null".equals(cp)) {
                // is not null：匹配所有有效个税证件类型对应的证件类型,
                // 全集为空时避免 in 传入空集合, 改用 credentialstype.id = 0 条件
                if (CollectionUtils.isEmpty(allKnownCredentialsTypeIds)) {
                    newFilter = new QFilter("hrpi_percre.credentialstype.id", "=", 0L);
                } else {
                    newFilter = new QFilter("hrpi_percre.credentialstype.id", "in",
                            new ArrayList<>(allKnownCredentialsTypeIds));
                }
            } else {
                newFilter = buildCredentialsTypeNationalityFilter(targetNode, nameToTaxCrdlTypeMap,
                        credentialsTypeIdToExcludeNationalityIds, allKnownCredentialsTypeIds);
            }
            targetNode.maskCurrent();
            targetNode.and(newFilter);
        }

    }

    /**
     * 判断过滤条件是否为证件类型名称字段
     */
    private boolean isCredentialsTypeNameFilter(QFilter qFilter) {
        // The check uses contains, so any property that embeds the name path is treated as this
        // column.
        String property = qFilter.getProperty();
        return property != null && property.contains("hrpi_percre.credentialstype.name");
    }

    /**
     * 根据名称过滤条件匹配个税证件类型，构建带国籍联合约束的过滤条件
     * <p>
     * <b>匹配规则（OR 合并）：</b>
     * <ol>
     *   <li><b>nationalitytype=0（全国通用）</b>：credentialstype = X，
     *       且员工国籍 NOT IN 同证件类型下国籍指定记录的国籍集合</li>
     *   <li><b>nationalitytype=1（国籍指定）</b>：credentialstype = X AND 员工国籍 = 设定国籍</li>
     * </ol>
     * 负向搜索时，再 OR 上不属于任何有效个税证件类型的证件数据。
     *
     * @param qFilter                                  原始名称搜索条件节点
     * @param nameToTaxCrdlTypeMap                     按名称查询的个税证件类型映射
     * @param credentialsTypeIdToExcludeNationalityIds 全国通用证件类型需排除的国籍
     * @param allKnownCredentialsTypeIds               所有有效个税证件类型对应的证件类型ID
     */
    private QFilter buildCredentialsTypeNationalityFilter(QFilter qFilter,
                                                          Map<String, List<DynamicObject>> nameToTaxCrdlTypeMap,
                                                          Map<Long, Set<Long>> credentialsTypeIdToExcludeNationalityIds,
                                                          Set<Long> allKnownCredentialsTypeIds) {
        String cp = qFilter.getCP();
        Object value = qFilter.getValue();
        boolean negative = isNegativeCP(cp);

        // 无任何个税证件类型数据
        if (nameToTaxCrdlTypeMap.isEmpty()) {
            // 负向搜索（!=/not like/not in）：返回不属于任何有效个税证件类型的证件数据
            if (negative) {
                return buildUnconvertibleFallback(allKnownCredentialsTypeIds);
            }
            return new QFilter("hrpi_percre.credentialstype.id", "=", 0L);
        }
        List<DynamicObject> matchedTaxCrdlTypes = new ArrayList<>();
        // The map holds names hit by any node, so each name is checked again against this node's
        // own operator and value.
        for (Map.Entry<String, List<DynamicObject>> entry : nameToTaxCrdlTypeMap.entrySet()) {
            if (isNameMatched(entry.getKey(), cp, value)) {
                matchedTaxCrdlTypes.addAll(entry.getValue());
            }
        }
        // 正向搜索未匹配到任何个税证件类型，返回匹配空集合的条件
        if (matchedTaxCrdlTypes.isEmpty() && !negative) {
            return new QFilter("hrpi_percre.credentialstype.id", "=", 0L);
        }

        // 按 nationalitytype 拆分，构建两个独立的 OR 过滤
        // nationalitytype=1（国籍指定）：按证件类型+国籍联合精准匹配
        QFilter designatedOrFilter = null;
        // nationalitytype=0（全国通用）：按证件类型匹配，排除同证件类型下国籍指定记录的国籍
        QFilter universalOrFilter = null;

        for (DynamicObject taxCrdlType : matchedTaxCrdlTypes) {
            long credentialsTypeId = taxCrdlType.getLong("credentialstype.id");
            String nationalityType = taxCrdlType.getString("nationalitytype");

            if ("0".equals(nationalityType)) {
                // 全国通用：credentialstype = 当前证件类型ID AND 员工国籍 not in (国籍指定记录的国籍)
                Set<Long> excludeNationalityIds = credentialsTypeIdToExcludeNationalityIds.get(credentialsTypeId);
                QFilter universalFilter = new QFilter("hrpi_percre.credentialstype.id", "=", credentialsTypeId);
                if (!CollectionUtils.isEmpty(excludeNationalityIds)) {
                    universalFilter.and(new QFilter("employee.nationality.id", "not in", excludeNationalityIds));
                }
                universalOrFilter = (universalOrFilter == null) ? universalFilter : universalOrFilter.or(universalFilter);
            } else {
                // 国籍指定：证件类型 AND 国籍 精准匹配
                long nationalityId = taxCrdlType.getLong("nationality.id");
                if (nationalityId == 0L) {
                    // 跳过未填写国籍的国籍指定记录，避免退化为纯证件类型匹配
                    continue;
                }
                QFilter singleFilter = new QFilter("hrpi_percre.credentialstype.id", "=", credentialsTypeId)
                        .and(new QFilter("employee.nationality.id", "=", nationalityId));
                designatedOrFilter = (designatedOrFilter == null) ? singleFilter : designatedOrFilter.or(singleFilter);
            }
        }

        // 合并国籍指定、全国通用的匹配结果；负向搜索再 OR 上兜底条件
        QFilter resultFilter = null;
        if (designatedOrFilter != null) {
            // 国籍指定匹配的证件类型
            resultFilter = designatedOrFilter;
        }
        if (universalOrFilter != null) {
            // 全国通用的证件类型
            resultFilter = (resultFilter == null) ? universalOrFilter : resultFilter.or(universalOrFilter);
        }
        // For negative searches, rows with no credential type or a credential type outside the
        // known set are ORed in. For example, with nationwide A on X and B on Y, != A keeps only
        // B, giving type Y OR (type not in {X, Y} OR type null). Rows with X are excluded.
        if (negative) {
            QFilter fallback = buildUnconvertibleFallback(allKnownCredentialsTypeIds);
            resultFilter = (resultFilter == null) ? fallback : resultFilter.or(fallback);
        }
        if (resultFilter == null) {
            // 国籍指定记录均因缺失国籍被跳过、且非负向，返回匹配空集合的条件
            return new QFilter("hrpi_percre.credentialstype.id", "=", 0L);
        }
        return resultFilter;
    }

    /**
     * 判断是否为"负向"搜索操作符
     */
    private boolean isNegativeCP(String cp) {
        // Only these three operators are negative. Each one adds the fallback and forces the full
        // tax type query in setFilter.
        return "not like".equals(cp)
                || "!=".equals(cp)
                || "not in".equals(cp);
    }

    /**
     * 负向搜索时的兜底过滤：证件类型为空，或证件类型不属于任何有效个税证件类型
     */
    private QFilter buildUnconvertibleFallback(Set<Long> allKnownCredentialsTypeIds) {
        // Matches rows whose credential type is null or outside every enabled tax type. With an
        // empty known set, it uses != 0 instead of passing an empty not in list.
        QFilter credTypeIsNull = QFilter.isNull("hrpi_percre.credentialstype.id");
        if (CollectionUtils.isEmpty(allKnownCredentialsTypeIds)) {
            // 全集为空: 无任何有效个税证件类型，条件填 != 0
            return new QFilter("hrpi_percre.credentialstype.id", "!=", 0L).or(credTypeIsNull);
        }
        return new QFilter("hrpi_percre.credentialstype.id", "not in",
                new ArrayList<>(allKnownCredentialsTypeIds)).or(credTypeIsNull);
    }

    /**
     * 根据过滤操作符判断个税证件类型名称是否满足过滤条件
     * <p>支持 is null, is not null, =, like, !=, not like, in, not in，其他返回 false</p>
     *
     * @param name  个税证件类型名称
     * @param cp    过滤操作符
     * @param value 过滤值
     * @return 是否满足条件
     */
    private boolean isNameMatched(String name, String cp, Object value) {
        // Applies the filter operator to one name in memory, with the same results the name query
        // would give for the supported operators. Unsupported operators return false, so such
        // records never enter the name map.
        if ("is null".equals(cp)) {
            return false;
        }
        if ("is not null".equals(cp)) {
            // is not null 由调用方专门构建 credentialstype in (非空id) 条件
            return true;
        }
        // Items are compared by their String.valueOf form. A value that is neither a collection
        // nor an array matches nothing, and for not in that also means nothing.
        if ("in".equals(cp) || "not in".equals(cp)) {
            Collection<?> collection;
            if (value instanceof Collection) {
                collection = (Collection<?>) value;
            } else if (value instanceof Object[]) {
                collection = Arrays.asList((Object[]) value);
            } else {
                return false;
            }
            boolean inMatched = collection.stream()
                    .anyMatch(item -> name.equals(String.valueOf(item)));
            return "not in".equals(cp) ? !inMatched : inMatched;
        }
        // A non-string value compares as an empty string for like, = and !=.
        String rawText = value instanceof String ? (String) value : "";
        // Only a leading or trailing % acts as a wildcard, and every % is then removed from the
        // text. For example, %AB is endsWith AB, AB% is startsWith AB, %AB% is contains, and A%B
        // is compared as equal to AB.
        if ("like".equals(cp) || "not like".equals(cp)) {
            boolean prefixWildcard = rawText.startsWith("%");
            boolean suffixWildcard = rawText.endsWith("%");
            String text = rawText.replace("%", "");
            boolean likeMatched;
            if (prefixWildcard && suffixWildcard) {
                likeMatched = name.contains(text);
            } else if (suffixWildcard) {
                likeMatched = name.startsWith(text);
            } else if (prefixWildcard) {
                likeMatched = name.endsWith(text);
            } else {
                likeMatched = name.equals(text);
            }
            return "not like".equals(cp) ? !likeMatched : likeMatched;
        }
        if ("=".equals(cp)) {
            return name.equals(rawText);
        }
        if ("!=".equals(cp)) {
            return !name.equals(rawText);
        }
        return false;
    }

    /**
     * 判断当前单据是否为菜单进入
     *
     * @return 是否为菜单进入
     */
    private boolean isFromMainMenu() {
        // A missing list control counts as not coming from the main menu.
        BillList billList = (BillList) getControl("billlistap");
        return billList != null && "hsas_employeetaxcnlist".equals(billList.getBillFormId());
    }

    private boolean isShowSingleHistory() {
        // Only the exact string true in the custom parameter enables single-history mode. A
        // missing parameter gives false.
        return Boolean.TRUE.toString().equals(getView().getFormShowParameter().getCustomParam("isShowSingleHistory"));
    }

    /**
     * 获取个税证件类型名称
     *
     * @param taxCredentialsTypeMap 个税证件类型集合
     * @param credentialsTypeId     证件类型ID
     * @param nationalityId         国籍ID
     * @return 个税证件类型名称
     */
    private String matchTaxCredentialsTypeName(Map<Long, List<DynamicObject>> taxCredentialsTypeMap, Long credentialsTypeId, Long nationalityId) {
        // 过滤非法输入
        if (taxCredentialsTypeMap.isEmpty() || credentialsTypeId == null || nationalityId == null || credentialsTypeId == 0L) {
            return null;
        }
        // A credential type with no enabled tax type yields an empty list, and the method then
        // returns null.
        List<DynamicObject> taxCredentialsTypes = taxCredentialsTypeMap.getOrDefault(credentialsTypeId, new ArrayList<>(0));

        // 遍历证件类型集合，已排除非启用数据，公式如下：
        // (1) nationalitytype=1 && 证件类型、国籍匹配
        // (2) nationalitytype=0
        String universalName = null;
        for (DynamicObject taxCredentialsType : taxCredentialsTypes) {
            long taxNationalityId = taxCredentialsType.getLong("nationality.id");
            String nationalityType = taxCredentialsType.getString("nationalitytype");
            // 国籍指定
            if ("1".equals(nationalityType) && taxNationalityId == nationalityId) {
                return taxCredentialsType.getString("name");
            }
            // 取第一条全国通用
            if ("0".equals(nationalityType) && universalName == null) {
                universalName = taxCredentialsType.getString("name");
            }
        }
        return universalName;
    }


    /**
     * 构建个税证件类型集合
     *
     * @param credentialsTypeIdSet 证件类型ID
     * @return 个税证件类型集证件类型ID映射
     */
    private Map<Long, List<DynamicObject>> queryTaxCredentialsTypeMap(Set<Long> credentialsTypeIdSet) {
        // An empty id set skips the query and returns an empty map.
        if (CollectionUtils.isEmpty(credentialsTypeIdSet)) {
            return new HashMap<>(0);
        }
        // 查询生效的个税证件类型
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_taxcrdltype");
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and(new QFilter("credentialstype", "in", credentialsTypeIdSet));
        // Rows are sorted by nationalitytype descending, and groupingBy keeps that order within
        // each credential type's list.
        DynamicObjectCollection taxCrdiTypes = helper.queryOriginalCollection(
                "credentialstype.id,nationality.id,nationalitytype,name",
                new QFilter[]{filter},
                "nationalitytype desc");

        // 构建个税证件类型集合证件类型ID映射
        return CollectionUtils.isEmpty(taxCrdiTypes) ? new HashMap<>(0) : taxCrdiTypes.stream()
                .collect(Collectors.groupingBy(taxCrdiType -> taxCrdiType.getLong("credentialstype.id")));
    }
}
