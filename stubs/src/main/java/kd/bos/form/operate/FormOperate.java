// Stand-in for the platform's form operation: its key, type and options, handed to the plug-ins
// as the source of the before/after operation events.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.list.ListSelectedRowCollectionHolder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class FormOperate implements ListSelectedRowCollectionHolder {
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
}
