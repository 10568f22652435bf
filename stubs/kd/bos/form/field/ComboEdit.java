// Stand-in for the host platform's combo field editor.
package kd.bos.form.field;

import kd.bos.mvc.form.FormHost;

public class ComboEdit extends FieldEdit {

    public ComboEdit(String key, FormHost view) {
        super(key, view);
    }
}
