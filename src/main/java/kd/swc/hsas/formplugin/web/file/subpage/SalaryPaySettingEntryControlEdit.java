/*
 * Edit-page plugin for a salary-file pay-setting entry. After data binding it shows the hisversion
 * control. When salaryitem gets a non-null value, it sets the current entry row's currency to the
 * currency of the salary file's pay roll group.
 */
package kd.swc.hsas.formplugin.web.file.subpage;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬档案-分录控制类编辑页插件
 */
public final class SalaryPaySettingEntryControlEdit extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 显示历史版本
        this.getView().setVisible(Boolean.TRUE, new String[]{"hisversion"});
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "salaryitem":
                // Only the first change in the change set is checked, and clearing the item leaves
                // the currency as it was.
                Object salaryItemObj = e.getChangeSet()[0].getNewValue();
                if (null != salaryItemObj) {
                    // 设置币别默认值
                    setEntryEntityCurrency();
                }
                break;
            default:
                break;
        }
    }

    // 设置币别默认值
    private void setEntryEntityCurrency() {
        // With no salary file selected, nothing is changed. An empty currency id from the pay roll
        // group also keeps the existing currency.
        DynamicObject salaryFileDyobj = (DynamicObject) getModel().getValue("salaryfile");
        if (null != salaryFileDyobj) {
            int curIndex = getModel().getEntryCurrentRowIndex("entryentity");
            String currencyId = SWCSalaryFileServiceHelper
                .getCurrencyIdInPayRollGroup(salaryFileDyobj.getString("payrollgroup.id"));
            if (!SWCStringUtils.isEmpty(currencyId)) {
                getModel().setValue("currency", currencyId, curIndex);
            }
        }
    }
}
