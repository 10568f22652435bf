// Stand-in for the host platform's field editor: the control of one field.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormHost;

public class FieldEdit extends Control {

    private boolean mustInput;

    public FieldEdit(String key, FormHost view) {
        super(key, view);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
