/*
 * Adds two display-only columns, aftercaltype and schemeaftercal, to a list of calculation-task
 * rows. For each page, beforePackageData gathers the page's task ids and loads the payroll scene
 * values for them with one query, storing them in afterCalMap. packageData then formats each cell
 * from that map. When the parent view is a list for hcdm_decadjrecord_pay, the OK and cancel
 * buttons are hidden and a btiknow button is inserted into panel flexpanelap2. onGetControl
 * supplies the runtime control for that button, so clicking it closes the view.
 */
package kd.swc.hsas.formplugin.web.bizdata.decadjrecord;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.list.IListView;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class CalTaskDecAdjRelList extends SWCDataBaseList{
    /**
     * 记录任务-算薪方案、结算后生成方式
     */
    private Map<Long, CalTaskAfterCalInfoParam> afterCalMap;
    private static final String KEY_AFTERCALTYPE = "aftercaltype";
    private static final String KEY_SCHEMEAFTERCAL = "schemeaftercal";
    private static final String KEY_BTIKNOW = "btiknow";

    @Override
    public void afterBindData(EventObject eventObject) {
        // The extra button is created only when the parent is a list view whose bill form id is
        // exactly this value. Any other parent keeps the standard buttons.
        if (!(getView().getParentView() instanceof IListView)
                || !"hcdm_decadjrecord_pay".equals(((IListView)getView().getParentView()).getBillFormId())){
            return;
        }
        getView().setVisible(Boolean.FALSE, "btnok", "btcancel");
        createIKnowBtn();
    }

    @Override
    public void onGetControl(OnGetControlArgs args) {
        super.onGetControl(args);
        // The button is added through metadata at runtime, so no control object exists for its
        // key. This method builds one and registers this plugin as its click listener, which is
        // how click() receives the event.
        if (args.getKey().equals(KEY_BTIKNOW)) {
            Button button = new Button();
            button.setKey(args.getKey());
            button.setView(this.getView());
            button.addClickListener(this);
            args.setControl(button);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals(KEY_BTIKNOW)) {
            getView().close();
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection rows = evt.getPageData();
        Set<Long> calTaskIdSet = new HashSet<>(16);
        for (DynamicObject obj : rows) {
            // Rows sharing a task collapse into one set entry, so each task is queried once per
            // page.
            calTaskIdSet.add(obj.getLong("caltask.id"));
        }

        // Overwrites the previous page's map, so packageData only sees tasks from the current
        // page.
        afterCalMap = this.getAfterCalType(calTaskIdSet);
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String fieldKey = columnDesc.getFieldKey();
        DynamicObject rowData = e.getRowData();
        long taskId = rowData.getLong("caltask.id");
        // With no param for the task, neither case sets a format value and the cell keeps its
        // default display.
        CalTaskAfterCalInfoParam param = afterCalMap != null ? afterCalMap.get(taskId) : null;
        switch (fieldKey) {
            case KEY_AFTERCALTYPE:
                if (param != null) {
                    e.setFormatValue(param.afterCalType);
                }
                break;
            case KEY_SCHEMEAFTERCAL:
                if (param != null) {
                    e.setFormatValue(param.schemeAfterCal);
                }
                break;
            default:
                break;
        }
    }

    private void createIKnowBtn() {
        ButtonAp buttonAp = new ButtonAp();
        // The parent id equals the panel id set below, so the button sits inside that panel.
        // updateControlMetadata then replaces the view's existing flexpanelap2 with this rebuilt
        // panel.
        buttonAp.setParentId("flexpanelap2");
        buttonAp.setKey(KEY_BTIKNOW);
        buttonAp.setName(new LocaleString(ResManager.loadKDString("我知道了", "BizCalTaskCalPeriodRel_1", "swc-hsas-formplugin", new Object[0])));

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("flexpanelap2");
        flexPanelAp.setKey("flexpanelap2");
        flexPanelAp.getItems().add(buttonAp);
        flexPanelAp.setAlignContent("center");
        getView().updateControlMetadata(flexPanelAp.getKey(), flexPanelAp.createControl());
    }

    private static class CalTaskAfterCalInfoParam {
        private String afterCalType;
        private String schemeAfterCal;
    }

    private Map<Long, CalTaskAfterCalInfoParam> getAfterCalType(Set<Long> calTaskIdSet) {
        // An empty page returns an empty map without running the query.
        if (calTaskIdSet.size() == 0) {
            return new HashMap<>(0);
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        QFilter filter = new QFilter("id", "in", calTaskIdSet);
        // Both values are read from the task's payrollscenev reference. For the scheme, only its
        // name is fetched.
        String fields = "id,payrollscenev.aftercaltype,payrollscenev.schemeaftercal.name";
        DynamicObjectCollection dataList = helper.queryOriginalCollection(fields, filter);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("hsas_payrollscene");
        // The combo property of hsas_payrollscene is used to turn the stored item value into its
        // display name.
        ComboProp afterCalTypeCombo = (ComboProp) dataEntityType.getProperty("aftercaltype");

        Map<Long, CalTaskAfterCalInfoParam> afterCalMap = new HashMap<>(dataList.size());
        for (DynamicObject obj : dataList) {
            CalTaskAfterCalInfoParam param = new CalTaskAfterCalInfoParam();
            // The param is put into the map before its fields are filled. This works because the
            // map holds the same object that is filled afterwards.
            afterCalMap.put(obj.getLong("id"), param);
            param.schemeAfterCal =  obj.getString("payrollscenev.schemeaftercal.name");

            String afterCalTypeStr = obj.getString("payrollscenev.aftercaltype");
            // 结算后生成方式
            param.afterCalType = afterCalTypeCombo.getItemByName(afterCalTypeStr);
        }
        return afterCalMap;
    }
}
