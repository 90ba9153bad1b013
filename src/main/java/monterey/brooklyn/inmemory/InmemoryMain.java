/*
 * Command-line entry point for an in-JVM network built through InmemoryFixture. It parses the
 * arguments into initial actors, starts the network with two venues per location, and prints the
 * network status, each venue's SERVICE_UP and each actor's VENUE_ID. It always shuts the fixture
 * down, then exits with 0, or with 1 if any step threw.
 */
package monterey.brooklyn.inmemory;

import brooklyn.entity.Entity;
import brooklyn.util.MutableMap;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import groovy.lang.Closure;
import groovy.lang.GroovyObject;

import java.util.List;
import java.util.Map;

import monterey.brooklyn.Actor;
import monterey.brooklyn.MontereyNetwork;
import monterey.brooklyn.Venue;

/**
 * Starts a network of one broker and two venues in this JVM, with an initial actor for each pair
 * of arguments (actor class name, actor id); prints the network, then shuts it down.
 */
public class InmemoryMain {

    public static void main(String[] args) throws Exception {
        final List<Map<String, ?>> initialActors = Lists.newArrayList();
        // Arguments are read in pairs, and an odd trailing argument is ignored; for example, A a1
        // B gives one actor, a1 of class A.
        for (int i = 0; i + 1 < args.length; i += 2) {
            initialActors.add(ImmutableMap.of("type", args[i], "actorId", args[i + 1]));
        }
        InmemoryFixture fixture = new InmemoryFixture();
        int status = 0;
        fixture.setup();
        try {
            // The closure calls initialActors(list) on its delegate, the form a descriptor closure
            // takes for MontereyConfig.
            fixture.startMonterey(MutableMap.of("initialNumVenuesPerLocation", 2), new Closure<Void>(null) {
                public void doCall() {
                    ((GroovyObject) getDelegate()).invokeMethod("initialActors", new Object[] {initialActors});
                }
            });
            MontereyNetwork network = fixture.montereyNetwork;
            System.out.println("Network status: " + network.getAttribute(MontereyNetwork.NETWORK_STATUS));
            for (Venue venue : network.getVenues()) {
                System.out.println("Venue " + venue.getVenueId() + ", up: " + venue.getAttribute(Venue.SERVICE_UP));
            }
            for (Entity actor : network.getActorsGroup().getMembers()) {
                System.out.println("Actor " + ((Actor) actor).getActorId() + " in venue " + actor.getAttribute(Actor.VENUE_ID));
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 1;
        } finally {
            // Runs whether or not start-up failed, so the fixture is torn down before System.exit
            // ends the JVM.
            fixture.shutdown();
        }
        System.exit(status);
    }
}
