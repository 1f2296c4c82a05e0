/*
 * Tests whether a geographic point counts as near something.
 */
package app.overlay;

public interface NearChecker {
    boolean isNear(double latitude, double longitude);
}
