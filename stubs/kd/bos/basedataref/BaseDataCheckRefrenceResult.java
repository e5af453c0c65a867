// Stand-in for the platform: the outcome of a base-data reference check.
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

    private final Object refenceKey;

    public BaseDataCheckRefrenceResult(Object refenceKey) {
        this.refenceKey = refenceKey;
    }

    /** The first reference found ("entity.property"), or null when the record is not referenced. */
    public Object getRefenceKey() {
        return refenceKey;
    }
}
