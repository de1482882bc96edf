// Stand-in for the platform's metadata service: an entity's fields are read from the classpath resource
// metadata/<id>.json (the host's entities in stubs/, the project's own forms in src/main/resources).
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;

public class MetadataServiceHelper {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityId) {
        return TYPES.computeIfAbsent(entityId, MetadataServiceHelper::read);
    }

    /** Whether the entity has metadata, for the host's forms. */
    public static boolean exists(String entityId) {
        return MetadataServiceHelper.class.getResource("/metadata/" + entityId + ".json") != null;
    }

    private static MainEntityType read(String entityId) {
        try (InputStream in = MetadataServiceHelper.class.getResourceAsStream("/metadata/" + entityId + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("no metadata for entity " + entityId);
            }
            JSONObject json = JSONObject.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            MainEntityType type = new MainEntityType(entityId);
            addFields(type, json.getJSONObject("fields"));
            JSONObject entries = json.getJSONObject("entries");
            for (String entryName : entries == null ? Set.<String>of() : entries.keySet()) {
                EntryType entryType = new EntryType(entryName);
                addFields(entryType, entries.getJSONObject(entryName).getJSONObject("fields"));
                type.addProperty(new EntryProp(entryType, entries.getJSONObject(entryName).getString("name")));
            }
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject fields) {
        for (String name : fields == null ? Set.<String>of() : fields.keySet()) {
            JSONObject field = fields.getJSONObject(name);
            String displayName = field.getString("name");
            String kind = field.getString("type");
            type.addProperty("basedata".equals(kind) ? new BasedataProp(name, displayName, field.getString("baseEntity"))
                    : "flex".equals(kind) ? new FlexProp(name, displayName, field.getString("baseEntity"))
                    : new FieldProp(name, displayName));
        }
    }
}
