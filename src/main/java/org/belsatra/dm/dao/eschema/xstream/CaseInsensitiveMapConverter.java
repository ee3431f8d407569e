/*
 * XStream converter that writes a CaseInsensitiveMap as an ordinary map and rebuilds a
 * CaseInsensitiveMap from it when reading. The XML therefore holds only plain map entries.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashMap;
import java.util.Map;

import org.belsatra.dm.utils.CaseInsensitiveMap;

public class CaseInsensitiveMapConverter implements Converter {

    @SuppressWarnings("rawtypes")
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        CaseInsensitiveMap<Object> sourceMap = (CaseInsensitiveMap) source;
        // Copying into a HashMap lets XStream's own map handling write the entries; canConvert
        // matches only CaseInsensitiveMap, so this converter is not chosen again for the copy.
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.putAll(sourceMap);
        context.convertAnother(map);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The node is read as a plain Map and wrapped, so the caller gets a CaseInsensitiveMap
        // back as the field expects.
        Map<String, Object> map = (Map<String, Object>) context.convertAnother(reader, Map.class);
        return new CaseInsensitiveMap<Object>(map);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        return CaseInsensitiveMap.class.equals(type);
    }

}
