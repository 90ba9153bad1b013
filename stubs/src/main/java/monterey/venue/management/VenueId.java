/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management;

import java.io.Serializable;

public class VenueId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;

    public VenueId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override public boolean equals(Object o) {
        return o instanceof VenueId && id.equals(((VenueId) o).id);
    }

    @Override public int hashCode() {
        return id.hashCode();
    }

    @Override public String toString() {
        return id;
    }
}
