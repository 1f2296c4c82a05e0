package ads;

/**
 * How far the ads of the running app have come.
 */
public enum AdState {
	NOT_STARTED, LOADING, LOADED, FAILED
}
