/*
 * Hosts two embedded list pages inside the tab container "tabap" of a tax declaration form and
 * swaps between them as tabs are chosen. Listeners are registered first. After data binding, the
 * custom parameter "formOp" picks the starting page: "taxwithholddcl" activates the withholding
 * tab, and any other value loads the personnel filing list directly. Both tabs go through one
 * loader. It builds a ListShowParameter, copies the calculation task id (and, for withholding, the
 * tax category ids) from this form's own show parameters, and shows the list in a target
 * container.
 */
package kd.swc.hsas.formplugin.web.cntax;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.swc.hsbp.business.calstep.CalStepHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public class TaxDeclareListPlugin extends SWCDataBaseList implements TabSelectListener {

    private static final String TAB_TAXWITHHOLD = "taxwithholdtab";
    private static final String TAB_TAXPERSONRECORD = "taxpersonrecordtab";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // The listener must be attached to the same "tabap" container that afterBindData drives,
        // or later tab clicks never reach tabSelected.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        String fromOp = (String) getView().getFormShowParameter().getCustomParam("formOp");
        Tab tab = this.getView().getControl("tabap");
        // Only the exact value "taxwithholddcl" switches to the withholding tab; a null or any
        // other formOp falls to the personnel list.
        if ("taxwithholddcl".equals(fromOp)) {
            tab.activeTab(TAB_TAXWITHHOLD);
        } else {
            openTaxPersonRecordList();
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Unknown tab keys do nothing, so a new tab page needs its own case here to load anything.
        switch (tabKey) {
            case TAB_TAXPERSONRECORD:
                openTaxPersonRecordList();
                break;
            case TAB_TAXWITHHOLD:
                openTaxWithholdList();
                break;
            default:
                break;
        }
    }

    /**
     * 代扣代缴报表
     */
    private void openTaxWithholdList() {
        // The withholding list is shown inside the tab page itself, since its target key is the
        // tab key.
        loadTaxPersonRecordList("hsas_taxwithholdquery", TAB_TAXWITHHOLD);
    }

    /**
     * 个税人员报送
     */
    private void openTaxPersonRecordList() {
        // The personnel list targets the container "taxpersonrecordtablist" rather than its tab
        // key "taxpersonrecordtab".
        loadTaxPersonRecordList("hsas_taxpersonrecordquery", "taxpersonrecordtablist");
    }

    private void loadTaxPersonRecordList(String sourceFormId, String tabLabelName) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(sourceFormId);
        listShowParameter.getOpenStyle().setTargetKey(tabLabelName);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        FormShowParameter parameter = getView().getFormShowParameter();
        // Read as a String. The withholding branch turns it into a Long with Long.valueOf, which
        // throws NumberFormatException on null or non-numeric text. The personnel branch passes
        // the string on unchanged.
        String calTaskId = (String)parameter.getCustomParam("calTaskId");
        if ("hsas_taxwithholdquery".equals(sourceFormId)) {
            listShowParameter.setFormId("hsas_templatetablist_tax");
            // The Long form matches the Long cast that TaxMulTabList.getTabPage applies to
            // calTaskId.
            listShowParameter.setCustomParam("calTaskId",Long.valueOf(calTaskId));
            listShowParameter.setCustomParam("hasTaxAbleItem","1");


            // Passed on exactly as received, with no parsing here.
            listShowParameter.setCustomParam("taxCategoryIds",parameter.getCustomParam("taxCategoryIds"));
        } else {
            listShowParameter.setFormId("hsbp_standardlist_tab");
            listShowParameter.setCustomParam("calTaskId",calTaskId);
            listShowParameter.setCustomParam("isTaxDirect",Boolean.FALSE);
            listShowParameter.setCaption(ResManager.loadKDString("个税人员报送","TaxDeclareListPlugin_0","swc-hsas-formplugin",new Object[0]));
        }
        //设置绘制方式
        CalStepHelper.setPageDrawer(getView(), listShowParameter);
        // After showing, the child view is looked up by its page id so its pending actions go out
        // with this form's response; if no view is found, nothing is sent.
        getView().showForm(listShowParameter);
        IFormView subFormView = getView().getView(listShowParameter.getPageId());
        if (null != subFormView) {
            getView().sendFormAction(subFormView);
        }
    }
}
