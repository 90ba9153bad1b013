package monterey.brooklyn;

import brooklyn.event.adapter.JmxHelper;

import javax.management.ObjectName;

public class Venues {

    /** The name under which a venue registers its controller MBean. */
    public static ObjectName getVenueMBeanName(String venueId) {
        // The id is quoted so that characters such as commas, colons and equals signs cannot break
        // the name.
        return JmxHelper.createObjectName("monterey:type=Venue,venueId=" + ObjectName.quote(venueId));
    }
}
