// Stand-in for the platform: a search box; its metadata "fields" are the fields a search matches.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();
    private List<String> fields = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    /** The user enters text: blank text searches nothing (search fields null). */
    public void enter(String text) {
        List<Map<String, Object>> searchFields = null;
        if (text != null && !text.trim().isEmpty() && !fields.isEmpty()) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("fieldName", new ArrayList<>(fields));
            entry.put("value", new ArrayList<>(Collections.singletonList(text.trim())));
            searchFields = new ArrayList<>(Collections.singletonList(entry));
        }
        SearchEnterEvent e = new SearchEnterEvent(this, text, searchFields);
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(e);
        }
    }
}
