/*
 * Writes an Extension as a node whose "name" attribute holds the name and whose text holds the
 * value. It reads the pair back from the same node.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.belsatra.dm.ldap.objects.impl.Extension;

/**
 * XStream converter that writes an Extension as its "name" attribute and its value as the node
 * text, for instance &lt;extension name="since"&gt;2.1&lt;/extension&gt;.
 */
public class ExtensionConverter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        Extension extension = (Extension) source;
        writer.addAttribute("name", extension.getName());
        writer.setValue(extension.getValue());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The reader is still positioned on the extension node itself, so the attribute and the
        // text both come from this node without moving down.
        return new Extension(reader.getAttribute("name"), reader.getValue());
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        // Only the exact Extension class is claimed.
        return Extension.class.equals(type);
    }

}
