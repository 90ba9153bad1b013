/*
 * Starts one network and runs five tests in priority order that share its state, so each test
 * depends on the ones before it. The venues list is read once at start and holds the three
 * original venues. The first test adds a fourth venue called external, the second stops venues[0]
 * and the third kills venues[1]. The fourth test therefore expects only venues[2] and external to
 * be running, and the last test stops the whole network.
 */
package monterey.brooklyn;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import brooklyn.entity.basic.Lifecycle;
import brooklyn.entity.trait.Startable;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.inmemory.InmemoryVenue;
import monterey.control.InvalidConfigurationException;
import monterey.control.ReconfigurationPolicy;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** Venues coming and going, in order: one registered, one stopped, one killed, then the network stopped. */
public class VenueLifecycleTest extends MontereyTestSupport {

    /**
     * Read once in start(), so index 0, 1 and 2 always refer to the three original venues; the
     * external venue is never in this list.
     */
    private List<Venue> venues;
    /**
     * Set by the priority 1 test and used by the priority 4 test; it stays null if the first test
     * fails before registering.
     */
    private Venue external;

    @BeforeClass
    public void start() {
        // Three venues per location; the first test's size check of 4 (three plus external) holds
        // only with a single location.
        startNetwork(ImmutableMap.of("initialNumVenuesPerLocation", 3), ImmutableMap.<String, Object>of());
        venues = network.getVenues();
    }

    @Test(priority = 1)
    public void registeredExternalVenueTakesActors() throws Exception {
        // The runtime venue is registered as an MBean in the fixture's server before registerVenue
        // is given that server's JMX URL.
        monterey.venue.Venue runtime = new monterey.venue.Venue(new VenueId("external"), fixture.embeddedBrokerFactory);
        runtime.register(fixture.jmxService.getMBeanServer(), Venues.getVenueMBeanName("external"));
        external = network.registerVenue("external", fixture.jmxService.getJmxServiceUrl(), null);
        assertEquals(network.getVenues().size(), 4);
        ActorRef ref = network.createActorInVenue(EchoActor.spec("outside"), "external");
        prodder.sendTo(ref, "hi");
        // Answers read "re:<actor id>:<message>:<count>"; the count is the actor's own message
        // number, here 1.
        assertAnswer("re:outside:hi:1");
    }

    @Test(priority = 2)
    public void stoppedVenueHandsItsActorsToOthers() throws Exception {
        Venue stopped = venues.get(0);
        ActorRef first = network.createActorInVenue(EchoActor.spec("s1"), stopped.getVenueId());
        ActorRef second = network.createActorInVenue(EchoActor.spec("s2"), stopped.getVenueId());
        prodder.sendTo(first, "before");
        assertAnswer("re:s1:before:1");
        // Built from UnserializableActor and marked MOVABLE, this actor cannot be moved out, so
        // the stop below must fail.
        ActorRef stuck = network.createActorInVenue(new ActorSpec(MontereyNetworkTest.UnserializableActor.class.getName(), null, null, null,
                ActorSpec.ActorMovability.MOVABLE).id("stuck"), stopped.getVenueId());
        // The failed stop leaves the venue serving its actors: stuck still answers, and s1's count
        // goes from 1 to 2.
        assertThrows(RuntimeException.class, stopped::stop);
        prodder.sendTo(stuck, "refused");
        prodder.sendTo(first, "refused");
        assertAnswer("re:stuck:refused:1");
        assertAnswer("re:s1:refused:2");
        // Ending stuck removes the only actor that blocked the stop, so the second stop succeeds.
        network.execActorTerminationTransition(stuck);
        stopped.stop();
        assertTrue(stopped.getAttribute(Venue.TERMINATED));
        for (ActorRef ref : ImmutableSet.of(first, second)) {
            assertTrue(network.getVenues().contains(network.getVenue(network.getActor(ref).getAttribute(Actor.VENUE_ID))));
            assertNotEquals(network.getActor(ref).getAttribute(Actor.VENUE_ID), stopped.getVenueId());
        }
        final VenueId current = new VenueId(network.getActor(first).getAttribute(Actor.VENUE_ID));
        // A migration into the stopped venue must throw and leave the actor where it is.
        assertThrows(RuntimeException.class, () -> network.execActorMigrationTransition(first, current, new VenueId(stopped.getVenueId())));
        assertEquals(network.getActor(first).getAttribute(Actor.VENUE_ID), current.getId());
        prodder.sendTo(first, "after");
        // The count 3 (before 1, refused 2, after 3) shows that s1's state came with it when it
        // was moved off the stopped venue.
        assertAnswer("re:s1:after:3");
    }

    @Test(priority = 3)
    public void killedVenueHasItsActorsMarkedFailed() throws Exception {
        InmemoryVenue killed = (InmemoryVenue) venues.get(1);
        network.rebind();
        final Actor victim = network.getActor(network.createActorInVenue(EchoActor.spec("victim"), killed.getVenueId()));
        assertTrue(victim.getAttribute(Startable.SERVICE_UP));
        killed.kill();
        // Killing is detected asynchronously, so both the venue and its actor are polled with
        // eventually.
        eventually("venue failed", () -> Boolean.TRUE.equals(killed.getAttribute(Venue.FAILED)));
        eventually("actor failed", () -> Boolean.FALSE.equals(victim.getAttribute(Startable.SERVICE_UP)));
    }

    @Test(priority = 4)
    public void reconfigurationSkipsVenuesNotRunningOrTerminating() {
        ReconfigurationPolicy policy = network.getMontereyEntityRegistry().getReconfigurationPolicy();
        ActorRef ref = network.createActor(EchoActor.spec("chooser"));
        VenueId remaining = new VenueId(venues.get(2).getVenueId());
        // After the two previous tests, these are the only venues expected to be running.
        Set<VenueId> running = ImmutableSet.of(remaining, new VenueId("external"));
        for (int i = 0; i < 4; i++) {
            // Four draws in a row must all land in a running venue, never in the stopped or killed
            // one.
            assertTrue(running.contains(policy.chooseVenueForNewActor(ref)));
        }
        // With external planned terminating, remaining is the only venue left that can take an
        // actor.
        external.getVenueLockManager().setPlannedTerminating();
        // Moving away from stopped venues[0] can only go to remaining.
        assertEquals(policy.chooseNewVenue(ref, new VenueId(venues.get(0).getVenueId())), remaining);
        // Moving away from remaining leaves no candidate, so the policy throws.
        assertThrows(InvalidConfigurationException.class, () -> policy.chooseNewVenue(ref, remaining));
    }

    @Test(priority = 5)
    public void stopsTheNetwork() {
        network.stop();
        assertEquals(network.getAttribute(MontereyNetwork.NETWORK_STATUS), "STOPPED");
        assertEquals(network.getAttribute(MontereyNetwork.SERVICE_STATE), Lifecycle.STOPPED);
        // Stopping the network forgets every actor still known, including victim, s1, s2 and
        // chooser.
        assertTrue(network.getMontereyEntityRegistry().lookupAllActorRefs().isEmpty());
        assertFalse(network.getAttribute(MontereyNetwork.SERVICE_UP));
    }
}
