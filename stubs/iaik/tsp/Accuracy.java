// Stand-in for the maker's iaik.tsp library: the accuracy of a time-stamp.
package iaik.tsp;

import org.bouncycastle.tsp.GenTimeAccuracy;

/**
 * The accuracy of a time-stamp; absent parts are 0.
 */
public class Accuracy {

  private final GenTimeAccuracy accuracy_;

  Accuracy(GenTimeAccuracy accuracy) {
    accuracy_ = accuracy;
  }

  public int getSeconds() {
    return accuracy_.getSeconds();
  }

  public int getMillis() {
    return accuracy_.getMillis();
  }

  public int getMicros() {
    return accuracy_.getMicros();
  }

  public String toString() {
    return getSeconds() + " s, " + getMillis() + " ms, " + getMicros() + " us";
  }
}
