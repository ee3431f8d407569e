package org.belsatra.dm.eschema;

import java.util.List;

import org.belsatra.dm.ldap.objects.IExtension;

/**
 * The e-schema definition of one LDAP attribute.
 */
public interface IESchemaAttributeDefinition {

    String getAttributeName();

    int getPrecedence();

    List<IExtension> getExtensions();
}
