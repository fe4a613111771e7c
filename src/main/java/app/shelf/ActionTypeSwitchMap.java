package app.shelf;

public abstract class ActionTypeSwitchMap {
    /**
     * Maps an ActionType ordinal to case label 1 or 2. Any other ordinal stays 0.
     */
    public static final int[] $SwitchMap$app$shelf$ActionType;

    static {
        int[] iArr = new int[ActionType.values().length];
        try {
            iArr[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            iArr[1] = 2;
        } catch (NoSuchFieldError e2) {
        }
        $SwitchMap$app$shelf$ActionType = iArr;
    }

}
