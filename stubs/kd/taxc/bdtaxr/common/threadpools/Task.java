// Stand-in for the tax base library's pooled task: its input split into batches, each run by executor().
package kd.taxc.bdtaxr.common.threadpools;

import java.util.List;

public abstract class Task<T> {

    /** the batches, each handed to executor on a pool thread */
    public abstract List<T> getValue();

    public abstract Object executor(T batch);
}
