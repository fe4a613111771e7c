package app.shelf;

public abstract class ActionTypeSwitchMap {
    /**
     * Maps an ActionType ordinal to case label 1 or 2. Any other ordinal stays 0.
     */
    public static final int[] $SwitchMap$app$shelf$SourceType;

    static {
        int[] iArr = new int[SourceType.values().length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        $SwitchMap$app$shelf$SourceType = iArr;
    }

}
