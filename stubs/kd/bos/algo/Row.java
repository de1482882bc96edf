// Stand-in for a row of the platform's query result set. Like the platform's number columns, an empty quantity
// or id reads as zero.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? 0L : new BigDecimal(value.toString()).longValue();
    }

    public BigDecimal getBigDecimal(String field) {
        Object value = get(field);
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
