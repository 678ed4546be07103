// Stand-in for Google Play Core (com.google.android.play.core.review): the token of one review
// flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
