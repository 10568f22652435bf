// Stand-in for the host platform's button: a click reaches the plug-in and runs the operation bound to the button.
package kd.bos.form.control;

import kd.bos.mvc.form.FormHost;

public class Button extends Control {

    public Button(String key, FormHost view) {
        super(key, view);
    }

    public void click() {
        view.click(getKey());
    }
}
