/*
 * Declares an in-memory venue entity implemented by InmemoryVenueImpl. The fixture's venue factory
 * fills its MBean server and broker factory from flags of the same names.
 */
package monterey.brooklyn.inmemory;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.entity.basic.MethodEffector;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.annotations.VisibleForTesting;

import javax.management.MBeanServer;

import monterey.brooklyn.Venue;
import monterey.control.VenueManager;
import monterey.venue.jms.spi.Broker;
import monterey.venue.management.VenueId;

@ImplementedBy(InmemoryVenueImpl.class)
public interface InmemoryVenue extends Entity, Venue, Startable {

    /**
     * Binds the KILL effector by name to the kill method below.
     */
    Effector<Void> KILL = new MethodEffector<Void>(InmemoryVenue.class, "kill");
    
    /**
     * Both keys are set from flags, are marked immutable and default to null.
     */
    @SetFromFlag(value="mbeanServer", immutable=true)
    ConfigKey<MBeanServer> mbeanServer = new BasicConfigKey<MBeanServer>(MBeanServer.class, "monterey.inmemoryvenue.mbeanServer", "", null);
    
    @SetFromFlag(value="brokerFactory", immutable=true)
    ConfigKey<Broker.BrokerFactory> brokerFactory = new BasicConfigKey<Broker.BrokerFactory>(Broker.BrokerFactory.class, "monterey.inmemoryvenue.brokerFactory", "", null);

    String getVenueId();
    
    VenueId getVenueIdStronglyTyped();
    
    VenueManager getVenueLockManager();
    
    /** Kills the venue */
    void kill();
    
    /**
     * Returns the underlying monterey.venue.Venue object itself, for use in tests.
     */
    @VisibleForTesting
    monterey.venue.Venue getVenue();
}
