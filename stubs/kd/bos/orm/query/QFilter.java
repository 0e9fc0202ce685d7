/*
 * Stand-in of the kd.bos host platform, not the host itself: a filter on entity rows, evaluated in
 * memory. Values compare as the ORM's SQL would: a boolean field is "1" or "0", a reference
 * field is its id, and an id matches its text. "and" and "or" extend this filter, left to right.
 */
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();
    private final List<Boolean> nestIsAnd = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        return join(true, filter);
    }

    public QFilter or(QFilter filter) {
        return join(false, filter);
    }

    private QFilter join(boolean isAnd, QFilter filter) {
        nests.add(filter);
        nestIsAnd.add(isAnd);
        return this;
    }

    public QFilter copy() {
        QFilter copy = new QFilter(property, cp, value);
        for (int i = 0; i < nests.size(); i++) {
            copy.join(nestIsAnd.get(i), nests.get(i).copy());
        }
        return copy;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /**
     * Whether the row passes this filter and the filters joined to it.
     */
    public boolean test(DynamicObject row) {
        boolean result = matches(row.get(property));
        for (int i = 0; i < nests.size(); i++) {
            result = nestIsAnd.get(i) ? result && nests.get(i).test(row) : result || nests.get(i).test(row);
        }
        return result;
    }

    private boolean matches(Object field) {
        switch (cp) {
            case "=":
                return equal(field, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singleton(value);
                return values.stream().anyMatch(one -> equal(field, one));
            case "like":
                String text = text(field);
                String regex = Arrays.stream(value.toString().split("%", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
                return text != null && Pattern.matches(regex, text);
            default:
                throw new UnsupportedOperationException(cp);
        }
    }

    private static boolean equal(Object field, Object value) {
        if (field instanceof Number && value instanceof Number) {
            return new BigDecimal(field.toString()).compareTo(new BigDecimal(value.toString())) == 0;
        }
        String text = text(field);
        return text != null && text.equals(text(value));
    }

    private static String text(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value == null ? null : value.toString();
    }
}
