package app.resources;

/**
 * Named access to specific resource ids.
 *
 */
public abstract class ResourceIds {
  /**
   * Compile-time constants, so callers compile these values in directly.
   */
  public static final int idFirst = 2131231066;
  public static final int idSecond = 2131231407;
  public static final int idThird = 2131231618;
}
