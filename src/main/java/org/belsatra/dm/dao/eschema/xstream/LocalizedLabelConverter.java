/*
 * Writes a LocalizedLabel as one "label" child per language, with the language in "lang" and the
 * text as the node value. It reads every child back the same way.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.Map;

import org.belsatra.dm.eschema.LocalizedLabel;

/**
 * XStream converter that writes a LocalizedLabel as one label node per language, the language in
 * its "lang" attribute and the text as its value.
 */
public class LocalizedLabelConverter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        // getLabels is a TreeMap, so the label nodes come out sorted by language code, for example
        // "en" before "fr".
        for (Map.Entry<String, String> label : ((LocalizedLabel) source).getLabels().entrySet()) {
            writer.startNode("label");
            writer.addAttribute("lang", label.getKey());
            writer.setValue(label.getValue());
            writer.endNode();
        }
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // An element with no children reads back as an empty label rather than null.
        LocalizedLabel localizedLabel = new LocalizedLabel();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            // Every child counts as a label whatever its node name. setLabel overwrites, so two
            // nodes with the same lang keep the later text.
            localizedLabel.setLabel(reader.getAttribute("lang"), reader.getValue());
            reader.moveUp();
        }
        return localizedLabel;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        // Only the exact LocalizedLabel class is claimed.
        return LocalizedLabel.class.equals(type);
    }

}
