// Stand-in for the host platform's operation that has run.
package kd.bos.form.events;

public class AfterDoOperationEventArgs {

    private final Object source;
    private final String operateKey;

    public AfterDoOperationEventArgs(Object source, String operateKey) {
        this.source = source;
        this.operateKey = operateKey;
    }

    public Object getSource() {
        return source;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
