/*
 * Drives the edit page of a salary file record and, when its checkbox is ticked, a linked tax file
 * shown in an embedded form. Listeners wired in initialize and registerListener send F7
 * selections, main-org changes and field edits back into this plugin, which fills dependent fields
 * and narrows lookup lists. Risky edits to employee, org or payroll region open a confirm dialog.
 * The prior values are kept in the page cache or in the dialog's custom value, and confirmCallBack
 * either restores them or finishes the change. beforeDoOperation and afterDoOperation wrap save
 * operations with tax-file validation and saving, then refresh the parent view. beforeClosed
 * collects unsaved changes from both this form and the embedded tax form, and the "afterconfirm"
 * cache flag lets a deliberate close skip that prompt.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.SaveAndNew;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.embedform.BeforeShowEmbedFormEvent;
import kd.bos.form.control.embedform.EmbedFormListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MainOrgEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterChangeMainOrgEventArgs;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.MainOrgChangeListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.bussiness.cert.HRCertCommonHelper;
import kd.hr.hbp.bussiness.cert.HRCertNoticeTypeEnum;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.file.SalaryFilePermissionHelper;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.BaseResult;
import kd.swc.hsas.common.utils.SalaryFileUtils;
import kd.swc.hsbp.business.employee.EmployeeHelper;
import kd.swc.hsbp.business.servicehelper.SWCCertCommonHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

/**
 * Implements the F7, main-org and embed-form listener interfaces itself, so every control wired in
 * initialize and registerListener calls back into the methods of this one instance.
 */
public final class SalaryFileEdit extends SWCDataBaseEdit implements BeforeF7SelectListener, MainOrgChangeListener ,EmbedFormListener {
    private static final Log LOG = LogFactory.getLog(SalaryFileEdit.class);
    private static final String KEY_ADVYOOLBAR = "advtoolbar";
    private static final String KEY_EMPLOYEE = "employee";
    private static final String KEY_ASSIGNMENT = "assignment";
    private static final String KEY_EMPPOSORGREL = "empposorgrel";
    private static final String KEY_PAYROLLGROUP = "payrollgroup";
    private static final String KEY_PAYROLLREGION = "payrollregion";
    private static final String KEY_SALARYCALCSTYLE = "salarycalcstyle";
    private static final String KEY_BSED = "bsed";
    /**
     * Page-cache key for a one-shot flag. confirmCallBack sets it just before writing the previous
     * employee back, and propertyChanged removes it and ignores that single employee change, so
     * restoring does not reopen the confirm dialog.
     */
    private static final String IS_SET_OLD_VALUE = "isSetEmployeeToOldValue";
    /**
     * The three callback ids match the literal ids that confirmCallBack switches on: one for the
     * employee-change confirm, one for payroll region and one for org.
     */
    private static final String CALLBACKID_MYMESSAGE = "callbackid";
    private static final String CALLBACK_REGION = "callbackRegion";
    private static final String CALLBACK_ORG = "callbackOrg";

    @Override
    public void initialize() {
        // Attaches the main-org listener only when the entity declares a main org field and that
        // control is actually on the form. afterChangeMainOrg then clears the payroll group, whose
        // F7 list depends on the org.
        MainEntityType dataEntityType = this.getModel().getDataEntityType();
        String mainOrgKey = dataEntityType.getMainOrg();
        if (StringUtils.isNotEmpty(mainOrgKey)) {
            MainOrgEdit mainOrgEdit = (MainOrgEdit)this.getView().getControl(mainOrgKey);
            if (mainOrgEdit != null) {
                mainOrgEdit.addMainOrgChangeListener(this);
            }
        }

    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The flag is written in afterDoOperation when the operation was a SaveAndNew, so the
        // blank record that follows gets a different caption from a first-time add.
        String isSaveAndNew = (String)this.getView().getPageCache().get("isSaveAndNew");
        if ("true".equals(isSaveAndNew)) {
            this.getView().getFormShowParameter().setCaption(ResManager.loadKDString("薪资档案", "SalaryFileEdit_17", "swc-hsas-formplugin", new Object[0]));
            // The flag is removed once used, so a later ordinary new record gets the add-new
            // caption again.
            this.getView().getPageCache().remove("isSaveAndNew");
        } else {
            this.getView().getFormShowParameter().setCaption(ResManager.loadKDString("新增薪资档案", "SalaryFileEdit_16", "swc-hsas-formplugin", new Object[0]));
        }

    }

    public void beforeBindData(EventObject eventObject) {
        // beforeDoOperation caches the checkbox as a string before each operation. Only a cached
        // "true" is written back here; any other value leaves the model's own value in place.
        String addtaxfilecheckbox = (String)this.getView().getPageCache().get("addtaxfilecheckbox");
        if ("true".equals(addtaxfilecheckbox)) {
            this.getModel().setValue("addtaxfilecheckbox", addtaxfilecheckbox);
        }

        this.opButtonControl();
        DynamicObject dataEntity = this.getModel().getDataEntity();
        boolean isEscrowEnable = dataEntity.getBoolean("isescrowstaff");
        // An unticked escrow flag starts disabled. changeAdminOrg enables it only when the chosen
        // admin org differs from the one on the linked position relation.
        if (!isEscrowEnable) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"isescrowstaff"});
        }

        // Restricts the empgroup lookup to the ids that the permission helper returns for the app
        // number "hsas".
        List<Long> empgoupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber("hsas");
        QFilter qFilter = new QFilter("id", "in", empgoupIds);
        BasedataEdit empgoupEdit = (BasedataEdit)this.getControl("empgroup");
        empgoupEdit.setQFilter(qFilter);
        Boolean isHisPage = (Boolean)this.getView().getFormShowParameter().getCustomParam("ishispage");
        // A null custom parameter counts as a normal page, not a history page.
        if (isHisPage != null && isHisPage) {
            this.setHisPage();
        }

        // Runs after every setValue above, so values written during binding do not count as user
        // edits when beforeClosed checks for unsaved changes.
        this.getModel().setDataChanged(false);
    }

    public void afterBindData(EventObject e) {
        DynamicObject empposorgrel = this.getModel().getDataEntity().getDynamicObject("empposorgrel");
        if (!SWCObjectUtils.isEmpty(empposorgrel) && empposorgrel.getBoolean("isdeleted")) {
            this.getView().showErrorNotification(ResManager.loadKDString("档案关联任职已废弃，请调整。", "SalaryFileEdit_15", "swc-hsas-formplugin", new Object[0]));
        }

    }

    private void setHisPage() {
        // Loads one stored version by the "salaryFileVId" custom parameter and copies its fields
        // into the model between beginInit and endInit, so no propertyChanged handler fires while
        // the fields are filled. Only the copied keys are then refreshed, with a single
        // comma-joined updateView call such as "number,bsed". Finally the page is marked with
        // fromPage=fromHisAction and the show parameter is cached again, so later requests on this
        // page see the marker.
        Object hisId = this.getView().getFormShowParameter().getCustomParam("salaryFileVId");
        SWCDataServiceHelper salaryFileHisHelper = new SWCDataServiceHelper("hsas_salaryfile");
        QFilter idFilter = new QFilter("id", "=", hisId);
        DynamicObject salaryFileHisObj = salaryFileHisHelper.queryOne(SWCEntityServiceHelper.getSelectProperties("hsas_salaryfile"), new QFilter[]{idFilter});
        this.getModel().beginInit();
        Map<String, IDataEntityProperty> fieldProps = EntityMetadataCache.getDataEntityType("hsas_salaryfile").getFields();
        StringBuilder sb = new StringBuilder();

        // copy every stored field of the history version into the model and collect the keys to refresh
        for (Map.Entry<String, IDataEntityProperty> prop : fieldProps.entrySet()) {
            // Only properties with a non-empty alias are copied and listed for refresh; all other
            // properties keep their current model values.
            if (!SWCStringUtils.isEmpty(prop.getValue().getAlias())) {
                this.getModel().setValue(prop.getKey(), salaryFileHisObj.get(prop.getKey()));
                // A comma goes only between keys: the first key is written bare and each later key
                // gets a leading comma.
                if (sb.length() >= 1) {
                    sb.append(',');
                }

                sb.append(prop.getKey());
            }
        }

        this.getModel().endInit();
        this.getView().updateView(sb.toString());
        this.getView().getFormShowParameter().setCustomParam("fromPage", "fromHisAction");
        this.getView().cacheFormShowParameter();
    }

    private void opButtonControl() {
        // Sets which buttons and panels are visible. On a new record, the toolbar and the
        // managing-scope panel are hidden, and the add-tax-file checkbox and its flex panel appear
        // only when the payroll region allows tax calculation and the user may add tax files. On
        // any other status, the title panel and the checkbox are hidden and the advanced container
        // becomes collapsible.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        boolean enableTaxCal = true;
        if (OperationStatus.ADDNEW.equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advtoolbar"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"managingscopehbss"});
            long regionId = this.getModel().getDataEntity().getLong("payrollregion.id");
            enableTaxCal = SalaryTaxFileRelViewHelper.enableTaxCal(regionId);
            boolean hasTaxFileAddPerm = SalaryTaxFileRelViewHelper.hasTaxFileAddPerm();
            if (!enableTaxCal || !hasTaxFileAddPerm) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"addtaxfilecheckbox", "addtaxfileflex"});
            }
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"titleapanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"addtaxfilecheckbox", "addtaxfileflex"});
            AdvContainer fileAdvconap = (AdvContainer)this.getView().getControl("advconap");
            fileAdvconap.setCollapseable(true);
        }

        SalaryTaxFileRelViewHelper.showOrHideTaxFile(this.getView() );
        // Recomputed for every status, because in the non-new branch enableTaxCal still holds its
        // starting value of true.
        enableTaxCal = SalaryTaxFileRelViewHelper.enableTaxCal(this.getModel().getDataEntity().getLong("payrollregion.id"));
        String fileStatus = this.getModel().getDataEntity().getString("status");
        // && binds tighter than ||, so the related-tax-file button is hidden when tax calculation
        // is off, or when the status is neither "C" nor "E". For example, status "C" with tax
        // enabled keeps the button; status "A" hides it.
        if (!enableTaxCal || !"C".equals(fileStatus) && !"E".equals(fileStatus)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"advbar_viewreltaxfile"});
        }

    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every F7 listener added below goes to beforeF7Select, which branches on the property
        // name. The "assignment" control is the one stored in the variable named empPosOrgRel.
        this.addClickListeners(new String[]{"payrollgroup", "advtoolbar"});
        BasedataEdit empPosOrgRel = (BasedataEdit)this.getView().getControl("assignment");
        empPosOrgRel.addBeforeF7SelectListener(this);
        BasedataEdit empposorgrel = (BasedataEdit)this.getView().getControl("empposorgrel");
        empposorgrel.addBeforeF7SelectListener(this);
        OrgEdit orgEdit = (OrgEdit)this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
        BasedataEdit adminOrg = (BasedataEdit)this.getControl("adminorg");
        adminOrg.addBeforeF7SelectListener(this);
        BasedataEdit payrollGroup = (BasedataEdit)this.getView().getControl("payrollgroup");
        payrollGroup.addBeforeF7SelectListener(this);
        BasedataEdit empgroup = (BasedataEdit)this.getControl("empgroup");
        empgroup.addBeforeF7SelectListener(this);
        BasedataEdit salaryCalcStyle = (BasedataEdit)this.getControl("salarycalcstyle");
        salaryCalcStyle.addBeforeF7SelectListener(this);
        BasedataEdit employee = (BasedataEdit)this.getControl("employee");
        employee.addBeforeF7SelectListener(this);
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Caches the tax-file checkbox before every operation, so afterDoOperation can write the
        // same value back once the operation finishes.
        this.getView().getPageCache().put("addtaxfilecheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
        FormOperate operate = (FormOperate)args.getSource();

        BaseResult<DynamicObject> result;
        switch(operate.getOperateKey()) {
            case "save":
                // When the checkbox is ticked, the tax file is validated and passed to saveTaxFile
                // with id 0L, mode 1 and flag true before the salary file is saved. Any failure
                // cancels the salary-file save. afterDoOperation calls saveTaxFile a second time
                // with the saved id.
                if (this.getModel().getDataEntity().getBoolean("addtaxfilecheckbox")) {
                    if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                        args.setCancel(true);
                        return;
                    }

                    result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), 0L, 1, true);
                    if (!result.isSuccess()) {
                        this.getView().showErrorNotification(result.getMessage());
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            case "savetaxfile":
                if (!SalaryTaxFileRelViewHelper.standardValidate(this.getView())) {
                    args.setCancel(true);
                    return;
                }

                // The salary file id comes from the "salaryFileId" custom parameter. If that is
                // missing or 0, the string in the page cache is used instead: a null parameter
                // with cached "123" gives 123L.
                Long salaryFileId = (Long)this.getView().getFormShowParameter().getCustomParam("salaryFileId");
                if (salaryFileId == null || Long.valueOf(0L).equals(salaryFileId)) {
                    String salaryFileIdStr = (String)this.getView().getPageCache().get("salaryFileId");
                    // With no id in either place, an error is shown and no tax file is saved.
                    if (salaryFileIdStr == null) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未找到薪资档案信息。", "SalaryFileTaxAddNewPlugin_11", "swc-hsas-formplugin", new Object[0]));
                        args.setCancel(true);
                        return;
                    }

                    salaryFileId = Long.valueOf(salaryFileIdStr);
                }

                result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), salaryFileId, 3, true);
                if (!result.isSuccess()) {
                    args.setCancel(true);
                    // isContinue picks a tip notification instead of an error for a failed save.
                    // Both paths cancel the operation.
                    if (result.isContinue()) {
                        this.getView().showTipNotification(result.getMessage());
                    } else {
                        this.getView().showErrorNotification(result.getMessage());
                    }
                } else {
                    this.getView().returnDataToParent(result.getData());
                    // Sets afterconfirm before closing, so beforeClosed lets the window close
                    // without the unsaved-changes prompt.
                    this.getView().getPageCache().put("afterconfirm", "true");
                    this.getView().close();
                }
                break;
            case "saveafteraudit":
                // Passes this page's "status" custom parameter to the operation as the
                // "pageStatus" option variable.
                operate.getOption().setVariableValue("pageStatus", (String)this.getView().getFormShowParameter().getCustomParam("status"));
                // The certificate check runs only when the operation has not already been
                // cancelled, and it checks a list holding just the current record.
                if (!args.isCancel()) {
                    List<DynamicObject> files = new ArrayList<>(2);
                    files.add(this.getModel().getDataEntity());

                    try {
                        Map<String, Object> veryfiResult = PersonCertCommonHelper.verifyCert(files);
                        String message = (String)veryfiResult.get("message");
                        Map<String, String> vsMap = (Map)veryfiResult.get("msg");
                        String showMessageType = (String)vsMap.get("showMessageType");
                        // A showMessageType of "1" with a non-empty message blocks the save and
                        // opens the FORBIDDEN notice. A KDBizException from the check also
                        // cancels, and opens the ENCODE notice with the exception text.
                        if ("1".equals(showMessageType) && SWCStringUtils.isNotEmpty(message)) {
                            args.setCancel(true);
                            this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.FORBIDDEN.getName(), (String)null, (String)null));
                        }
                    } catch (KDBizException ex) {
                        LOG.error(ex);
                        args.setCancel(true);
                        this.getView().showForm(HRCertCommonHelper.getFormShowParameter(HRCertNoticeTypeEnum.ENCODE.getName(), (String)null, ex.getMessage()));
                    }
                }
                break;
            default:
                break;
        }

    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Writes back the checkbox value cached in beforeDoOperation. The init block keeps this
        // write from reaching propertyChanged and the tax-file helper.
        this.getModel().beginInit();
        this.getModel().setValue("addtaxfilecheckbox", this.getView().getPageCache().get("addtaxfilecheckbox"));
        this.getModel().endInit();
        FormOperate operate = (FormOperate)args.getSource();
        OperationResult operationResult = args.getOperationResult();

        BaseResult<DynamicObject> result;
        String customStatus;
        switch(args.getOperateKey()) {
            case "edit":
                this.getView().setEnable(Boolean.FALSE, new String[]{"bsled"});
                break;
            case "saveafteraudit":
                // After a successful audited save, the parent's preview and right page are
                // refreshed. The new version id from the "newPkId" option is passed on,
                // certificate warnings are shown on the parent, and the parent's queued actions
                // are sent.
                if (null != operationResult && operationResult.isSuccess()) {
                    SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), this.getView());
                    SalaryFileUtils.refreshSalaryFileRightPage(this.getView().getParentView(), this.getView(), args.getOperateKey());
                    Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId", (Object)null);
                    this.updatePreview(salaryFileVidNew);
                    SWCCertCommonHelper.showWarningOrErrorTip(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_salaryfile", this.getView().getParentView());
                    this.getView().sendFormAction(this.getView().getParentView());
                }
                break;
            case "save":
                if (null != operationResult && operationResult.isSuccess()) {
                    this.afterSaveDoOperation();
                    long salaryFileId = this.getModel().getDataEntity().getLong("id");
                    // Second tax-file save, now with the real salary file id, mode 3 and flag
                    // false. A failure marks the whole operation result as failed, with the
                    // helper's message.
                    result = SalaryTaxFileRelViewHelper.saveTaxFile(this.getView(), salaryFileId, 3, false);
                    if (!result.isSuccess()) {
                        operationResult.setSuccess(false);
                        operationResult.setMessage(result.getMessage());
                        this.getView().showErrorNotification(result.getMessage());
                    } else {
                        customStatus = (String)this.getView().getFormShowParameter().getCustomParam("customStatus");
                        // When the page was opened as ADDNEW, a plain save returns the new id to
                        // the parent and closes, with afterconfirm set so no prompt appears. A
                        // save-and-new keeps the page open for the next record. Any other status
                        // only refreshes the parent preview.
                        if ("ADDNEW".equals(customStatus)) {
                            // The "" default means a missing oriOperationKey counts as not
                            // save-and-new, so that case closes the page.
                            String oriOperationKey = (String)operate.getOption().getVariableValue("oriOperationKey", "");
                            if (!SWCStringUtils.equals(oriOperationKey, "saveandnew")) {
                                this.getView().returnDataToParent(this.getModel().getDataEntity().getLong("id"));
                                this.getView().getPageCache().put("afterconfirm", "true");
                                this.getView().close();
                            }
                        } else {
                            if (this.getView().getParentView() != null) {
                                SalaryFileUtils.refreshSalaryFilePreview(this.getView().getParentView(), this.getView());
                            }

                            Object salaryFileVidNew = operate.getOption().getVariableValue("newPkId", (Object)null);
                            this.updatePreview(salaryFileVidNew);
                        }
                    }
                }
                break;
            case "modifyafteraudit":
                this.setFieldEnable();
                break;
            case "donothing_viewreltaxfile":
                LOG.info("SalaryFileEdit.afterDoOperation.donothing_viewreltaxfile...begin......");
                // Opens the tax-file info page in a new main tab. It carries over all of this
                // page's custom parameters, adds currentRelatePage, and builds its page id from
                // this page id plus the file pk: page "abc" with pk 100 gives "abc100".
                Object salaryFileId = this.getModel().getDataEntity().getPkValue();
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("hsas_emptaxfileinfo");
                showParameter.setHasRight(true);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getCustomParams().putAll(this.getView().getFormShowParameter().getCustomParams());
                showParameter.setCustomParam("currentRelatePage", "hsas_salarytaxfilerel");
                String pageId = this.getView().getPageId() + salaryFileId;
                showParameter.setPageId(pageId);
                this.getView().showForm(showParameter);
                LOG.info("SalaryFileEdit.afterDoOperation.donothing_viewreltaxfile...end......");
                break;
            default:
                break;
        }

        // Tested on the operate object rather than the operation key. afterCreateNewData reads and
        // removes this flag.
        if (operate instanceof SaveAndNew) {
            this.getView().getPageCache().put("isSaveAndNew", "true");
        }

    }

    private void afterSaveDoOperation() {
    }

    private void setFieldEnable() {
        // Enables the escrow checkbox exactly when its current value is TRUE and disables it
        // otherwise.
        this.getView().setEnable((Boolean)this.getModel().getValue("isescrowstaff"), new String[]{"isescrowstaff"});
    }

    private void updatePreview(Object salaryFileVidNew) {
        // Asks the parent view to run "refresh" with afterSaveOrChange=true and, when a new
        // version id exists, its string form as salaryFileVidNew. Without a parent view nothing is
        // sent.
        IFormView view = this.getView();
        OperateOption opParam = OperateOption.create();
        opParam.setVariableValue("afterSaveOrChange", "true");
        if (salaryFileVidNew != null) {
            opParam.setVariableValue("salaryFileVidNew", String.valueOf(salaryFileVidNew));
        }

        if (view.getParentView() != null) {
            view.getParentView().invokeOperation("refresh", opParam);
            view.sendFormAction(view.getParentView());
        }

    }

    public void afterChangeMainOrg(AfterChangeMainOrgEventArgs args) {
        // Uses set on the data entity instead of setValue, so clearing the payroll group fires no
        // propertyChanged. The control is refreshed explicitly afterwards.
        this.getModel().getDataEntity().set("payrollgroup", (Object)null);
        this.getView().updateView("payrollgroup");
    }

    public void propertyChanged(PropertyChangedArgs args) {
        // Reads only the first entry of the change set, which is the single header value that
        // changed.
        String fieldKey = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        // Stays true for every field except payrollregion. When a region change opens the confirm
        // dialog, the tax-file helper is skipped here and runs in confirmAfterModify once the user
        // confirms. For org, the result of checkConfirmPage is not used, so the helper always
        // runs.
        boolean taxCheck = true;
        switch(fieldKey) {
            case "adminorg":
                this.changeAdminOrg(args);
                break;
            case "employee":
                Object flagObj = this.getPageCache().get("isSetEmployeeToOldValue");
                // The flag is present only while confirmCallBack restores the previous employee.
                // Removing it and returning skips both the confirm dialog and the tax-file helper
                // for that one write.
                if (flagObj != null) {
                    this.getPageCache().remove("isSetEmployeeToOldValue");
                    return;
                }

                this.employeePropertyChanged(newValue, oldValue);
                break;
            case "empposorgrel":
                this.onEmpposorgrelPropertyChanged(args);
                break;
            case "isescrowstaff":
                this.clickIsEscrowStaff();
                break;
            case "org":
                this.checkConfirmPage(oldValue, true);
                break;
            case "payrollregion":
                taxCheck = this.checkConfirmPage(oldValue, false);
        }

        if (taxCheck) {
            SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(this.getView(), fieldKey, newValue, oldValue);
        }

    }

    private void onEmpposorgrelPropertyChanged(PropertyChangedArgs e) {
        // Copies assignment and employee from the chosen position relation inside an init block,
        // so the employee write does not trigger employeePropertyChanged and its confirm dialog. A
        // null relation writes 0 to both.
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject newEmpposorgrelValue = (DynamicObject)changeSet[0].getNewValue();
        long assignmentIdOld = this.getModel().getDataEntity().getLong("assignment.id");
        long assignmentIdNew = newEmpposorgrelValue == null ? 0L : newEmpposorgrelValue.getLong("assignment.id");
        long employeeIdNew = newEmpposorgrelValue == null ? 0L : newEmpposorgrelValue.getLong("employee.id");
        this.getModel().beginInit();
        this.getModel().setValue("assignment", assignmentIdNew);
        this.getModel().setValue("employee", employeeIdNew);
        this.getModel().endInit();
        this.getView().updateView("assignment");
        this.getView().updateView("employee");
        // The admin org is set with plain setValue calls outside any init block, so changeAdminOrg
        // still runs for the new admin org.
        this.setAdminOrgValue(newEmpposorgrelValue);
    }

    private void setAdminOrgValue(DynamicObject newValue) {
        // A null relation clears admin org, its version and the effective date together.
        if (newValue == null) {
            this.getModel().setValue("adminorg", (Object)null);
            this.getModel().setValue("adminorgvid", (Object)null);
            this.getModel().setValue("bsed", (Object)null);
        } else {
            Long adminOrgId = newValue.getLong("adminorg.id");
            Long adminOrgVId = newValue.getLong("adminorgvid.id");
            // A null permission set means no restriction. With a set like {10, 20}, a relation
            // whose admin org is 30 and version is 31 has both cleared, while admin org 10 is
            // kept.
            Set<Long> permOrgIds = SalaryFilePermissionHelper.getOrgIdsByPermissionId(this.getCheckRightAppId("/UHMBBGZQ65X"), "47156aff000000ac");
            if (permOrgIds != null && !permOrgIds.contains(adminOrgId) && !permOrgIds.contains(adminOrgVId)) {
                this.getModel().setValue("adminorg", (Object)null);
                this.getModel().setValue("adminorgvid", (Object)null);
            } else {
                this.getModel().setValue("adminorg", adminOrgId);
                this.getModel().setValue("adminorgvid", adminOrgVId);
            }

            // The effective date always comes from the relation's startdate, whatever the
            // permission result.
            this.getModel().setValue("bsed", newValue.getDate("startdate"));
        }

    }

    private void setAssignmentValue(DynamicObject newValue) {
        // A null relation clears the assignment; otherwise assignment.id is copied from the
        // relation.
        if (newValue == null) {
            this.getModel().setValue("assignment", (Object)null);
        } else {
            this.getModel().setValue("assignment", newValue.get("assignment.id"));
        }

    }

    private boolean checkConfirmPage(Object oldValue, boolean isOrg) {
        Object payrollgroup = this.getModel().getDataEntity().get(KEY_PAYROLLGROUP);
        Object salaryCalcStyle = this.getModel().getDataEntity().get(KEY_SALARYCALCSTYLE);
        // && binds tighter than ||. No dialog is needed when both payroll group and calc style are
        // already empty, or when there was no previous value. In those cases this returns true and
        // the change simply stands.
        boolean condition = null == payrollgroup && null == salaryCalcStyle || null == oldValue;
        if (condition) {
            return true;
        } else {
            // The old record's id becomes the dialog's custom value, so confirmAfterModify can
            // write it back on Cancel. Example: region changed away from id 5 while a payroll
            // group is set gives the custom value "5". A null id leaves it as "".
            Object regionId = ((DynamicObject)oldValue).get("id");
            String customValue = "";
            if (regionId != null) {
                customValue = String.valueOf(regionId);
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                pageCache.put("addTaxFileCheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
            }

            String tips = ResManager.loadKDString("更改后，会清空“薪资核算组”、“算发薪方式”，是否继续？", "SalaryFileAddNewPlugin_5", "swc-hsas-formplugin", new Object[0]);
            if (isOrg) {
                this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, (Map)null, new ConfirmCallBackListener("callbackOrg"), (Map)null, customValue);
            } else {
                this.getView().showConfirm(tips, "", MessageBoxOptions.OKCancel, (Map)null, new ConfirmCallBackListener("callbackRegion"), (Map)null, customValue);
            }

            // Returns false while the confirm dialog is open; the rest of the work happens in
            // confirmAfterModify.
            return false;
        }
    }

    private void employeePropertyChanged(Object newValue, Object oldValue) {
        // Unlocks the position-relation field whenever the employee changes.
        this.getView().setEnable(Boolean.TRUE, new String[]{"empposorgrel"});
        // When an employee was already chosen, the current values are stored in the page cache
        // under the old employee id before asking for confirmation. The employee change has not
        // cleared assignment, relation, admin org or date yet, so these are still the old ones.
        // The first pick of an employee has no old value and looks up the relation directly.
        if (oldValue != null) {
            SWCPageCache pageCache = new SWCPageCache(this.getView());
            pageCache.put("employee", ((DynamicObject)oldValue).getLong("id"));
            DynamicObject fileDy = this.getModel().getDataEntity();
            pageCache.put("assignmentId", fileDy.getLong("assignment.id"));
            pageCache.put("empposorgrelId", fileDy.getLong("empposorgrel.id"));
            pageCache.put("adminorgId", fileDy.getLong("adminorg.id"));
            pageCache.put("number", fileDy.getString("number"));
            pageCache.put("bsed", fileDy.getDate("bsed"));
            pageCache.put("addTaxFileCheckbox", this.getModel().getDataEntity().getString("addtaxfilecheckbox"));
            this.getView().showConfirm(ResManager.loadKDString("更改计薪人员，会清空“关联任职”、“管理部门”和“生效日期”，是否继续？", "SalaryFileAddNewPlugin_0", "swc-hsas-formplugin", new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("callbackid", this));
        } else {
            this.setEmpposorgrelByAssignment();
        }

    }

    private void setEmpposorgrelByAssignment() {
        // Finds the relation to fill in: primary relations on a primary assignment, limited by the
        // validity filter from EmployeeHelper. They are sorted by latest enddate, then latest
        // startdate, then newest createtime, and the first row is taken.
        Long employeeId = this.getModel().getDataEntity().getLong("employee.id");
        SWCDataServiceHelper emphelper = new SWCDataServiceHelper("hsbs_empposorgrel");
        QFilter qFilter = new QFilter("employee.id", "=", employeeId);
        qFilter.and(new QFilter("assignment.isprimary", "=", "1"));
        qFilter.and(new QFilter("isprimary", "=", "1"));
        qFilter.and(EmployeeHelper.getEmpposValidateFilter());
        DynamicObject[] empArr = emphelper.query("assignment, assignment.isprimary,  adminorg, adminorgvid, bsed, employee,enddate,startdate,createtime", new QFilter[]{qFilter}, "assignment.isprimary desc, enddate desc,startdate desc,createtime desc");
        if (empArr != null && empArr.length > 0) {
            // Written with setValue outside init, so onEmpposorgrelPropertyChanged runs and fills
            // assignment, employee, admin org and effective date from this row. When no row
            // matches, the fields stay unchanged.
            this.getModel().setValue("empposorgrel", empArr[0]);
            this.getView().updateView("empposorgrel");
        }

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        switch(messageBoxClosedEvent.getCallBackId()) {
            case "callbackid": {
                SWCPageCache pageCache = new SWCPageCache(this.getView());
                // On Cancel, the previous employee, checkbox, relation, admin org and date are
                // written back from the cached values. The flag is set first, so the employee
                // write is ignored by propertyChanged.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel) {
                    this.getView().invokeOperation("refresh");
                    this.getPageCache().put("isSetEmployeeToOldValue", "true");
                    this.getModel().setValue("employee", pageCache.get("employee", Long.class));
                    this.getModel().setValue("addtaxfilecheckbox", pageCache.get("addTaxFileCheckbox", Boolean.class));
                    // The relation write triggers onEmpposorgrelPropertyChanged, which sets admin
                    // org and date from the relation. The two writes after it therefore run last,
                    // so the cached admin org and date are the ones that remain.
                    this.getModel().setValue("empposorgrel", pageCache.get("empposorgrelId", Long.class));
                    this.getModel().setValue("adminorg", pageCache.get("adminorgId", Long.class));
                    this.getModel().setValue("bsed", pageCache.get("bsed", Date.class));
                    this.getView().updateView("empposorgrel");
                    this.getView().updateView("employee");
                    this.getView().updateView("adminorg");
                    this.getView().updateView("bsed");
                } else {
                    // On OK, the new employee's primary relation is looked up and filled in.
                    this.setEmpposorgrelByAssignment();
                }
                break;
            }
            case "continue_close":
                // Yes here is the "exit directly" button set up in beforeClosed. afterconfirm and
                // a cleared change flag let the close invoked next pass through beforeClosed
                // without prompting again.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    SWCPageCache pageCache = new SWCPageCache(this.getView());
                    pageCache.put("afterconfirm", Boolean.TRUE);
                    this.getModel().setDataChanged(false);
                    this.getView().invokeOperation("close");
                }
                break;
            case "callbackRegion":
                this.confirmAfterModify(messageBoxClosedEvent, false);
                break;
            case "callbackOrg":
                this.confirmAfterModify(messageBoxClosedEvent, true);
                break;
            case "VALUE_NOT_SAME_TIPS":
                messageBoxClosedEvent.getCustomVaule();
                break;
            default:
                break;
        }

    }

    private void confirmAfterModify(MessageBoxClosedEvent event, boolean isOrg) {
        // Cancel writes the old org or region from the dialog's custom value inside an init block,
        // so the restore does not open the dialog again. Both fields are refreshed whichever one
        // changed.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            IDataModel model = this.getModel();
            model.beginInit();
            if (isOrg) {
                model.setValue("org", event.getCustomVaule());
            } else {
                model.setValue("payrollregion", event.getCustomVaule());
            }

            model.endInit();
            this.getView().updateView("org");
            this.getView().updateView("payrollregion");
        } else {
            // Confirm clears payroll group, calc style and pay status with set, which fires no
            // change handlers, and refreshes those controls together with paysubject.
            this.getModel().getDataEntity().set("payrollgroup", (Object)null);
            this.getModel().getDataEntity().set("salarycalcstyle", (Object)null);
            this.getModel().getDataEntity().set("paystatus", (Object)null);
            this.getView().updateView("payrollgroup");
            this.getView().updateView("paysubject");
            this.getView().updateView("salarycalcstyle");
            this.getView().updateView("paystatus");
            // For a region change, the tax-file helper that propertyChanged skipped runs now, with
            // the new region id and a null old value.
            if (!isOrg) {
                SalaryTaxFileRelViewHelper.propertyOfSalaryChanged(this.getView(), "payrollregion", this.getModel().getDataEntity().get("payrollregion.id"), (Object)null);
            }
        }

    }

    private void changeAdminOrg(PropertyChangedArgs e) {
        Object newValue = e.getChangeSet()[0].getNewValue();
        e.getChangeSet()[0].getOldValue();
        DynamicObject emp = (DynamicObject)newValue;
        // A cleared admin org leaves the escrow flag as it is.
        if (null == emp) {
            return;
        }

        // Choosing the relation's own admin org turns escrow off and locks it, and any other admin
        // org turns escrow on and unlocks it. For example, with relation admin org 10, picking 10
        // gives false and disabled, while picking 12 gives true and enabled. The silent write
        // keeps clickIsEscrowStaff from running and resetting the admin org.
        if (emp.getLong("id") == this.getModel().getDataEntity().getLong("empposorgrel.adminorg.id")) {
            this.setValueWithoutPropertyChanged("isescrowstaff", Boolean.FALSE);
            this.getView().setEnable(Boolean.FALSE, new String[]{"isescrowstaff"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"isescrowstaff"});
            this.setValueWithoutPropertyChanged("isescrowstaff", Boolean.TRUE);
        }

    }

    private void clickIsEscrowStaff() {
        // Runs on any isescrowstaff change. It puts the admin org back to the relation's admin org
        // without firing changeAdminOrg, then locks the checkbox.
        this.setValueWithoutPropertyChanged("adminorg", this.getModel().getDataEntity().getLong("empposorgrel.adminorg.id"));
        this.getView().setEnable(Boolean.FALSE, new String[]{"isescrowstaff"});
    }

    private void setValueWithoutPropertyChanged(String fieldKey, Object value) {
        // The init block keeps setValue from firing propertyChanged, so the field is refreshed
        // explicitly afterwards, as this class does after every write made inside an init block.
        this.getModel().beginInit();
        this.getModel().setValue(fieldKey, value);
        this.getModel().endInit();
        this.getView().updateView(fieldKey);
    }

    private void addSalaryStyleFilter(BeforeF7SelectEvent arg) {
        DynamicObject orgDynamicObject = this.getModel().getDataEntity().getDynamicObject("org");
        DynamicObject regionDynamicObject = this.getModel().getDataEntity().getDynamicObject("payrollregion");
        // Without a payroll region there is no filter. With one, calc styles whose country is that
        // region or whose countrytype is "1" are listed.
        if (regionDynamicObject != null) {
            QFilter countryQFilter = new QFilter("country", "=", regionDynamicObject.getPkValue());
            QFilter countryTypeQFilter = new QFilter("countrytype", "=", "1");
            arg.addCustomQFilter(countryQFilter.or(countryTypeQFilter));
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();

        QFilter assignmentFilter;
        DynamicObject fileDy;
        switch(fieldKey) {
            case "payrollgroup":
                this.openPayrollGroup(arg);
                break;
            case "assignment":
                this.validateBeforeSelectAssignment(arg);
                break;
            case "empposorgrel":
                fileDy = this.getModel().getDataEntity();
                // Only a saved record, with a non-zero id, limits the relation list to its current
                // assignment. A new record sees every relation.
                if (fileDy.getLong("id") != 0L) {
                    assignmentFilter = new QFilter("assignment.id", "=", fileDy.getLong("assignment.id"));
                    arg.getCustomQFilters().add(assignmentFilter);
                }
                break;
            case "payrollregion":
                this.addPayRollRegionFilter(arg);
                break;
            case "salarycalcstyle":
                this.addSalaryStyleFilter(arg);
                break;
            case "employee":
            default:
                break;
        }

    }

    private QFilter getDepEmpFilter(String callFlag) {
        QFilter returnFilter = QFilter.of(" 1 = 1");
        return returnFilter;
    }

    private void addPayRollRegionFilter(BeforeF7SelectEvent arg) {
        // Super users get no filter, and neither does anyone when the permission helper returns
        // null. Everyone else sees only the payroll regions in the returned set.
        Set<Long> countrySetByPermItem = SWCPermissionServiceHelper.getCountrySetByPermItem(this.getCheckRightAppId("/UHMBBGZQ65X"), "hsas_salaryfile", "47156aff000000ac");
        if (!SWCPermissionServiceHelper.isSuperUser() && countrySetByPermItem != null) {
            arg.addCustomQFilter(new QFilter("id", "in", countrySetByPermItem));
        }

    }

    private void openPayrollGroup(BeforeF7SelectEvent arg) {
        // Payroll groups need an org first and then a payroll region. If either is missing, an
        // error is shown and the lookup is cancelled.
        long orgId = this.getModel().getDataEntity().getLong("org.id");
        if (orgId == 0L) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择算发薪管理组织后，再选择“薪资核算组”。", "SalaryFileAddNewPlugin_7", "swc-hsas-formplugin", new Object[0]));
            arg.setCancel(true);
        } else {
            long countryId = this.getModel().getDataEntity().getLong("payrollregion.id");
            if (0L == countryId) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择发薪管理属地后再选择“薪资核算组”。", "SalaryFileAddNewPlugin_6", "swc-hsas-formplugin", new Object[0]));
                arg.setCancel(true);
            } else {
                QFilter countryFilter = new QFilter("country.id", "=", countryId);
                QFilter bizOrgFilter = new QFilter("org.id", "=", orgId);
                // With an effective date set, only groups whose firstbsed is on or before that
                // date are listed. A group that starts after the file's date is left out.
                Date date = this.getModel().getDataEntity().getDate("bsed");
                if (date != null) {
                    bizOrgFilter.and(new QFilter("firstbsed", "<=", date));
                }

                // These filters go on the list show parameter's filter parameter, not on the
                // event's custom filters.
                ListShowParameter param = (ListShowParameter)arg.getFormShowParameter();
                param.getListFilterParameter().getQFilters().add(countryFilter);
                param.getListFilterParameter().getQFilters().add(bizOrgFilter);
            }
        }
    }

    private void validateBeforeSelectAssignment(BeforeF7SelectEvent arg) {
        DynamicObject fileDy = this.getModel().getDataEntity();
        DynamicObject employee = fileDy.getDynamicObject("employee");
        // On a saved record with an employee, only that employee's assignments are offered. New
        // records, or records with no employee, see all assignments.
        if (fileDy.getLong("id") != 0L && employee != null) {
            QFilter employeeFilter = new QFilter("employee", "=", employee.getLong("id"));
            arg.getCustomQFilters().add(employeeFilter);
        }
    }

    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    public void beforeClosed(BeforeClosedEvent e) {
        IFormView view = this.getView();
        SWCPageCache pageCache = new SWCPageCache(view);
        // afterconfirm is set just before deliberate closes: a successful tax-file save, an ADDNEW
        // save, or the "exit directly" answer. It is used once and removed, and the close goes
        // ahead.
        Boolean isContinueClose = (Boolean)pageCache.get("afterconfirm", Boolean.class);
        if (null != isContinueClose && isContinueClose) {
            pageCache.remove("afterconfirm");
        } else {
            boolean dataChanged = false;
            IDataModel dataModel = this.getModel();
            StringBuilder query = new StringBuilder();
            String titleHeader = ResManager.loadKDString("单据头", "SalaryFileTaxAddNewPlugin_22", "swc-hsas-formplugin", new Object[0]);
            // The salary file's own changes are counted only when no salaryFileId is present in
            // the custom parameters or the page cache.
            if (view.getFormShowParameter().getCustomParam("salaryFileId") == null && view.getPageCache().get("salaryFileId") == null) {
                dataChanged = view.getModel().getDataChanged();
                if (dataChanged) {
                    DynamicObject dataEntity = this.getModel().getDataEntity(false);
                    DataEntityState dataEntityState = dataEntity.getDataEntityState();
                    DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
                    // Clears the business-changed marks on number, admin org version, assignment
                    // and effective date, so these fields do not appear in the change list or
                    // count as edits.
                    dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("number")).getOrdinal(), false);
                    dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("adminorgvid_id")).getOrdinal(), false);
                    dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("assignment_id")).getOrdinal(), false);
                    dataEntityState.setBizChanged(((IDataEntityProperty)properties.get("bsed")).getOrdinal(), false);
                    dataModel.getDataChanged();
                    String salaryTitleHeader = ResManager.loadKDString("薪资档案", "SalaryFileTaxAddNewPlugin_23", "swc-hsas-formplugin", new Object[0]);
                    // The platform's header label in the change description is replaced with the
                    // salary file title, so the user can tell it apart from tax-file changes.
                    String changeDesc = dataModel.getChangeDesc().replace(titleHeader, salaryTitleHeader);
                    query.append(changeDesc);
                }
            }

            IFormView taxFileView;
            // The embedded tax form is found through the page id that beforeShowEmbedForm cached.
            // It is checked only when the checkbox is ticked and that view still exists.
            if (dataModel.getDataEntity().getBoolean("addtaxfilecheckbox") && (taxFileView = view.getView((String)view.getPageCache().get("taxFilePageId"))) != null) {
                boolean taxChanged = taxFileView.getModel().getDataChanged();
                dataChanged = dataChanged || taxChanged;
                if (taxChanged) {
                    // A CRLF separates the salary file section from the tax file section only when
                    // both have content.
                    if (query.length() > 0) {
                        query.append("\r\n");
                    }

                    String taxTitleHeader = ResManager.loadKDString("个税档案", "SalaryFileTaxAddNewPlugin_24", "swc-hsas-formplugin", new Object[0]);
                    query.append(taxFileView.getModel().getChangeDesc().replace(titleHeader, taxTitleHeader));
                }
            }

            // Prompts only when the event asks for a data-change check and either form changed.
            // Cancel is labelled "back to editing" and Yes "exit directly", and the close stays
            // cancelled until continue_close reports Yes.
            if (e.isCheckDataChange() && dataChanged) {
                ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener("continue_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(4);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "SalaryFileAddNewPlugin_1", "swc-hsas-formplugin", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SalaryFileAddNewPlugin_2", "swc-hsas-formplugin", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SalaryFileAddNewPlugin_3", "swc-hsas-formplugin", new Object[0]);
                // The resource text may hold a literal backslash-r backslash-n; the regex turns
                // that into a real CRLF line break before display.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                view.showConfirm(msg, query.toString(), options, ConfirmTypes.Save, confirmCallBack, btnNameMaps);
                e.setCancel(true);
            }

        }
    }

    public void beforeShowEmbedForm(BeforeShowEmbedFormEvent beforeShowEmbedFormEvent) {
        // Stores the embedded form's page id so beforeClosed can later find the tax file view. A
        // null parameter leaves any earlier id in place.
        FormShowParameter parameter = beforeShowEmbedFormEvent.getShowParameter();
        if (parameter != null) {
            this.getView().getPageCache().put("taxFilePageId", parameter.getPageId());
        }

    }
}
