/*
 * A plain holder of one TargetId, with no behaviour of its own.
 */
package ads.target;

public class TargetExtension {
    public TargetId targetId;
}
