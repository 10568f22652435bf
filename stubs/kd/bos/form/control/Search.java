// Stand-in for the host platform's search box: text entered reaches the listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.mvc.form.FormHost;

public class Search extends Control {

    private final List<Consumer<SearchEnterEvent>> listeners = new ArrayList<>();

    public Search(String key, FormHost view) {
        super(key, view);
    }

    public void addEnterListener(Consumer<SearchEnterEvent> listener) {
        listeners.add(listener);
    }

    /** what a user's entry does */
    public void enter(String text) {
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        new ArrayList<>(listeners).forEach(listener -> listener.accept(event));
    }
}
