/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.venue.management;

import java.io.Serializable;

public class BrokerId implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String url;

    public BrokerId(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override public boolean equals(Object o) {
        return o instanceof BrokerId && url.equals(((BrokerId) o).url);
    }

    @Override public int hashCode() {
        return url.hashCode();
    }

    @Override public String toString() {
        return url;
    }
}
