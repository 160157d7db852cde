// Stand-in for the payroll library's multi-tab list plug-in: before the list opens, the subclass
// builds the tab pages of the "tabap" control from the show parameter; the first page is the current
// tab ("curTab") unless one was passed. The list shows the rows whose tabFilterKey field equals the
// current tab's value, and choosing another tab refreshes it.
package kd.swc.hsbp.formplugin.web.multab;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public abstract class AbstractTabListPlugin extends SWCDataBaseList implements TabSelectListener {

    protected abstract TabPageAp[] getTabPage(FormShowParameter formShowParameter);

    protected abstract Object tabFilterValue(String tabKey);

    protected abstract String tabFilterKey();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = getControl("tabap");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter parameter = e.getFormShowParameter();
        TabPageAp[] pages = getTabPage(parameter);
        List<String> keys = new ArrayList<>(pages.length);
        for (TabPageAp page : pages) {
            keys.add(page.toString());
        }
        ((kd.bos.mvc.form.FormView) getView()).log("tabs tabap", keys);
        if (pages.length > 0 && parameter.getCustomParam("curTab") == null) {
            parameter.setCustomParam("curTab", pages[0].getKey());
        }
        Tab tab = getControl("tabap");
        if (tab != null && parameter.getCustomParam("curTab") != null) {
            tab.hostSetCurrentTab(parameter.getCustomParam("curTab").toString());
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object curTab = getView().getFormShowParameter().getCustomParam("curTab");
        if (curTab != null) {
            e.getQFilters().add(new QFilter(tabFilterKey(), "=", tabFilterValue(curTab.toString())));
        }
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {
        getView().getFormShowParameter().setCustomParam("curTab", evt.getTabKey());
        getView().refresh();
    }
}
