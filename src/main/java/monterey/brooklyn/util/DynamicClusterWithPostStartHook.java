package monterey.brooklyn.util;

import brooklyn.config.ConfigKey;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.base.Function;

/** A DynamicCluster that applies the "postStartEntity" function to each member once it has started. */
@ImplementedBy(DynamicClusterWithPostStartHookImpl.class)
public interface DynamicClusterWithPostStartHook extends DynamicCluster {

    /**
     * The default is null, which means no hook. The function gets each started member as an
     * Entity, and its result is ignored.
     */
    @SetFromFlag("postStartEntity")
    public static final ConfigKey<Function> POST_START_ENTITY = new BasicConfigKey<Function>(Function.class,
            "monterey.cluster.postStartEntity", "Applied to each member once it has started", null);
}
