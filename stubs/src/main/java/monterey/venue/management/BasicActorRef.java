/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management;

import monterey.actor.ActorRef;

public class BasicActorRef implements ActorRef {
    private static final long serialVersionUID = 1L;

    private final String id;

    public BasicActorRef(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override public boolean equals(Object o) {
        return o instanceof BasicActorRef && id.equals(((BasicActorRef) o).id);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return id;
    }
}
