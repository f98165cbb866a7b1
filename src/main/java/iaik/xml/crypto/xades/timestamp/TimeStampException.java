package iaik.xml.crypto.xades.timestamp;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * A Time stamping generation related exception.
 * 
 */
public class TimeStampException extends Exception {

  /**
   * The serial version UID.
   */
  private static final long serialVersionUID = 426930244894296222L;
  
  /**
   * The cause.
   */
  private Throwable cause;

  /**
   * Creates a new instance of <code>TimeStampException</code>.
   */
  public TimeStampException() {
    super();
  }

  /**
   * Creates a new instance of <code>TimeStampException</code> with the
   * given message.
   * 
   * @param message
   *          error message.
   */
  public TimeStampException(String message) {
    super(message);
  }

  /**
   * Creates a new instance of <code>TimeStampException</code> with the
   * given message and cause.
   * 
   * @param message
   *          error message
   * @param cause
   *          The underlying cause of the exception.
   */
  public TimeStampException(String message, Throwable cause) {
    super(message);
    // The cause is held in its own field, so getCause and the printStackTrace overrides below are
    // what expose it; Throwable.initCause is never called.
    this.cause = cause;
  }

  /**
   * Creates a new instance of <code>TimeStampException</code> with given
   * cause.
   * 
   * @param cause
   *          The underlying cause of the exception.
   */
  public TimeStampException(Throwable cause) {
    // The message is copied from the cause so the exception shows something useful, and a null
    // cause yields a null message rather than a NullPointerException.
    super((cause != null) ? (cause.getMessage()) : null);
    this.cause = cause;
  }

  /**
   * Prints this <code>TimeStampException</code> and its backtrace to the
   * specified print writer.
   * 
   * @param s
   *          <code>PrintWriter</code> to use for output
   */
  public void printStackTrace(PrintWriter s) {
    super.printStackTrace(s);
    // The cause's trace is printed after this exception's own trace, so a null cause prints only
    // this exception.
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

  /**
   * Prints this <code>TimeStampException</code> and its backtrace to the
   * specified print stream.
   * 
   * @param s
   *          <code>PrintStream</code> to use for output
   */
  public void printStackTrace(PrintStream s) {
    super.printStackTrace(s);
    // The cause goes to the same stream as this exception, keeping both traces together in one
    // output.
    if (cause != null) {
      cause.printStackTrace(s);
    }
  }

  /**
   * Prints this <code>TimeStampException</code> and its backtrace to the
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
    // This returns the field set by the constructors, which is null for the no-argument and
    // message-only forms.
    return cause;
  }

}
