package app.resources2;

public abstract class DimenIds {
    // Идентификаторы ресурсов в виде чисел
    public static final int firstId = 2131099805;
    /**
     * Consecutive values: secondId is firstId plus one, and thirdId is secondId plus one.
     */
    public static final int secondId = 2131099806;
    public static final int thirdId = 2131099807;
}
