/*
 * After the base class has waited for the members' start tasks, applies the configured
 * POST_START_ENTITY function to each member whose start left no entry in the error map. It returns
 * that map unchanged. With no function configured it behaves as a plain cluster.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicClusterImpl;
import brooklyn.management.Task;

import com.google.common.base.Function;

import java.util.Map;

public class DynamicClusterWithPostStartHookImpl extends DynamicClusterImpl implements DynamicClusterWithPostStartHook {

    @Override
    protected Map<Entity, Throwable> waitForTasksOnEntityStart(Map<Entity, Task<?>> tasks) {
        Map<Entity, Throwable> errors = super.waitForTasksOnEntityStart(tasks);
        Function<Object, ?> postStart = getConfig(POST_START_ENTITY);
        if (postStart != null) {
            for (Entity member : tasks.keySet()) {
                if (!errors.containsKey(member)) postStart.apply(member);
            }
        }
        return errors;
    }
}
