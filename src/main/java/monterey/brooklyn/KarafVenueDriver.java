/*
 * Driver type for Karaf-hosted venues; it adds nothing to KarafDriver.
 */
package monterey.brooklyn;

import brooklyn.entity.osgi.karaf.KarafDriver;

public interface KarafVenueDriver extends KarafDriver {
}
