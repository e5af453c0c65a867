// Stand-in for the platform: the list page of an entity.
package kd.bos.mvc.list;

public class ListView extends AbstractListView {
}
