/*
 * Hosts two tabs, each embedding the list of a modify-bill form: hsas_acctmodifybill or
 * hsas_perbceditbill. beforeBindData uses view permissions to decide which tabs are visible and
 * loads the first list. tabSelected reloads the list of whichever tab is picked. Both go through
 * loadModifyBillList, which opens the list inside that tab's container, passes on the caller's
 * sourcepage and, for the account tab, adds an id filter.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * 银行卡变更单列表插件
 */
public final class BankCardEditBillListPlugin extends SWCDataBaseList implements TabSelectListener {

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        // Listening on tabap is what makes tabSelected reload a list when the user switches tabs.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        super.beforeBindData(eventObject);
        String checkRightAppId = this.getCheckRightAppId("/UHMBBGZQ65X");
        boolean acctPermFlag =
                SWCPermissionServiceHelper.hasViewPermission(checkRightAppId, "hsas_acctmodifybill");
        boolean perBcPermFlag =
                SWCPermissionServiceHelper.hasViewPermission(checkRightAppId, "hsas_perbceditbill");
        // 从薪资明细进入时不显示个人银行卡变更单
        perBcPermFlag =
                perBcPermFlag && !"1".equals(this.getView().getFormShowParameter().getCustomParam("isFromPayDetail"));

        this.getView().setVisible(acctPermFlag, "paydetailedit");
        this.getView().setVisible(perBcPermFlag, "personaledit");
        // The account list is loaded when permitted; otherwise the personal list is loaded
        // whatever the value of perBcPermFlag.
        if (acctPermFlag) {
            this.loadModifyBillList("hsas_acctmodifybill", "paydetailedit");
        } else {
            this.loadModifyBillList("hsas_perbceditbill", "personaledit");
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        switch (tabKey) {
            case "paydetailedit":
                this.loadModifyBillList("hsas_acctmodifybill", tabKey);
                break;
            case "personaledit":
                this.loadModifyBillList("hsas_perbceditbill", tabKey);
                break;
            default:
                break;
        }
    }

    /**
     * targeKey is both the container key the list opens in and the switch that decides whether the
     * id filter applies.
     */
    private void loadModifyBillList(String formId, String targeKey) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId(formId);
        listShowParameter.getOpenStyle().setTargetKey(targeKey);
        listShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        listShowParameter.setCaption(ResManager.loadKDString("银行卡变更单", "BankCardEditBillListPlugin_0", "swc-hsas-formplugin"));
        // 设置自定义参数 区分页面来源
        listShowParameter.setCustomParam("sourcepage", this.getView().getFormShowParameter().getCustomParam("sourcepage"));
        // 账户变更单按传入的ID过滤
        if ("paydetailedit".equals(targeKey)) {
            // filterIdSet is cast to a List; when it is absent the account list stays unfiltered.
            // Otherwise an id-in filter is appended to the filters returned by
            // getListFilterParameter, and the filter parameter is rebuilt from them.
            List<Long> filterIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("filterIdSet");
            if (filterIdList != null) {
                List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                qFilters.add(new QFilter("id", QCP.in, filterIdList));
                listShowParameter.setListFilterParameter(new ListFilterParameter(qFilters, null));
            }
        }

        this.getView().showForm(listShowParameter);
        // The embedded view is looked up by the page id after showForm, and sendFormAction is
        // called only when that view is found.
        IFormView listView = this.getView().getView(listShowParameter.getPageId());
        if (null != listView) {
            this.getView().sendFormAction(listView);
        }
    }

}
