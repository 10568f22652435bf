// Stand-in for the host platform's operation that deletes the selected rows of an entry, as the source of operation events.
package kd.bos.form.operate.formop;

public class DeleteEntry {

    private final String operateKey;
    private final String entryKey;

    public DeleteEntry(String operateKey, String entryKey) {
        this.operateKey = operateKey;
        this.entryKey = entryKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

}
