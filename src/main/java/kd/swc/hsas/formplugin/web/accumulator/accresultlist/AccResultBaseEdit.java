/*
 * Drives the form that creates, views and edits one accumulator result and its two entries. The
 * first is a read-only detail entry rebuilt from the stored accumulation details. The second is an
 * adjustment entry that records changes to the result value. registerListener routes the
 * accumulator and salary-file pickers and the detail grid's links back to this class, and the bind
 * callbacks shape the page by operation status. Edits flow through propertyChanged, which derives
 * required fields, dates and the adjustment row from the chosen accumulator and the typed value.
 * Save, modify and the adjust operation switch the page between edit and view status, and a failed
 * save releases the person's calculation mutex data.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.accumulator.AccCalMutexUtils;
import kd.swc.hsas.business.accumulator.accresultdetail.AccResultDetailHelper;
import kd.swc.hsas.business.cal.helper.CalHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.item.utils.ItemDataUtils;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.DataTypeEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Description: 累加结果编辑表单插件
 */
public final class AccResultBaseEdit extends SWCDataBaseEdit implements BeforeF7SelectListener,
        Consumer<BeforeF7ViewDetailEvent>, HyperLinkClickListener {
    private static final String FIELD_ACC_KEY = "acc";
    private static final String FIELD_SALARYFILE_KEY = "salaryfile";
    private static final String FIELD_INSTANCENUM_KEY = "instancenum";
    /**
     * Written to instancenum on every new record in beforeBindData.
     */
    private static final int DEFAULT_NUM = 1;
    /**
     * Written to isadjust on every save, whether the record is new or already exists.
     */
    private static final String ISADJUST_YES = "1";
    private static final String ACCDETAILENTRY = "accdetailentry";
    /**
     * Serves both as the operation key that opens the adjustment page and as that page's
     * close-callback action id, so closedCallBack can recognise the return from it.
     */
    private static final String DONOTHING_ADJUST = "donothing_adjust";

    /**
     * Registers this class with the accumulator and salary-file pickers (filtered in
     * beforeF7Select), the salary-file detail link (handled in accept) and the detail grid's
     * hyperlinks (handled in hyperLinkClick).
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        BasedataEdit accEdit = (BasedataEdit) this.getControl(FIELD_ACC_KEY);
        accEdit.addBeforeF7SelectListener(this);
        BasedataEdit fileEdit = (BasedataEdit) this.getControl(FIELD_SALARYFILE_KEY);
        fileEdit.addBeforeF7SelectListener(this);
        fileEdit.addBeforeF7ViewDetailListener(this);
        EntryGrid entryGrid = this.getView().getControl(ACCDETAILENTRY);
        entryGrid.addHyperClickListener(this);
    }

    /**
     * On a new record the typed value field is shown and the salary file is editable. Currency
     * stays optional until an amount-type accumulator is chosen in setFieldValeAndState.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.getView().setVisible(Boolean.TRUE, "tempresultvalue");
        this.getView().setEnable(Boolean.TRUE, "salaryfile");
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
        currencyEdit.setMustInput(false);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        DecimalEdit tempResultValue = this.getView().getControl("tempresultvalue");
        // The typed value is required in every status, because resultvalue and the adjustment
        // entry are both derived from it in propertyChanged.
        tempResultValue.setMustInput(true);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New records have no stored details yet, so the surrounding panels stay hidden and the
        // person must be picked through the employee field, which becomes required.
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, "flexpanelap", "advconap", "resultvalue");
            this.getModel().setValue(FIELD_INSTANCENUM_KEY, DEFAULT_NUM);
            BasedataEdit employeeEdit = (BasedataEdit) this.getView().getControl("employee");
            employeeEdit.setMustInput(true);
        } else {
            // Runs before the panels are shown; it also decides whether the adjust control is
            // visible.
            loadAccDetailEntry();
            this.getView().setVisible(Boolean.TRUE, "flexpanelap", "advconap");
            this.getView().setVisible(Boolean.FALSE, "resultvalue");
            DynamicObject data = getModel().getDataEntity();
            AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
            // The stored result is loaded into the typed field inside beginInit/endInit, so that
            // opening the form is treated as initialisation rather than a user edit that would
            // rewrite resultvalue and rebuild the adjustment entry.
            model.beginInit();
            this.getModel().setValue("tempresultvalue", data.getBigDecimal("resultvalue"));
            model.endInit();
            // Number and name come from the linked employee when there is one. Otherwise the
            // employee field is made optional and the person is found through the stored
            // globalperson.
            DynamicObject employeeObj = data.getDynamicObject("employee");
            if (employeeObj != null) {
                this.getModel().setValue("empnumber", employeeObj.getString("empnumber"));
                this.getModel().setValue("name", employeeObj.getString("name"));
            } else {
                BasedataEdit employeeEdit = (BasedataEdit) this.getView().getControl("employee");
                employeeEdit.setMustInput(false);
                SWCDataServiceHelper personHrHelper = new SWCDataServiceHelper("hsbs_employee");
                QFilter filter = new QFilter("globalperson.id", "=", data.getLong("globalperson"));
                filter.and(BaseDataHisHelper.getHisCurrFilter());
                filter.and(new QFilter("isprimary", "=", Boolean.TRUE));
                // The query keeps only the primary employee from the current history. If several
                // rows match, the newest by createtime wins, and no match leaves number and name
                // empty.
                employeeObj = personHrHelper.queryOriginalOne("id,empnumber,name", new QFilter[]{filter}, "createtime desc");
                if (employeeObj != null) {
                    this.getModel().setValue("empnumber", employeeObj.getString("empnumber"));
                    this.getModel().setValue("name", employeeObj.getString("name"));
                }
            }
            // Dimension fields with no stored value are hidden, so only the dimensions the result
            // carries are shown.
            setDimensionVisible("dimension1",data);
            setDimensionVisible("dimension2",data);
            setDimensionVisible("dimension3",data);
            setDimensionVisible("dimension4",data);
            setDimensionVisible("dimension5",data);
        }
        // Clears the dirty flag raised by the programmatic setValue calls above, so merely opening
        // the form does not count as an unsaved change.
        this.getModel().setDataChanged(false);
    }

    private void setDimensionVisible(String key, DynamicObject data){
        if (SWCStringUtils.isEmpty(data.getString(key))){
            this.getView().setVisible(Boolean.FALSE,key);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Only existing records get their scale adjusted, and this happens before the base class
        // finishes binding.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (!OperationStatus.ADDNEW.equals(status)) {
            DynamicObject obj = this.getModel().getDataEntity(true);
            long dataTypeId = obj.getLong("acc.datatype.id");
            int newScale;
            // This datatype id is the one setFieldValeAndState treats as an amount type: its scale
            // comes from the record's currency. Any other type takes its scale from the
            // accumulator's precision setting through ItemDataUtils.getScal.
            if (1020L == dataTypeId) {
                newScale = obj.getInt("currency.amtprecision");
            } else {
                newScale = ItemDataUtils.getScal(obj.getLong("acc.dataprecision.id"));
            }
            Map<String, Object> fieldMap = new HashMap<>(1);
            Map<String, Object> itemMap = new HashMap<>(1);
            itemMap.put("sc", newScale);
            fieldMap.put("item", itemMap);
            // Sends the scale to the client as the sc property of the field's item, so the typed
            // value shows the rule's decimals.
            getView().updateControlMetadata("tempresultvalue", fieldMap);

            // 计算结果值、明细中的调整金额的精度也需要根据累加器规则中对应的精度来设置
            ClientViewProxy clientViewProxy = (ClientViewProxy) this.getView().getService(IClientViewProxy.class);
            clientViewProxy.invokeControlMethod("adjustentry", "setColEditorProp",
                    new Object[]{"adjustamount", "sc", newScale});
            // The pc property of the adjustment amount column is set to 13 more than the scale, so
            // a scale of 2 gives 15.
            clientViewProxy.invokeControlMethod("adjustentry", "setColEditorProp",
                    new Object[]{"adjustamount", "pc", 13 + newScale});
            DynamicObjectCollection col = obj.getDynamicObjectCollection("adjustentry");
            // Every adjustment row already on the record is locked, so earlier adjustments can be
            // read but not edited.
            if (null != col) {
                int size = col.size();
                for (int index = 0; index < size; index++) {
                    this.getView().setEnable(Boolean.FALSE, index, "adjustamount", "adjustdescript");
                }
            }
        }
        super.afterBindData(e);
    }

    /**
     * Rebuilds the detail entry from this result's stored accumulation details, resolving each
     * row's salary file number and rounding the values to the accumulator's scale and rounding
     * mode.
     */
    private void loadAccDetailEntry() {
        DynamicObject accResult = this.getModel().getDataEntity();
        long accResultId = accResult.getLong("id");
        // An unsaved record has id 0 and no details, so nothing is loaded.
        if (accResultId == 0L) {
            return;
        }
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean isViewFlag = status == OperationStatus.VIEW;

        AccResultDetailHelper helper = new AccResultDetailHelper();
        DynamicObject[] accDetailsColl = helper.getAccDetailInfo(accResultId);
        // With no details, the adjust control is shown only in view status. When details exist it
        // is always hidden.
        if (accDetailsColl == null || accDetailsColl.length == 0) {
            this.getView().setVisible(isViewFlag, "adjust");
            return;
        }
        this.getView().setVisible(Boolean.FALSE, "adjust");

        // 获取人员档案数据
        List<Long> calPersonIdList =
                Arrays.stream(accDetailsColl).map(obj -> obj.getLong("calpersonid")).collect(Collectors.toList());
        // All calculation persons are fetched in one query and mapped from id to salary file
        // number. A detail whose person is not found gets an empty file number in the loop below.
        SWCDataServiceHelper calPersonHelper = new SWCDataServiceHelper("hsas_calperson");
        String field = "id, salaryfile.number";
        QFilter qFilter = new QFilter("id", "in", calPersonIdList);
        DynamicObjectCollection calPersonList =
                calPersonHelper.queryOriginalCollection(field, new QFilter[]{qFilter});
        Map<Long, String> salaryFileMap = calPersonList.stream().collect(
                Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getString("salaryfile.number")));

        DynamicObject acc = accResult.getDynamicObject("acc");
        long dataTypeId = acc.getLong("datatype.id");
        long dataRoundId = acc.getLong("dataround.id");
        int numScale = helper.getScaleByDataPrecisionId(acc.getLong("dataprecision.id"));
        boolean isAmount = true;
        // Numeric accumulators use the rule precision for every row. Any other type is treated as
        // an amount and uses each detail row's own currency precision.
        if (DataTypeEnum.NUMBERIC.getDbId() == dataTypeId) { // 数值类型，非金额
            isAmount = false;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are filled inside beginInit/endInit and written in one batch, and the addField
        // order must match the argument order of addRow in the loop.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("filenumber");
        vs.addField("caltask");
        vs.addField("accdetailcurrency");
        vs.addField("initvalue");
        vs.addField("currentvalue");
        vs.addField("accdetailresultval");
        vs.addField("accdetailidex");
        vs.addField("option");
        vs.addField("calpersonid");
        vs.addField("accdetailid");
        vs.addField("scale"); // 精度
        // Every row gets the same link text in the option column, which is the column
        // hyperLinkClick reacts to.
        String option = ResManager.loadKDString("查看累加成员", "AccResultBaseEdit_3",
                "swc-hsas-formplugin");
        long calPersonId = 0L;
        for (DynamicObject obj : accDetailsColl) {
            calPersonId = obj.getLong("calpersonid");
            String fileNumber = salaryFileMap.get(calPersonId);
            if (fileNumber == null) {
                fileNumber = "";
            }
            int scale = numScale;
            if (isAmount) {
                scale = obj.getInt("currency.amtprecision");
            }
            // 按照规则精度期初值
            BigDecimal initValue = obj.getBigDecimal("initvalue")
                    .setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));
            // 按照规则精度本期值
            BigDecimal currentValue = obj.getBigDecimal("currentvalue")
                    .setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));
            // 按照规则精度结果值
            BigDecimal totalVal = obj.getBigDecimal("initvalue").add(obj.getBigDecimal("currentvalue"));
            // The total is rounded from the unrounded sum, not by adding the rounded parts. With
            // scale 2 and a half-up mode, 1.004 + 1.004 = 2.008 shows 2.01, while each part shows
            // 1.00.
            totalVal = totalVal.setScale(scale, ItemDataUtils.getRoundingMode(dataRoundId));

            // Values go in as plain strings so they never appear in exponent form. The per-row
            // scale is kept because openAccMemberPage later passes it on.
            vs.addRow(fileNumber, obj.getLong("caltask.id"), obj.getLong("currency.id"),
                    initValue.toPlainString(), currentValue.toPlainString(), totalVal.toPlainString(),
                    obj.getInt("index"), option, calPersonId, obj.getLong("id"), scale);
        }

        // Old rows are deleted first, so reloading replaces the entry instead of appending
        // duplicates.
        model.deleteEntryData("accdetailentry");
        model.batchCreateNewEntryRow("accdetailentry", vs);
        model.endInit();
        getView().updateView("accdetailentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        if ("save".equals(operate.getOperateKey())) {
            // Every save marks the record as adjusted. A save outside add-new status also sets the
            // operation option variable isModify to "true".
            this.getModel().setValue("isadjust", ISADJUST_YES);
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            if (!OperationStatus.ADDNEW.equals(status)) {
                operate.getOption().setVariableValue("isModify", Boolean.TRUE.toString());
            }
        } else if (DONOTHING_ADJUST.equals(operate.getOperateKey())) {
            // Opens the adjustment page built by AccResultDetailHelper for this record, with a
            // close callback so closedCallBack can reset the form when that page closes.
            DynamicObject accResult = this.getModel().getDataEntity();
            AccResultDetailHelper detailHelper = new AccResultDetailHelper();
            FormShowParameter parameter = detailHelper.getAdjustPageParameter(accResult, accResult.getLong("id"));
            parameter.setCloseCallBack(new CloseCallBack(this, DONOTHING_ADJUST));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // A successful save puts the page in view status and a successful modify puts it in edit
        // status, each followed by a full view refresh.
        if ("save".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
        } else if ("modify".equals(operate.getOperateKey()) && args.getOperationResult().isSuccess()) {
            this.getView().setStatus(OperationStatus.EDIT);
            this.getView().updateView();
        }
        // Only a failed save releases the mutex data, keyed by this record's global person; a
        // successful save leaves it untouched here.
        if ("save".equals(operate.getOperateKey()) && !args.getOperationResult().isSuccess()) {
            Set<Long> globalPersonIdSet = new HashSet<Long>(1);
            DynamicObject accResult = this.getModel().getDataEntity();
            globalPersonIdSet.add(accResult.getLong("globalperson"));
            // 保存失败时释放该人员的计算互斥数据
            AccCalMutexUtils.releaseSalaryCalMutexData(globalPersonIdSet, "3");
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Whatever happened on the adjustment page, its closing returns this form to view status
        // and redraws it.
        if (DONOTHING_ADJUST.equals(evt.getActionId())) {
            this.getView().setStatus(OperationStatus.VIEW);
            this.getView().updateView();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // The accumulator drives required fields and dates, the employee resets the salary file,
        // the start date recomputes the end date, and the typed value feeds the stored result and
        // the adjustment entry.
        String fieldKey = event.getProperty().getName();
        if (FIELD_ACC_KEY.equals(fieldKey)) {
            setFieldValeAndState(event);
        } else if ("employee".equals(fieldKey)) { // 人员变更时清空档案
            // The salary-file picker is filtered by employee, so a file chosen for the previous
            // person is cleared. Clearing the employee leaves globalperson as it was.
            this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObject employee = data.getDynamicObject("employee");
            if (employee != null) { // 设置人员对应的人员主数据
                this.getModel().setValue("globalperson", employee.getLong("globalperson.id"));
            }
        } else if ("startdate".equals(fieldKey)) {
            // The end date needs both the new start date and the accumulator's period type;
            // setEndDateValue does nothing while either is null.
            ChangeData changeData = event.getChangeSet()[0];
            Date startDate = (Date) changeData.getNewValue();
            DynamicObject acc = (DynamicObject) this.getModel().getValue(FIELD_ACC_KEY);
            setEndDateValue(startDate, acc);
        } else if ("tempresultvalue".equals(fieldKey)) {
            // resultvalue copies the typed value even when it is null, but the adjustment entry is
            // rebuilt only for a non-null value.
            this.getModel().setValue("resultvalue", event.getChangeSet()[0].getNewValue());
            addAdJustEntryValue(event);
        }
    }

    /**
     * The end date is the start plus one period minus one day, at 23:59:59 with milliseconds
     * zeroed. A monthly start on the 15th ends on the 14th of the next month. Calendar clamps
     * month ends: a monthly start on the 31st, followed by a 30-day month, first moves to the 30th
     * and so ends on the 29th.
     */
    private void setEndDateValue(Date startDate, DynamicObject acc) {
        if (startDate != null && acc != null) {
            String periodType = acc.getString("periodtype");
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            if ("1".equals(periodType)) {// 周期是年
                startCal.add(Calendar.YEAR, 1);
                startCal.add(Calendar.DAY_OF_YEAR, -1);
                startCal.set(Calendar.HOUR_OF_DAY, 23);
                startCal.set(Calendar.MINUTE, 59);
                startCal.set(Calendar.SECOND, 59);
                startCal.set(Calendar.MILLISECOND, 0);
                // 结束日期为开始日期加一年减一天的23:59:59，毫秒去掉
                this.getModel().setValue("enddate", startCal.getTime());
            } else if ("5".equals(periodType)) { // 周期是半年
                // A half-year start on the 1st of a month ends on the last day of the sixth month,
                // counting the start month.
                startCal.add(Calendar.MONTH, 6);
                startCal.add(Calendar.DAY_OF_YEAR, -1);
                startCal.set(Calendar.HOUR_OF_DAY, 23);
                startCal.set(Calendar.MINUTE, 59);
                startCal.set(Calendar.SECOND, 59);
                startCal.set(Calendar.MILLISECOND, 0);
                this.getModel().setValue("enddate", startCal.getTime());
            } else if ("2".equals(periodType)) {// 周期是季度
                // A quarterly start on the 1st of a month ends on the last day of the third month,
                // counting the start month.
                startCal.add(Calendar.MONTH, 3);
                startCal.add(Calendar.DAY_OF_YEAR, -1);
                startCal.set(Calendar.HOUR_OF_DAY, 23);
                startCal.set(Calendar.MINUTE, 59);
                startCal.set(Calendar.SECOND, 59);
                startCal.set(Calendar.MILLISECOND, 0);
                this.getModel().setValue("enddate", startCal.getTime());
            } else if ("3".equals(periodType)) {// 周期是月
                startCal.add(Calendar.MONTH, 1);
                startCal.add(Calendar.DAY_OF_YEAR, -1);
                startCal.set(Calendar.HOUR_OF_DAY, 23);
                startCal.set(Calendar.MINUTE, 59);
                startCal.set(Calendar.SECOND, 59);
                startCal.set(Calendar.MILLISECOND, 0);
                this.getModel().setValue("enddate", startCal.getTime());
            } else {
                // 周期是不循环，结束时间设置一个固定值
                startCal.set(2199, 11, 31, 23, 59, 59);
                // Every period type not handled above, not only the non-recurring one, gets this
                // same fixed end whatever the start date.
                startCal.set(Calendar.MILLISECOND, 0);
                this.getModel().setValue("enddate", startCal.getTime());
            }
        }
    }

    /**
     * Replaces the whole adjustment entry with one row holding the new value, the initialisation
     * text, the current time and the current user. Repeated edits therefore leave a single row,
     * not a history.
     */
    private void addAdJustEntryValue(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        BigDecimal resultValue = (BigDecimal) changeData.getNewValue();
        if (resultValue == null) {
            return;
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.deleteEntryData("adjustentry");
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("adjustamount");
        vs.addField("adjustdescript");
        vs.addField("adjusttime");
        vs.addField("adjustperson");
        String adjustDescript = ResManager.loadKDString("初始化", "AccResultBaseEdit_2",
                "swc-hsas-formplugin");
        // The adjusting person is the user id of the current request context.
        vs.addRow(resultValue, adjustDescript, new Date(), RequestContext.get().getCurrUserId());
        model.batchCreateNewEntryRow("adjustentry", vs);
        model.endInit();
        this.getView().updateView("adjustentry");
    }

    private void setFieldValeAndState(PropertyChangedArgs event) {
        ChangeData changeData = event.getChangeSet()[0];
        DynamicObject accObj = (DynamicObject) changeData.getNewValue();
        // Clearing the accumulator returns early, leaving salary file, currency and dates as they
        // were.
        if (accObj == null) {
            return;
        }
        String accDimension = accObj.getString("accdimension");
        BasedataEdit salaryFileEdit = (BasedataEdit) this.getControl(FIELD_SALARYFILE_KEY);
        // Only the individual dimension needs a salary file. For every other dimension the file is
        // cleared and locked, so none is saved with the result.
        if ("2".equals(accDimension)) { // 个人维度
            salaryFileEdit.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, FIELD_SALARYFILE_KEY);
        } else { // 公司或部门维度
            salaryFileEdit.setMustInput(false);
            this.getModel().setValue(FIELD_SALARYFILE_KEY, null);
            this.getView().setEnable(Boolean.FALSE, FIELD_SALARYFILE_KEY);
        }
        long dataTypeId = accObj.getLong("datatype.id");
        BasedataEdit currencyEdit = (BasedataEdit) this.getControl("currency");
        // Only amount-type accumulators carry a currency; for any other type the currency is
        // cleared and locked.
        if (1020L == dataTypeId) { // 金额类型
            currencyEdit.setMustInput(true);
            this.getView().setEnable(Boolean.TRUE, "currency");
        } else { // 非金额类型
            currencyEdit.setMustInput(false);
            this.getModel().setValue("currency", null);
            this.getView().setEnable(Boolean.FALSE, "currency");
        }
        // Dates are derived last, from the same accumulator object.
        setStartAndEndDate(accObj);
    }

    private void setStartAndEndDate(DynamicObject accObj) {
        String periodType = accObj.getString("periodtype");
        Calendar nowTime = Calendar.getInstance();
        Calendar time = Calendar.getInstance();
        // The end date is never edited by hand; it is always derived from the start date and
        // period type.
        this.getView().setEnable(Boolean.FALSE, "enddate");
        // For a non-recurring accumulator the fixed end is set directly. The start is copied from
        // the accumulator unless startdatetype is "2", in which case the current start date is
        // kept.
        if ("4".equals(periodType)) {
            // 结束日期置灰，周期是不循环，结束时间设置一个固定值
            nowTime.set(2199, 11, 31, 23, 59, 59);
            nowTime.set(Calendar.MILLISECOND, 0);
            this.getModel().setValue("enddate", nowTime.getTime());
            // 开始日期取值类型不是2时，开始日期取累加器的开始日期
            if (!"2".equals(accObj.getString("startdatetype"))) {
                this.getModel().setValue("startdate", accObj.getDate("startdate"));
            }
        } else if ("1".equals(periodType)
                || "5".equals(periodType)
                || "2".equals(periodType)) {// 周期是年/半年/季度
            // 开始日期=当前年，账期的周期取值规则的月，规则账期档案的日
            time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
            // Calendar months are zero-based, so a startmonth of "4" becomes 3, and a non-numeric
            // startmonth makes parseInt throw. With the default lenient Calendar, a startday past
            // the month's end rolls forward, so day 31 in a 30-day month becomes the 1st of the
            // next month.
            time.set(Calendar.MONTH, Integer.parseInt(accObj.getString("startmonth")) - 1);
            time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            this.getModel().setValue("startdate", time.getTime());
            setEndDateValue(time.getTime(), accObj);
        } else {// 周期是月
            // 开始日期=当前月，规则账期的日期取值规则的日
            time.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
            // This branch covers monthly accumulators and any remaining type, starting in the
            // current month on the rule's startday. setEndDateValue then gives types other than 1,
            // 2, 3 and 5 the fixed end.
            time.set(Calendar.MONTH, nowTime.get(Calendar.MONTH));
            time.set(Calendar.DAY_OF_MONTH, accObj.getInt("startday"));
            time.set(Calendar.HOUR_OF_DAY, 0);
            time.set(Calendar.MINUTE, 0);
            time.set(Calendar.SECOND, 0);
            time.set(Calendar.MILLISECOND, 0);
            this.getModel().setValue("startdate", time.getTime());
            setEndDateValue(time.getTime(), accObj);
        }
    }

    /**
     * F7选择前设置累加器和档案列表的过滤条件，并根据数据权限过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Each branch collects extra filters and appends them to the list's existing QFilters, or
        // installs its own list when none exist, so filters set elsewhere are kept.
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        if (FIELD_ACC_KEY.equals(fieldKey)) {
            qFilters.add(QFilter.isNull("accdimitementry")); // 累加器维度明细为空
            qFilters.add(new QFilter("periodtype", "!=", "6"));
            qFilters.add(new QFilter("accdimension", "!=", "0"));

            // 根据数据权限过滤无权限累加器
            HasPermOrgResult hasPermOrgResult =
                    SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_accresult", "47150e89000000ac");
            // Permission filtering applies only when a result comes back without all-org
            // permission; a null result adds no restriction. The org list is logged when
            // non-empty, and the accumulator base-data filter is added only if one is built.
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                if (!SWCListUtils.isEmpty(hasPermOrgResult.getHasPermOrgs())) {
                    CalHelper.printLog("accresult org is:", hasPermOrgResult.getHasPermOrgs());
                }
                QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsas_accumulator", hasPermOrgResult.getHasPermOrgs(), true);
                if (baseDataFilter != null) {
                    qFilters.add(baseDataFilter);
                }
            }

            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        } else if (FIELD_SALARYFILE_KEY.equals(fieldKey)) {
            DynamicObject data = this.getModel().getDataEntity();
            DynamicObject person = data.getDynamicObject("employee");
            // Salary files are filtered by the chosen employee, so without one the picker is
            // cancelled and a message asks for the person first.
            if (person == null) {
                event.setCancel(true);
                this.getView().showMessage(ResManager.loadKDString("请先选择计薪人员后再选择档案编号。",
                        "AccResultBaseEdit_0", "swc-hsas-formplugin"));
                return;
            }
            QFilter filter = new QFilter("employee", "=", person.getLong("id"));
            qFilters.add(filter);

            // 根据数据权限过滤无权限档案
            HasPermOrgResult hasPermOrgResult =
                    SWCPermissionServiceHelper.getPermOrgs(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_accresult", "47150e89000000ac");
            if (hasPermOrgResult != null && !hasPermOrgResult.hasAllOrgPerm()) {
                // Files are limited to the permitted orgs by a plain org in-filter, unlike
                // accumulators, which use the base-data permission filter.
                qFilters.add(new QFilter("org", "in", hasPermOrgResult.getHasPermOrgs()));
            }
            if (showParameter.getListFilterParameter().getQFilters() != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            } else {
                showParameter.getListFilterParameter().setQFilters(qFilters);
            }
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent event) {
        // Only the salary file's detail link is redirected: the default view is cancelled and the
        // file form is opened for the picked id. Other fields keep the default behaviour.
        BasedataEdit base = (BasedataEdit) event.getSource();
        String key = base.getFieldKey();
        if (FIELD_SALARYFILE_KEY.equals(key)) {
            event.setCancel(true);
            SWCSalaryFileServiceHelper.assembleSalaryFileDataAndOpenFormView((Long) event.getPkId(), this.getView(), "true");
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Only clicks in the option column, whose link text loadAccDetailEntry sets on every row,
        // open the member page.
        if (SWCStringUtils.equals("option", fieldName)) {
            openAccMemberPage();
        }
    }

    /**
     * Opens the member list in a new tab for the detail row in focus, passing the accumulator and
     * result ids plus that row's task, person and scale. An unsaved record (id 0) opens nothing.
     */
    private void openAccMemberPage() {
        DynamicObject accResult = this.getModel().getDataEntity();
        long accResultId = accResult.getLong("id");
        if (accResultId == 0L) {
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("hsas_accmember");
        showParameter.setCaption(ResManager.loadKDString("累加成员列表", "AccResultBaseEdit_4",
                "swc-hsas-formplugin"));

        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam("accId", accResult.getLong("acc.id"));
        showParameter.setCustomParam("accResultId", accResultId);
        int index = this.getModel().getEntryCurrentRowIndex(ACCDETAILENTRY);
        DynamicObject selectObj = this.getModel().getEntryRowEntity(ACCDETAILENTRY, index);
        DynamicObject calTaskObj = selectObj.getDynamicObject("caltask");
        // calTaskId and calPersonId are passed only when the row has them. The scale is always
        // passed, taken from the per-row value computed in loadAccDetailEntry.
        if (!SWCObjectUtils.isEmpty(calTaskObj)) {
            showParameter.setCustomParam("calTaskId", calTaskObj.get("id"));
        }
        long calPersonId = selectObj.getLong("calpersonid");
        if (calPersonId != 0) {
            showParameter.setCustomParam("calPersonId", calPersonId);
        }
        showParameter.setCustomParam("scale", selectObj.getInt("scale"));
        // 设置打开方式
        CalStepHelper.setPageDrawer(getView(), showParameter);
        this.getView().showForm(showParameter);
    }
}
