/*
 * Holds the four name parts as public fields. It fills them from a distinguished-name string and
 * writes them back either as a string or as four pack fields.
 */
package com.jalvifen.isecurity;

import com.jalvifen.isecurity.util.Utility;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * An X.500 name: country (C), organization (O), organization unit (OU) and common name (CN).
 */
public class X500NameStruct {
    public String countryName;
    public String organizationName;
    public String organizationUnitName;
    public String commonName;

    /**
     * Packs the parts in C, O, OU, CN order; an unset part becomes a zero-length field.
     */
    public byte[] getBytes() {
        return Utility.pack(new byte[][] {Utility.bytes(countryName), Utility.bytes(organizationName),
                Utility.bytes(organizationUnitName), Utility.bytes(commonName)});
    }

    /**
     * Takes C, O, OU and CN from a distinguished name such as "CN=a,OU=b,O=c,C=TW".
     */
    public void putX500NameString(String name) throws ISecurityException {
        try {
            java.util.List rdns = new LdapName(name).getRdns();
            for (int i = 0; i < rdns.size(); i++) {
                Rdn rdn = (Rdn) rdns.get(i);
                String value = rdn.getValue().toString();
                // Types match ignoring case; other types such as L or ST are dropped, and a
                // repeated type keeps only one of its values.
                if (rdn.getType().equalsIgnoreCase("C"))
                    countryName = value;
                else if (rdn.getType().equalsIgnoreCase("O"))
                    organizationName = value;
                else if (rdn.getType().equalsIgnoreCase("OU"))
                    organizationUnitName = value;
                else if (rdn.getType().equalsIgnoreCase("CN"))
                    commonName = value;
            }
        } catch (Exception ex) {
            // Any parse failure is reported as a format exception naming the input.
            throw new ISecurityFormatException("X500 name format error: " + name);
        }
    }

    /**
     * Writes CN first and C last, skipping null parts and escaping values, e.g.
     * "CN=a,OU=b,O=c,C=TW"; with all parts null it gives an empty string.
     */
    public String getX500NameString() {
        String[] types = {"CN", "OU", "O", "C"};
        String[] values = {commonName, organizationUnitName, organizationName, countryName};
        StringBuffer name = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            if (values[i] != null)
                name.append(name.length() > 0 ? "," : "").append(types[i]).append("=").append(Rdn.escapeValue(values[i]));
        }
        return name.toString();
    }
}
