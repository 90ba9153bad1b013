/*
 * Declares the entity interface of an externally run venue, which starts and stops as a Startable
 * and is created through ExternalVenueImpl. The venue is configured by three flag-settable keys
 * for a broker type, JMS admin properties and a location. Beyond those keys, it exposes its id as
 * a VenueId, a location setter and a connect operation.
 */
package monterey.brooklyn;

import brooklyn.config.ConfigKey;
import brooklyn.entity.Entity;
import brooklyn.entity.proxying.ImplementedBy;
import brooklyn.entity.trait.Startable;
import brooklyn.event.basic.BasicConfigKey;
import brooklyn.location.Location;
import brooklyn.util.flags.SetFromFlag;

import com.google.common.collect.Maps;

import java.util.Map;

import monterey.venue.management.VenueId;

@ImplementedBy(ExternalVenueImpl.class)
public interface ExternalVenue extends Entity, Venue, Startable {

    /**
     * Each flag is declared non-nullable, so these keys are expected to be set when the entity is
     * built from flags.
     */
    @SetFromFlag(value = "brokerType", nullable = false)
    public static final ConfigKey<String> BROKER_TYPE = new BasicConfigKey<String>(String.class, "monterey.externalVenue.brokerType", "", null);
    
    @SetFromFlag(value = "jmsAdminProperties", nullable = false)
    public static final ConfigKey<Map<String, String>> JMS_ADMIN_PROPERTIES = new BasicConfigKey(Map.class, "monterey.externalVenue.jmsAdminProperties", "", Maps.newLinkedHashMap());

    @SetFromFlag(value = "location", nullable = false)
    public static final ConfigKey<Location> LOCATION = new BasicConfigKey<Location>(Location.class, "monterey.exsternalVenue.location", "", null);

    VenueId getVenueIdStronglyTyped();
    
    void setLocation(Location location);
    
    void connect();
}
