package org.belsatra.dm.ldap;

import java.util.List;

import javax.naming.SizeLimitExceededException;

import org.belsatra.dm.ldap.objects.IELdapEntry;

/**
 * Thrown when a search passes its size limit; it carries the entries read before the limit.
 */
public class SizeLimitExceededExceptionWithPartialResults extends RuntimeException {

    private static final long serialVersionUID = 2722466360911441538L;

    private List<IELdapEntry> partialResults;

    public SizeLimitExceededExceptionWithPartialResults(SizeLimitExceededException cause) {
        super(cause);
    }

    public List<IELdapEntry> getPartialResults() {
        return partialResults;
    }

    public void setPartialResults(List<IELdapEntry> partialResults) {
        this.partialResults = partialResults;
    }
}
