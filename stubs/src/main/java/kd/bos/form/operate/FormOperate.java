// Stand-in for the platform's form operation: its key, type and options, handed to the plug-ins
// as the source of the before/after operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.list.ListSelectedRowCollectionHolder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate extends AbstractOperate implements ListSelectedRowCollectionHolder, kd.bos.entity.operate.IEntityOperate {
    private final String operateKey;
    private final String type;
    private OperateOption option;
    private final IFormView view;
    private ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public FormOperate(String operateKey, String type, OperateOption option, IFormView view) {
        this.operateKey = operateKey;
        this.type = type;
        this.option = option == null ? OperateOption.create() : option;
        this.view = view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getType() {
        return type;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }

    public IFormView getView() {
        return view;
    }

    @Override
    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection rows) {
        this.listSelectedData = rows;
    }

    private boolean cancelRefresh = true;

    /** Whether the list keeps its rows after the operation; false makes it reload them. */
    @Override
    public void setCancelRefresh(boolean cancelRefresh) {
        this.cancelRefresh = cancelRefresh;
        if (!cancelRefresh && view != null) {
            view.refresh();
        }
    }

    public boolean isCancelRefresh() {
        return cancelRefresh;
    }

    /**
     * The operation's caption and permission item, from the "operationInfo" of the form's metadata
     * ({"key": {"name": "...", "permItem": "..."}}); the key itself names an operation without one.
     */
    private com.alibaba.fastjson.JSONObject info() {
        String formId = metaFormId != null ? metaFormId
            : view instanceof kd.bos.list.IListView ? ((kd.bos.list.IListView) view).getBillFormId()
            : view == null ? null : view.getFormId();
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(formId);
        com.alibaba.fastjson.JSONObject all = meta == null ? null : meta.raw.getJSONObject("operationInfo");
        com.alibaba.fastjson.JSONObject one = all == null ? null : all.getJSONObject(operateKey);
        return one == null ? new com.alibaba.fastjson.JSONObject() : one;
    }

    private String metaFormId;

    /** Host: the operation as declared on a form that is not open. */
    public static FormOperate ofForm(String formId, String operateKey) {
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(formId);
        String type = meta != null && meta.operations.containsKey(operateKey) ? meta.operations.get(operateKey) : operateKey;
        FormOperate op = new FormOperate(operateKey, type, null, null);
        op.metaFormId = formId;
        return op;
    }

    public kd.bos.dataentity.entity.LocaleString getOperateName() {
        String name = info().getString("name");
        return new kd.bos.dataentity.entity.LocaleString(name == null ? operateKey : name);
    }

    public String getPermissionItemId() {
        return info().getString("permItem");
    }

    private String permissionItemId;

    private kd.bos.dataentity.entity.LocaleString operateName;

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public void setOperateName(kd.bos.dataentity.entity.LocaleString operateName) {
        this.operateName = operateName;
    }
}
