package app.labels;

public class LabeledValue<T> {
    public String label;
    public T value;

    public LabeledValue(String label, T value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public String toString() {
        // A null or empty label falls back to the value; a null value prints as "null".
        if (label == null || label.length() == 0) {
            return value + "";
        }
        return label;
    }
}
