// Stand-in for the host platform's transaction handle: the in-memory store has no transaction to roll back.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {

    public void markRollback() {
    }

    @Override
    public void close() {
    }
}
