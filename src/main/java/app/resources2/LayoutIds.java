package app.resources2;

/**
 * Abstract so it cannot be instantiated; it only holds a constant.
 */
public abstract class LayoutIds {
    // Идентификатор ресурса в виде числа
    public static final int layoutId = 2130904048;
}
