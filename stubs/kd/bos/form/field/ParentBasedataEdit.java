// Stand-in for the platform: a parent field's editor (its F7 lists the entity's own records).
package kd.bos.form.field;

public class ParentBasedataEdit extends BasedataEdit {
}
