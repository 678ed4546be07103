package ad.controller;

public enum AgeRating2 {
  /**
   * Pass {@code 0} value.
   */
  UNSPECIFIED(0),
  /**
   * Pass {@code 1} value.
   */
  FALSE(1),
  /**
   * Pass {@code 2} value.
   */
  TRUE(2);

  /**
   * Equals each constant's ordinal: 0, 1, 2.
   */
  public final int value;

  private AgeRating2(int value) {
    this.value = value;
  }
}
