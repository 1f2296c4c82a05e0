/*
 * Kinds of overlay a map can show; traffic is the only one.
 */
package app.map2;

public enum OverlayType {
    TRAFFIC
}
