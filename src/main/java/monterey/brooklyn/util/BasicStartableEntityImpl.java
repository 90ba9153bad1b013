/*
 * Records its locations, starts its children through StartableMethods, and only then reports
 * SERVICE_UP. stop clears SERVICE_UP after stopping them, and restart hands off entirely.
 */
package monterey.brooklyn.util;

import brooklyn.entity.basic.AbstractEntity;
import brooklyn.entity.trait.StartableMethods;
import brooklyn.location.Location;

import java.util.Collection;

public class BasicStartableEntityImpl extends AbstractEntity implements BasicStartableEntity {

    @Override
    public void start(Collection<? extends Location> locations) {
        addLocations(locations);
        StartableMethods.start(this, locations);
        setAttribute(SERVICE_UP, true);
    }

    @Override
    public void stop() {
        StartableMethods.stop(this);
        setAttribute(SERVICE_UP, false);
    }

    @Override
    public void restart() {
        StartableMethods.restart(this);
    }
}
