// Stand-in for the host platform's control: a keyed part of an opened form.
package kd.bos.form.control;

import kd.bos.mvc.form.FormHost;

public class Control {

    private final String key;
    protected final FormHost view;

    public Control(String key, FormHost view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }
}
