/*
 * Declares an entity that pairs a BrokerId with an underlying MessageBroker entity and exposes a
 * BrokerManager for it. MontereyBrokerImpl supplies the behaviour.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.entity.messaging.MessageBroker;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

import monterey.control.BrokerManager;
import monterey.venue.management.BrokerId;

@ImplementedBy(MontereyBrokerImpl.class)
public interface MontereyBroker extends Entity {

    /**
     * The flag names let "brokerId" and "broker" be given as construction flags instead of config
     * keys.
     */
    @SetFromFlag("brokerId")
    public static final ConfigKey<BrokerId> BROKER_ID = new BasicConfigKey<BrokerId>(BrokerId.class, "monterey.broker.brokerId", "");

    @SetFromFlag("broker")
    public static final ConfigKey<MessageBroker> BROKER = new BasicConfigKey<MessageBroker>(MessageBroker.class, "monterey.broker.broker", "");

    public BrokerId getBrokerId();

    public BrokerManager getBrokerLockManager();
}
