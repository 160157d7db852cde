// Stand-in for the payroll library's summary edit plug-in of history base data: once data is
// bound it copies the name, number and create time of the base data into the summary header
// fields (summaryname, summarynumber, summarycreatetime) without marking the data changed.
package kd.swc.hsbp.formplugin.web;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;

public abstract class SWCHisBaseDataSummaryEdit extends SWCCoreBaseBillPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        model.beginInit();
        model.setValue("summaryname", model.getValue("name"));
        model.setValue("summarynumber", model.getValue("number"));
        model.setValue("summarycreatetime", model.getValue("createtime"));
        model.endInit();
        model.setDataChanged(false);
        getView().updateView("headpanelview");
    }
}
