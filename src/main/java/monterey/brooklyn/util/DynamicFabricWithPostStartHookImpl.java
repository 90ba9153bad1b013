/*
 * Once the base class has waited for the members' start tasks, passes every entity in the task map
 * to the configured POST_START_ENTITY function. The base wait returns no error map here, so no
 * member is filtered out. Without a function nothing extra happens.
 */
package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.group.DynamicFabricImpl;
import brooklyn.management.Task;

import com.google.common.base.Function;

import java.util.Map;

public class DynamicFabricWithPostStartHookImpl extends DynamicFabricImpl implements DynamicFabricWithPostStartHook {

    @Override
    protected void waitForTasksOnStart(Map<Entity, Task<?>> tasks) {
        super.waitForTasksOnStart(tasks);
        Function<Object, ?> postStart = getConfig(POST_START_ENTITY);
        if (postStart != null) {
            for (Entity member : tasks.keySet()) {
                postStart.apply(member);
            }
        }
    }
}
