// Stand-in for the platform: a group field's editor (its F7 lists the grouping entity).
package kd.bos.form.field;

public class GroupEdit extends BasedataEdit {
}
