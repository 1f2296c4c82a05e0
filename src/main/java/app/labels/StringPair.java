package app.labels;

/**
 * Mutable pair of strings; the constructor accepts null for either.
 */
public class StringPair {
    public String first;
    public String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }
}
