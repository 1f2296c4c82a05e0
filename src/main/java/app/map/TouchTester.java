/*
 * Pair of coordinate hit tests that is handed to the map's touch listener.
 */
package app.map;

public interface TouchTester {
    boolean contains2(double d, double d2);

    boolean isNear(double d, double d2);
}
