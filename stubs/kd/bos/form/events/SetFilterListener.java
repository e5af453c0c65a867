// Stand-in for the platform: listens to a list control building the filters of its query.
package kd.bos.form.events;

public interface SetFilterListener {
    void setFilter(SetFilterEvent e);
}
