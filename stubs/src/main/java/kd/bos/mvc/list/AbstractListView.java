// Stand-in for the platform's base list view: a form view over the rows of a bill entity.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

public abstract class AbstractListView extends FormView implements IListView {
    protected AbstractListView(kd.bos.form.FormShowParameter showParameter, kd.bos.host.Metadata.FormMeta meta,
        FormView parent) {
        super(showParameter, meta, parent);
    }
}
