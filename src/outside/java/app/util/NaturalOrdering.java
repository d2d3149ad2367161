/*
 * Comparator that orders values by their own compareTo after i_2.e checks each argument;
 * reversed() returns the shared ReverseOrdering instance.
 */
package app.util;

import java.util.Comparator;

import u4.i_2;

final class NaturalOrdering implements Comparator<Comparable<Object>> {
  public static final NaturalOrdering INSTANCE = new NaturalOrdering();

  private NaturalOrdering() {}

  @Override
  public int compare(Comparable<Object> a, Comparable<Object> b) {
    i_2.e(a, "a");
    i_2.e(b, "b");
    return a.compareTo(b);
  }

  @Override
  public final Comparator<Comparable<Object>> reversed() {
    return ReverseOrdering.INSTANCE;
  }
}
