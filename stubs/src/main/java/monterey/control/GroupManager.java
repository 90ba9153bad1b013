/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

/** A named group (all venues, all brokers), locked while its membership changes. */
public class GroupManager {
    private final String name;
    private final TransitionLock mutex;

    public GroupManager(String name) {
        this.name = name;
        this.mutex = new TransitionLock(this);
    }

    public TransitionLock mutex() {
        return mutex;
    }

    @Override public String toString() {
        return "GroupManager(" + name + ")";
    }
}
