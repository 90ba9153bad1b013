/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management;

public enum ActorMigrationMode {
    USE_DURABLE_SUBSCRIPTION,
    USE_BROKER_WITH_ATOMIC_SUBSCRIBER_SWITCH
}
