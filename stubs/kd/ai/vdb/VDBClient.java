// Stand-in for the vector database's client: nearest entries of a collection by cosine similarity, best first.
package kd.ai.vdb;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.store.embedding.CosineSimilarity;
import dev.langchain4j.store.embedding.EmbeddingSearchRequest;
import dev.langchain4j.store.embedding.filter.MetadataFilterBuilder;
import dev.langchain4j.store.embedding.inmemory.InMemoryEmbeddingStore;
import kd.ai.vdb.objects.CollectionData;

public class VDBClient implements AutoCloseable {
    private final Map<String, InMemoryEmbeddingStore<TextSegment>> collections;

    VDBClient(Map<String, InMemoryEmbeddingStore<TextSegment>> collections) {
        this.collections = collections;
    }

    /**
     * vectorFieldName is ignored here, since each stored entry holds one vector, whereas the
     * vector database searches the field this argument names.
     */
    public CollectionData search(String collectionName, String vectorFieldName, double[] vector, int topK,
            String[] selectFields, Filter filter) {
        InMemoryEmbeddingStore<TextSegment> store = collections.get(collectionName);
        if (store == null) {
            throw new IllegalArgumentException("no collection " + collectionName);
        }
        float[] query = new float[vector.length];
        for (int i = 0; i < vector.length; i++) {
            query[i] = (float) vector[i];
        }
        EmbeddingSearchRequest.EmbeddingSearchRequestBuilder request = EmbeddingSearchRequest.builder()
                .queryEmbedding(Embedding.from(query)).maxResults(topK);
        if (filter != null) {
            request.filter(MetadataFilterBuilder.metadataKey(filter.getField()).isIn(filter.getValues()));
        }
        List<Object[]> rows = store.search(request.build()).matches().stream().map(match -> {
            Object[] row = new Object[selectFields.length + 2];
            row[0] = match.embeddingId();
            row[1] = CosineSimilarity.fromRelevanceScore(match.score());
            for (int i = 0; i < selectFields.length; i++) {
                row[i + 2] = match.embedded().metadata().getString(selectFields[i]);
            }
            return row;
        }).collect(Collectors.toList());
        return new CollectionData(rows);
    }

    @Override
    public void close() {
    }
}
