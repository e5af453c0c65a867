// Stand-in for the platform: raised once per import with all its rows; a plug-in may refuse rows.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<String, Object> option;
    private final Map<Integer, List<String>> cancelMessages = new TreeMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList, Map<String, Object> option) {
        super(source);
        this.sourceDataList = sourceDataList;
        this.option = option;
    }

    /** The rows (fastjson JSONObjects); a plug-in may change them. */
    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** Refuses the row (index in the source list) with a message; the column arguments are not used. */
    public void addCancelMessage(int rowIndex, int colIndex, int level, String message) {
        cancelMessages.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
    }

    /** Row index to its messages. */
    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
