/*
 * Declares a broker entity that takes its broker from a configured factory and can be started and
 * stopped; InmemoryBrokerImpl does the work.
 */
package monterey.brooklyn.inmemory;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import monterey.venue.jms.spi.Broker;

@ImplementedBy(InmemoryBrokerImpl.class)
public interface InmemoryBroker extends Entity, MessageBroker, Startable {

    /**
     * Set through the "brokerFactory" flag. The default is null, and InmemoryBrokerImpl.start
     * rejects a null value before it makes any broker.
     */
    @SetFromFlag( value="brokerFactory", nullable=false)
    ConfigKey<Broker.BrokerFactory> brokerFactory = new BasicConfigKey<Broker.BrokerFactory>(Broker.BrokerFactory.class, "monterey.inmemoryBroker.brokerFactory", "", null);

}
