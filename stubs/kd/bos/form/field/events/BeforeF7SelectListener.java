// Stand-in for the platform: listens to an F7 (lookup) field about to open its list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
