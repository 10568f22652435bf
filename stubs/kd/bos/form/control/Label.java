// Stand-in for the host platform's label control (clickable).
package kd.bos.form.control;

import kd.bos.mvc.form.FormHost;

public class Label extends Control {

    public Label(String key, FormHost view) {
        super(key, view);
    }
}
