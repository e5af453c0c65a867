// Stand-in for the platform: listens to searches of a filter container.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void search(SearchClickEvent event);
}
