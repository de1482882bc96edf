// Not a platform class: the stand-in host's database, read from the data file (see README).
// Holds the user's org, the rows of each entity and the vector collections.
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.vdb.VDBManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;

public class HostDatabase {
    private static Map<String, List<Map<String, Object>>> tables = new HashMap<>();

    public static void loadFile(String path) throws IOException {
        load(Files.readString(Path.of(path), StandardCharsets.UTF_8));
    }

    @SuppressWarnings("unchecked")
    public static void load(String json) {
        Map<String, Object> data = SerializationUtils.fromJsonString(json, Map.class);
        RequestContext.getOrCreate().setOrgId(((Number) data.getOrDefault("orgId", 0)).longValue());
        tables = (Map<String, List<Map<String, Object>>>) data.getOrDefault("tables", new HashMap<>());
        VDBManager.load((Map<String, List<Map<String, Object>>>) data.getOrDefault("collections", new HashMap<>()));
    }

    /** A field of a stored row: stored under its full name, or reached through nested (referenced) records. */
    @SuppressWarnings("unchecked")
    public static Object read(Map<String, Object> row, String field) {
        Object value = row.get(field);
        int dot = field.indexOf('.');
        if (value == null && dot > 0 && row.get(field.substring(0, dot)) instanceof Map) {
            value = read((Map<String, Object>) row.get(field.substring(0, dot)), field.substring(dot + 1));
        }
        return value instanceof Map ? ((Map<String, Object>) value).get("id") : value;
    }

    /** The stored rows of an entity that pass every filter, in the given order, at most top of them (top < 0: all). */
    public static List<Map<String, Object>> rows(String entity, QFilter[] filters, String orderBy, int top) {
        Stream<Map<String, Object>> rows = tables.getOrDefault(entity, new ArrayList<>()).stream()
                .filter(row -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(row)));
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows = rows.sorted(order(orderBy));
        }
        return rows.limit(top < 0 ? Long.MAX_VALUE : top).collect(Collectors.toList());
    }

    /** The rows of an entity that pass every filter, each holding the selected fields under their names or aliases. */
    public static List<Map<String, Object>> select(String entity, String selectFields, QFilter[] filters, String orderBy) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> row : rows(entity, filters, orderBy, -1)) {
            Map<String, Object> selected = new LinkedHashMap<>();
            for (String field : selectFields.split(",")) {
                String[] parts = field.trim().split("\\s+as\\s+");
                selected.put(parts[parts.length - 1].trim(), read(row, parts[0].trim()));
            }
            result.add(selected);
        }
        return result;
    }

    private static Comparator<Map<String, Object>> order(String orderBy) {
        Comparator<Map<String, Object>> comparator = (a, b) -> 0;
        for (String item : orderBy.split(",")) {
            String[] parts = item.trim().split("\\s+");
            Comparator<Map<String, Object>> next = Comparator.comparing(row -> sortKey(read(row, parts[0])),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            comparator = comparator.thenComparing(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? next.reversed() : next);
        }
        return comparator;
    }

    @SuppressWarnings({ "rawtypes" })
    private static Comparable sortKey(Object value) {
        return value instanceof Number ? new BigDecimal(value.toString()) : value == null ? null : value.toString();
    }
}
