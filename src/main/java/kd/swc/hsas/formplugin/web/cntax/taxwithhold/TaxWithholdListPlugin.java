/*
 * Drives a list page of individual income tax withholding declaration records for one payroll
 * calculation task, with one tab per tax category. The page's custom parameters (taxCategoryId,
 * calTaskId and a Base64-serialized task entity under taskEntity) feed the list filter, the column
 * layout, the zero-declaration button and every generate and export action. An inner KSQL data
 * provider fills each fetched page with salary-item values and person fields from a second query
 * entity. Generate operations run twice: beforeDoOperation cancels the first run and shows a
 * confirm box, and confirmCallBack re-invokes the operation with an option flag so the second run
 * reaches afterDoOperation, which starts asynchronous generation and opens a progress form.
 */
package kd.swc.hsas.formplugin.web.cntax.taxwithhold;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.mulentities.QuerySelectField;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.hr.hbp.business.service.query.ksql.IKsqlConfig;
import kd.hr.hbp.business.service.query.ksql.KsqlListDataProvider;
import kd.swc.hsas.business.cntax.TaxDeclareDataHelper;
import kd.swc.hsas.business.cntax.entity.CalPayRollTaskEntity;
import kd.swc.hsas.business.cntax.entity.TaxCategoryEntity;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.formplugin.web.cntax.AbstractCommonDynamicList;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.cntax.taxdeclare.helper.TaxDeclareHelper;
import kd.swc.hsbp.business.cntax.taxwithhold.TaxWithholdDclService;
import kd.swc.hsbp.business.newexport.datatype.BaseDataConverter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * 个税扣缴申报数据列表插件
 */
public final class TaxWithholdListPlugin extends AbstractCommonDynamicList implements TabSelectListener {

    /**
     * Used only to log the sort order chosen for export.
     */
    private static final Log LOGGER = LogFactory.getLog(TaxWithholdListPlugin.class);

    /**
     * 税收种类Tab
     */
    private static final String TAB_AP = "tabap";
    /**
     * 生成个税零申报名单按钮标识
     */
    private static final String OP_GENZEROTAXDATA = "genzerotaxdata";
    /**
     * Operation keys are compared with getOperateKey in beforeDoOperation and afterDoOperation, so
     * each must equal the key of the matching toolbar operation.
     */
    private static final String OP_GENTAXDATA = "gentaxdata";
    private static final String OP_DONOTHING_CLOSE = "donothing_close";
    private static final String OP_DECLARECOMPLETED = "donothing_complete";
    private static final String OP_ROLLBACK = "donothing_rollback";

    private static final String OP_VIEWGENRECORD = "viewgenrecord";

    private static final String OP_DONOTHING_EXPORT = "donothing_export";

    /**
     * Confirm callback ids, also used as the OperateOption variable names that mark a generate
     * operation as already confirmed; generateTaxDataConfirm looks up the name that matches the
     * operation key.
     */
    private static final String GENERATE_TAXDATA = "generateTaxData";
    private static final String CONFIRM_GENZEROTAXDATA = "confirm_genzerotaxdata";

    /**
     * 生成零申报名单按钮显示的税收种类
     */
    private static final Set<Long> ZERO_DCL_TAX_CATEGORY_IDS =
            new HashSet<>(Arrays.asList(Long.valueOf(101001L), Long.valueOf(101005L)));

    @Override
    public void registerListener(EventObject e) {
        // Hooks this plugin to the tax category tab so tabSelected runs on every switch; the null
        // check lets the plugin run on a form that has no such tab.
        super.registerListener(e);
        Tab tab = (Tab) this.getView().getControl(TAB_AP);
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);

        // 将核算名称列移到最后
        // 税收种类Tab下动态调整 申报类型列 显隐
        IListColumn payrollTaskNameColumn = args.getListColumn("payrolltask.name");
        // Removing the column and appending it again moves it to the last position of the column
        // list.
        args.getListColumns().remove(payrollTaskNameColumn);
        args.getListColumns().add(payrollTaskNameColumn);

        // tabSelected stores the tab key as a string, so the parameter is converted to Long before
        // the set lookup; otherwise a string key would never match the Long ids and the column
        // would always be hidden.
        Long taxCategoryId = (Long) BaseDataConverter.convert(this.getView().getFormShowParameter().getCustomParam("taxCategoryId"), Long.class);
        if (!ZERO_DCL_TAX_CATEGORY_IDS.contains(taxCategoryId)) {
            // 非零申报税收种类，隐藏申报类型列
            IListColumn declareTypeColumn = args.getListColumn("declaretype");
            if (declareTypeColumn != null) {
                args.getListColumns().remove(declareTypeColumn);
            }
        }

    }

    /**
     * Loads the salary-item entry rows of the page's records from hsas_taxwithholddcl and returns
     * record id -> (salary item id as string -> entry value). The query returns one flat object
     * per entry row, so grouping by id gathers the entries back per record. Example: record 7 with
     * entries item 11 = 500 and item 12 = null gives {7: {"11": 500, "12": ""}}. Null values
     * become "" because Collectors.toMap rejects null values. Records with no entry rows are
     * absent from the map.
     */
    private Map<Long, Map<String, Object>> getSalaryItemInfo(DynamicObjectCollection records) {
        List<Long> recordIds = (List<Long>) records.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholddcl");
        QFilter filter = new QFilter("id", "in", recordIds);
        DynamicObject[] recordsInDB =
                helper.queryOriginalArray("id,entryentity.salaryitem.id,entryentity.value", new QFilter[]{filter});
        Map<Long, Map<String, Object>> result = Arrays.stream(recordsInDB).collect(
                Collectors.groupingBy(dy -> dy.getLong("id"),
                        Collectors.toMap(dy -> dy.getString("entryentity.salaryitem.id"),
                                dy -> Optional.ofNullable(dy.get("entryentity.value")).orElse(""))));
        return result;
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args){
        super.beforeCreateListDataProvider(args);
        // Swaps in the custom provider so every page of rows passes through
        // TaxWithholdListProvider; the KSQL config comes from setCustomKSqlConfig.
        args.setListDataProvider(new TaxWithholdListProvider(this.getView(), this.setCustomKSqlConfig()));
    }

    /**
     * Non-static so it can call the enclosing plugin's getSalaryItemInfo when filling a page.
     */
    public class TaxWithholdListProvider extends KsqlListDataProvider{

        public TaxWithholdListProvider(IFormView formView, IKsqlConfig config){
            super(formView, config);
        }

        boolean isSelectAllRows = false;

        @Override
        public DynamicObjectCollection getData(int start, int limit){
            // Fills the dynamic columns of each fetched row in place. Empty pages, and pages
            // fetched for a select-all-rows query, are returned as the base query built them, so
            // the two extra queries below are skipped for them.
            DynamicObjectCollection records = super.getData(start, limit);
            if(records == null || records.size() == 0){
                return records;
            }
            if(this.getQueryBuilder().isSelectedAllRows()){
                return records;
            }

            extEntityType((MainEntityType) records.getDynamicObjectType());
            //1.薪酬项目多值情况
            Map<Long, Map<String, Object>> data = getSalaryItemInfo(records);

            //2.拼装字段，根据人员信息字段
            Set<String> queryEntityFields = ((QueryEntityType) EntityMetadataCache.getDataEntityType("hsas_taxwithholdquery"))
                    .getSelectFields().stream().map(QuerySelectField::getAlias).collect(Collectors.toSet());
            String queryStr = queryEntityFields.stream().collect(Collectors.joining(","));
            // id is needed to join query rows back to list rows, and ishighestdegree is needed by
            // buildRecordIdToObjMap to choose among duplicate rows, so each is prepended when the
            // query entity does not already select it. Example: aliases {name} give
            // "hsbs_pereduexp.ishighestdegree,id,name".
            if(!queryEntityFields.contains("id")){
                queryStr = "id," + queryStr;
            }
            if(!queryEntityFields.contains("hsbs_pereduexp.ishighestdegree")){
                queryStr = "hsbs_pereduexp.ishighestdegree" + "," + queryStr;
            }

            List<Long> pkIds = (List<Long>) records.stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
            SWCDataServiceHelper queryHelper = new SWCDataServiceHelper("hsas_taxwithholdquery");
            QFilter queryFilter = new QFilter("id", "in", pkIds);
            // One query for the whole page, filtered by the page's ids, so the number of queries
            // does not grow with page size; the education join can return several rows for one id.
            DynamicObjectCollection queryColl = queryHelper.queryColl(queryStr, new QFilter[]{queryFilter}, null);
            Map<Long, DynamicObject> recordIdToObj = buildRecordIdToObjMap(queryColl);
            // Runs before filling, which reads entityAndPropertyMap when converting non-item
            // values.
            initEntityAndPropertyMap();
            fillRecordFieldValues(records, data, queryEntityFields, recordIdToObj);
            return records;
        }
        /**
         * Keeps one query row per id: the first row seen, replaced by any later row whose
         * highest-degree flag is true. Example: rows for id 5 flagged false, true, false keep the
         * second; rows all false keep the first; if several are true, the last of them wins.
         */
        Map<Long, DynamicObject> buildRecordIdToObjMap( DynamicObjectCollection queryColl){
            Map<Long, DynamicObject> recordIdToObj = new HashMap<>(queryColl.size());
            for (DynamicObject queryObj : queryColl) {
                if(!recordIdToObj.containsKey(queryObj.getLong("id"))){
                    recordIdToObj.put(queryObj.getLong("id"), queryObj);
                }else if(queryObj.getBoolean("hsbs_pereduexp.ishighestdegree")) {
                    recordIdToObj.put(queryObj.getLong("id"), queryObj);
                }
            }
            return recordIdToObj;
        }

        /**
         * For each row and each dynamic field, picks the value source: salary-item fields from the
         * entry map, fields selected by the query entity from the joined row, and all others from
         * the list row itself through a mapped path or the employeetaxcnsndet prefix.
         */
        void fillRecordFieldValues(DynamicObjectCollection records, Map<Long, Map<String, Object>> data,
                                   Set<String> queryEntityFields, Map<Long, DynamicObject> recordIdToObj) {
            for (DynamicObject record : records) {
                Map<String, Object> itemValues = data.get(record.getLong("id"));
                // A record with no salary-item entries gets an empty map, so its item fields are
                // still converted, from a null input.
                itemValues = itemValues == null ? Maps.newHashMapWithExpectedSize(0) : itemValues;
                for (Field field : dynamicFields) {
                    Object value;
                    String fieldKey = field.getFieldKey();
                    if(field.isFromItem()){
                        // Entry values are keyed by the salary item id string, so an item field's
                        // key must equal that id to find its value; item values are written under
                        // the field key itself.
                        value = TaxDeclareDataHelper.convertItemValueString(itemValues.get(fieldKey), field.getDataTypeId(), field.getDataPrecisionId(),
                                field.getDataRoundId());
                        record.set(fieldKey, value);
                    }else {
                        if(queryEntityFields.contains(fieldKey)){
                            value =TaxDeclareDataHelper.getValueByMap(record, fieldKey, recordIdToObj);
                        }else {
                            // A mapped key is read through its mapped path; an unmapped key falls
                            // back to "employeetaxcnsndet." plus the key, e.g. key x reads
                            // employeetaxcnsndet.x.
                            String transFieldKey = (String) queryFilldToRecordMap.get(fieldKey);
                            if(SWCStringUtils.isNotEmpty(transFieldKey)){
                                value = TaxDeclareDataHelper.getValue(record, transFieldKey);
                            }else {
                                value = TaxDeclareDataHelper.getValue(record, "employeetaxcnsndet." + fieldKey);
                            }
                            // Keys listed in PER_NUMERIC_FIELDS are turned into a two-decimal
                            // string, e.g. 1200.5 becomes "1200.50".
                            if(null != value && TaxDeclareDataHelper.PER_NUMERIC_FIELDS.contains(fieldKey)){
                                value = new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP).toString();//转换金额值
                            }
                        }
                        // A null non-item value is skipped, leaving whatever the base query put in
                        // that column.
                        if(value == null) continue;
                        // Non-item values are written under the field's column key, which can
                        // differ from the field key used to look them up.
                        record.set(field.getColumnKey(), TaxDeclareDataHelper.convertValue(entityAndPropertyMap, fieldKey, value));
                    }
                }
            }
        }

        /**
         * Answers true for select-all-rows queries; getData checks isSelectedAllRows and returns
         * those pages without the extra queries.
         */
        protected boolean isOnlyPK4SelectedAllRows() {
            isSelectAllRows = true;
            return true;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the zero-declaration button for the category passed in when the page opens; later
        // switches are handled in tabSelected.
        super.afterBindData(e);
        Object customParam = this.getView().getFormShowParameter().getCustomParam("taxCategoryId");
        updateZeroDclButtonVisible((Long) BaseDataConverter.convert(customParam, Long.class));
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // The new key is written to the show parameter and page cache before the list is rebuilt,
        // because beforeCreateListColumns, the filter and export read the category from there. The
        // list is recreated since its columns depend on the category, then refreshed to reload
        // data. The tab key must be numeric, as Long.valueOf throws NumberFormatException
        // otherwise.
        this.getView().getFormShowParameter().setCustomParam("taxCategoryId", tabSelectEvent.getTabKey());
        // 缓存税收类别ID
        this.getView().getPageCache().put("taxCategoryId", tabSelectEvent.getTabKey());
        // 重新创建BillList
        this.createBillList("billlistap");
        // 刷新
        this.getView().invokeOperation("refresh");

        // 动态调整零申报按钮显隐
        updateZeroDclButtonVisible(Long.valueOf(tabSelectEvent.getTabKey()));
    }

    private void updateZeroDclButtonVisible(Long taxCategoryId) {
        // Shows the zero-declaration button only for categories in ZERO_DCL_TAX_CATEGORY_IDS; a
        // null id hides it.
        this.getView().setVisible(ZERO_DCL_TAX_CATEGORY_IDS.contains(taxCategoryId), OP_GENZEROTAXDATA);
    }

    @Override
    public void setFilter(SetFilterEvent setFilterEvent) {
        // Restricts the list to records inside the task's tax period. With no task entity the
        // filter 1 != 1 matches no row, so the list is empty instead of showing every task's data.
        super.setFilter(setFilterEvent);

        List<QFilter> qFilters = setFilterEvent.getQFilters();
        String taskEntityStr = (String) this.getView().getFormShowParameter().getCustomParam("taskEntity");
        if (SWCStringUtils.isEmpty(taskEntityStr)) {
            qFilters.add(new QFilter("1", "!=", 1));
            return;
        }
        // 获取任务上下文
        CalPayRollTaskEntity taskEntity = (CalPayRollTaskEntity) SerializationUtils.deSerializeFromBase64(taskEntityStr);
        if (taskEntity == null) {
            qFilters.add(new QFilter("1", "!=", 1));
            return;
        }
        // 过滤本任务所属税款内申报数据
        Date taxStartDate = taskEntity.getTaxStartDate();
        Date taxEndDate = taskEntity.getTaxEndDate();

        // A null date leaves that side of the range open; e.g. only an end date gives just enddate
        // <= end.
        if (null != taxStartDate) {
            qFilters.add(new QFilter("startdate", ">=", taxStartDate));
        }
        if (null != taxEndDate) {
            qFilters.add(new QFilter("enddate", "<=", taxEndDate));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only the two generate operations are intercepted here; the helper may cancel the
        // operation.
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if (OP_GENTAXDATA.equals(operateKey) || OP_GENZEROTAXDATA.equals(operateKey)) {
            // 生成个税扣缴数据确认
            generateTaxDataConfirm(args, formOperate);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Runs only for operations that beforeDoOperation let through, so generation starts on the
        // confirmed second run.
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case OP_DONOTHING_CLOSE:
                closeEvent();
                break;
            case OP_GENTAXDATA:
                generateTaxData();
                break;
            case OP_GENZEROTAXDATA:
                generateTaxData(true);
                break;
            case OP_VIEWGENRECORD:
                openGenRecordList();
                break;
            case OP_DONOTHING_EXPORT:
                openExportForm();
                break;
            case OP_DECLARECOMPLETED:
            case OP_ROLLBACK:
                // Completion and rollback always refresh the list, but notify success only when
                // the operation result reports success.
                if (args.getOperationResult().isSuccess()) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "TaxWithholdListPlugin_6",
                            "swc-hsas-formplugin", new Object[0]));
                }
                this.getView().invokeOperation("refresh");
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // On Yes, re-invokes the same generate operation with the variable named after the
        // callback id, which generateTaxDataConfirm detects to let it continue. Any other answer
        // does nothing, so the cancelled first run stands.
        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (SWCStringUtils.equals(callBackId, GENERATE_TAXDATA)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(GENERATE_TAXDATA, "true");
                // 生成
                this.getView().invokeOperation(OP_GENTAXDATA, operateOption);
            }
        } else if (SWCStringUtils.equals(callBackId, CONFIRM_GENZEROTAXDATA)) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue(CONFIRM_GENZEROTAXDATA, "true");
                // 生成
                this.getView().invokeOperation(OP_GENZEROTAXDATA, operateOption);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // The progress form opened by generateTaxData closes with this action id; refreshing then
        // shows the newly generated records.
        if ("generate_closed".equals(event.getActionId())) {
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * 关闭事件
     */
    private void closeEvent() {
        // Closes the parent view rather than this list, and sendFormAction pushes that change to
        // the client; with no parent nothing happens.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            parentView.close();
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 生成个税扣缴申报数据确认
     *
     * @param args
     */
    private void generateTaxDataConfirm(BeforeDoOperationEventArgs args, FormOperate formOperate) {
        // The confirm key depends on the operation, so each generate operation is confirmed
        // separately.
        boolean isZeroDcl = OP_GENZEROTAXDATA.equals(formOperate.getOperateKey());
        String confirmKey = isZeroDcl ? CONFIRM_GENZEROTAXDATA : GENERATE_TAXDATA;

        RefObject<String> afterConfirm = new RefObject();
        // The variable is present only when confirmCallBack re-invoked the operation; its value is
        // not checked, and the operation proceeds.
        if (formOperate.getOption().tryGetVariableValue(confirmKey, afterConfirm)) {
            return;
        }
        // Cancelled before any check, so every early return below also stops the operation.
        args.setCancel(true);

        // With no category parameter there is nothing to generate for, so only an error is shown.
        if (null == this.getView().getFormShowParameter().getCustomParam("taxCategoryId")) {
            this.getView().showErrorNotification(ResManager.loadKDString("核算任务不存在可生成申报数据的个税种类。", "TaxWithholdListPlugin_7",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        // 核算名单
        if (CollectionUtils.isEmpty(new TaxDeclareHelper().queryCalPersonIdsByCalTaskId(calTaskId, this.getView()))) {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在可生成个税扣缴申报数据的核算名单。", "TaxWithholdListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }
        // 生成前确认
        this.getView().showConfirm(getGenConfirmMessage(isZeroDcl), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(confirmKey, this));
    }

    /**
     * 生成个税扣缴申报数据
     */
    private void generateTaxData() {
        // Normal generation keeps every tax category of the calculation rule.
        generateTaxData(false);
    }

    /**
     * 生成个税扣缴申报数据
     */
    private void generateTaxData(boolean isZeroDcl) {
        // 获取所属核算任务
        Long calTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");

        // 核算名单
        List<Long> calPersonIds = new TaxDeclareHelper().queryCalPersonIdsByCalTaskId(calTaskId, this.getView());
        // Generation needs the task's person list; an empty list ends with an error and no
        // progress form.
        if (CollectionUtils.isEmpty(calPersonIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("不存在可生成个税扣缴申报数据的核算名单。", "TaxWithholdListPlugin_2",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 获取任务上下文
        String taskEntityStr = (String) this.getView().getFormShowParameter().getCustomParam("taskEntity");
        CalPayRollTaskEntity taskEntity = null;
        if (!SWCStringUtils.isEmpty(taskEntityStr)) {
            taskEntity = (CalPayRollTaskEntity) SerializationUtils.deSerializeFromBase64(taskEntityStr);
        }
        // A missing task entity or calculation rule ends silently, with no message and no form.
        if (taskEntity == null || taskEntity.getCalRuleEntityV() == null) {
            return;
        }

        // 过滤本税收种类申报数据
        Set<Long> taxCategoryIds =
                taskEntity.getCalRuleEntityV().getTaxCategoryEntities().stream()
                        .filter(cat -> !isZeroDcl || ZERO_DCL_TAX_CATEGORY_IDS.contains(cat.getId()))
                        .map(TaxCategoryEntity::getId).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(taxCategoryIds)) {
            return;
        }

        // A 32-character hex run id, passed both to the generation call and to the progress form.
        String uuId = UUID.randomUUID().toString().replace("-", "");

        // 生成个税扣缴申报数据
        TaxWithholdDclService taxWithholdDclService = new TaxWithholdDclService();
        // The zero-declaration call also passes the task's tax period, payroll date and view; the
        // normal call passes only persons, categories, task id and run id.
        if (isZeroDcl) {
            taxWithholdDclService.asyncGenTaxWithholdData(calPersonIds, taxCategoryIds, taskEntity.getId(), uuId, true,
                    taskEntity.getTaxStartDate(), taskEntity.getTaxEndDate(), taskEntity.getPayrollDate(),
                    this.getView());
        } else {
            taxWithholdDclService.asyncGenTaxWithholdData(calPersonIds, taxCategoryIds, taskEntity.getId(), uuId);
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_addtaxdeclareprogres");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(true);
        showParameter.setCaption(isZeroDcl
                ? ResManager.loadKDString("生成个税零申报名单", "TaxWithholdListPlugin_9",
                "swc-hsas-formplugin", new Object[0])
                : ResManager.loadKDString("生成个税申报数据", "TaxWithholdListPlugin_3",
                "swc-hsas-formplugin", new Object[0]));
        showParameter.setCustomParam("taskId", taskEntity.getId());
        showParameter.setCustomParam("name", taskEntity.getName());
        showParameter.setCustomParam("uuId", uuId);
        showParameter.setCustomParam("dataFormId", "hsas_taxwithholddcl");
        // isZeroDcl is set only for zero declarations, matching the caption chosen above.
        if (isZeroDcl) {
            showParameter.setCustomParam("isZeroDcl", true);
        }
        // The action id matched in closedCallBack to refresh the list when the progress form
        // closes.
        showParameter.setCloseCallBack(new CloseCallBack(this, "generate_closed"));
        this.getView().showForm(showParameter);
    }

    /**
     * 查看生成记录列表
     */
    private void openGenRecordList() {
        // Opens the generation record list in a new main tab, filtered to records of this task
        // whose operatetype is "2" or "3".
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("hsas_taxrecorddetail");
        showParameter.setFormId("bos_list");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("个税扣缴申报数据生成记录", "TaxWithholdListPlugin_0",
                "swc-hsas-formplugin", new Object[0]));
        showParameter.setHasRight(true);
        List<QFilter> filters = new ArrayList<>(1);
        Long payrollTaskId = (Long) this.getView().getFormShowParameter().getCustomParam("calTaskId");
        filters.add(new QFilter("caltask", "=", payrollTaskId));
        // 按操作类型过滤记录
        filters.add(new QFilter("operatetype", "in", Lists.newArrayList("2", "3")));
        showParameter.setListFilterParameter(new ListFilterParameter(filters, null));

        CalStepHelper.setPageDrawer(this.getView(), showParameter);

        this.getView().showForm(showParameter);
    }

    //<editor-fold desc="导出">
    /**
     * 导出菜单点击：打开导出界面
     */
    private void openExportForm() {
        List<Long> pkIds;
        // 检查有无选中行
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Selected rows are exported if there are any; otherwise every id matching the current
        // list filter is used, and an empty result shows an error without opening the form.
        if (!CollectionUtils.isEmpty(selectedRows)) {
            pkIds = selectedRows.stream().map(record -> (Long) record.getPrimaryKeyValue()).collect(Collectors.toList());
        } else {
            // 未选中时取当前列表过滤条件下的全部数据
            pkIds = getCurrentListAllPkIds();
        }
        if (CollectionUtils.isEmpty(pkIds)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前没有可以导出的数据。", "TaxWithholdListPlugin_4",
                    "swc-hsas-formplugin", new Object[0]));
            return;
        }

        // 打开选择界面，选择导出方式
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("hsas_taxwithholdexport");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("idList", pkIds);
        // 当前排序规则
        String orderBy = TaxDeclareDataHelper.getBillListOrderBy(this.getView(), (BillList) this.getControl("billlistap"));
        if (SWCStringUtils.isEmpty(orderBy)) {
            orderBy = "employee.empnumber asc,taxunit.name asc";
        }
        LOGGER.info("kd.swc.hsas.formplugin.web.cntax.taxwithhold.TaxWithholdListPlugin.getCurrentListAllPkIds orderBy: {}", orderBy);
        formShowParameter.setCustomParam("orderBy", orderBy);

        Tab tab = (Tab) this.getControl(TAB_AP);
        // 当前Tab为空时，取页面参数中的税收种类
        String tabKeyStr = tab.getCurrentTab();
        if(SWCStringUtils.isEmpty(tabKeyStr)){
            tabKeyStr = MapUtils.getString(this.getView().getFormShowParameter().getCustomParams(), "taxCategoryId");
        }
        if (SWCStringUtils.isEmpty(tabKeyStr)) {
            // 默认值
            tabKeyStr = "0";
        }
        Long taxCategoryId = Long.parseLong(tabKeyStr);
        formShowParameter.setCustomParam("taxCategoryId", taxCategoryId);
        // 查询导出模板
        DynamicObject[] taxTemplates = TaxImportExportTemplateHelper.getTaxTemplateBySceneTypeAndScene("2", null,
                taxCategoryId, true,
                "id,scenetype,entryentity.salaryitem,"
                        + "entryentity.field,"
                        + "entryentity.exportfield,entryentity.importfield,entryentity.salaryitem.datatype,"
                        + "entryentity.trdtaxfield,entryentity.trdtaxfield.datatype,"
                        + "entryentity.salaryitem.dataprecision,entryentity.salaryitem.dataround");

        DynamicObject taxTemplate = SWCArrayUtils.isEmpty(taxTemplates) ? null : taxTemplates[0];
        if (null != taxTemplate && !SWCObjectUtils.isEmpty(taxTemplate)) {
            // 取第一个导出模板
            formShowParameter.setCustomParam("taxTemplateId", taxTemplate.getLong("id"));
        }
        this.getView().showForm(formShowParameter);
    }
    //</editor-fold>

    /**
     * 生成个税申报数据说明
     *
     * @return
     */
    private String getGenConfirmMessage() {
        return getGenConfirmMessage(false);
    }

    /**
     * 生成个税申报数据说明
     *
     * @return
     */
    private String getGenConfirmMessage(boolean isZeroDcl) {
        // Fills {0} with the task number and {1}, {2} with the formatted tax start and end dates.
        // A missing parameter or date leaves the argument null, which MessageFormat prints as
        // "null".
        String message = isZeroDcl
                ? ResManager.loadKDString("正在生成薪资核算任务编码为{0}、税款所属期为{1}～{2}的个税零申报名单，是否继续？",
                "TaxWithholdListPlugin_8", "swc-hsas-formplugin", new Object[0])
                : ResManager.loadKDString("正在生成薪资核算任务编码为{0}、税款所属期为{1}～{2}的个税扣缴申报数据，是否继续？",
                "TaxWithholdListPlugin_5", "swc-hsas-formplugin", new Object[0]);
        String taskNumber = null;
        String startDateStr = null;
        String endDateStr = null;
        // 获取任务上下文
        String taskEntityStr = (String) this.getView().getFormShowParameter().getCustomParam("taskEntity");
        if (!SWCStringUtils.isEmpty(taskEntityStr)) {
            CalPayRollTaskEntity taskEntity = (CalPayRollTaskEntity) SerializationUtils.deSerializeFromBase64(taskEntityStr);
            Date taxStartDate = taskEntity.getTaxStartDate();
            Date taxEndDate = taskEntity.getTaxEndDate();
            taskNumber = taskEntity.getNumber();
            if (null != taxStartDate) {
                startDateStr = SWCDateTimeUtils.formatDate(taxStartDate);
            }
            if (null != taxEndDate) {
                endDateStr = SWCDateTimeUtils.formatDate(taxEndDate);
            }
        }
        return MessageFormat.format(message, taskNumber, startDateStr, endDateStr);
    }

    /**
     * 获取当前列表过滤条件下的全部数据记录ID，按当前排序规则排序
     *
     * @return List<Long>
     */
    private List<Long> getCurrentListAllPkIds() {
        // Reuses the bill list's current filters and sort to load only ids from
        // hsas_taxwithholdquery, so export without a selection follows the list's filter and
        // display order.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        // 获取当前过滤条件
        List<QFilter> filters = billList.generalFilterParameter().getQFilters();
        // 当前排序规则
        String orderBy = TaxDeclareDataHelper.getBillListOrderBy(this.getView(), billList);
        if (SWCStringUtils.isEmpty(orderBy)) {
            orderBy = "employee.empnumber asc,taxunit.name asc";
        }
        LOGGER.info("kd.swc.hsas.formplugin.web.cntax.taxwithhold.TaxWithholdListPlugin.getCurrentListAllPkIds orderBy: {}", orderBy);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxwithholdquery");
        DynamicObject[] taxWithholdDcls = helper.load("id", filters.toArray(new QFilter[]{}), orderBy);
        return Arrays.stream(taxWithholdDcls).map(taxWithholdDcl -> taxWithholdDcl.getLong("id")).collect(Collectors.toList());
    }

}
