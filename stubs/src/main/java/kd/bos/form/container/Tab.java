// Stand-in for the platform's tab control: it knows its current tab page, and choosing another
// page (by the user or by activeTab) tells its tab select listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> tabListeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!tabListeners.contains(listener)) {
            tabListeners.add(listener);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Shows a tab page; when it was not the current one, the listeners hear the change. */
    public void activeTab(String tabKey) {
        if (tabKey == null || tabKey.equals(currentTab)) {
            return;
        }
        select(tabKey);
    }

    /** A user choosing a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        log("tab", tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabListeners)) {
            l.tabSelected(evt);
        }
    }

    public void updateTabName(String tabKey, String name) {
        log("tabName " + tabKey, name);
    }

    /** Host: the page shown when the control is built, without a selection event. */
    public void hostSetCurrentTab(String tabKey) {
        currentTab = tabKey;
    }
}
