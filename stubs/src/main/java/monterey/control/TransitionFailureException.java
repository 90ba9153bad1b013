/* Stand-in for the outside control plane (no registry serves it): written from this project's callers. */
package monterey.control;

public class TransitionFailureException extends Exception {
    private static final long serialVersionUID = 1L;

    public TransitionFailureException(String message, Throwable cause) {
        super(message, cause);
    }
}
