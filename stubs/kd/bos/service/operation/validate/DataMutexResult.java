// Stand-in for the platform: a record that could not be locked, and why.
package kd.bos.service.operation.validate;

public class DataMutexResult {

    private final String id;
    private final String message;

    public DataMutexResult(String id, String message) {
        this.id = id;
        this.message = message;
    }

    public String getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }
}
