// Stand-in for the vector database's search result: a row is [id, score, <selected fields>...].
package kd.ai.vdb.objects;

import java.util.List;

public class CollectionData {
    private final List<Object[]> data;

    public CollectionData(List<Object[]> data) {
        this.data = data;
    }

    public List<Object[]> getData() {
        return data;
    }
}
