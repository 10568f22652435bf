// Stand-in for the host platform's container control (a panel, clickable).
package kd.bos.form.container;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormHost;

public class Container extends Control {

    public Container(String key, FormHost view) {
        super(key, view);
    }
}
