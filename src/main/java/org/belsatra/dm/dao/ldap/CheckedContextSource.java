package org.belsatra.dm.dao.ldap;

import javax.naming.directory.DirContext;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.pool.DirContextType;
import org.springframework.ldap.pool.validation.DirContextValidator;
import org.springframework.ldap.support.LdapUtils;

/**
 * Hands out one cached read-only and one cached read-write DirContext from the wrapped
 * ContextSource. Every caller shares these same two instances, and each is fetched again only when
 * the validator rejects it.
 */
public class CheckedContextSource implements ContextSource,
		DisposableBean {

	private DirContextValidator dirContextValidator;

	private ContextSource contextSource;

	private DirContext rwCtx;

	private DirContext roCtx;

	/**
	 * <p>
	 * Return a <code>DirContext</code> object bound to the requested
	 * user context - always throws
	 * <code>UnsupportedOperationException</code>.
	 * </p>
	 * 
	 * @param username
	 *            the user to bind, or <code>null</code> for an anonymous bind.
	 * @param password
	 *            the password to use to bind the user.
	 * 
	 * @throws UnsupportedOperationException
	 *             always.
	 */
	public DirContext getContext(String username, String password)
			throws NamingException {
		// Only the two shared contexts are served, so a bind as a particular user is not offered.
		throw new UnsupportedOperationException(
				"Not supported for this implementation");
	}

	/**
	 * <p>
	 * Return the cached Read-Only <code>DirContext</code>.
	 * </p>
	 * 
	 * <p>
	 * If the Read-Only <code>DirContext</code> fails validation, a new
	 * <code>DirContext</code> is obtained from the underlying context source.
	 * </p>
	 * 
	 * @throws NamingException
	 *             if there is an error obtaining the Read-Only context.
	 */
	public DirContext getReadOnlyContext() throws NamingException {
		// Validation runs on every call. A context that fails it is closed and replaced by a fresh
		// one from the wrapped source, and the fresh one is returned without being validated.
		if (!dirContextValidator.validateDirContext(
				DirContextType.READ_ONLY, roCtx)) {
			LdapUtils.closeContext(roCtx);
			roCtx = contextSource.getReadOnlyContext();
		}
		return roCtx;
	}

	/**
	 * <p>
	 * Return the cached Read-Write <code>DirContext</code>.
	 * </p>
	 * 
	 * <p>
	 * If the Read-Write <code>DirContext</code> fails validation, a new
	 * <code>DirContext</code> is obtained from the underlying context source.
	 * </p>
	 * 
	 * @throws NamingException
	 *             if there is an error obtaining the Read-Write context.
	 */
	public DirContext getReadWriteContext() throws NamingException {
		if (!dirContextValidator.validateDirContext(
				DirContextType.READ_WRITE, rwCtx)) {
			LdapUtils.closeContext(rwCtx);
			rwCtx = contextSource.getReadWriteContext();
		}
		return rwCtx;
	}

	/**
	 * <p>
	 * Destroys the CheckedContextSource by doing the following:
	 * <ul>
	 * <li>Closes the Read-Only <code>DirContext</code> and sets it to
	 * <code>null</code>.</li> <li>Closes the Read-Write <code>DirContext</code> and
	 * sets it to <code>null</code>.</li> <li>Sets the underlying
	 * <code>ContextSource</code> and <code>DirContextValidator</code> to
	 * <code>null</code>.</li>
	 * </ul>
	 * </p>
	 * 
	 * @throws Exception
	 *             if there is a problem destroying the contexts.
	 */
	public void destroy() throws Exception {
		// Both contexts must already be set, which setContextSource does. Calling this before that
		// setter, or a second time, throws NullPointerException. The read-write context is closed
		// even when closing the read-only one throws.
		try {
			roCtx.close();
		} finally {
			roCtx = null;
			rwCtx.close();
			rwCtx = null;
			contextSource = null;
			dirContextValidator = null;
		}
	}

	/**
	 * <p>
	 * Sets the DirContextValidator for the CheckedContextSource.
	 * </p>
	 * 
	 * @param dirContextValidator
	 *            the DirContextValidator for the CheckedContextSource.
	 */
	public void setDirContextValidator(
			DirContextValidator dirContextValidator) {
		this.dirContextValidator = dirContextValidator;
	}

	/**
	 * @param contextSource
	 *            The contextSource to set.
	 */
	public void setContextSource(ContextSource contextSource) {
		this.contextSource = contextSource;
		// Both contexts are opened as soon as the source is set, so the directory must be
		// reachable at wiring time. A failure here makes the setter itself throw.
		roCtx = contextSource.getReadOnlyContext();
		rwCtx = contextSource.getReadWriteContext();
	}
}
