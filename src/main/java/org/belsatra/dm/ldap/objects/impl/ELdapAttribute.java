package org.belsatra.dm.ldap.objects.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.IELdapAttribute;

/**
 * An attribute read from a JNDI Attribute: a String value gives a string ByteString, a byte[] a
 * binary one. It may carry the e-schema definition it was typed by.
 */
public class ELdapAttribute implements IELdapAttribute {

    private String id;
    private List<IByteString> values = new ArrayList<IByteString>();
    private IESchemaAttributeDefinition attributeDefinition;

    public ELdapAttribute(Attribute attribute) throws NamingException {
        this.id = attribute.getID();
        for (Object value : Collections.list(attribute.getAll())) {
            if (value instanceof byte[]) {
                values.add(new ByteString((byte[]) value));
            } else {
                values.add(new ByteString(value.toString()));
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public List<IByteString> getValues() {
        return values;
    }

    public IESchemaAttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }

    public void setAttributeDefinition(IESchemaAttributeDefinition attributeDefinition) {
        this.attributeDefinition = attributeDefinition;
    }
}
