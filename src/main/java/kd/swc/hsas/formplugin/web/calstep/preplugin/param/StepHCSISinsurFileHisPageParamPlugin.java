/*
 * Opens the social insurance base version list as a history-version page. It sets a localized
 * caption and keeps only non-current rows. It also passes custom parameters that mark the page as
 * the version-list history page and name the option and the column without a default hyperlink.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;

public class StepHCSISinsurFileHisPageParamPlugin implements ICalStepCustomParamPlugin {

    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        ListShowParameter parameter = (ListShowParameter)args.getParameter();
        parameter.setCaption(
                ResManager.loadKDString("社保基数设置版本", "StepHCSISinsurFileHisPageParamPlugin_0",
                        "swc-hsas-formplugin", new Object[0]));
        // Rows with iscurrentdata false are the older versions. The current record is left out of
        // this list.
        QFilter qFilter = new QFilter("iscurrentdata", "=", Boolean.FALSE);
        // The filter is appended to the list's existing QFilters, so filters that are already
        // present still apply.
        parameter.getListFilterParameter().getQFilters().add(qFilter);
        parameter.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        parameter.setCustomParam("option", "hisversioninfo");
        // The value "number" names the field that must not open the default hyperlink on this
        // page.
        parameter.setCustomParam("notOpenDefaultHyperLink", "number");
    }
}
