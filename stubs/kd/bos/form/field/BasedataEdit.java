// Stand-in for the host platform's reference (F7) field editor: opening its list asks the listeners first; the row picked there becomes the field's value.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormHost;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, FormHost view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** what a user's click on the field's button does: the list form opened, or null when a listener cancels */
    public FormHost showList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(view.getProperty(getKey()).getRefEntity());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(this, view.getProperty(getKey()), parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(listeners)) {
            listener.beforeF7Select(event);
        }
        if (event.isCancel()) {
            return null;
        }
        parameter.setCloseCallBack(new CloseCallBack(new AbstractFormPlugin() {
            @Override
            public void closedCallBack(ClosedCallBackEvent e) {
                Object rows = e.getReturnData();
                if (rows instanceof ListSelectedRowCollection && !((ListSelectedRowCollection) rows).isEmpty()) {
                    view.getModel().setValue(getKey(), ((ListSelectedRowCollection) rows).get(0).getPrimaryKeyValue());
                }
            }
        }, getKey()));
        return view.show(parameter);
    }
}
