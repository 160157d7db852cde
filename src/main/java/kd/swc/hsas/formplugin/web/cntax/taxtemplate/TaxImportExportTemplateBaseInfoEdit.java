/*
 * Edits the basic information of a tax import/export template and guards how its default flag is
 * saved. Property changes reset and show or hide fields according to the template type and scene
 * type. Before a save, the stored default flag is compared with the database, and when this
 * template is marked default while another template in the same scene is also default, the save is
 * cancelled and an OK/Cancel dialog is shown. Choosing Yes reissues the save carrying
 * AFTER_CONFIRM_CALLBACK, which makes the checks skip themselves. After a successful save outside
 * "hsas_taxtemplateview", that view opens in the current form and receives a page-cache flag
 * recorded when the scene had no default.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.google.common.collect.Lists;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 中国税导入导出方案基本信息维护界面插件
 */
public final class TaxImportExportTemplateBaseInfoEdit extends AbstractCNTaxImportExportTemplateEdit implements BeforeF7SelectListener {

    /**
     * 默认方案保存前的确认处理标记
     */
    private static final String TEMPLATE_SAVE_CONFIRM_CALLBACK = "TEMPLATE_SAVE_CONFIRM";

    /**
     * 二次确认后的回调标记
     */
    private static final String AFTER_CONFIRM_CALLBACK = "AFTER_CONFIRM_CALLBACK";

    /**
     * Registers this plugin on both basedata pickers, so beforeF7Select runs before either the tax
     * group or the tax category picker opens.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit taxGroupF7 = this.getView().getControl("taxgroup");
        taxGroupF7.addBeforeF7SelectListener(this);
        BasedataEdit taxCategoryF7 = this.getView().getControl("taxcategory");
        taxCategoryF7.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        super.registerListener(beforeF7SelectEvent);
    }

    /**
     * Only the "save" operation is checked here; confirmSave may cancel it through args.setCancel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        args.getSource();
        FormOperate formOperate = (FormOperate) args.getSource();
        String opKey = formOperate.getOperateKey();
        // 保存校验
        if (opKey.equals("save")) {
            confirmSave(args);
        }
    }

    /**
     * The view is opened only after a successful save; openTemplateView repeats the success check
     * and also returns early when the current form is already the view.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        OperationResult result = args.getOperationResult();
        if (SWCStringUtils.equals("save", opKey)) {
            if (result.isSuccess()) {
                openTemplateView(args);
            }
        }
    }

    /**
     * On Yes, save runs again with AFTER_CONFIRM_CALLBACK set to "1". confirmSave finds that
     * variable and skips every check, so the dialog does not appear a second time. Cancel leaves
     * the first save cancelled, and other callback ids are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case TEMPLATE_SAVE_CONFIRM_CALLBACK:
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operate = OperateOption.create();
                    operate.setVariableValue(AFTER_CONFIRM_CALLBACK, "1");
                    this.getView().invokeOperation("save", operate);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 二次确认：相同的适用场景下已存在其他默认方案时，提示用户确认后再保存
     *
     * @param args args
     */
    private void confirmSave(BeforeDoOperationEventArgs args) {
        // 已经过二次确认的保存不再校验
        FormOperate formOperate = (FormOperate)args.getSource();
        // tryGetVariableValue succeeds only when the option carries the variable, which in this
        // class is set only by the save reissued from confirmCallBack.
        if (!formOperate.getOption().tryGetVariableValue(AFTER_CONFIRM_CALLBACK, new RefObject<>())) {

            DynamicObject dataEntity = getModel().getDataEntity();
            String defaultTemplate = dataEntity.getString("defaulttemplate");
            String sceneKey = TaxImportExportTemplateHelper.getSceneKey(dataEntity);

            // 校验默认方案的值是否已在数据库中被修改
            if (defaultTemplateValueChangeCheck(args, dataEntity)) {
                return;
            }

            // 获取每个场景下默认的方案
            Map<String, List<DynamicObject>> taxTemplateBySceneMap =
                    TaxImportExportTemplateHelper.getDefaultTaxTemplateByScene(Lists.newArrayList(this.getModel().getDataEntity()));

            // A value other than "1" means this template is not marked default, so no confirmation
            // is needed. The only step left is to note whether the scene has no template in the
            // map at all.
            if (!SWCStringUtils.equals("1", defaultTemplate)) {
                //判断是否需要打开视图界面
                List<DynamicObject> templatesInScene = taxTemplateBySceneMap != null ? taxTemplateBySceneMap.get(sceneKey) : null;
                if (CollectionUtils.isEmpty(templatesInScene)) {
                    FormShowParameter parameter = getView().getFormShowParameter();
                    // The flag is cached only outside "hsas_taxtemplateview" and only when a show
                    // parameter exists; openTemplateView reads it after the save and passes it on.
                    boolean isNotPcLayout = parameter != null
                            && !SWCStringUtils.equals("hsas_taxtemplateview", parameter.getFormId());
                    if (isNotPcLayout) {
                        // 非方案视图界面：缓存标记，打开方案视图界面时传递
                        this.getView().getPageCache().put("noDefaultTaxTemplateFlag", "true");
                    }
                }
                return;
            }
            // This template is marked default, so the loop looks for another default in the same
            // scene. Example: current id 10 and list [10, 25]; id 10 is skipped and id 25, if its
            // flag is "1", opens the dialog and ends the loop.
            List<DynamicObject> dynamicObjects = taxTemplateBySceneMap != null ? taxTemplateBySceneMap.get(sceneKey) : null;
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                return;
            }
            long currentId = dataEntity.getLong("id");
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (dynamicObject.getLong("id") == currentId) {
                    continue;
                }
                if (showConfirmMsg(args, dynamicObject)) {
                    return;
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String propertyName = args.getProperty().getName();
        // Each change first shows the helper's field tip for the changed property, before the
        // per-field handling below.
        FieldTip fieldTip = TaxImportExportTemplateHelper.showValidateTip(true, null, propertyName);
        this.getView().showFieldTip(fieldTip);
        switch (propertyName) {
            case "templatetype":
                templateTypeChanged();
                break;
            case "scenetype":
                TaxImportExportTemplateHelper.initTemplateBaseInfoPageBySceneType(this.getModel(), this.getView(), true);
                break;
            case "taxcategory":
            case "taxgroup":
                TaxImportExportTemplateHelper.initTemplateBaseInfoPageBySceneType(this.getModel(), this.getView(), false);
                break;
            case "defaulttemplate":
                // The guard on the default flag works only inside "hsas_taxtemplateview", and only
                // when the scene returns exactly one template.
                FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                if (null == formShowParameter) {
                    return;
                }
                String formId = formShowParameter.getFormId();
                if (!SWCStringUtils.equals("hsas_taxtemplateview", formId)) {
                    return;
                }
                DynamicObject dataEntity = this.getModel().getDataEntity();
                Map<String, List<DynamicObject>> taxTemplateBySceneMap =
                        TaxImportExportTemplateHelper.getDefaultTaxTemplateByScene(Lists.newArrayList(dataEntity));
                if (null == taxTemplateBySceneMap) {
                    return;
                }
                String sceneKey = TaxImportExportTemplateHelper.getSceneKey(dataEntity);
                List<DynamicObject> dynamicObjects = taxTemplateBySceneMap.get(sceneKey);
                if (CollectionUtils.isEmpty(dynamicObjects) || dynamicObjects.size() > 1) {
                    return;
                }
                String newValue = (String) args.getChangeSet()[0].getNewValue();
                // When that single template is this one and the new value is not "1", the change
                // is undone. Example: list [id 10], current id 10, new value "0", so the field is
                // set back to "1" and a notice is shown. The reset fires this handler again with
                // "1", which passes the check without any action.
                if (dynamicObjects.get(0).getLong("id") == dataEntity.getLong("id")
                        && !SWCStringUtils.equals("1", newValue)) {
                    String sceneName = TaxImportExportTemplateHelper.getTaxImportExportTemplateSceneName(dataEntity);
                    String notificationMsg = MessageFormat.format(ResManager.loadKDString("不允许将唯一的{0}默认方案调整成非默认。",
                        "TaxImportExportTemplateSaveValidator_4", "swc-hsas-opplugin", new Object[0]), sceneName);
                    this.getModel().setValue("defaulttemplate", "1");
                    this.getView().showTipNotification(notificationMsg);
                }
                break;
            default:
                return;
        }
    }

    private void templateTypeChanged() {
        IDataModel model = this.getModel();
        // 方案类型 - 导入导出
        String tmpType = model.getDataEntity().getString("templatetype");
        // Only types "1" and "2" reset the form; any other value leaves the fields as they are.
        if ("1".equals(tmpType) || SWCStringUtils.equals("2", tmpType)) {
            handleTemplateType(tmpType);
        }
    }

    /**
     * 处理方案类型选项
     *
     * @param templateType templateType
     */
    private void handleTemplateType(String templateType) {
        // Changing the type clears the tax category, scene type, tax group, scene and default
        // flag, and resets the header row number to "0", so no value from the previous type
        // carries over.
        IDataModel model = getModel();
        IFormView view = getView();
        model.setValue("taxcategory", null);
        model.setValue("scenetype", null);
        model.setValue("taxgroup", null);
        // 适用场景
        model.setValue("scene", null);
        model.setValue("headerrownumber", "0");

        model.setValue("defaulttemplate", null);
        // Type "1" shows the tax group as required and shows the header row number; type "2" below
        // shows the tax category as required and hides the tax group and the header row number.
        if ("1".equals(templateType)) {
            view.setVisible(Boolean.TRUE, "taxgroup");
            BasedataEdit taxGroup = view.getControl("taxgroup");
            if (taxGroup != null) {
                taxGroup.setMustInput(true);
            }
            view.setVisible(Boolean.FALSE, "scene", "taxcategory");
            view.setEnable(Boolean.TRUE, "scenetype", "taxgroup");
            view.setEnable(Boolean.FALSE, "taxgroup", "defaulttemplate");

            // 表头行号
            view.setVisible(Boolean.TRUE, "headerrownumber");
        } else if (SWCStringUtils.equals("2", templateType)) {
            view.setEnable(Boolean.TRUE, "scenetype", "taxcategory");
            view.setVisible(Boolean.TRUE, "taxcategory");
            view.setEnable(Boolean.FALSE, "taxcategory", "defaulttemplate");

            // 表头行号
            view.setVisible(Boolean.FALSE, "headerrownumber");

            BasedataEdit taxCategory = view.getControl("taxcategory");
            if (taxCategory != null) {
                taxCategory.setMustInput(true);
            }
            view.setVisible(Boolean.FALSE, "taxgroup");
        } else {
            view.setVisible(Boolean.FALSE, "taxgroup", "scene");
            view.setEnable(Boolean.FALSE, "taxcategory");
        }
        // Refreshes the controls after the value and visibility changes so the client shows the
        // cleared state.
        view.updateView("taxgroup");
        view.updateView("scenetype");
        view.updateView("scene");
        view.updateView("taxcategory");

        // 表头行号
        if (SWCStringUtils.equals("2", templateType)) {
            view.updateView("headerrownumber");
        }

        setSceneTypeComboItems(templateType);
    }

    /**
     * The scene type choices follow the template type: "2" gets the two export scenes, any other
     * non-null type gets the two import scenes, and null leaves the combo unchanged.
     */
    private void setSceneTypeComboItems(String templateType) {
        if (templateType == null) {
            return;
        }
        List<ComboItem> items;
        if (SWCStringUtils.equals("2", templateType)) {
            items = createExportComboItems();
        } else {
            items = createImportComboItems();
        }
        ComboEdit comboEdit = this.getControl("scenetype");
        if (comboEdit != null) {
            comboEdit.setComboItems(items);
        }
    }

    private List<ComboItem> createExportComboItems() {
        List<ComboItem> items = new ArrayList<>(2);
        items.add(new ComboItem(new LocaleString(
                        TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getI18nName().loadKDString()),
                TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode()));
        items.add(new ComboItem(new LocaleString(
                        TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getI18nName().loadKDString()),
                TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_EXPORT.getCode()));
        return items;
    }

    private List<ComboItem> createImportComboItems() {
        List<ComboItem> items = new ArrayList<>(2);
        items.add(new ComboItem(
                new LocaleString(TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getI18nName().loadKDString()),
                TaxImportExportTemplateSceneTypeEnums.TAX_REPORT_IMPORT.getCode()));
        items.add(new ComboItem(
                new LocaleString(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getI18nName().loadKDString()),
                TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode()));
        return items;
    }

    /**
     * 保存操作成功后 跳转至方案视图界面
     *
     * @param args args
     */
    private void openTemplateView(AfterDoOperationEventArgs args) {
        // The view opens in edit status and replaces the current form. It receives the saved id
        // both as its pk and as the "id" custom parameter, plus noDefaultTaxTemplateFlag when
        // confirmSave cached it.
        OperationResult operationResult = args.getOperationResult();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if (parameter != null && SWCStringUtils.equals("hsas_taxtemplateview", parameter.getFormId())) {
            return;
        }
        if (!operationResult.isSuccess()) {
            return;
        }
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Object pkId = successPkIds.get(0);
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("hsas_taxtemplateview");
        showParameter.setCustomParam("id", pkId);
        if (null != this.getView().getPageCache().get("noDefaultTaxTemplateFlag")) {
            showParameter.setCustomParam("noDefaultTaxTemplateFlag", "true");
        }
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
        this.getView().showForm(showParameter);
    }

    /**
     * 根据逻辑来判断是否需要进行二次确认
     * @param args 操作前事件参数
     * @param dynamicObject 相同场景下的已有方案
     * @return 是否已弹出二次确认
     */
    private boolean showConfirmMsg(BeforeDoOperationEventArgs args, DynamicObject dynamicObject) {
        // Only an existing template whose flag is "1" cancels the save and shows the dialog. A
        // system-preset template gets a different message. Returning true stops the caller's loop,
        // so at most one dialog is shown per save.
        if (SWCStringUtils.equals("1", dynamicObject.getString("defaulttemplate"))) {
            // 如果查到相同的场景下默认方案，则提示进行二次确认
            args.setCancel(true);
            String msg = ResManager.loadKDString("相同的适用场景下已存在可用的默认方案：{0}{1}，保存时会将该方案调整为非默认方案，是否继续？",
                    "TaxImportExportTemplateBaseInfoEdit_0", "swc-hsas-formplugin",
                    dynamicObject.getString("number"), dynamicObject.getString("name"));
            if (dynamicObject.getBoolean("issyspreset")) {
                msg = ResManager.loadKDString("相同的适用场景下已存在可用的系统预置的默认方案：{0}{1}，保存时会将该方案禁用，是否继续？",
                        "TaxImportExportTemplateBaseInfoEdit_4", "swc-hsas-formplugin",
                        dynamicObject.getString("number"), dynamicObject.getString("name"));
            }
            this.getView()
                    .showConfirm(msg, MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener(TEMPLATE_SAVE_CONFIRM_CALLBACK, this));
            return true;
        }
        return false;
    }

    /**
     * 保存前校验默认方案的值在数据库和界面是否一致
     * @param args 操作前事件参数
     * @param dataEntity 当前方案
     * @return 是否已取消保存
     */
    private boolean defaultTemplateValueChangeCheck(BeforeDoOperationEventArgs args, DynamicObject dataEntity) {
        // Applies only to templates loaded from the database whose default flag was not changed on
        // this form. The stored flag is reloaded by id, and if it differs from the form's value
        // (for example stored "0" while the form still holds "1"), the save is cancelled with a
        // prompt to refresh and try again.
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        Iterable<IDataEntityProperty> properties = dataEntityState.getBizChangedProperties();

        boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
        if (fromDatabase && !isDefaultTemplateChanged(properties)) {
            // 编辑态提交前二次校验defaulttemplate值在数据库和界面是否一致
            SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_taxtemplate");
            String defaultErrMsg = ResManager.loadKDString("数据发生变更，请刷新后重试。",
                    "TaxImportExportTemplateBaseInfoEdit_3", "swc-hsas-formplugin", new Object[0]);
            DynamicObject dynamicObject =
                    helper.loadOne("defaulttemplate", new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
            if (dynamicObject == null
                    || !SWCStringUtils.equals(dynamicObject.getString("defaulttemplate"), dataEntity.getString("defaulttemplate"))) {
                this.getView().showTipNotification(defaultErrMsg);
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * A null property list counts as unchanged; properties are matched by name against
     * "defaulttemplate".
     */
    private boolean isDefaultTemplateChanged(Iterable<IDataEntityProperty> properties) {
        if (properties == null) {
            return false;
        }
        for (IDataEntityProperty property : properties) {
            if (SWCStringUtils.equals("defaulttemplate", property.getName())) {
                return true;
            }
        }
        return false;
    }
}
