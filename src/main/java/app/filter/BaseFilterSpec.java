/*
 * Holds the two settings that filter specs share; the builders leave out the margin or counting
 * wrapper when the matching setting is 0.
 */
package app.filter;

public abstract class BaseFilterSpec implements FilterSpec {
    int additionalHeight;
    int minCount;


    public void setAdditionalHeight(int additionalHeight) {
        // Negative heights are rejected, while minCount has no such check.
        if (additionalHeight < 0) throw new IllegalArgumentException("additional height can't be negative");
        this.additionalHeight = additionalHeight;
    }

    public void setMinCount(int minCount) {
        this.minCount = minCount;
    }

}
