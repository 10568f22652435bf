// Stand-in for the tax base library's engine task: holds the model and gathers the results of pooled tasks.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class EngineTask<M, R> {

    private M engineModel;

    protected abstract R execute() throws Exception;

    public M getEngineModel() {
        return engineModel;
    }

    public void setEngineModel(M engineModel) {
        this.engineModel = engineModel;
    }

    /** Waits for every future in order and joins their results: a collection adds its items, anything else itself. */
    @SuppressWarnings("unchecked")
    public List<R> getFutureList(List<Future<Object>> futures) {
        List<R> results = new ArrayList<>();
        for (Future<Object> future : futures) {
            Object value;
            try {
                value = future.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw (RuntimeException) cause;
                }
                throw new IllegalStateException(cause);
            }
            if (value instanceof Collection) {
                results.addAll((Collection<R>) value);
            } else if (value != null) {
                results.add((R) value);
            }
        }
        return results;
    }
}
