/*
 * Tests that policies move actors across a running two-venue network. A test-only integer LOAD
 * sensor set directly on actors drives the load-balancing and resizing policies, with thresholds
 * of 0 and 25 on each venue. Follow-the-sun is tested with an extra venue registered over JMX at a
 * second location. Priorities fix the test order, since the first test changes actor placement and
 * cluster size.
 */
package monterey.brooklyn;

import static org.testng.Assert.assertEquals;

import brooklyn.entity.basic.EntityLocal;
import brooklyn.entity.group.DynamicCluster;
import brooklyn.event.basic.BasicAttributeSensor;
import brooklyn.event.basic.BasicConfigKey;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import monterey.actor.ActorRef;
import monterey.brooklyn.enricher.ActorAvgUsagePerSecEnricher;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The load-balancing, resizing and follow-the-sun policies moving actors of a running network. */
public class PolicyTest extends MontereyTestSupport {

    /**
     * Set by hand on actors; the policies read it as each actor's load.
     */
    private static final BasicAttributeSensor<Integer> LOAD = new BasicAttributeSensor<Integer>(Integer.class, "test.load");

    private List<Venue> venues;

    @BeforeClass
    public void start() {
        startNetwork(ImmutableMap.of("initialNumVenuesPerLocation", 2), ImmutableMap.<String, Object>of());
        venues = network.getVenues();
    }

    /**
     * Thresholds are config keys named after the sensor: test.load.threshold.low and
     * test.load.threshold.high.
     */
    private static void setThresholds(Venue venue, double low, double high) {
        ((EntityLocal) venue).setConfig(new BasicConfigKey<Double>(Double.class, LOAD.getName() + ".threshold.low"), low);
        ((EntityLocal) venue).setConfig(new BasicConfigKey<Double>(Double.class, LOAD.getName() + ".threshold.high"), high);
    }

    @Test(priority = 1)
    public void loadBalancingMovesActorsOffLoadedVenueAndResizingGrowsTheCluster() throws Exception {
        final Venue loaded = venues.get(0);
        for (Venue venue : venues) setThresholds(venue, 0, 25);
        // Four actors at load 10 put 40 on one venue, above the high threshold of 25; moving two
        // leaves 20 on each, within range.
        for (int i = 0; i < 4; i++) {
            ActorRef ref = network.createActorInVenue(EchoActor.spec("busy" + i), loaded.getVenueId());
            ((EntityLocal) network.getActor(ref)).setAttribute(LOAD, 10);
        }
        network.createLoadBalancingPolicy(fixture.loc, LOAD);
        eventually("actors moved off the loaded venue", () -> loaded.getActorsGroup().getMembers().size() == 2
                && venues.get(1).getActorsGroup().getMembers().size() == 2);

        // The network has one venue cluster, for fixture.loc.
        final DynamicCluster cluster = Iterables.getOnlyElement(network.getVenueClusters());
        network.createResizingPolicy(fixture.loc);
        // At load 30 each actor alone exceeds 25 on any venue, so only more venues can relieve the
        // load and the cluster must grow past 2.
        for (int i = 0; i < 4; i++) {
            ((EntityLocal) actor("busy" + i)).setAttribute(LOAD, 30);
        }
        eventually("venue cluster grown", () -> cluster.getCurrentSize() > 2);
    }

    @Test(priority = 2)
    public void followTheSunMovesActorToWhereItsMessagesComeFrom() throws Exception {
        // Runs a venue runtime in-process and exposes its MBean on the fixture's JMX server, so
        // the network can register it by URL as an external venue.
        monterey.venue.Venue runtime = new monterey.venue.Venue(new VenueId("tokyo"), fixture.embeddedBrokerFactory);
        runtime.register(fixture.jmxService.getMBeanServer(), Venues.getVenueMBeanName("tokyo"));
        ExternalVenue tokyo = (ExternalVenue) network.registerVenue("tokyo", fixture.jmxService.getJmxServiceUrl(), null);
        tokyo.setLocation(fixture.loc2);
        Venue london = venues.get(0);
        // Source counting lets the target's usage show where its messages come from.
        london.setActorMetricsMessageSourceCountingEnablement(true);

        ActorRef source = network.createActorInVenue(EchoActor.spec("source"), "tokyo");
        final Actor target = network.getActor(network.createActorInVenue(EchoActor.spec("target"), london.getVenueId()));
        BasicAttributeSensor<Map> usage = new BasicAttributeSensor<Map>(Map.class, "test.usage");
        ((EntityLocal) target).addEnricher(new ActorAvgUsagePerSecEnricher(network, target, usage, 5000));
        network.createFollowTheSunPolicy(usage);

        long deadline = System.currentTimeMillis() + 20 * 1000;
        // Keeps traffic flowing until the policy moves target to tokyo or 20 s pass: source, in
        // tokyo, forwards each to:target:ping to target as ping.
        while (!"tokyo".equals(target.getAttribute(Actor.VENUE_ID)) && System.currentTimeMillis() < deadline) {
            prodder.sendTo(source, "to:target:ping");
            Thread.sleep(100);
        }
        assertEquals(target.getAttribute(Actor.VENUE_ID), "tokyo");
    }
}
