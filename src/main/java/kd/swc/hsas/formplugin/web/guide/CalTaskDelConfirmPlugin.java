/*
 * Shows a confirmation page before payroll calculation tasks are deleted or discarded.
 * beforeBindData reads the task context, which is passed as JSON in the show parameter. It fills
 * the entry with the valid tasks, or with the invalid ones when there are none, copies the status
 * combo items from the task entity, and writes two HTML notices. Confirming with donothing_ok
 * returns "1" to the parent and puts a marker in the page cache. pageRelease checks that marker
 * and releases the operation hold on each valid task only when it is absent.
 */
package kd.swc.hsas.formplugin.web.guide;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Html;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.swc.hsas.business.cal.vo.CalPayRollTaskContext;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * <p>
 * 核算任务删除/废弃确认页面，关闭时释放未执行操作的任务
 * </p>
 */
public final class CalTaskDelConfirmPlugin extends AbstractFormPlugin {
    private static final String CAL_PAY_ROLL_TASK_NAME = "calpayrolltaskname";
    private static final String TASK_STATUS = "taskstatus";
    private static final String RESULT_HTML0 = "resulthtml0";
    private static final String RESULT_HTML1 = "resulthtml1";
    private static final String PERSON_COUNT = "personcount";
    private static final String CLOSE = "close";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The context is parsed again in pageRelease rather than kept in a field, so both methods
        // read the same custom parameter.
        CalPayRollTaskContext calPayRollTaskContext =
                (CalPayRollTaskContext) SerializationUtils
                        .fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
                                        CalPayRollTaskContext.class);
        createEntry(calPayRollTaskContext);
        setStatusItems();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // The marker is put before close() so that it is already in the page cache when
        // pageRelease looks for it. pageRelease then skips releasing the tasks, leaving them held
        // for the confirmed operation.
        if (SWCStringUtils.equals("donothing_ok", operateKey)) {
            this.getView().returnDataToParent("1");
            this.getPageCache().put("invokeOperation", "true");
            this.getView().close();
        }

    }

    /**
     * 设置状态的下拉框值
     */
    private void setStatusItems() {
        // The status column's combo items are copied from the taskstatus property of
        // hsas_calpayrolltask, so the page shows the same value/name pairs as the entity.
        MainEntityType caltaskType = EntityMetadataCache.getDataEntityType("hsas_calpayrolltask");
        ComboProp statusProperty = (ComboProp) caltaskType.getProperty(TASK_STATUS);
        // 状态
        List<ValueMapItem> comboItems = statusProperty.getComboItems();
        ComboEdit caltaskstatusCtl = (ComboEdit) this.getControl(TASK_STATUS);
        List<ComboItem> items = new ArrayList<>(comboItems.size());
        ComboItem comboItem;
        for (ValueMapItem item : comboItems) {
            // ComboItem takes the display name first and the stored value second, mirroring each
            // ValueMapItem.
            comboItem = new ComboItem(item.getName(), item.getValue());
            items.add(comboItem);
        }
        caltaskstatusCtl.setComboItems(items);
    }

    /**
     * 核算任务新增行设值处理
     * 
     * @param calPayRollTaskContext
     */
    private void createEntry(CalPayRollTaskContext calPayRollTaskContext) {
        TableValueSetter tableValueSetter = new TableValueSetter();
        tableValueSetter.addField(CAL_PAY_ROLL_TASK_NAME);
        tableValueSetter.addField(TASK_STATUS);
        tableValueSetter.addField(PERSON_COUNT);

        // 获取选中的任务可删除/废弃任务
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        // Sorts valid tasks by number in descending order, so numbers "T002" and "T001" become
        // rows T002, T001. The result is a new list, so the context's own list keeps its order.
        // Invalid tasks are shown unsorted.
        validDatas = validDatas.stream().sorted((v1, v2) -> v2.getNumber().compareTo(v1.getNumber()))
                .collect(Collectors.toList());

        int sumCount = 0;
        int sumSuccessCount = 0;
        int sumFailCount = 0;

        // If any valid task exists, only valid tasks are listed and the acknowledge button is
        // hidden, so the user can confirm. Otherwise the invalid tasks are listed and the close
        // and OK buttons are hidden, leaving acknowledgement.
        if (validDatas.size() > 0) {
            for (CalPayRollTask calPayRollTask : validDatas) {
                tableValueSetter.addRow(
                        calPayRollTask.getName(),
                        calPayRollTask.getTaskStatus(),
                        calPayRollTask.getCalpersoncount());
            }
            // 隐藏提示确认按钮
            this.getView().setVisible(Boolean.FALSE, "btnknow");
        } else {
            for (CalPayRollTask invalidData : invalidDatas) {
                tableValueSetter.addRow(
                        invalidData.getName(),
                        invalidData.getTaskStatus(),
                        invalidData.getCalpersoncount());
            }
            // 隐藏确认按钮
            this.getView().setVisible(Boolean.FALSE, CLOSE, "btnok");
        }
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // All rows are created in one batch on entryentity. Row values must follow the addField
        // order: name, status, person count.
        model.batchCreateNewEntryRow("entryentity", tableValueSetter);

        // 文案提示信息处理
        CalPersonOperationEnum calPersonOperationEnum = calPayRollTaskContext.getCalPersonOperationEnum();
        buildMessage(calPayRollTaskContext, sumCount, sumSuccessCount, sumFailCount, calPersonOperationEnum);

    }

    /**
     * 生成文案信息
     *
     */
    private void buildMessage(CalPayRollTaskContext calPayRollTaskContext, int sumCount, int sumSuccessCount,
            int sumFailCount, CalPersonOperationEnum calPersonOperationEnum) {
        // The notices are chosen from two inputs: the operation (delete or anything else, which
        // gets the discard wording) and whether any skipped task has tax withholding enabled.
        List<CalPayRollTask> validDatas = calPayRollTaskContext.getValidDatas();
        Html calHtml0 = (Html) this.getControl(RESULT_HTML0);
        Html calHtml1 = (Html) this.getControl(RESULT_HTML1);

        boolean isUseTaxCal = false;
        List<CalPayRollTask> invalidDatas = calPayRollTaskContext.getInvalidDatas();
        // The database is queried only when invalid tasks exist. It counts those task ids whose
        // calculation rule has opentaxcal "2"; a count above 0 switches resulthtml0 to the wording
        // that also mentions skipped tasks with reported persons.
        if (!SWCListUtils.isEmpty(invalidDatas)) {
            SWCDataServiceHelper taskHelper = new SWCDataServiceHelper("hsas_calpayrolltask");
            QFilter qFilter =
                    new QFilter("id", "in",
                            invalidDatas.stream().map(CalPayRollTask::getCalPayRollTaskId).collect(Collectors.toList()));
            qFilter.and("calrulev.opentaxcal", "=", "2");//启用代扣税
            isUseTaxCal = taskHelper.count(qFilter.toArray()) > 0;
        }

        String calHtml0Str = "";
        String calHtml1Str = "";
        if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)) {//删除操作
            if (isUseTaxCal) {
                // Placeholders {0} and {1} receive an opening and a closing span, so the
                // translated text is wrapped in 14px grey (#666666) styling.
                calHtml0Str = MessageFormat.format(ResManager.loadKDString(
                        "{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”，以及正在进行操作的核算任务和存在人员报送状态为“已报送”的核算任务。{1}",
                        "CalTaskDelConfirmPlugin_6", "swc-hsas-formplugin", new Object[0]), "<span style='font-size:14px;color:#666666'>",
                        "</span>");
            } else {
                calHtml0Str = MessageFormat.format(
                        ResManager.loadKDString(
                                "{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”，以及正在进行操作的核算任务。{1}",
                                "CalTaskDelConfirmPlugin_2", "swc-hsas-formplugin", new Object[0]),
                        "<span style='font-size:14px;color:#666666'>", "</span>");
            }
            // The second notice uses the darker #212121 span and tells the user which tasks can be
            // deleted.
            calHtml1Str = MessageFormat.format(
                    ResManager.loadKDString("{0}以下为可删除的任务，其中状态为“未计算”任务中的核算人员会自动删除，点击“确定”以继续。{1}",
                            "CalTaskDelConfirmPlugin_1", "swc-hsas-formplugin", new Object[0]),
                    "<span style='font-size:14px;color:#212121'>", "</span>");
        } else {
            if (isUseTaxCal) {
                // The discard wordings also list the discarded status among the skipped states,
                // which the delete wordings do not.
                calHtml0Str = MessageFormat.format(
                        ResManager.loadKDString(
                                "{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”、“已废弃”，以及正在进行操作的核算任务和存在人员报送状态为“已报送”的核算任务。{1}",
                                "CalTaskDelConfirmPlugin_7", "swc-hsas-formplugin", new Object[0]),
                        "<span style='font-size:14px;color:#666666'>", "</span>");
            } else {
                calHtml0Str = MessageFormat.format(
                        ResManager.loadKDString(
                                "{0}已跳过不符合要求的核算任务：任务状态为“处理中”、“计算完成”、“已审核”、“审批处理中”、“审批不通过”、“审批通过”、“已废弃”，以及正在进行操作的核算任务。{1}",
                                "CalTaskDelConfirmPlugin_0", "swc-hsas-formplugin", new Object[0]),
                        "<span style='font-size:14px;color:#666666'>", "</span>");
            }
            calHtml1Str = MessageFormat.format(
                    ResManager.loadKDString("{0}以下为可废弃的任务，其中状态为“未计算”任务中的核算人员会自动删除，点击“确定”以继续。{1}",
                            "CalTaskDelConfirmPlugin_3", "swc-hsas-formplugin", new Object[0]),
                    "<span style='font-size:14px;color:#212121'>", "</span>");

        }
        // 没有可删除/废弃的任务时给出提示
        if (SWCListUtils.isEmpty(validDatas)) {
            if (CalPersonOperationEnum.OP_DELETE.equals(calPersonOperationEnum)) {
                calHtml1Str = MessageFormat.format(
                        ResManager.loadKDString("{0}当前可删除任务数量为0，无法进行删除。{1}",
                                "CalTaskDelConfirmPlugin_4", "swc-hsas-formplugin", new Object[0]),
                        "<span style='font-size:14px;color:#212121'>", "</span>");
            } else {
                calHtml1Str = MessageFormat.format(
                        ResManager.loadKDString("{0}当前可废弃任务数量为0，无法进行废弃。{1}",
                                "CalTaskDelConfirmPlugin_5", "swc-hsas-formplugin", new Object[0]),
                        "<span style='font-size:14px;color:#212121'>", "</span>");
            }
        }

        // setConent is the Html control's method name as spelled by the API.
        calHtml0.setConent(calHtml0Str);
        calHtml1.setConent(calHtml1Str);

    }

    /**
     * Releases operation holds when the page goes away without confirmation, for example on cancel
     * or on closing the window.
     */
    @Override
    public void pageRelease(EventObject e) {
        CalPayRollTaskContext calPayRollTaskContext =
                (CalPayRollTaskContext) SerializationUtils
                        .fromJsonString((String) this.getView().getFormShowParameter().getCustomParam("calPayRollTaskContext"),
                                        CalPayRollTaskContext.class);
        // The cache key is only ever written by the donothing_ok branch, so a null value means the
        // user never confirmed. A null context skips the release entirely.
        if (calPayRollTaskContext != null && this.getPageCache().get("invokeOperation") == null) {
            // 未执行操作时释放任务的操作占用
            List<CalPayRollTask> calPayRollTasks = calPayRollTaskContext.getValidDatas();
            for (CalPayRollTask calPayRollTask : calPayRollTasks) {
                // Only valid tasks are released, each by its id as a string under the operation
                // key of the context's enum. Invalid tasks are not touched here.
                PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calPayRollTask.getCalPayRollTaskId()),
                                          calPayRollTaskContext.getCalPersonOperationEnum().getOperationKey());
            }

        }
    }
}
