// Stand-in for the vector database's search filter: a field whose value is one of the given ones.
package kd.ai.vdb;

import java.util.Arrays;
import java.util.List;

public class Filter {
    private final String field;
    private final List<String> values;

    private Filter(String field, List<String> values) {
        this.field = field;
        this.values = values;
    }

    public static Filter in(String field, String... values) {
        return new Filter(field, Arrays.asList(values));
    }

    public String getField() {
        return field;
    }

    public List<String> getValues() {
        return values;
    }
}
