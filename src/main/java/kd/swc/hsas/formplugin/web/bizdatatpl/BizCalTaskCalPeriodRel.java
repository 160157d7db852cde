/*
 * Plugin added to the usage-detail lookup lists opened from the business data lists (which
 * calculation tasks and periods used a business data row). The list is only read, so the OK and
 * cancel buttons are hidden and a single "I know" button in panel flexpanelap2 closes it.
 */
package kd.swc.hsas.formplugin.web.bizdatatpl;

import java.util.EventObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class BizCalTaskCalPeriodRel extends SWCDataBaseList {

    private static final String KEY_BTIKNOW = "btiknow";

    @Override
    public void afterBindData(EventObject eventObject) {
        getView().setVisible(Boolean.FALSE, "btnok", "btcancel");
        ButtonAp buttonAp = new ButtonAp();
        buttonAp.setParentId("flexpanelap2");
        buttonAp.setKey(KEY_BTIKNOW);
        buttonAp.setName(new LocaleString(ResManager.loadKDString("我知道了", "BizCalTaskCalPeriodRel_1",
                "swc-hsas-formplugin", new Object[0])));
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("flexpanelap2");
        flexPanelAp.setKey("flexpanelap2");
        flexPanelAp.getItems().add(buttonAp);
        flexPanelAp.setAlignContent("center");
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // The button exists only in the metadata sent at runtime, so its control is built here.
        if (KEY_BTIKNOW.equals(args.getKey())) {
            Button button = new Button();
            button.setKey(KEY_BTIKNOW);
            button.setView(getView());
            button.addClickListener(this);
            args.setControl(button);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if (KEY_BTIKNOW.equals(((Control) evt.getSource()).getKey())) {
            getView().close();
        }
    }
}
