/*
 * List-side plugin that opens the history-version list for the row in focus after the view-history
 * operation succeeds. It also hides the version compare button after every bind. The focused row's
 * key is looked up again through a data service on the list's bill form, and the stored value
 * under getViewIdProp is passed as boid. The new list uses the generic list form with the same
 * bill form, filtered to that boid with the current-version flag false.
 */
package kd.swc.hsas.formplugin.web.common;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.constants.history.HisPageEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**      
 * @Description 公共列表插件，增加查看历史数据操作
 */
public class SWCBaseDataViewNewHisCommList extends SWCDataBaseList {

    /**
     * 查看历史按钮
     */
    private static final String OP_VIEWHIS = "donothing_viewhis";

    protected String getViewIdProp() {
        return "id";
    }
    
    /**
     * 实体名称
     * 
     * @return 实体ID
     */
    protected String getViewEntity() {
        // The view is expected to be a ListView, and the entity comes from its bill form, not from
        // the view's entity id.
        ListView view = (ListView) this.getView();
        return view.getBillFormId();
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final FormOperate formOperate = (FormOperate) args.getSource();
        final String key = formOperate.getOperateKey();
        switch (key) {
            case OP_VIEWHIS:
                // A failed operation opens nothing.
                if (args.getOperationResult().isSuccess()) {
                    openHisListPage();
                }
                break;
            
            default:
                break;
        }
    }

    /**
     * 打开历史数据版本列表
     */
    protected void openHisListPage() {
        Object id  = getSelectedPK();
        // This returns only when no row has focus.
        if (id == null) {
            return;
        }

        ListView view = (ListView) this.getView();
        SWCDataServiceHelper dataServiceHelper = new SWCDataServiceHelper(view.getBillFormId());
        // The record is read again so that the id handed on is the stored value of the
        // getViewIdProp field, which subclasses may redefine.
        DynamicObject dynamicObject = dataServiceHelper.queryOne(getViewIdProp(), id);
        if (dynamicObject == null) {
            return;
        }

        openHisListPageOne(dynamicObject.getLong(getViewIdProp()));
    }

    protected void openHisListPageOne(final Long id) {
        final ListShowParameter showParam = new ListShowParameter();
        // 使用新标签页
        showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParam.setParentPageId(this.getView().getPageId());
        showParam.setBillFormId(this.getViewEntity());
        showParam.setFormId("bos_list");

        showParam.setCustomParam("hisPage", HisPageEnum.VERSION_LIST_PAGE.getPage());
        showParam.setCustomParam("option", "hisversioninfo");
        // Unlike the edit form, this page also passes hisinfolist.
        showParam.setCustomParam("hisinfolist", "hisinfolist");
        showParam.setCustomParam("boid", id);

        final String str = ResManager.loadKDString("历史数据版本", "HisLineTimeTplFormEdit_0", "hrmp-hbp-formplugin");
        // Unlike the edit form, there is no fallback to the configured form caption here.
        String caption = this.getView().getFormShowParameter().getCaption();
        caption = caption + str;
        showParam.setCaption(caption);
        // 增加过滤，过滤出历史版本数据
        final QFilter qFilter1 = new QFilter("boid", "=", id);
        final QFilter qFilter2 = new QFilter("iscurrentversion", "=", Boolean.FALSE);
        showParam.getListFilterParameter().getQFilters().add(qFilter1);
        showParam.getListFilterParameter().getQFilters().add(qFilter2);

        this.getView().showForm(showParam);
    }

    private Object getSelectedPK() {
        IListView listView = (IListView) this.getView();
        // Focus is required, but the key itself is taken from the current selected row info.
        if (listView.getFocusRowPkId() != null) {
            ListSelectedRow row = listView.getCurrentSelectedRowInfo();
            return row.getPrimaryKeyValue();
        }
        return null;

    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        // This runs on every bind, so the version compare button stays hidden on this list.
        this.getView().setVisible(Boolean.FALSE, new String[] {"versionchangecomparebtn"});

    }

}
