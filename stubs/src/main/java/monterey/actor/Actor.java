/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.actor;

/**
 * What an actor class implements. The venue makes it by class name (no-arg constructor), calls
 * init when the actor starts in a venue (first, and again after each move), then hands it each
 * message with the sender (null when the sender has no address). State kept in serializable
 * fields moves with the actor.
 */
public interface Actor {
    void init(ActorContext context);

    void onMessage(Object message, ActorRef sender);
}
