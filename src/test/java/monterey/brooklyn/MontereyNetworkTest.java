/*
 * Integration tests against one in-memory network, started once per class with one broker and two
 * venues. It has an Echo actor type configured with a=1 and b=2, and one initial actor with id
 * initial. Tests share the network, so each uses its own actor ids and checks only states its own
 * actions produce. Asynchronous effects are polled with eventually, and replies are read from the
 * shared prodder. EchoActor's replies carry a per-actor message count, which shows whether state
 * survived a move.
 */
package monterey.brooklyn;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import brooklyn.entity.Entity;
import brooklyn.entity.basic.Lifecycle;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import groovy.lang.MissingMethodException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.brooklyn.inmemory.InmemoryVenue;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

/** The jobs of a running network of one broker and two venues, shared by the tests. */
public class MontereyNetworkTest extends MontereyTestSupport {

    private static final String ECHO = EchoActor.class.getName();

    private List<Venue> venues;

    @BeforeClass
    public void start() {
        // Two venues per location give the round-robin and move tests somewhere to go; the
        // descriptor calls actorTypes(...) and initialActors(...) on the network's config
        // delegate.
        startNetwork(ImmutableMap.of("initialNumVenuesPerLocation", 2), ImmutableMap.of(
                "actorTypes", ImmutableMap.of(ECHO, ImmutableMap.of("config", ImmutableMap.of("a", 1, "b", 2))),
                "initialActors", ImmutableList.of(ImmutableMap.of("type", ECHO, "actorId", "initial"))));
        venues = network.getVenues();
    }

    /**
     * Reads the actor entity's VENUE_ID sensor, which placements and moves update.
     */
    private String venueIdOf(ActorRef ref) {
        return network.getActor(ref).getAttribute(Actor.VENUE_ID);
    }

    @Test
    public void startsBrokersVenuesAndInitialActors() throws Exception {
        assertEquals(network.getAttribute(MontereyNetwork.NETWORK_STATUS), "RUNNING");
        assertEquals(network.getAttribute(MontereyNetwork.SERVICE_STATE), Lifecycle.RUNNING);
        assertEquals(network.getBrokers().size(), 1);
        assertEquals(venues.size(), 2);
        assertEquals(network.getAttribute(MontereyNetwork.BROKER_WRAPPERS).getChildren().size(), 1);
        // The single broker's id is built from its URL.
        assertEquals(network.getMontereyEntityRegistry().lookupAllBrokerIds(), ImmutableSet.of(new BrokerId(fixture.getAnyBrokerUrl())));
        assertTrue(network.getAttribute(MontereyNetwork.REGISTERED_ACTOR_TYPES).containsKey(ECHO));
        assertNotNull(actor("initial").getAttribute(Actor.VENUE_ID));
        for (final Venue venue : venues) {
            // Broker URLs reach venues asynchronously, hence the polling.
            eventually("broker urls of " + venue, () -> ImmutableList.of(fixture.getAnyBrokerUrl()).equals(
                    ImmutableList.copyOf(venue.getAttribute(Venue.BROKER_URLS))));
        }
    }

    @Test
    public void createsActorsRoundRobinWithTypeConfigAndRefusesDuplicates() {
        // The spec's b=3 overrides the type's b=2 while a=1 is inherited, giving the {a=1, b=3}
        // asserted below.
        ActorRef first = network.createActor(new ActorSpec(ECHO, "First", null, ImmutableMap.<String, Object>of("b", 3), ActorSpec.ActorMovability.MOVABLE).id("rr1"));
        ActorRef second = network.createActor(EchoActor.spec("rr2"));
        // Two creations in a row must land on different venues under round robin.
        assertNotEquals(venueIdOf(first), venueIdOf(second));
        assertEquals(network.getActor(first).getConfig(Actor.ACTOR_SPEC.getConfigKey()).getConfiguration(), ImmutableMap.of("a", 1, "b", 3));
        // Reusing id rr1 must be refused with an IllegalArgumentException at the root.
        assertRefused(() -> network.createActor(EchoActor.spec("rr1")));
    }

    @Test
    public void concurrentCreationsOfOneIdMakeOneActor() throws Exception {
        // The barrier releases both threads together, so the two getOrCreateActor calls overlap.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        Callable<ActorRef> create = () -> {
            barrier.await();
            return network.getOrCreateActor(EchoActor.spec("twin"));
        };
        ExecutorService executor = Executors.newFixedThreadPool(2);
        try {
            List<Future<ActorRef>> refs = executor.invokeAll(ImmutableList.of(create, create));
            assertEquals(refs.get(0).get(), refs.get(1).get());
        } finally {
            executor.shutdown();
        }
        // A lookup by ref would return one entity even if two existed, so group members are
        // counted by id to detect a duplicate.
        int twins = 0;
        for (Entity member : network.getActorsGroup().getMembers()) {
            if ("twin".equals(((Actor) member).getActorId())) twins++;
        }
        assertEquals(twins, 1);
        assertNotNull(venueIdOf(actor("twin").getActorRef()));
    }

    @Test
    public void createsInVenueAndReturnsExistingActors() {
        String venue0 = venues.get(0).getVenueId();
        String venue1 = venues.get(1).getVenueId();
        ActorRef ref = network.createActorInVenue(EchoActor.spec("placed"), venue1);
        assertEquals(venueIdOf(ref), venue1);
        // getOrCreate with an existing id returns the existing ref and does not move the actor to
        // the requested venue.
        assertEquals(network.getOrCreateActor(EchoActor.spec("placed")), ref);
        assertEquals(network.getOrCreateActorInVenue(EchoActor.spec("placed"), venue0), ref);
        assertEquals(venueIdOf(ref), venue1);
        assertEquals(venueIdOf(network.getOrCreateActorInVenue(EchoActor.spec("fresh"), venue0)), venue0);
        // A spec without an id is refused.
        assertRefused(() -> network.getOrCreateActor(new ActorSpec(ECHO, null, null, null, ActorSpec.ActorMovability.MOVABLE)));
        // An unknown venue id fails, and the failed attempt leaves id homeless free for the next
        // call.
        assertThrows(RuntimeException.class, () -> network.createActorInVenue(EchoActor.spec("homeless"), "nowhere"));
        assertEquals(venueIdOf(network.createActorInVenue(EchoActor.spec("homeless"), venue0)), venue0);
    }

    @Test
    public void prodderGetsAnswersAndOtherProddersReachActors() throws Exception {
        final ActorRef ref = network.createActor(EchoActor.spec("echo"));
        prodder.sendTo(ref, "hello");
        prodder.sendTo(ref, "again");
        // Counts 1 then 2 show EchoActor's received counter rising per message.
        assertAnswer("re:echo:hello:1");
        assertAnswer("re:echo:again:2");
        // These two senders only add to the received count: 2 earlier messages plus these 2 give
        // the 4 awaited below.
        network.createNoApiActorProdder().sendTo(ref, "plain");
        fixture.newProdder().sendTo(ref, "fixture");
        eventually("four messages received", () -> Long.valueOf(4).equals(network.getActor(ref).getAttribute(Actor.MESSAGES_RECEIVED)));
    }

    @Test
    public void movedActorKeepsStateAndReceivesMessages() throws Exception {
        final Venue from = venues.get(0);
        final Venue to = venues.get(1);
        ActorRef ref = network.createActorInVenue(EchoActor.spec("mover"), from.getVenueId());
        prodder.sendTo(ref, "one");
        assertAnswer("re:mover:one:1");

        final Actor mover = network.getActor(ref);
        // The entity's VENUE_ID and CONTAINER are checked right after move returns, while group
        // membership is polled because it follows asynchronously.
        mover.move(to);
        assertEquals(mover.getAttribute(Actor.VENUE_ID), to.getVenueId());
        assertEquals(mover.getAttribute(Actor.CONTAINER), to);
        eventually("venue groups follow", () -> to.getActorsGroup().hasMember(mover) && !from.getActorsGroup().hasMember(mover));
        prodder.sendTo(ref, "two");
        // Count 2 shows the actor's state moved with it.
        assertAnswer("re:mover:two:2");

        // Moves it back through the network-level transition; count 3 afterwards again shows the
        // state was kept.
        network.execActorMigrationTransition(ref, new VenueId(to.getVenueId()), new VenueId(from.getVenueId()));
        assertEquals(mover.getAttribute(Actor.VENUE_ID), from.getVenueId());
        prodder.sendTo(ref, "three");
        assertAnswer("re:mover:three:3");

        // The failed move of an actor with unserializable state must leave it working in its
        // original venue with its count at 1.
        ActorRef stuck = network.createActorInVenue(new ActorSpec(UnserializableActor.class.getName(), null, null, null,
                ActorSpec.ActorMovability.MOVABLE).id("stuck"), from.getVenueId());
        assertThrows(RuntimeException.class, () -> network.getActor(stuck).move(to));
        assertEquals(venueIdOf(stuck), from.getVenueId());
        prodder.sendTo(stuck, "still");
        assertAnswer("re:stuck:still:1");
    }

    /** Serializable, but its state is not. */
    public static class UnserializableActor extends EchoActor {
        /**
         * A plain Object is not Serializable, so serializing this actor fails.
         */
        private final Object state = new Object();
    }

    @Test
    public void terminatedActorLeavesVenueAndRegistry() throws Exception {
        final ActorRef ref = network.createActor(EchoActor.spec("doomed"));
        Actor doomed = network.getActor(ref);
        // Captured before termination, which clears VENUE_ID.
        InmemoryVenue venue = (InmemoryVenue) network.getVenue(doomed.getAttribute(Actor.VENUE_ID));
        network.execActorTerminationTransition(ref);
        assertNull(network.getActor(ref));
        assertNull(doomed.getAttribute(Actor.VENUE_ID));
        // The venue runtime no longer knows the actor, so terminating it again is refused.
        assertThrows(IllegalArgumentException.class, () -> venue.getVenue().terminateActor(ref.getId()));
        eventually("actor left the network", () -> !network.getActorsGroup().hasMember(doomed));
        // Rebind rebuilds the registry from entities, and the terminated actor must not reappear.
        network.rebind();
        assertNull(network.getActor(ref));
    }

    @Test
    public void venueMetricsFollowTrafficAndSettings() throws Exception {
        final Venue venue = venues.get(1);
        final ActorRef ref = network.createActorInVenue(EchoActor.spec("counted"), venue.getVenueId());
        final Actor counted = network.getActor(ref);
        // Waits until NUM_ACTORS matches the registry count, so the baseline totals read next
        // already include this actor.
        eventually("actor counted in venue", () -> Integer.valueOf(numActorsIn(venue)).equals(venue.getAttribute(Venue.NUM_ACTORS)));
        final long received = venue.getAttribute(Venue.TOTAL_MESSAGES_RECEIVED);
        final long sent = venue.getAttribute(Venue.TOTAL_MESSAGES_SENT);

        prodder.sendTo(ref, "uncounted");
        eventually("one message", () -> Long.valueOf(1).equals(counted.getAttribute(Actor.MESSAGES_RECEIVED)));
        // Source counts stay null while source counting is off.
        assertNull(counted.getAttribute(Actor.MESSAGE_SOURCE_COUNTS));

        venue.setActorMetricsMessageSourceCountingEnablement(true);
        assertTrue(venue.getAttribute(Venue.ACTOR_METRICS_MESSAGE_SOURCE_COUNTING_ENABLEMENT));
        prodder.sendTo(ref, "a");
        prodder.sendTo(ref, "b");
        // Only a and b are counted by source, because counting was switched on after the first
        // message; the key is the prodder's address.
        eventually("source counts", () -> ImmutableMap.of(prodder.getActorRef(), 2L).equals(counted.getAttribute(Actor.MESSAGE_SOURCE_COUNTS)));
        // Three messages since the baseline (uncounted, a, b), each echoed back, so received and
        // sent both rise by 3.
        eventually("venue totals", () -> Long.valueOf(received + 3).equals(venue.getAttribute(Venue.TOTAL_MESSAGES_RECEIVED))
                && Long.valueOf(sent + 3).equals(venue.getAttribute(Venue.TOTAL_MESSAGES_SENT)));

        // With period 0 no metrics are reported: the reply proves message 4 arrived, yet after 1.5
        // s the sensor still shows 3. Restoring 500 ms lets 4 appear.
        venue.setMetricsNotificationPeriod(0);
        assertEquals(venue.getAttribute(Venue.METRICS_NOTIFICATION_PERIOD), Integer.valueOf(0));
        prodder.sendTo(ref, "unreported");
        assertAnswer("re:counted:unreported:4");
        Thread.sleep(1500);
        assertEquals(counted.getAttribute(Actor.MESSAGES_RECEIVED), Long.valueOf(3));
        venue.setMetricsNotificationPeriod(500);
        eventually("reported again", () -> Long.valueOf(4).equals(counted.getAttribute(Actor.MESSAGES_RECEIVED)));
    }

    /**
     * Counts registry actors whose VENUE_ID names this venue; used as the expected NUM_ACTORS.
     */
    private int numActorsIn(Venue venue) {
        int result = 0;
        for (Actor actor : network.getMontereyEntityRegistry().lookupAllActors().values()) {
            if (venue.getVenueId().equals(actor.getAttribute(Actor.VENUE_ID))) result++;
        }
        return result;
    }

    @Test
    public void actorRequestForNewActorCreatesIt() throws Exception {
        ActorRef ref = network.createActor(EchoActor.spec("parent"));
        prodder.sendTo(ref, "spawn:child");
        // The child appears asynchronously after EchoActor handles spawn:child.
        eventually("child created", () -> actor("child") != null && actor("child").getAttribute(Actor.VENUE_ID) != null);
    }

    @Test
    public void querierLooksUpActorsAndVenues() {
        MontereyNetworkQuerier querier = new MontereyNetworkQuerier(network);
        Map<Actor, Venue> venueOfActors = querier.lookupVenueOfAllActors();
        assertEquals(venueOfActors.keySet(), ImmutableSet.copyOf(network.getMontereyEntityRegistry().lookupAllActors().values()));
        for (Map.Entry<Actor, Venue> entry : venueOfActors.entrySet()) {
            assertEquals(entry.getValue(), network.getVenue(entry.getKey().getAttribute(Actor.VENUE_ID)));
        }
        // Both venues sit in the fixture's single location.
        assertEquals(querier.lookupLocationOfAllVenues(), ImmutableMap.of(venues.get(0), fixture.loc, venues.get(1), fixture.loc));
        // Filters to actors in venue 0: at least one must match, and every value must be that
        // venue's id.
        Map<Actor, Object> venueIds = querier.lookupAttributeOfAllActors(Actor.VENUE_ID.getName(),
                EntityPredicates.actorInVenue(venues.get(0).getVenueId()));
        assertFalse(venueIds.isEmpty());
        assertEquals(ImmutableSet.copyOf(venueIds.values()), ImmutableSet.of(venues.get(0).getVenueId()));
        for (Map.Entry<ActorRef, Map<ActorRef, Object>> bySource : querier.lookupActorUsageBySource(Actor.MESSAGE_SOURCE_COUNTS.getName()).entrySet()) {
            assertEquals(ImmutableSet.copyOf(bySource.getValue().values()), ImmutableSet.of(bySource.getKey()));
        }
    }

    @Test
    public void rebindRebuildsTheRegistry() {
        // The old registry is kept to show that rebind replaces it: an actor created afterwards is
        // known only to the new instance.
        MontereyEntityRegistry before = network.getMontereyEntityRegistry();
        network.rebind();
        MontereyEntityRegistry after = network.getMontereyEntityRegistry();
        assertEquals(after.lookupAllActors(), before.lookupAllActors());
        assertEquals(ImmutableSet.copyOf(after.lookupAllVenueIds()), ImmutableSet.copyOf(before.lookupAllVenueIds()));
        assertEquals(after.lookupAllBrokerIds(), before.lookupAllBrokerIds());
        ActorRef created = network.createActor(EchoActor.spec("rebound"));
        assertNotNull(after.lookupActor(created));
        assertNull(before.lookupActor(created));
    }

    @Test
    public void descriptorWithUnknownFlagIsRefused() {
        // Groovy raises MissingMethodException when the descriptor closure calls noSuchFlag on its
        // delegate.
        assertThrows(MissingMethodException.class, () -> MontereyConfig.createNetwork(ImmutableMap.of(), fixture.app,
                descriptor(ImmutableMap.of("noSuchFlag", 1))));
    }

    @Test
    public void unknownBrokerTypeIsRefused() {
        assertRefused(() -> network.newJmsAdmin("unknown", new VenueId("v"), ImmutableMap.<String, String>of()));
    }
}
