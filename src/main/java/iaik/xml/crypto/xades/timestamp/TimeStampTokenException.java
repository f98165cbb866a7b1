package iaik.xml.crypto.xades.timestamp;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * This is a time-stamp token related exception.
 * 
 */
public class TimeStampTokenException extends Exception {

  /**
   * The serial version UID
   */
  private static final long serialVersionUID = 1905935237923659713L;

  /**
   * The cause.
   */
  private Throwable cause;

  /**
   * Creates a new instance of <code>TimeStampTokenException</code>.
   */
  public TimeStampTokenException() {
    super();
  }

  /**
   * Creates a new instance of <code>TimeStampTokenException</code> with the
   * given message.
   * 
   * @param message
   *          error message.
   */
  public TimeStampTokenException(String message) {
    super(message);
  }

  /**
   * Creates a new instance of <code>TimeStampTokenException</code> with the
   * given message and cause.
   * 
   * @param message
   *          error message
   * @param cause
   *          The underlying cause of the exception.
   */
  public TimeStampTokenException(String message, Throwable cause) {
    super(message);
    // The cause is stored in a separate field rather than passed to the superclass, so the
    // overrides in this class are the only way it is reported.
    this.cause = cause;
  }

  /**
   * Creates a new instance of <code>TimeStampTokenException</code> with
   * given cause.
   * 
   * @param cause
   *          The underlying cause of the exception.
   */
  public TimeStampTokenException(Throwable cause) {
    // The message is copied from the cause when there is one, and a null cause gives a null
    // message instead of failing on the dereference.
    super((cause != null) ? (cause.getMessage()) : null);
    this.cause = cause;
  }

  /**
   * Prints this <code>TimeStampTokenException</code> and its backtrace to the
   * specified print writer.
   * 
   * @param s
   *          <code>PrintWriter</code> to use for output
   */
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    // The wrapped cause's trace follows this exception's trace, and nothing is added when the
    // cause is null.
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

  /**
   * Prints this <code>TimeStampTokenException</code> and its backtrace to the
   * specified print stream.
   * 
   * @param s
   *          <code>PrintStream</code> to use for output
   */
  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    // The cause is printed to the same stream so that both traces stay together.
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

  /**
   * Prints this <code>TimeStampTokenException</code> and its backtrace to the
   * standard error stream.
   */
  public void printStackTrace() {
    super.printStackTrace();
    if (cause != null) {
      cause.printStackTrace();
    }
  }

  /**
   * Gets the cause of this exception.
   * 
   * @return the cause or null if the cause is non existant or unknown.
   */
  public Throwable getCause() {
    // This returns the stored field, which stays null when the no-argument or message-only
    // constructor was used.
    return cause;
  }

}
