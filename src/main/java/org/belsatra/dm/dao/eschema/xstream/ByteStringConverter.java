/*
 * XStream converter that writes a ByteString as the text of its node using stringValue(). It reads
 * the value back by building a new ByteString from that text.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import org.belsatra.dm.ldap.objects.impl.ByteString;

public class ByteStringConverter implements Converter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ByteString bs = (ByteString) source;
        writer.setValue(bs.stringValue());
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return new ByteString(reader.getValue());
    }

    @Override
    public boolean canConvert(Class type) {
        // Matches the exact class only, so subclasses of ByteString are left to other converters.
        return ByteString.class.equals(type);
    }

}
