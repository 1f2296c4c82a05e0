package app.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TemplateFormat {

    public static String formatTemplate(String template, Object... args) {
        // replace every argument by its string form, guarding against failing toString()
        for (int i = 0; i < args.length; i++) {
            // This overwrites the caller's slots when an array is passed directly.
            args[i] = lenientToString(args[i]);
        }

        // start substituting the arguments into the '%s' placeholders
        StringBuilder builder = new StringBuilder(template.length() + 16 * args.length);
        // Only %s is replaced, left to right: ("%s of %s", 1) gives "1 of %s", and ("x=%s", 1, 2,
        // 3) gives "x=1 [2, 3]".
        int templateStart = 0;
        int i = 0;
        while (i < args.length) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            builder.append(template, templateStart, placeholderStart);
            builder.append(args[i++]);
            templateStart = placeholderStart + 2;
        }
        builder.append(template, templateStart, template.length());

        // if we run out of placeholders, append the extra args in square braces
        if (i < args.length) {
            builder.append(" [");
            builder.append(args[i++]);
            while (i < args.length) {
                builder.append(", ");
                builder.append(args[i++]);
            }
            builder.append(']');
        }

        return builder.toString();
    }

    /** Call toString, with guards for failures. */
    private static String lenientToString(final Object o) {
        // Null never reaches toString, so it prints as "null" with no log entry.
        if (o == null) {
            return "null";
        }
        try {
            return o.toString();
        } catch (Exception e) {
            // Default toString() behavior - see Object.toString()
            final String objectToString = o.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(o));
            Logger.getLogger("com.google.common.base.Strings")
                    .logp(Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for " + objectToString, e);
            // A failing toString yields a marker such as "<pkg.Foo@1b6d3586 threw
            // java.lang.IllegalStateException>" instead of propagating.
            return "<" + objectToString + " threw " + e.getClass().getName() + ">";
        }
    }

}
