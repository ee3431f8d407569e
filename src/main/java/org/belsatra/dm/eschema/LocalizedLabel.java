package org.belsatra.dm.eschema;

import java.util.Map;
import java.util.TreeMap;

/**
 * One label in several languages: the text of the label for each language.
 */
public class LocalizedLabel {

    private Map<String, String> labels = new TreeMap<String, String>();

    public String getLabel(String language) {
        return labels.get(language);
    }

    public void setLabel(String language, String label) {
        labels.put(language, label);
    }

    public Map<String, String> getLabels() {
        return labels;
    }
}
