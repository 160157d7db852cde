/*
 * Customises the list of employee self-service bank card change bills. Each fetched page of bills
 * is sent to the workflow helper to get the next auditors, and packageData writes them into the
 * currenthandler column. Clicking that column opens the workflow chart after a permission check.
 * The bill number and person columns are frozen. Outside the self-service list, closing this view
 * also closes its parent.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.ColumnDesc;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.workflow.WorkflowHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

import org.apache.commons.collections.MapUtils;

/**
 * description:个人银行卡维护 员工自助变更单列表
 */
public final class PersonalBankCardEditBillList extends SWCDataBaseList {

    /**
     * Maps bill id to the next auditors' text for the current page. The data provider writes it in
     * getData and packageData reads it, so data must be fetched before rows are packaged.
     */
    private Map<String, String> auditorsMap;

    /**
     * Permission item id passed to the view-flowchart check in billListHyperLinkClick.
     */
    private static final String VIEW_FLOWCAHRT_PERMID = "0K6+MBJ9Z+KL";

    @Override
    public void beforeCreateListColumns(final BeforeCreateListColumnsArgs args) {
        final List<String> fixedFieldKeyList = this.getFixFieldList();//需要冻结的列
        final List<IListColumn> columns = args.getListColumns();
        for (final IListColumn iListColumn : columns) {
            final String listFieldKey = iListColumn.getListFieldKey();
            // Columns are matched by list field key, so a column shown under another key stays
            // unfrozen.
            if (fixedFieldKeyList.contains(listFieldKey)) {
                iListColumn.setFixed(true);
            }
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // An anonymous provider wraps the default fetch, so auditors are looked up in one call for
        // the whole page.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int arg0, int arg1) {
                DynamicObjectCollection collection = super.getData(arg0, arg1);
                // 取出列表id，请求服务端获取审批人
                final List<String> pkIds = new ArrayList<>(10);
                collection.forEach(obj -> pkIds.add(String.valueOf(obj.getPkValue())));
                // The lookup is skipped for a page with no rows.
                if (!pkIds.isEmpty()) {
                    auditorsMap = WorkflowHelper.getNextAuditors(pkIds);
                }
                return collection;
            }
        });
    }

    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        if(e.getSource() instanceof ColumnDesc){
            ColumnDesc columnDesc = (ColumnDesc)e.getSource();
            String key = columnDesc.getKey();
            if ("currenthandler".equals(key) && MapUtils.isNotEmpty(auditorsMap)) {
                // Rows are looked up by the string form of their primary key, which matches how
                // pkIds were built in getData; a row with no entry gets null as its formatted
                // value.
                final String auditor = auditorsMap.get(e.getRowData().getPkValue().toString());
                e.setFormatValue(auditor);
            }
        }
        // These page cache entries are rewritten on every packaged cell, whatever its column.
        this.getPageCache().put("isVisibleCollapse",null);
        this.getPageCache().put("isneedcollapse","true");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        final HyperLinkClickEvent linkClick = args.getHyperLinkClickEvent();
        final BillList billList = (BillList) linkClick.getSource();
        final ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        if (selectedRow != null && "currenthandler".equals(linkClick.getFieldName())) {
            // Cancels the default hyperlink handling for this column, even when permission is then
            // refused.
            args.setCancel(true);
            final long userId = RequestContext.get().getCurrUserId();
            // Checks the current user's right on hsas_perbceditbill within the app that
            // getCheckRightAppId resolves.
            final boolean permFlag = SWCPermissionServiceHelper.hasPerm(userId, this.getCheckRightAppId("/UHMBBGZQ65X"),
                    "hsas_perbceditbill", VIEW_FLOWCAHRT_PERMID);
            if (!permFlag) {
                // 无“银行卡变更单-员工自助变更”的“查看流程图”权限，请联系管理员。
                final String msg = ResManager.loadKDString("无“银行卡变更单-员工自助变更”的“查看流程图”权限，请联系管理员。", "PersonalBankCardEditBillList_0",
                        "swc-hsas-formplugin");
                this.getView().showErrorNotification(msg);
                return;
            }
            final ListShowParameter listShow = (ListShowParameter) this.getView().getFormShowParameter();
            final String pageId = listShow.getPageId();
            // Opens the chart of the selected bill, using this list page's id.
            WorkflowServiceHelper.viewFlowchart(pageId, selectedRow.getPrimaryKeyValue());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 非员工自助变更页面时，关闭前同时关闭父页面
        final IFormView parentView = this.getView().getParentView();
        final String billFormId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();
        // Only lists opened for a form other than hsas_perbceditbill_self close their parent;
        // sendFormAction delivers that close to the parent view.
        if (parentView != null && !"hsas_perbceditbill_self".equals(billFormId)) {
            parentView.invokeOperation("close");
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * 定义需要冻结的列
     * @return 需要冻结的列集合
     */
    protected List<String> getFixFieldList() {
        // Keys are list field keys, so the person columns use the person.name and person.number
        // paths.
        final List<String> fieldList = new ArrayList<>(4);
        fieldList.add("billno");
        fieldList.add("person.name");
        fieldList.add("person.number");
        return fieldList;
    }

}
