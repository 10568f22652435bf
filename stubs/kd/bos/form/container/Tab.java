// Stand-in for the host platform's tab control: its current page; selecting a page tells the listeners.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormHost;

public class Tab extends Container {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    /** currentTab: the first page, from the form's schema */
    public Tab(String key, FormHost view, String currentTab) {
        super(key, view);
        this.currentTab = currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    public String getCurrentTab() {
        return currentTab;
    }

    /** shows the page without telling the listeners */
    public void activeTab(String tabKey) {
        currentTab = tabKey;
    }

    /** what a user's choice of page does */
    public void selectTab(String tabKey) {
        currentTab = tabKey;
        TabSelectEvent event = new TabSelectEvent(this, tabKey);
        new ArrayList<>(listeners).forEach(listener -> listener.tabSelected(event));
    }
}
