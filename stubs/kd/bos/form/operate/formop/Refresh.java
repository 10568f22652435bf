// Stand-in for the host platform's refresh operation, as the source of operation events.
package kd.bos.form.operate.formop;

public class Refresh {
}
