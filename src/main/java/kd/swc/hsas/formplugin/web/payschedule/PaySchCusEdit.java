/*
 * Drives the edit form for a custom pay schedule, where each lookup depends on the one before it:
 * payroll group, then group version, then scene, then calculation period. When the form loads,
 * values passed in a Base64-serialized object are copied into the model, and initView enables each
 * field only if the field before it in that chain is filled. propertyChanged clears and re-enables
 * the fields further down the chain whenever a link changes. beforeF7Select narrows each lookup
 * list by the current selections, the data-rule permissions and the orgs the user may access. A
 * successful save either closes the form or reopens a fresh schedule form in the parent view.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.payschedule.PayScheduleHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens to its own F7 fields, so one beforeF7Select handles every lookup on the form, keyed by
 * field name.
 */
public final class PaySchCusEdit extends PayScheduleEdit implements BeforeF7SelectListener {

    public static final String PAYROLLGRPV = "payrollgrpv";
    public static final String CALPERIOD = "calperiod";
    public static final String PAYROLLGRP = "payrollgrp";
    public static final String PAYROLLSCENE = "payrollscene";
    private static final String CALPERIODTYPE = "calperiodtype";

    private static final Log logger = LogFactory.getLog(PaySchCusEdit.class);

    @Override
    public void registerListener(EventObject e) {
        // The parent's listeners are registered first. Each cast assumes the control with that key
        // is a basedata field, and every field routed into beforeF7Select must be registered here.
        super.registerListener(e);

        BasedataEdit payrollgrp = (BasedataEdit) this.getView().getControl(PAYROLLGRP);
        payrollgrp.addBeforeF7SelectListener(this);

        BasedataEdit payrollgrpv = (BasedataEdit) this.getView().getControl(PAYROLLGRPV);
        payrollgrpv.addBeforeF7SelectListener(this);

        BasedataEdit calperiod = (BasedataEdit) this.getView().getControl(CALPERIOD);
        calperiod.addBeforeF7SelectListener(this);

        BasedataEdit calperiodType = (BasedataEdit) this.getView().getControl(CALPERIODTYPE);
        calperiodType.addBeforeF7SelectListener(this);

        BasedataEdit payrollscene = (BasedataEdit) this.getView().getControl(PAYROLLSCENE);
        payrollscene.addBeforeF7SelectListener(this);
    }

    /**
     * the set data method before bind data when the interface is loaded
     *
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // A non-null "data" parameter is a Base64-serialized record whose values are copied into
        // the current entity. When it is absent the record is new and starts in status "A".
        String data = (String) this.getView().getFormShowParameter().getCustomParam("data");
        IDataModel mdl = this.getModel();
        DynamicObject dataEntity = mdl.getDataEntity();
        if (Objects.nonNull(data)) {
            DynamicObject paySchDy = (DynamicObject) SerializationUtils.deSerializeFromBase64(data);
            SWCEntityServiceHelper.transferDynamicObject(paySchDy, dataEntity, null, null);
        } else {
            this.getModel().setValue("status", "A");
        }
        // This runs after the copy, so enablement and button visibility reflect the copied values
        // and not an empty model.
        initView(dataEntity);
    }

    /*
     * @desc 初始化界面
     * @param dataEntity
     * @return void
     */
    public void initView(DynamicObject dataEntity) {
        refreshLabelConfig();
        // Each field in the chain is enabled only when the one before it holds a value. For
        // example, a copied record with a group but no version enables the version field and keeps
        // scene and period disabled.
        this.getView().setEnable(Objects.nonNull(dataEntity.get(PAYROLLGRP)), PAYROLLGRPV);
        this.getView().setEnable(Objects.nonNull(dataEntity.get(PAYROLLGRPV)), PAYROLLSCENE);
        this.getView().setEnable(Objects.nonNull(dataEntity.get(PAYROLLSCENE)), CALPERIOD);
        // Any status other than "A" makes the form read-only: the editable fields are locked and
        // only the close button is shown.
        if (!"A".equals(getModel().getValue("status"))) {
            this.getView().setEnable(false, "number", "name", PAYROLLGRP, PAYROLLSCENE, "startdate", "enddate", "tracker", "description", PAYROLLGRPV, CALPERIOD);
            this.getView().setVisible(false, "btncancel", "btnok", "saveandnew");
            this.getView().setVisible(true, "btnclose");
        } else {
            this.getView().setVisible(true, "btncancel", "btnok", "saveandnew");
            this.getView().setVisible(false, "btnclose");
        }
    }

    /**
     * the change data method when the interface fields is changed
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first row of the change set is read. A null new value means the field was
        // cleared, and that disables the field that follows it.
        Boolean isNotEmpty = Objects.nonNull(e.getChangeSet()[0].getNewValue());
        switch (name) {
            case "tracker":// the responsible person changed
                PayScheduleHelper.setEntryByTrackersChanged(this.getView(), false, "entryentity");
                break;
            case PAYROLLSCENE:
                // Period and period type are cleared before anything else, because a period picked
                // under the old scene may belong to a different period type. When a new scene is
                // set, its period type is copied through the "payrollscene.periodtype.id" path.
                this.getModel().setValue(CALPERIOD, null);
                this.getModel().setValue(CALPERIODTYPE, null);
                this.getView().setEnable(isNotEmpty, CALPERIOD);
                if (Boolean.TRUE.equals(isNotEmpty)) {
                    this.getModel().setValue(CALPERIODTYPE, this.getModel().getDataEntity().get("payrollscene.periodtype.id"));
                }
                break;
            case PAYROLLGRP:
                PayScheduleHelper.changePayRollGrp(e.getChangeSet(), this.getView(), this.getModel());
                this.getView().setEnable(isNotEmpty, PAYROLLGRPV);
                break;
            case PAYROLLGRPV:
                // The scene list comes from the selected version's scene entries (see
                // clickPayrollSceneF7), so changing the version clears the scene.
                this.getModel().setValue(PAYROLLSCENE, null);
                this.getView().setEnable(isNotEmpty, PAYROLLSCENE);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        IDataModel mdl = this.getModel();
        DynamicObject dataEntity = mdl.getDataEntity();
        QFilter qFilter;
        switch (fieldKey) {
            case PAYROLLGRP:
            /* 薪资核算组列表 */
                String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
                // The group list is limited to rows with status "C" and enable "1", then narrowed
                // further by the permission filters below.
                qFilter = new QFilter("status", "=", "C");
                qFilter.and("enable", "=", "1");
                // 控制基础资料 数据权限 数据规则权限
                QFilter payrollGrpForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId, "hsas_payschedule", PAYROLLGRP);
                // A null rule means no data-rule restriction applies, so the base filter is used
                // unchanged.
                if (payrollGrpForBdProp != null) {
                    logger.info("薪资核算组 数据权限及数据规则权限 payrollGrpForBdProp {}", payrollGrpForBdProp);
                    qFilter.and(payrollGrpForBdProp);
                }
                /* 控制薪资核算组 根据组织的权限过滤 */
                HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_payschedule", "47156aff000000ac");
                // Without all-org permission, only groups whose org is in the permitted list are
                // offered.
                if (!permOrgs.hasAllOrgPerm()) {
                    // 只取拥有权限的组织列表
                    qFilter.and("org", "in", permOrgs.getHasPermOrgs());
                }
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
                break;
            case PAYROLLGRPV:
                // payrollgrpv filter
                DynamicObject payrollGrp = dataEntity.getDynamicObject(PAYROLLGRP);
                // Versions are matched by boid to the selected group's primary key. With no group
                // selected, the filter compares boid to 0L.
                if (Objects.isNull(payrollGrp)) {
                    qFilter = new QFilter("boid", "=", 0L);
                } else {
                    qFilter = new QFilter("boid", "=", payrollGrp.getPkValue());
                }
                // Only versions whose datastatus is "0" or "1" are listed.
                QFilter dataStatusFilter = new QFilter("datastatus", "in", new String[]{"0", "1"});
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(qFilter.and(dataStatusFilter));
                break;
            case PAYROLLSCENE:
                // payrollscene filter
                clickPayrollSceneF7(event, mdl);
                break;
            case CALPERIOD:
                // Periods are limited to the period type of the selected scene. The field is
                // enabled only after a scene is chosen, so this normally reads a set value.
                Object periodTypeId = dataEntity.get("payrollscene.periodtype.id");
                qFilter = new QFilter("periodtypeid", "=", periodTypeId);
                // 控制期间 数据权限 数据规则权限
                QFilter periodForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_payschedule", CALPERIOD);
                if (periodForBdProp != null) {
                    logger.info("期间 数据权限及数据规则权限 periodForBdProp {}", periodForBdProp);
                    qFilter.and(periodForBdProp);
                }
                ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(qFilter);
                break;
            case CALPERIODTYPE:
                // 控制期间类型 数据权限 数据规则权限
                QFilter periodTypeForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(getCheckRightAppId("/UHMBBGZQ65X"), "hsas_payschedule", CALPERIODTYPE);
                // The period-type lookup is filtered only when a data rule exists. Otherwise the
                // list filter is left as the framework supplied it.
                if (periodTypeForBdProp != null) {
                    logger.info("期间类型 数据权限及数据规则权限 periodTypeForBdProp {}", periodTypeForBdProp);
                    ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().setFilter(periodTypeForBdProp);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected group version's scene entries, collects their scene ids, and builds an id
     * "in" filter from them. It then adds the data rule and the org restriction. If no version row
     * is found, it returns without setting any filter.
     */
    private void clickPayrollSceneF7(BeforeF7SelectEvent event, IDataModel dataModel) {


        long payrollGrpvId = dataModel.getDataEntity().getLong(PAYROLLGRPV + ".id");
        QFilter grpvFilter = new QFilter("id", "=", payrollGrpvId);
        SWCDataServiceHelper grpvHelper = new SWCDataServiceHelper("hsas_payrollgrp");
        DynamicObject payrollGrpV = grpvHelper.queryOne("payrollsceneentry,payrollscene.id", grpvFilter.toArray());

        if (payrollGrpV == null) {
            return;
        }
        String checkRightAppId = getCheckRightAppId("/UHMBBGZQ65X");
        // payrollscene filter
        DynamicObjectCollection payrollSceneEntry = payrollGrpV.getDynamicObjectCollection("payrollsceneentry");
        // The HashSet removes duplicates when a scene appears in more than one entry row.
        Set<Long> payrollSceneIds = new HashSet<>(16);
        for (DynamicObject entry : payrollSceneEntry) {
            long payrollSceneId = entry.getLong("payrollscene.id");
            payrollSceneIds.add(payrollSceneId);
        }
        QFilter payrollSceneFilter = new QFilter("id", "in", payrollSceneIds);
        // 控制薪资核算场景 数据权限 数据规则权限
        QFilter payrollSceneForBdProp = SWCPermissionServiceHelper.getDataRuleForBdProp(checkRightAppId, "hsas_payschedule", PAYROLLSCENE);
        if (payrollSceneForBdProp != null) {
            logger.info("薪资核算场景 数据权限及数据规则权限 payrollSceneForBdProp {}，payrollSceneIds {}", payrollSceneForBdProp, payrollSceneIds);
            payrollSceneFilter.and(payrollSceneForBdProp);
        }

        /* 根据组织的权限过滤 */
        HasPermOrgResult permOrgs = SWCPermissionServiceHelper.getPermOrgs(checkRightAppId, "hsas_payschedule", "47156aff000000ac");
        if (!permOrgs.hasAllOrgPerm()) {
            // 只取拥有权限的组织列表
            payrollSceneFilter.and("org", "in", permOrgs.getHasPermOrgs());
        }
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        formShowParameter.getListFilterParameter().setFilter(payrollSceneFilter);

    }


    /**
     * the event action method implemented by after do operation;
     *
     * @param args the after operation event parameter which has a {@link AfterDoOperationEventArgs} dataset
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // A successful plain save closes the form. A failed operation leaves the form open in both
        // branches.
        if (StringUtils.equals(operateKey, "donothing_save") && args.getOperationResult().isSuccess()) {
            this.getView().close();
        } else if (StringUtils.equals(operateKey, "donothing_saveandnew") && args.getOperationResult().isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("hsas_payschcusnewsch");
            showParameter.setShowTitle(false);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // callback for refresh
            showParameter.setCloseCallBack(new CloseCallBack(this.getPluginName(), "action_create_success"));
            // The new form is opened in the parent view, with a close callback to this plugin
            // under "action_create_success". The action is pushed to the parent before this view
            // closes, so the new form stays open once this one is gone.
            this.getView().getParentView().showForm(showParameter);
            this.getView().sendFormAction(this.getView().getParentView());
            this.getView().close();
        }
    }
}
