/*
 * Checked exception declared by both ESchemaClassDao.get methods; the second constructor keeps the
 * underlying cause for the stack trace.
 */
package org.belsatra.dm.dao.eschema;

public class MissingEschemaException extends Exception {

    private static final long serialVersionUID = 7505405939940327407L;

    /**
     * Constructor
     * @param message The message
     */
    public MissingEschemaException(String message) {
        super(message);
    }

    public MissingEschemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
