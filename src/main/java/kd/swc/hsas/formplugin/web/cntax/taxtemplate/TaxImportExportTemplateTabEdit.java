/*
 * Runs the create/modify form for a tax template as a two-step wizard on the "tabap" tab control,
 * with a basic-info tab and a field-entry tab. The "donothing_nextpage" operation validates the
 * basic info, checks that number and name are unique and caches the selectable fields before
 * moving on. The "donothing_lastpage" operation clears the field entries when leaving the entry
 * tab. Selecting the entry tab initializes the entries and inserts fixed fields when there are
 * none. Before closing, status "C" is reset to "A" for a new template, and the change flags on
 * fields the code sets itself are cleared.
 */
package kd.swc.hsas.formplugin.web.cntax.taxtemplate;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FieldTip;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.cntax.taxtemplate.TaxImportExportTemplateHelper;
import kd.swc.hsas.common.enums.TaxImportExportTemplateSceneTypeEnums;
import kd.swc.hsbp.business.util.MultiLangHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 新建与修改
 */
public final class TaxImportExportTemplateTabEdit extends AbstractCNTaxImportExportTemplateEdit implements TabSelectListener {
    /**
     * FIELDS are always required. SCENE_FIELDS are required only under the scene-type condition in
     * checkMustInput.
     */
    private static final String[] FIELDS = {"name", "number", "templatetype", "scenetype", "defaulttemplate"};
    private static final String[] SCENE_FIELDS = {"taxcategory", "taxgroup", "scene"};

    @Override
    public void registerListener(final EventObject evt) {
        super.registerListener(evt);
        // The tab control may be absent from the layout, so the listener is added only when it is
        // found.
        Tab tab = (Tab) (this.getView()).getControl("tabap");
        if (null != tab) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        initPageInfo();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        switch (key) {
            case "donothing_nextpage":
                checkPage();
                break;
            case "donothing_lastpage":
                checkToLastPage();
                break;
            default:
                break;
        }
    }

    /**
     * Status is set back to "A" only when it is "C" and the form is "hsas_taxtemplate" opened in
     * ADDNEW. After that, the programmatic change flags are cleared in every case.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        if (SWCStringUtils.equals(this.getModel().getDataEntity().getString("status"), "C")){
            if (SWCStringUtils.equals(this.getView().getFormShowParameter().getFormId(),"hsas_taxtemplate")
                    &&OperationStatus.ADDNEW.equals(this.getView().getFormShowParameter().getStatus())) {
                this.getModel().setValue("status", "A");
            }
        }
        ignoredDataChanged();
    }

    /**
     * 忽略数据改变，在程序中为实体中签字段赋值，触发了分录实体中数据改变的数据，在before开头的相关关闭事件中，去掉修改标识。
     */
    private void ignoredDataChanged() {
        // Clears the "fieldname" change flag on every entry row, skipping every row when the entry
        // type has no such property. It then clears the "curpage" and "status" flags on the main
        // entity, which holds those values as set by code rather than by the user.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
        DataEntityPropertyCollection properties = entryEntity.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection mainEntityProperties = dataEntity.getDataEntityType().getProperties();
        for (DynamicObject dynamicObject: entryEntity){
            DataEntityState dataEntityState = dynamicObject.getDataEntityState();
            // 清空entryentity.fieldname的修改状态
            IDataEntityProperty property = properties.get("fieldname");
            if (property == null) {
                continue;
            }
            dataEntityState.setBizChanged(property.getOrdinal(),false);
        }
        // 清空curpage和页签控制子段status的修改状态
        DataEntityState dataEntityState = dataEntity.getDataEntityState();
        IDataEntityProperty property = mainEntityProperties.get("curpage");
        dataEntityState.setBizChanged(property.getOrdinal(),false);
        IDataEntityProperty status = mainEntityProperties.get("status");
        dataEntityState.setBizChanged(status.getOrdinal(),false);
        getModel().getDataChanged();
    }

    /**
     * 初始化页面属性
     */
    private void initPageInfo() {
        // Only the basic-info tab resets "curpage" to 1 and re-initializes the page from the scene
        // type; any other tab leaves the page as it is.
        Tab tab = (Tab) this.getControl("tabap");
        if (null != tab) {
            String currentTab = tab.getCurrentTab();
            // 基本信息页
            if (SWCStringUtils.equals("baseinfopage", currentTab)) {
                this.getModel().setValue("curpage", Integer.valueOf(1));
                TaxImportExportTemplateHelper.initTemplateBaseInfoPageBySceneType(getModel(), getView(), false);
            }
        }
    }

    private String getCurrentTab() {
        Tab tab = (Tab) this.getControl("tabap");
        return tab.getCurrentTab();
    }

    /**
     * Moving back from the entry tab first deletes all entry rows. From any other tab it just
     * moves back.
     */
    private void checkToLastPage() {
        if (!SWCStringUtils.equals("entryentitypage", this.getCurrentTab())) {
            toLastPage();
            return;
        }
        // 更新分录
        updateEntryEntityView();
        toLastPage();
    }

    private void updateEntryEntityView() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // deleteEntryData removes every row, and updateView then refreshes the grid so the cleared
        // rows are not still shown. Nothing happens when there is no entry collection.
        if (null != entryEntity) {
            this.getModel().deleteEntryData("entryentity");
            this.getView().updateView("entryentity");
        }

    }

    /**
     * Only a move forward from the basic-info tab is validated. The required-field check runs
     * first, so the uniqueness queries run only once every required field is filled; a failure in
     * either stops the move.
     */
    private void checkPage() {
        if (!SWCStringUtils.equals("baseinfopage", this.getCurrentTab())) {
            toNextPage();
            return;
        }

        if (!checkMustInput()) {
            return;
        }
        if (!checkNameRepeated()) {
            return;
        }

        // 将新增或保存时可以选中的固定字段缓存
        DynamicObject dy = this.getModel().getDataEntity();
        // The selectable fields are cached before toNextPage, so they are already stored when the
        // next tab is shown.
        TaxImportExportTemplateHelper.setFieldSelectorFieldsCache(this.getView(), dy);
        toNextPage();
    }

    /**
     * 检查必填项
     */
    private boolean checkMustInput() {
        final String exitMeg = ResManager.loadKDString("值不能为空。",
                "TaxImportExportTemplateTabEdit_0", "swc-hsas-formplugin");
        IDataModel model = getModel();
        DynamicObject dataEntity = model.getDataEntity();
        boolean isMustInput = false;
        for (String field : FIELDS) {
            String value = dataEntity.getString(field);
            if (SWCStringUtils.isEmpty(value)) {
                FieldTip showValidateTip = TaxImportExportTemplateHelper.showValidateTip(false, exitMeg, field);
                getView().showFieldTip(showValidateTip);
                isMustInput = true;
            }
        }

        // 校验场景字段，当场景不是个税申报和专项附加扣除导入，且未填写税务组和税务类别时为必填
        boolean checkScent = !SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_PERSON_REPORT_EXPORT.getCode(), dataEntity.getString("scenetype"))
                   && !SWCStringUtils.equals(TaxImportExportTemplateSceneTypeEnums.TAX_DEDUCT_IMPORT.getCode(), dataEntity.getString("scenetype"));
        boolean checkGroupAndCategory = null == dataEntity.get("taxgroup") && null == dataEntity.get("taxcategory");
        if (checkGroupAndCategory && checkScent) {
            for (String field : SCENE_FIELDS) {
                String value = dataEntity.getString(field);
                if (SWCStringUtils.isEmpty(value)) {
                    FieldTip showValidateTip = TaxImportExportTemplateHelper.showValidateTip(false, exitMeg, field);
                    getView().showFieldTip(showValidateTip);
                    isMustInput = true;
                }
            }
        }

        if (isMustInput) {
            getView().showTipNotification(
                    ResManager.loadKDString("请按要求填写必填项。", "TaxImportExportTemplateTabEdit_1", "swc-hsas-formplugin"));
            return false;
        }
        return true;
    }

    /**
     * 页签切换时
     *
     * @param tabSelectEvent 选项卡选中事件对象。
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        // initTemplateEntry runs on every switch to the entry tab. The fixed fields are inserted
        // only when the entry is empty, so rows that already exist are not added again.
        if (SWCStringUtils.equals("entryentitypage", tabSelectEvent.getTabKey())) {
            TaxImportExportTemplateHelper.initTemplateEntry(this.getModel(), this.getView());

            // 分录为空时，在字段编辑表自动加上固定的字段
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryEntity)) {
                return;
            }
            TaxImportExportTemplateHelper.taxTemplateExportImportFixedFieldInsert(getModel(), getView());
        }
    }

    /**
     * Looks up a stored template with the same number and one with the same name. Both are checked
     * before reporting, so the message can name both. For example, two duplicates give the labels
     * for number and name joined by the locale's comma in a single "{0}不允许重复。" error.
     */
    private boolean checkNameRepeated() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        ArrayList<String> list = Lists.newArrayList();
        // 检查编码是否已存在
        String number = dataEntity.getString("number");
        QFilter numberFilter = new QFilter("number", "=", number).and(new QFilter("id", "!=", dataEntity.getPkValue()));
        DynamicObject template = TaxImportExportTemplateHelper.queryTemplate("number", numberFilter);
        if (null != template) {
            list.add(ResManager.loadKDString("编码", "TaxImportExportTemplateTabEdit_2", "swc-hsas-formplugin"));
        }
        // 检查名称是否已存在
        String name = dataEntity.getString("name");
        QFilter qFilter = new QFilter("name", "=", name).and(new QFilter("id", "!=", dataEntity.getPkValue()));
        DynamicObject queryTemplate = TaxImportExportTemplateHelper.queryTemplate("name", qFilter);
        if (null != queryTemplate) {
            list.add(ResManager.loadKDString("名称", "TaxImportExportTemplateTabEdit_3", "swc-hsas-formplugin"));
        }

        if (!list.isEmpty()) {
            // 存在重复时提示
            final String comma = MultiLangHelper.getMultiLangCommaDelimiter();
            String msg = ResManager.loadKDString("{0}不允许重复。", "TaxImportExportTemplateTabEdit_4",
                    "swc-hsas-formplugin", new Object[]{Joiner.on(comma).join(list)});
            // 显示错误信息
            this.getView().showErrorNotification(msg);
            return false;

        }
        return true;
    }
}
