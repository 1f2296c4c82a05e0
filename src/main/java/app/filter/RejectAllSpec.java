/*
 * Spec whose two builders both return a filter that rejects every bar, so its height and count
 * settings have no effect.
 */
package app.filter;

public class RejectAllSpec extends BaseFilterSpec implements FilterSpec {
    @Override
    public Filter2 buildWithoutCount() {
        return new RejectAllFilter();
    }

    @Override
    public Filter2 buildWithCount() {
        return new RejectAllFilter();
    }
}
