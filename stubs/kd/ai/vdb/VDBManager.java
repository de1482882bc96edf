// Stand-in for the vector database's manager: the collections of the data file, held in memory, each text
// embedded by the AI SDK stand-in when loaded.
package kd.ai.vdb;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dev.langchain4j.data.document.Metadata;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;
import kd.ai.sdk.SDKClient;
import kd.ai.sdk.model.embedding.EmbeddingRequest;

public class VDBManager {
    private static Map<String, InMemoryEmbeddingStore<TextSegment>> collections = new HashMap<>();

    public static VDBClient getDefaultClient() {
        return new VDBClient(collections);
    }

    /** Loads the collections: name -> entries, each with its "text" and other fields such as "label". */
    public static void load(Map<String, List<Map<String, Object>>> data) {
        Map<String, InMemoryEmbeddingStore<TextSegment>> loaded = new HashMap<>();
        data.forEach((name, entries) -> {
            InMemoryEmbeddingStore<TextSegment> store = new InMemoryEmbeddingStore<>();
            if (!entries.isEmpty()) {
                List<String> texts = entries.stream().map(e -> String.valueOf(e.get("text"))).collect(Collectors.toList());
                List<kd.ai.sdk.model.embedding.Embedding> vectors = SDKClient.create().getEmbeddingService()
                        .createEmbedding(EmbeddingRequest.builder().inputs(texts).build()).getData();
                for (int i = 0; i < entries.size(); i++) {
                    Map<String, Object> fields = new HashMap<>();
                    entries.get(i).forEach((k, v) -> fields.put(k, String.valueOf(v)));
                    store.add(dev.langchain4j.data.embedding.Embedding.from(vectors.get(i).getEmbedding()),
                            TextSegment.from(texts.get(i), Metadata.from(fields)));
                }
            }
            loaded.put(name, store);
        });
        collections = loaded;
    }
}
