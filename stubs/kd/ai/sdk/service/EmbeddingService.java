// Stand-in for the AI SDK's embedding service: hands the work on to langchain4j's in-process bge-small-zh-v1.5
// model (512 dimensions), whatever model number and dimensions the request names. Each text is lower-cased first:
// the model's vocabulary is lower-case and the bundled tokenizer does not lower-case it.
package kd.ai.sdk.service;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.embedding.onnx.bgesmallzhv15q.BgeSmallZhV15QuantizedEmbeddingModel;
import kd.ai.sdk.model.embedding.Embedding;
import kd.ai.sdk.model.embedding.EmbeddingRequest;
import kd.ai.sdk.model.embedding.EmbeddingResponse;

public class EmbeddingService {
    private EmbeddingModel model;

    public synchronized EmbeddingResponse createEmbedding(EmbeddingRequest request) {
        if (model == null) {
            model = new BgeSmallZhV15QuantizedEmbeddingModel();
        }
        List<TextSegment> segments = request.getInputs().stream()
                .map(text -> TextSegment.from(text.toLowerCase(Locale.ROOT))).collect(Collectors.toList());
        return new EmbeddingResponse(model.embedAll(segments).content().stream()
                .map(e -> new Embedding(e.vectorAsList())).collect(Collectors.toList()));
    }
}
