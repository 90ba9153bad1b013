/* Stand-in for the outside actor runtime (no registry serves it): written from this project's callers. */
package monterey.actor;

import java.io.Serializable;
import java.util.Map;

import com.google.common.base.Objects;

public class ActorSpec implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ActorMovability { MOVABLE, IMMOVABLE }

    private final String type;
    private final String displayName;
    private final String description;
    private final Map<String, Object> configuration;
    private final ActorMovability movability;
    private String id;

    public ActorSpec(String type, String displayName, String description, Map<String, Object> configuration, ActorMovability movability) {
        this.type = type;
        this.displayName = displayName;
        this.description = description;
        this.configuration = configuration;
        this.movability = movability;
    }

    public String getType() { return type; }
    public String getDisplayName() { return displayName; }
    public String getDescription() { return description; }
    public Map<String, Object> getConfiguration() { return configuration; }
    public ActorMovability getMovability() { return movability; }
    public boolean hasId() { return id != null; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public ActorSpec id(String id) {
        setId(id);
        return this;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof ActorSpec)) return false;
        ActorSpec other = (ActorSpec) o;
        return Objects.equal(type, other.type) && Objects.equal(displayName, other.displayName)
                && Objects.equal(description, other.description) && Objects.equal(configuration, other.configuration)
                && movability == other.movability && Objects.equal(id, other.id);
    }

    @Override public int hashCode() {
        return Objects.hashCode(type, displayName, description, configuration, movability, id);
    }

    @Override public String toString() {
        return Objects.toStringHelper(this).add("type", type).add("id", id).toString();
    }
}
