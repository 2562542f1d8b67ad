/*
 * Declares one public constant integer, _all, set to zero.
 */
package zddz.smarttravel;

public class BR {
  public static final int _all = 0;
}
