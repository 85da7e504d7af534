package hr.fer.zpm.common;

/**
 * Iznimka aplikacije; uzrok se pamti kao sljedeća iznimka u lancu.
 */
public class CustomException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * This is kept apart from getCause(), so standard stack traces don't show it. Read it with
	 * getNextException().
	 */
	private Exception nextException;

	public CustomException(String message) {
		super(message);
	}

	public Exception getNextException() {
		return nextException;
	}

	public void setNextException(Exception nextException) {
		this.nextException = nextException;
	}
}
