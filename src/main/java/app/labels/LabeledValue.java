package app.labels;

public class LabeledValue {
    public String label;
    public Object value;

    public LabeledValue(String label, Object value) {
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
