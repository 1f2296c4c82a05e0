/*
 * Gesture states used by the drag helpers: idle, translate, or reshape.
 */
package app.map;

public enum DragMode {
    NORMAL,
    MOVE,
    RESIZE
}
