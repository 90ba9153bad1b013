/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

public class InvalidConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
