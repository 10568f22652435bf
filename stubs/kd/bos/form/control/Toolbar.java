// Stand-in for the host platform's toolbar: an item click asks the listeners first, then tells them and runs the item's operation.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormHost;

public class Toolbar extends Control {

    private final List<ItemClickListener> listeners = new ArrayList<>();

    public Toolbar(String key, FormHost view) {
        super(key, view);
    }

    public void addItemClickListener(ItemClickListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** what a user's click on an item does */
    public void itemClick(String itemKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (ItemClickListener listener : new ArrayList<>(listeners)) {
            listener.beforeItemClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        new ArrayList<>(listeners).forEach(listener -> listener.itemClick(event));
        view.runBoundOperation(itemKey);
    }
}
