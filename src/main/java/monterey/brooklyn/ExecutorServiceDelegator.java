/*
 * Adapts the management context's execution manager to the ExecutorService interface, so code that
 * expects an executor runs its tasks as managed tasks. The only state is the shutdown flag. Once
 * it is set, execute rejects new work. Submitted tasks are not tracked here, so shutdownNow
 * returns an empty list, and termination is reported as soon as the flag is set.
 */
package monterey.brooklyn;

import brooklyn.management.ManagementContext;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * An ExecutorService whose tasks run through the management context's execution manager.
 */
public class ExecutorServiceDelegator extends AbstractExecutorService {

    private final ManagementContext managementContext;
    private volatile boolean shutdown;

    public ExecutorServiceDelegator(ManagementContext managementContext) {
        this.managementContext = managementContext;
    }

    @Override
    public void execute(Runnable command) {
        // Checked before submit, so after shutdown or shutdownNow every execute call throws.
        if (shutdown) throw new RejectedExecutionException("Executor shut down");
        managementContext.getExecutionManager().submit(command);
    }

    @Override
    public void shutdown() {
        shutdown = true;
    }

    @Override
    public List<Runnable> shutdownNow() {
        shutdown = true;
        return Collections.emptyList();
    }

    @Override
    public boolean isShutdown() {
        return shutdown;
    }

    @Override
    public boolean isTerminated() {
        return shutdown;
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) {
        // Returns at once without waiting; timeout and unit are not used.
        return shutdown;
    }
}
