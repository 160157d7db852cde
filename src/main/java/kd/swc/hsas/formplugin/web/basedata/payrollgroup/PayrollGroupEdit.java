/*
 * Drives the payroll group edit form. It adds filters to six basedata lookups based on the chosen
 * country and org. It shows, hides, requires and clears the retro fields as isenableretro and
 * retrodatemethod change, and it guards saving. A toolbar click first checks the preperiodcount
 * range. In beforeDoOperation, an empty payrollsceneentry cancels the save and opens a modal
 * confirm dialog; its close callback re-invokes the same operation with isConfirm set, so the
 * second pass is let through. The page cache key skipChangeTips is shared state that stops the
 * prompt from appearing again on this page.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.IBaseDataService;
import kd.swc.hsbp.business.area.AreaHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * @Description 薪资核算组
 */
public final class PayrollGroupEdit extends SWCDataBaseEdit implements BeforeF7SelectListener {

    /**
     * Registers this form as the before-F7 listener on each lookup that beforeF7Select handles; a
     * lookup added there also needs registering here, or its filter never runs.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit bdTextEdit = (BasedataEdit) this.getView().getControl("workingplan");
        bdTextEdit.addBeforeF7SelectListener(this);
        BasedataEdit allowanceStdEdit = (BasedataEdit) this.getView().getControl("country");
        allowanceStdEdit.addBeforeF7SelectListener(this);
        BasedataEdit prorationGenRuleEdit = (BasedataEdit) this.getView().getControl("prorationgenrule");
        prorationGenRuleEdit.addBeforeF7SelectListener(this);
        BasedataEdit retroCfgEdit = (BasedataEdit) this.getView().getControl("retrocfg");
        retroCfgEdit.addBeforeF7SelectListener(this);
        BasedataEdit paySubjectEdit = (BasedataEdit) this.getView().getControl("defaultpaysubject");
        paySubjectEdit.addBeforeF7SelectListener(this);
        BasedataEdit calListViewEdit = (BasedataEdit) this.getView().getControl("callistview");
        calListViewEdit.addBeforeF7SelectListener(this);
    }

    /**
     * A retro toggle re-applies the retro layout with init false, so hidden fields lose their
     * required flag and their values. A country change blanks three of the country-filtered
     * lookups, so none keeps a value picked for the old country.
     */
    public void propertyChanged(PropertyChangedArgs args) {
        String propName = args.getProperty().getName();
        switch (propName) {
            case "isenableretro":
                initRetroField(false);
                break;
            case "retrodatemethod":
                initRetroField(false);
                break;
            case "country":
                this.getModel().setValue("workingplan", null);
                this.getModel().setValue("retrocfg", null);
                this.getModel().setValue("defaultpaysubject", null);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Called with init true when the form opens, so stored retro values are only hidden when
        // retro is off, not cleared or made optional.
        initRetroField(true);
    }

    /**
     * Applies the retro layout from the current data entity. With retro off, all four retro fields
     * are hidden. With it on, retrodatemethod and retrocfg are shown and required, and the method
     * picks the third field. An empty method leaves both retrodate and preperiodcount as they
     * were.
     */
    private void initRetroField(boolean init) {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isEnableRetro = dataEntity.getBoolean("isenableretro");
        if (!isEnableRetro) {
            this.getView().setVisible(Boolean.FALSE, new String[] {
                "retrodatemethod", "retrodate", "preperiodcount", "retrocfg"
            });
            // 传入true，是初次打开单据，不用在logic中添加setmustinput
            if (!init) {
                // 更改状态，逻辑删除必录
                this.setFieldMustInput(false, new String[] {
                    "retrodatemethod", "retrodate", "preperiodcount", "retrocfg"
                });
                // 更改状态，逻辑删除属性字段值
                this.cleanField(new String[] {
                    "retrodatemethod", "retrodate", "preperiodcount", "retrocfg"
                });
            }
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[] {
                "retrodatemethod", "retrocfg"
            });
            this.setFieldMustInput(true, new String[] {
                "retrodatemethod", "retrocfg"
            });
            // Value "1" shows and requires retrodate and clears preperiodcount; any other
            // non-empty value does the reverse.
            String retroDateMethod = dataEntity.getString("retrodatemethod");
            if (!SWCStringUtils.isEmpty(retroDateMethod)) {
                if (SWCStringUtils.equals("1", retroDateMethod)) {
                    this.getView().setVisible(Boolean.FALSE, new String[] {
                        "preperiodcount"
                    });
                    this.getView().setVisible(Boolean.TRUE, new String[] {
                        "retrodate"
                    });
                    this.setFieldMustInput(true, new String[] {
                        "retrodate"
                    });
                    this.setFieldMustInput(false, new String[] {"preperiodcount"});
                    // 更改状态，逻辑删除属性字段值
                    this.cleanField(new String[] {
                        "preperiodcount"
                    });
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[] {
                        "retrodate"
                    });
                    this.getView().setVisible(Boolean.TRUE, new String[] {
                        "preperiodcount"
                    });
                    this.setFieldMustInput(true, new String[] {
                        "preperiodcount"
                    });
                    this.setFieldMustInput(false, new String[] {"retrodate"});
                    // 更改状态，逻辑删除属性字段值
                    this.cleanField(new String[] {
                        "retrodate"
                    });
                }
            }
        }
    }

    /**
     * Builds the list filter for each lookup just before it opens. country.id reads as 0 when no
     * country is chosen; depending on the field, that either skips the filter or cancels the
     * lookup with a tip.
     */
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 根据属性标识分别设置不同界面的过滤条件
        String propertyName = event.getProperty().getName();
        switch (propertyName) {
            case "workingplan":
                // For workingplan, an unset country leaves the list unfiltered rather than
                // blocking the lookup.
                long country = this.getModel().getDataEntity().getLong("country.id");
                if (country != 0L) {
                    QFilter qFilter = new QFilter("countryid", "=", country);
                    ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                    // The filter is passed with setFilter, unlike addGenRuleFilter, which appends
                    // to the existing QFilters list.
                    param.getListFilterParameter().setFilter(qFilter);
                }
                break;
            case "prorationgenrule":
                addGenRuleFilter(event);
                break;
            case "retrocfg":
                long countryId = this.getModel().getDataEntity().getLong("country.id");
                // retrocfg needs a country: with id 0 the user gets a tip and the lookup is
                // cancelled, and the break skips the filter code.
                if (countryId == 0L) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先维护“国家/地区”。", "PayrollGroupEdit_10", "swc-hsas-formplugin"));
                    event.setCancel(true);
                    break;
                }
                // Lists configs of the chosen country plus any with areatype "1". For example,
                // country 1001 shows rows where country.id = 1001 or areatype = "1".
                QFilter countryFilter = new QFilter("country.id", "=", countryId);
                countryFilter.or("areatype", "=", "1");
                ListShowParameter param = (ListShowParameter) event.getFormShowParameter();
                param.getListFilterParameter().setFilter(countryFilter);
                break;
            case "callistview":
                long countryId2 = this.getModel().getDataEntity().getLong("country.id");
                // callistview passes the country id to AreaHelper even when it is 0; the resulting
                // filter depends on that helper.
                QFilter filters = AreaHelper.addCountryFilter(countryId2);
                ListShowParameter param2 = (ListShowParameter) event.getFormShowParameter();
                param2.getListFilterParameter().setFilter(filters);
                break;
            case "defaultpaysubject":
                long countryId3 = this.getModel().getDataEntity().getLong("country.id");
                // Same rule as retrocfg: pay subjects cannot be picked until a country is set.
                if (countryId3 == 0L) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("请先维护“国家/地区”。", "PayrollGroupEdit_10", "swc-hsas-formplugin"));
                    event.setCancel(true);
                    break;
                }
                // 添加工资项目F7过滤条件，国家
                Long orgId = (Long) this.getModel().getDataEntity().getLong("org.id");
                QFilter baseDataFilter = SWCPermissionServiceHelper.getBaseDataFilter("hsbs_paysubject", orgId);
                ListShowParameter data = (ListShowParameter) event.getFormShowParameter();
                // Pay subjects must match the chosen country and, through the AND, also pass the
                // org-based basedata permission filter for hsbs_paysubject.
                QFilter permFilter = new QFilter("country.id", "=", countryId3);
                permFilter.and(baseDataFilter);
                data.getListFilterParameter().setFilter(permFilter);
                break;
            default:
                break;
        }
    }

    /**
     * Casts each control to FieldEdit, so every key passed must be an editable field on this form.
     */
    private void setFieldMustInput(boolean mustInput, String... fields) {
        for (String field : fields) {
            FieldEdit fieldEdit = (FieldEdit) this.getControl(field);
            fieldEdit.setMustInput(mustInput);
        }
    }

    /**
     * Blanks each named field in the model, so hidden retro fields carry no value into the saved
     * record.
     */
    private void cleanField(String... fields) {
        for (String field : fields) {
            this.getModel().setValue(field, null);
        }
    }

    /**
     * Adds two conditions next to any filters the lookup already has: country equal to the chosen
     * id, which is 0 when none is picked, and the org basedata filter for hsas_prorationgenrule.
     */
    private void addGenRuleFilter(BeforeF7SelectEvent event) {
        DynamicObject data = this.getModel().getDataEntity();
        long countryId = data.getLong("country.id");
        // 本地化规则过滤
        QFilter filter = new QFilter("country", "=", countryId);
        IBaseDataService baseDataService = this.getModel().getService(IBaseDataService.class);
        QFilter qFilter = baseDataService.getBaseDataFilter("hsas_prorationgenrule", data.getLong("org.id"));
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        List<QFilter> qFilters = new ArrayList<>(10);
        qFilters.add(filter);
        qFilters.add(qFilter);
        showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
    }

    /**
     * 校验前序期间个数
     *
     * @param evt 事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before a toolbar click turns into an operation. Cancelling here means
        // beforeDoOperation never runs for that click, so an out-of-range count blocks both the
        // confirm dialog and the save.
        String operationKey = evt.getOperationKey();
        switch (operationKey){
            case "confirmchange":
            case "save":
                boolean check = this.checkPrePeriod();
                if(!check){
                    this.getView().showTipNotification(
                            ResManager.loadKDString("前序期间个数只能是1-36。", "PayrollGroupEdit_8", "swc-hsas-formplugin"));
                    evt.setCancel(true);
                    return;
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // SaveAndNew reports its original key, and that key is used instead, so the case labels
        // below and the callback id match the operation the user started.
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();

        if (operate instanceof SaveAndNew) {
            operateKey = ((SaveAndNew) operate).getOriOperateKey();
        }

        switch (operateKey) {
            case "save":
            case "saveandnew":
            case "confirmchange":
                DynamicObject dynamicObject = this.getModel().getDataEntity(true);
                DynamicObjectCollection payrollColl = dynamicObject.getDynamicObjectCollection("payrollsceneentry");

                // isConfirm is only set by the two callbacks below, so it marks the retry after
                // the user accepted the dialog.
                String isConfirm = operate.getOption().getVariableValue("isConfirm", "");
                String hidModeConfirm = getPageCache().get("skipChangeTips");
                // The prompt is skipped when scene rows exist, when the operation already carries
                // isConfirm, when an earlier handler cancelled it, or once skipChangeTips is in
                // the page cache.
                if (!SWCListUtils.isEmpty(payrollColl) || !SWCStringUtils.isEmpty(isConfirm)
                        || args.isCancel() || !SWCStringUtils.isEmpty(hidModeConfirm)) {
                    break;
                }
                // Cancels this attempt. The save only runs again if the dialog closes with "Yes",
                // through closedCallBack.
                args.setCancel(true);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("hsbp_confirmdlg");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setCustomParam("head",
                        ResManager.loadKDString("重要提醒", "PayrollGroupEdit_7", "swc-hsas-formplugin"));
                parameter.setCustomParam("imageap", "/images/pc/emotion/pt_tyyj_168_96.png");
                parameter.setCustomParam("ishidelabel", "1");
                parameter.setCustomParam("message",
                        ResManager.loadKDString(
                                "该薪资核算组中的薪资核算场景为空，需要在发起薪资核算前维护，否则无法计算。 "
                                        + "是否继续保存？",
                                "PayrollGroupEdit_9", "swc-hsas-formplugin"));
                // The operation key becomes the callback action id, which closedCallBack matches
                // to re-invoke save, saveandnew or confirmchange.
                parameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                // Stored before the dialog opens, so for the rest of this page's life later saves
                // are not prompted again, whatever the dialog's answer.
                this.getPageCache().put("skipChangeTips", Boolean.TRUE.toString());
                this.getView().showForm(parameter);
                break;
            default:
                break;
        }
    }

    /**
     * Only retro method "2" is range-checked: a preperiodcount of 0 or 37 fails, and 1 through 36
     * passes. Any other method always passes.
     */
    private boolean checkPrePeriod() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String retroDateMethod = dataEntity.getString("retrodatemethod");
        Integer prePeriod = dataEntity.getInt("preperiodcount");
        // 按前序期间个数追溯时，个数须在1-36之间
        if (SWCStringUtils.equals("2", retroDateMethod)) {
            if (prePeriod < 1 || prePeriod > 36) {
                return false;
            }
        }
        return true;
    }

    /**
     * 模态框确定事件
     *
     * @param messageBoxClosedEvent event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // For save and saveandnew, a Yes answer re-invokes that operation with isConfirm "1",
        // which beforeDoOperation treats as already confirmed.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        switch (callBackId) {
            case "save":
            case "saveandnew":
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isConfirm", "1");
                    this.getView().invokeOperation(callBackId, option);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 模态框确认 驳回 取消 的关闭方式
     *
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Receives the confirm dialog's return data. Only the string "Yes" retries the same
        // operation with isConfirm "1"; any other return leaves the operation cancelled.
        String callBackId = closedCallBackEvent.getActionId();
        switch (callBackId) {
            case "save":
            case "confirmchange":
            case "saveandnew":
                String returnData = (String) closedCallBackEvent.getReturnData();
                if (SWCStringUtils.equals("Yes", returnData)) {
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("isConfirm", "1");
                    this.getView().invokeOperation(callBackId, option);
                }
                break;
            default:
                break;
        }
    }

}
