// Stand-in for the platform: the metadata service.
package kd.bos.service.metadata;

public interface MetadataService {
    /** A part of a form's runtime metadata as JSON; for the key "ToolBar", {"items": [{"id": itemKey}, ...]}. */
    String loadFormRuntimeMeta(String formId, short type, String key);
}
