/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management.jmx;

import java.util.Set;

import monterey.actor.ActorSpec;

/**
 * JMX face of a venue. Notifications: {@link #METRICS_VENUE} (VenueMetrics as CompositeData),
 * {@link #METRICS_ACTORS} (TabularData, a row per actor), {@link #REQUEST_NEW_ACTOR} (the ActorSpec)
 * and {@link #VENUE_TERMINATED}.
 */
public interface VenueControllerMBean {
    String METRICS_VENUE = "monterey.event.metrics.venue";
    String METRICS_ACTORS = "monterey.event.metrics.actors";
    String REQUEST_NEW_ACTOR = "monterey.event.requestNewActor";
    String VENUE_TERMINATED = "monterey.event.venue.terminated";

    String getVenueId();

    Set<String> getBrokerUrls();

    String getPrimaryBrokerUrl();

    int getMetricsNotificationPeriod();

    /** Period in ms between metric notifications; <= 0 sends none. */
    void setMetricsNotificationPeriod(int periodMillis);

    boolean isActorMetricsMessageSourceCountingEnablement();

    void setActorMetricsMessageSourceCountingEnablement(boolean enabled);

    void addBroker(String brokerUrl);

    void usePrimaryBroker(String brokerUrl);

    void createActor(String strategy, ActorSpec spec);

    /** Stops delivery to the actor (its messages wait in the brokers) and returns its state. */
    byte[] suspendActor(String actorId);

    void resumeActor(String actorId, byte[] state);

    void terminateActor(String actorId);

    /** Ends the venue cleanly. */
    void shutdown();
}
