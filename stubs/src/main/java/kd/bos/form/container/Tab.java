// Stand-in for the platform's tab control: the active tab page, and listeners that hear a user
// select a page, or the page change when activeTab shows another one.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {
    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public void addTabSelectListener(TabSelectListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Shows a tab page; when it was not the current one, the listeners hear the change. */
    public void activeTab(String tabKey) {
        boolean changed = tabKey != null && !tabKey.equals(currentTab);
        currentTab = tabKey;
        log("tab.active", tabKey);
        if (changed) {
            select(tabKey);
        }
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** Host: the user selects a tab page. */
    public void select(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(listeners)) {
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
