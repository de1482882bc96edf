// Stand-in for a flex (auxiliary property) field of the platform's entity metadata: a reference without name or number.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
    public FlexProp(String name, String displayName, String baseEntityId) {
        super(name, displayName, baseEntityId);
    }
}
