package au.gov.quavenor.ec.signing.util;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

/**
 * Reads the common name, organisation and organisational unit of an X.500 name.
 */
public class X500PrincipalParser {

    private final LdapName name;

    public X500PrincipalParser(X500Principal principal) {
        try {
            name = new LdapName(principal.getName(X500Principal.RFC2253));
        }
        catch (InvalidNameException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getCN() {
        return getFirst("CN");
    }

    public String getO() {
        return getFirst("O");
    }

    public String getOU() {
        return getFirst("OU");
    }

    /**
     * RFC 2253 lists the most significant part last, so the first value is the last one read.
     */
    private String getFirst(String type) {
        for (int i = name.size() - 1; i >= 0; i--) {
            Rdn rdn = name.getRdn(i);
            if (rdn.getType().equalsIgnoreCase(type)) {
                return rdn.getValue().toString();
            }
        }
        return null;
    }
}
