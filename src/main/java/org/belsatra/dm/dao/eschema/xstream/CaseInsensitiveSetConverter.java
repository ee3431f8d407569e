/*
 * XStream converter that writes a CaseInsensitiveSet as an ordinary set of strings and rebuilds a
 * CaseInsensitiveSet from it when reading. The XML therefore holds only plain set elements.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Set;

import org.belsatra.dm.utils.CaseInsensitiveSet;

public class CaseInsensitiveSetConverter implements Converter {

    @SuppressWarnings("rawtypes")
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        CaseInsensitiveSet sourceSet = (CaseInsensitiveSet) source;
        // Copying into a HashSet lets XStream's own collection handling write the elements;
        // canConvert matches only CaseInsensitiveSet, so this converter is not chosen again for
        // the copy.
        Set<String> set = new HashSet<String>();
        set.addAll(sourceSet);
        context.convertAnother(set);
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The node is read as a plain Set and wrapped, so the caller gets a CaseInsensitiveSet
        // back.
        Set<String> set = (Set<String>) context.convertAnother(reader, Set.class);
        return new CaseInsensitiveSet(set);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        return CaseInsensitiveSet.class.equals(type);
    }

}
