package iaik.xml.crypto.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * General helpers.
 */
public class Utils {

  private Utils() {
  }

  /**
   * Returns a new list with the items of the given one, after checking that each item is of the
   * given type.
   *
   * @param list the list to copy
   * @param type the type every item must have
   * @param argName the argument name used in error messages
   * @param nullAllowed whether a null list is accepted (it gives an empty list)
   * @param emptyAllowed whether an empty list is accepted
   */
  public static List copyList(List list, Class type, String argName, boolean nullAllowed, boolean emptyAllowed) {
    if (list == null) {
      if (!nullAllowed) {
        throw new NullPointerException(argName + " cannot be null");
      }
      return new ArrayList();
    }
    if (list.isEmpty() && !emptyAllowed) {
      throw new IllegalArgumentException(argName + " cannot be empty");
    }
    List copy = new ArrayList(list.size());
    for (int i = 0; i < list.size(); i++) {
      Object o = list.get(i);
      if (!type.isInstance(o)) {
        throw new ClassCastException(argName + " must contain only " + type.getName() + " items, not " + o);
      }
      copy.add(o);
    }
    return copy;
  }
}
