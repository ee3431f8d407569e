/*
 * XStream converter for ESchemaAttributeDefinition that writes each property as a named child node
 * and reads the nodes back. Writing always emits attributeName first, followed by a fixed sequence
 * of nodes. Reading takes the first child as the attribute name, then accepts the remaining
 * children in any order and matches their names without regard to case. Nested values such as
 * labels, lists and ByteString are handed to the context, so the converters registered there
 * decide their form. Properties absent from the XML keep whatever the ESchemaAttributeDefinition
 * constructor gave them.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.security.InvalidParameterException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.belsatra.dm.eschema.LocalizedLabel;
import org.belsatra.dm.ldap.eschema.ESchemaAttributeDefinition;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.impl.ByteString;

public class ESchemaAttributeDefinitionConverter implements Converter {

    /**
     * Used only to report child nodes that unmarshal does not recognise.
     */
    private static Logger LOGGER = Logger.getLogger(ESchemaAttributeDefinitionConverter.class);
    
    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ESchemaAttributeDefinition attributeDefinition = (ESchemaAttributeDefinition) source;
        // Must stay the first child, because unmarshal reads the name from the first node whatever
        // that node is called.
        writer.startNode("attributeName");
        context.convertAnother(attributeDefinition.getAttributeName());
        writer.endNode();

        // A null value is written as an empty node, which reads back as an empty value.
        writer.startNode("type");
        if (null != attributeDefinition.getType()) {
            context.convertAnother(attributeDefinition.getType());
        }
        writer.endNode();

        writer.startNode("oid");
        if (null != attributeDefinition.getOid()) {
            context.convertAnother(attributeDefinition.getOid());
        }
        writer.endNode();

        writer.startNode("description");
        if (null != attributeDefinition.getDescription()) {
            context.convertAnother(attributeDefinition.getDescription());
        }
        writer.endNode();

        // The three label sets, possibleValues, operators and extensions are written without a
        // null check; each is passed to the context as it is.
        writer.startNode("largeLabels");
        context.convertAnother(attributeDefinition.getLargeLabels());
        writer.endNode();

        writer.startNode("printLabels");
        context.convertAnother(attributeDefinition.getPrintLabels());
        writer.endNode();

        writer.startNode("shortLabels");
        context.convertAnother(attributeDefinition.getShortLabels());
        writer.endNode();

        // precedence and the boolean flags go through the context as boxed values and are read
        // back below as Integer and Boolean.
        writer.startNode("precedence");
        context.convertAnother(attributeDefinition.getPrecedence());
        writer.endNode();

        writer.startNode("defaultValue");
        if (null != attributeDefinition.getDefaultValue()) {
            context.convertAnother(attributeDefinition.getDefaultValue());
        }
        writer.endNode();

        writer.startNode("possibleValues");
        context.convertAnother(attributeDefinition.getPossibleValues());
        writer.endNode();

        writer.startNode("visible");
        context.convertAnother(attributeDefinition.isVisible());
        writer.endNode();

        writer.startNode("multiValued");
        context.convertAnother(attributeDefinition.isMultiValued());
        writer.endNode();

        writer.startNode("mandatory");
        context.convertAnother(attributeDefinition.isMandatory());
        writer.endNode();

        writer.startNode("filtrable");
        context.convertAnother(attributeDefinition.isFiltrable());
        writer.endNode();

        writer.startNode("chosenInList");
        context.convertAnother(attributeDefinition.isChosenInList());
        writer.endNode();

        writer.startNode("operators");
        context.convertAnother(attributeDefinition.getOperators());
        writer.endNode();
        
        writer.startNode("extensions");
        context.convertAnother(attributeDefinition.getExtensions());
        writer.endNode();
        
        writer.startNode("shownAtCreation");
        context.convertAnother(attributeDefinition.isShownAtCreation());
        writer.endNode();
        
        writer.startNode("typeConfigurationBean");
        if (null != attributeDefinition.getTypeConfigurationBean()) {
            context.convertAnother(attributeDefinition.getTypeConfigurationBean());
        }
        writer.endNode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // Steps into the first child and takes its text as the attribute name; the node's own name
        // is not checked, so a file that puts another property first has that value taken as the
        // name.
        reader.moveDown();
        String attributeName = (String) context.convertAnother(reader, String.class);
        // A null or empty name stops parsing with InvalidParameterException, because the
        // definition is constructed from the name.
        if (StringUtils.isEmpty(attributeName)) {
            throw new InvalidParameterException("The attribute name in an XML schema definition file is empty. Please, correct the file");
        }
        ESchemaAttributeDefinition attributeDefinition = new ESchemaAttributeDefinition(attributeName);
        // Returning to the parent before the loop lets hasMoreChildren see only the siblings that
        // follow the name.
        reader.moveUp();

        // Each remaining child is dispatched on its node name, ignoring case, so "OID" and "oid"
        // both set the oid; a repeated node overwrites the earlier value.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (reader.getNodeName().equalsIgnoreCase("oid")) {
                attributeDefinition.setOid((String) context.convertAnother(reader, String.class));
            } else if (reader.getNodeName().equalsIgnoreCase("type")) {
                attributeDefinition.setType((String) context.convertAnother(reader, String.class));
            } else if (reader.getNodeName().equalsIgnoreCase("filtrable")) {
                attributeDefinition.setFiltrable((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("visible")) {
                attributeDefinition.setVisible((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("mandatory")) {
                attributeDefinition.setMandatory((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("chosenInList")) {
                attributeDefinition.setChosenInList((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("multiValued")) {
                attributeDefinition.setMultiValued((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("shownAtCreation")) {
                attributeDefinition.setShownAtCreation((Boolean) context.convertAnother(reader, Boolean.class));
            } else if (reader.getNodeName().equalsIgnoreCase("description")) {
                attributeDefinition.setDescription((String) context.convertAnother(reader, String.class));
            } else if (reader.getNodeName().equalsIgnoreCase("precedence")) {
                attributeDefinition.setPrecedence((Integer) context.convertAnother(reader, Integer.class));
            } else if (reader.getNodeName().equalsIgnoreCase("largeLabels")) {
                // These plural node names must match what marshal writes (largeLabels,
                // shortLabels, printLabels) for the labels to be restored.
                attributeDefinition.setLargeLabel((LocalizedLabel) context.convertAnother(reader, LocalizedLabel.class));
            } else if (reader.getNodeName().equalsIgnoreCase("shortLabels")) {
                attributeDefinition.setShortLabel((LocalizedLabel) context.convertAnother(reader, LocalizedLabel.class));
            } else if (reader.getNodeName().equalsIgnoreCase("printLabels")) {
                attributeDefinition.setPrintLabel((LocalizedLabel) context.convertAnother(reader, LocalizedLabel.class));
            } else if (reader.getNodeName().equalsIgnoreCase("defaultValue")) {
                // Requesting ByteString.class routes this node to ByteStringConverter when that
                // converter is registered, and the result is stored through the IByteString
                // interface.
                attributeDefinition.setDefaultValue((IByteString) context.convertAnother(reader, ByteString.class));
            } else if (reader.getNodeName().equalsIgnoreCase("possibleValues")) {
                // The three lists are read as raw List, so their element types come from the XML
                // and the context's converters, with no check here.
                attributeDefinition.setPossibleValues((List) context.convertAnother(reader, List.class));
            } else if (reader.getNodeName().equalsIgnoreCase("extensions")) {
                attributeDefinition.setExtensions((List) context.convertAnother(reader, List.class));
            } else if (reader.getNodeName().equalsIgnoreCase("operators")) {
                attributeDefinition.setOperators((List) context.convertAnother(reader, List.class));
            } else if (reader.getNodeName().equalsIgnoreCase("typeConfigurationBean")) {
                attributeDefinition.setTypeConfigurationBean((String) context.convertAnother(reader, String.class));
            } else {
                // An unknown node is logged at fatal level but does not stop parsing; its content
                // is skipped and the loop moves on.
                LOGGER.fatal("Unknown attribute name : " + reader.getNodeName() + ". Must failed !");
            }
            // Every branch, including the unknown one, must return to the parent before the next
            // hasMoreChildren check.
            reader.moveUp();
        }
        return attributeDefinition;
    }

    @Override
    public boolean canConvert(Class type) {
        // Exact class match, so subclasses of ESchemaAttributeDefinition are not handled by this
        // converter.
        return ESchemaAttributeDefinition.class.equals(type);
    }

}
