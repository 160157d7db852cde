/*
 * Configures a tax file preview form that can open only from a parent page. Before the form loads,
 * it is tagged with the tax file entity number and a permission item id. New data is filled from
 * the parent when the parent's form id starts with "hsas_". The org, employee group and tax unit
 * lookups are then narrowed by the user's permissions. The employment type field makes the
 * employment date mandatory or optional, and a confirm box whose callback id carries a field key
 * puts focus back on that field. GlobalParam is cleared when the form is destroyed.
 */
package kd.swc.hsas.formplugin.web.salaryfile;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.swc.hsas.business.salaryfile.SalaryTaxFileRelViewHelper;
import kd.swc.hsas.common.utils.GlobalParam;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 编辑页面-预览个税档案
 *
 */
public final class SalaryFileAddTaxFileTmpPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(SalaryFileAddTaxFileTmpPlugin.class);
    public static final String APP_ID_ITC = "17/+CT1QBPNP";
    public static final String APP_ITC = "itc";
    private static final String PAGE_ITC_TAX_FILE = "itc_taxfile";
    private static final String TAX_UNIT = "taxunit";
    /**
     * Prefix of confirm callback ids; the field key that follows it is read back in
     * confirmCallBack.
     */
    public static final String VALUE_NOT_SAME_TIPS = "VALUE_NOT_SAME_TIPS_";


    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // The custom params are set before the controls load, so the form is handled as the tax
        // file entity with this permission item; beforeF7Select uses the same item id for org
        // filtering.
        super.loadCustomControlMetas(e);
        FormShowParameter parameter = (FormShowParameter) e.getSource();
        parameter.setCustomParam("customHREntityNumber", PAGE_ITC_TAX_FILE);
        parameter.setCustomParam("customHRPermItemId", "47156aff000000ac");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {

        // Cancelling when there is no parent page id means the form never opens on its own, which
        // afterCreateNewData relies on when it reads from the parent view.
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        final String parentPageId = showParameter.getParentPageId();
        if (SWCStringUtils.isEmpty(parentPageId)) {
            e.setCancel(true);
        }
    }

    /**
     * 为组织、人员组、纳税单位注册F7选择监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit org = (BasedataEdit) getControl("org");
        // One listener serves all three fields; beforeF7Select tells them apart by property name.
        org.addBeforeF7SelectListener(this);
        BasedataEdit empGroup = (BasedataEdit) getControl("empgroup");
        empGroup.addBeforeF7SelectListener(this);
        BasedataEdit taxUnit = (BasedataEdit) this.getControl(TAX_UNIT);
        taxUnit.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first entry of the change set is read. Every change goes to the helper first,
        // and only an employment type change goes on to adjust the date field.
        String fieldKey = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        SalaryTaxFileRelViewHelper.propertyOfTaxChanged(this.getView(), e.getProperty(), newValue);

        if (StringUtils.equals(fieldKey, "emptype")) {
            DynamicObject empType = (DynamicObject) newValue;
            this.updateMustInput(empType, "empdate", this.getView());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Example: callback id "VALUE_NOT_SAME_TIPS_taxunit" yields the key "taxunit", and that
        // control gets setFocus(false). Controls that are not FieldEdit are ignored.
        if (callBackId.startsWith(VALUE_NOT_SAME_TIPS)) {
            //弹窗结果确认，重新定位到对应编辑框
            String substring = callBackId.substring(VALUE_NOT_SAME_TIPS.length());
            Control control = getView().getControl(substring);
            if (control instanceof FieldEdit) {
                ((FieldEdit) control).setFocus(false);
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = getView();
        IFormView parentView = view.getParentView();

        // With no parent view, or a parent form id without the "hsas_" prefix, no data is copied
        // from a salary file, but the employee group filter below still applies.
        if (parentView != null && parentView.getFormShowParameter().getFormId().startsWith("hsas_")) {
            // 基于薪资档案模型新建
            SalaryTaxFileRelViewHelper.initTaxFileBySalaryFile(parentView, view, false);
        }
        // 带入有权限的人员组
        List<Long> empGroupIds = SWCPermissionServiceHelper.getEmpgroupByAppNumber(APP_ITC);
        // The employee group edit is restricted to the ids returned for the "itc" app. If the list
        // is empty, the "in" filter allows no group.
        QFilter qFilter = new QFilter("id", "in", empGroupIds);
        BasedataEdit empGroupEdit = (BasedataEdit) getControl("empgroup");
        empGroupEdit.setQFilters(Collections.singletonList(qFilter));
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        HasPermOrgResult permOrgResult;
        String permItemId = "47156aff000000ac";
        // Each case only adds list filters to the lookup about to open and never cancels it. Other
        // fields fall through to default unchanged.
        switch (fieldKey) {
            // 按权限过滤人员组
            case "empgroup":
                // Super users see every employee group. For other users, a null set from the
                // service means no filter is applied.
                if (!SWCPermissionServiceHelper.isSuperUser()) {
                    Set<Long> empgrpSetByPermItem = SWCPermissionServiceHelper.getEmpgrpSetByPermItem(APP_ID_ITC,
                            PAGE_ITC_TAX_FILE);
                    if (empgrpSetByPermItem != null) {
                        ListShowParameter paramEmp = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                        QFilter filterEmp = new QFilter("id", "in", empgrpSetByPermItem);
                        paramEmp.getListFilterParameter().setFilter(filterEmp);
                        LOGGER.info("个税档案有权限的人员组：{}", empgrpSetByPermItem);
                    }
                }
                break;
            case "org":
                permOrgResult = SWCPermissionServiceHelper.getPermOrgs(SalaryFileAddTaxFileTmpPlugin.APP_ID_ITC,
                        PAGE_ITC_TAX_FILE, permItemId);
                // Users who hold the permission on all orgs get the unfiltered org list. Otherwise
                // the list is limited to the org ids they hold.
                if (!permOrgResult.hasAllOrgPerm()) {
                    LOGGER.info("SalaryFileAddTaxFileTmpPlugin permOrgResult.getHasPermOrgs：{}", permOrgResult.getHasPermOrgs());
                    ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter filter = new QFilter("id", "in", permOrgResult.getHasPermOrgs());
                    listShowParameter.getListFilterParameter().setFilter(filter);
                }
                break;
            case TAX_UNIT:
                ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // 过滤只能选择当前地区的数据
                long taxRegionId = this.getModel().getDataEntity().getLong("taxregion.id");
                if (taxRegionId != 0) {
                    param.getListFilterParameter()
                            .setFilter(new QFilter("admindivision.country.id", "=", Long.valueOf(taxRegionId)));
                }
                //个税档案有权限的纳税单位
                Set<Long> taxUnitSetByPermItem = SWCPermissionServiceHelper.getTaxUnitSetByPermItem(APP_ID_ITC,
                        PAGE_ITC_TAX_FILE, "47150e89000000ac");
                // A null set skips the permission filter. A non-null set, even an empty one, adds
                // an "in" filter on tax unit ids.
                if (taxUnitSetByPermItem != null) {
                    QFilter filterUnit = new QFilter("id", "in", taxUnitSetByPermItem);
                    QFilter regionFilter = param.getListFilterParameter().getFilter();
                    param.getListFilterParameter()
                            .setFilter(regionFilter == null ? filterUnit : regionFilter.and(filterUnit));
                    LOGGER.info("个税档案有权限的纳税单位：{}", taxUnitSetByPermItem);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void destory() {
        super.destory();
        // GlobalParam is cleared only here, after the base class destroy, so it stays set for the
        // whole life of the form.
        GlobalParam.remove();
    }

    /**
     * Sets whether the date field named by fieldKey is mandatory from the chosen employment type.
     * A null type or id 0 makes it optional, one fixed type id also makes it optional, and any
     * other id makes it mandatory.
     */
    private void updateMustInput(DynamicObject empType, String fieldKey, IFormView formView) {
        DateEdit empTypeTmp = (DateEdit) formView.getControl(fieldKey);
        if (empType == null) {
            empTypeTmp.setMustInput(false);
        } else {
            Long empTypeId = empType.getLong("id");
            if (empTypeId == 0 || empTypeId == 1038316352756115456L) {
                empTypeTmp.setMustInput(false);
            } else {
                empTypeTmp.setMustInput(true);
            }
        }
        // Refreshes the field so the new mandatory state shows on the client.
        formView.updateView(fieldKey);
    }
}
