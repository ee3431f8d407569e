package org.belsatra.dm.dao.ldap;

import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.BasicControl;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.springframework.ldap.core.support.LdapContextSource;

/**
 * LdapContextSource whose contexts, while proxying is enabled, carry the LDAP proxied
 * authorization v2 request control, so the directory runs each operation as the proxy DN.
 */
public class ProxyAuthzContextSource extends LdapContextSource {

	private static final String PROXIED_AUTHORIZATION_V2_OID = "2.16.840.1.113730.3.4.18";

	private String proxyDn;

	private boolean proxyEnabled;

	@SuppressWarnings("rawtypes")
	@Override
	protected DirContext getDirContextInstance(Hashtable environment) throws NamingException {
		LdapContext context = (LdapContext) super.getDirContextInstance(environment);
		if (proxyEnabled) {
			// The control value is the authorization identity itself: "dn:" followed by the DN.
			context.setRequestControls(new Control[] { new BasicControl(PROXIED_AUTHORIZATION_V2_OID, true,
					("dn:" + proxyDn).getBytes(StandardCharsets.UTF_8)) });
		}
		return context;
	}

	public void setProxyDn(String proxyDn) {
		this.proxyDn = proxyDn;
	}

	public void setProxyEnabled(boolean proxyEnabled) {
		this.proxyEnabled = proxyEnabled;
	}
}
