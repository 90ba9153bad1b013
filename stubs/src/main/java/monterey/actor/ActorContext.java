/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.actor;

/** What the venue gives an actor: its own address, sending, and asking for a new actor. */
public interface ActorContext {
    ActorRef getSelf();

    void sendTo(ActorRef target, Object message);

    /** Asks the network for a new actor; a spec without id gets a random one. */
    ActorRef newActor(ActorSpec spec);
}
