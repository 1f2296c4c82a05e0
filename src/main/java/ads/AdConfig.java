package ads;

/**
 * The ad set-up a screen gives for its drawer; a screen without one gives null.
 */
public class AdConfig {
}
