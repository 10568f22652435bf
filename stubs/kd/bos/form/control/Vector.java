// Stand-in for the host platform's vector control (clickable).
package kd.bos.form.control;

import kd.bos.mvc.form.FormHost;

public class Vector extends Control {

    public Vector(String key, FormHost view) {
        super(key, view);
    }
}
