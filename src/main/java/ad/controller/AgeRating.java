/*
 * Lists age rating levels, each paired with an int code from 0 to 4 in declaration order.
 */
package ad.controller;

public enum AgeRating {
    UNSPECIFIED(0),
    ALL_AGE(1),
    AGE_13_AND_OVER(2),
    AGE_15_AND_OVER(3),
    AGE_18_AND_OVER(4);
    
    public final int minAge;

    AgeRating(int minAge) {
        this.minAge = minAge;
    }
}
