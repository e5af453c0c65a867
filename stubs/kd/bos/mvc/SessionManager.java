// Stand-in for the platform: the open pages of the session, by page id, and what they showed.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.bos.mvc.base.BaseView;

public class SessionManager {
    private static SessionManager current = new SessionManager();

    private final Map<String, BaseView> views = new LinkedHashMap<>();
    private final List<String> journal = new ArrayList<>();
    private int lastPage;

    public static SessionManager getCurrent() {
        return current;
    }

    /** Forgets every page (tests and the start begin with a new session). */
    public static void reset() {
        current = new SessionManager();
    }

    public String newPageId() {
        return "p" + (++lastPage);
    }

    public void register(BaseView view) {
        views.put(view.getPageId(), view);
    }

    public void remove(String pageId) {
        views.remove(pageId);
    }

    public BaseView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The page cache of an open page, or null. */
    public IPageCache getPageCache(String pageId) {
        BaseView view = getView(pageId);
        return view == null ? null : view.getPageCache();
    }

    public Map<String, BaseView> getViews() {
        return views;
    }

    /** What every page showed, in order, as "[pageId] text". */
    public List<String> getJournal() {
        return journal;
    }
}
