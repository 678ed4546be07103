package ads.target;

public class Target {
    public TargetId targetId;
}
