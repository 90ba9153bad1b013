/*
 * Declares a venue entity that is also a Karaf container. It adds config keys for a logging file
 * to copy and for a JMX wait, and sensors for the broker type and for the group of actors in the
 * venue. KarafVenueImpl implements it, and ExternalVenueImpl reuses its ACTORS_GROUP sensor.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.basic.DynamicGroup;
import brooklyn.entity.osgi.karaf.KarafContainer;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.util.flags.SetFromFlag;

/**
 * A venue run in a Karaf container on an SSH machine, from the venue distribution.
 */
@ImplementedBy(KarafVenueImpl.class)
public interface KarafVenue extends Venue, KarafContainer {

    /**
     * Defaults to null.
     */
    @SetFromFlag("suggestedLoggingPropertiesFile")
    public static final ConfigKey<String> SUGGESTED_LOGGING_PROPERTIES_FILE = new BasicConfigKey<String>(String.class,
            "monterey.venue.suggestedLoggingPropertiesFile", "Local logging properties file to copy to the venue", null);

    /**
     * Defaults to 60 * 1000 = 60000 ms, one minute.
     */
    @SetFromFlag("jmxTimeout")
    public static final ConfigKey<Long> JMX_TIMEOUT = new BasicConfigKey<Long>(Long.class,
            "monterey.venue.jmxTimeout", "Time in ms to wait for the venue over JMX", 60 * 1000L);

    /** The venue feature name of the network's broker type, e.g. "activemq". */
    public static final BasicAttributeSensor<String> BROKER_TYPE = new BasicAttributeSensor<String>(String.class,
            "monterey.venue.brokerType", "Broker type");

    /**
     * Holds the DynamicGroup whose members are the actors in this venue; getActorsGroup reads it.
     */
    public static final BasicAttributeSensor<DynamicGroup> ACTORS_GROUP = new BasicAttributeSensor<DynamicGroup>(DynamicGroup.class,
            "monterey.venue.actorsGroup", "The actors in this venue");
}
