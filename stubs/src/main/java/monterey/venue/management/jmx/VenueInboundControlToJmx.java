/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management.jmx;

import monterey.actor.ActorRef;
import monterey.actor.ActorSpec;
import monterey.venue.management.BrokerId;
import monterey.venue.management.VenueId;

/** The control plane's commands to one venue, sent over JMX. */
public class VenueInboundControlToJmx {
    private final VenueId venueId;
    private final VenueControllerMBean venue;

    public VenueInboundControlToJmx(VenueId venueId, VenueControllerMBean venue) {
        this.venueId = venueId;
        this.venue = venue;
    }

    public VenueId getVenueId() {
        return venueId;
    }

    public void addBroker(BrokerId brokerId) {
        venue.addBroker(brokerId.getUrl());
    }

    public void setPrimaryBroker(BrokerId brokerId) {
        venue.usePrimaryBroker(brokerId.getUrl());
    }

    public void createActor(String strategy, ActorSpec spec) {
        venue.createActor(strategy, spec);
    }

    public byte[] suspendActor(ActorRef actorRef) {
        return venue.suspendActor(actorRef.getId());
    }

    public void resumeActor(ActorRef actorRef, byte[] state) {
        venue.resumeActor(actorRef.getId(), state);
    }

    public void terminateActor(ActorRef actorRef) {
        venue.terminateActor(actorRef.getId());
    }

    public void shutdown() {
        venue.shutdown();
    }
}
