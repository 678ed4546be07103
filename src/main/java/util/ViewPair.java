package util;

/** Two values kept together, such as a button kind and its view. */
public class ViewPair<F, S> {
    /**
     * There is no equals or hashCode, so two pairs compare by identity.
     */
    public final F first;
    public final S second;

    public ViewPair(F first, S second) {
        this.first = first;
        this.second = second;
    }

    public static <F, S> ViewPair<F, S> of(F first, S second) {
        return new ViewPair<>(first, second);
    }
}
