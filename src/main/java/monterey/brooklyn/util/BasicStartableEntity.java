package monterey.brooklyn.util;

import brooklyn.entity.Entity;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;

/** An entity whose start and stop reach its children. */
@ImplementedBy(BasicStartableEntityImpl.class)
public interface BasicStartableEntity extends Entity, Startable {
}
