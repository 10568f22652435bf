// Stand-in for the host platform's listener of grid selection changes.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    void selectRowsChange(SelectRowsEvent evt);
}
