/*
 * Tests whether a geographic point lies inside a shape.
 */
package app.overlay;

public interface TapChecker {
    boolean contains(double latitude, double longitude);
}
