package org.belsatra.dm.ldap.objects.impl;

import org.belsatra.dm.ldap.objects.IExtension;

/**
 * A named value attached to an attribute definition, such as since = 2.1.
 */
public class Extension implements IExtension {

    private final String name;
    private final String value;

    public Extension(String name, String value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }
}
