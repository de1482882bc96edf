// Stand-in for the platform's query filter: conditions with =, !=, >, <= and in, joined by and/or from left to right.
// The stand-in host tests each stored row against it.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.host.HostDatabase;

public class QFilter {
    private final List<Object[]> terms = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        terms.add(new Object[] { "and", new Object[] { property, cp, value } });
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter and(QFilter filter) {
        terms.add(new Object[] { "and", filter });
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        terms.add(new Object[] { "or", new QFilter(property, cp, value) });
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** Whether a stored row passes this filter. */
    public boolean test(Map<String, Object> row) {
        boolean result = true;
        for (int i = 0; i < terms.size(); i++) {
            Object term = terms.get(i)[1];
            boolean passed = term instanceof QFilter ? ((QFilter) term).test(row) : testCondition((Object[]) term, row);
            result = i == 0 ? passed : "and".equals(terms.get(i)[0]) ? result && passed : result || passed;
        }
        return result;
    }

    private static boolean testCondition(Object[] condition, Map<String, Object> row) {
        Object stored = HostDatabase.read(row, (String) condition[0]);
        Object value = condition[2];
        switch ((String) condition[1]) {
            case "=":
                return matches(stored, value);
            case "!=":
                return !matches(stored, value);
            case ">":
                return stored != null && compare(stored, value) > 0;
            case "<=":
                return stored != null && compare(stored, value) <= 0;
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> matches(stored, v));
            // Only the compare types above are known here, so others that the platform's filter
            // accepts, such as >=, < or like, throw.
            default:
                throw new IllegalArgumentException("unsupported compare type: " + condition[1]);
        }
    }

    private static boolean matches(Object stored, Object value) {
        if (stored == null || value == null) {
            return stored == value;
        }
        return compare(stored, value) == 0;
    }

    private static int compare(Object stored, Object value) {
        if (value instanceof Date) {
            Date date = stored instanceof Date ? (Date) stored : parseDate(stored.toString());
            return date.compareTo((Date) value);
        }
        if (stored instanceof Number || value instanceof Number) {
            try {
                return new BigDecimal(stored.toString()).compareTo(new BigDecimal(value.toString()));
            } catch (NumberFormatException e) {
                // not both numbers: compared as text below
            }
        }
        return stored.toString().compareTo(value.toString());
    }

    private static Date parseDate(String text) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object[] term : terms) {
            if (sb.length() > 0) {
                sb.append(' ').append(term[0]).append(' ');
            }
            if (term[1] instanceof QFilter) {
                sb.append('(').append(term[1]).append(')');
            } else {
                Object[] c = (Object[]) term[1];
                Object value = c[2] instanceof Object[] ? Arrays.asList((Object[]) c[2]) : c[2];
                sb.append(c[0]).append(' ').append(c[1]).append(' ').append(value);
            }
        }
        return sb.toString();
    }
}
