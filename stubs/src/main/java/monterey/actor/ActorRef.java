/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.actor;

import java.io.Serializable;

/** The address of an actor, by its id. */
public interface ActorRef extends Serializable {
    String getId();
}
