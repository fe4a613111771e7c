package app.shelf;

public abstract class SourceTypeSwitchMap {
    /**
     * Maps a SourceType ordinal to case label 1 or 2. Any other ordinal stays 0.
     */
    public static final int[] $SwitchMap$app$shelf$SourceType;

    static {
        int[] caseByOrdinal = new int[SourceType.values().length];
        try {
            caseByOrdinal[0] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            caseByOrdinal[1] = 2;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$app$shelf$SourceType = caseByOrdinal;
    }

}
