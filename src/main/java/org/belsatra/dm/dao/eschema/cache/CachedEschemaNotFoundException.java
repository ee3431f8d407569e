/*
 * Checked exception that EschemaCache.getCached throws on a cache miss.
 */
package org.belsatra.dm.dao.eschema.cache;

public class CachedEschemaNotFoundException extends Exception {

    private static final long serialVersionUID = -369606655516663618L;

}
