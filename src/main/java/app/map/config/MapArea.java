package app.map.config;

/**
 * A region on the map that the app keeps or sends to the server.
 */
public abstract class MapArea {
}
