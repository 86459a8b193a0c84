package au.gov.quavenor.ec.signing.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class contains utility methods to remap duplicated alias names,
 * ensuring that all alias names are unique, then print information of
 * the resulting certificates.
 */
public class SigningHandlerUtils {
    /**
     * The '$' separates the nested class name, matching Class.getName for MY inside KeyStore.
     */
    private static final String SUN_SECURITY_MSCAPI_KEY_STORE$MY = "sun.security.mscapi.KeyStore$MY";
    /**
     * Object identifier of the X.509 KeyUsage extension.
     */
    private static final String OID_KEY_USAGE = "2.5.29.15";
    private static final String X509_CERTIFICATE_TYPE = "X.509";

    /**
     * Replace duplicate aliases names with unique names.
     * Every certificate entry of the supplied KeyStore that is suitable
     * for signing gets the certificate serial appended to its alias.
     * Only the Windows MSCAPI "MY" key store is altered.
     */
    public static void fixAliases(KeyStore keyStore) {

        // Any failure is printed and swallowed, and aliases already renamed stay renamed.
        try {
            Object certificateEntries = getCertificateEntries(keyStore);
            if (certificateEntries != null) {
                Collection<Object> entries = null;
                Map entryMap = null;
                // Since an entry object is probably an instance of 
                // sun.security.mscapi.KeyStore$MY.CertificateEntry don't 
                // go around referencing it - retrieve values when necessary
                // using reflection. Resist the urge to cast it!
                if (certificateEntries instanceof Collection) {
                    // The field may hold a Collection or a Map. Only a Map has keys to re-key, so
                    // entryMap stays null for a Collection.
                    entries = (Collection<Object>)certificateEntries;
                } else {
                    entryMap = (Map) certificateEntries;
                    entries = entryMap.values();                    
                }

                printCertificateEntries(entries, "Certificates before fixing aliases:");
                CertificatesByAlias certificatesByAlias = new CertificatesByAlias();

                // Every entry is grouped before any alias changes, so entries sharing an alias all
                // land under the original name.
                for (Object entry : entries) {
                    String alias = (String) getObjectFieldValue(entry, "alias");
                    certificatesByAlias.addEntry(alias, entry);
                }
                certificatesByAlias.adjustCertificateAliasNames(entryMap);
                printCertificateEntries(entries, "Certificates after fixing aliases:");
            }
        } catch (Exception thrown) {
            thrown.printStackTrace();
        }
    }

    /**
     * Retrieves an internal collection of certificate entries (contained in the 
     * supplied KeyStore object). 
     * Only the Windows MSCAPI "MY" key store is supported; its entries are read
     * from the enclosing key store object. For any other key store null is returned.
     */
    public static Object getCertificateEntries(KeyStore keyStore) throws Exception {
        // Reads KeyStore's private keyStoreSpi field by reflection. Failures propagate to the
        // caller.
        KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) getObjectFieldValue(keyStore, "keyStoreSpi");
        Object entries = null;

        if (SUN_SECURITY_MSCAPI_KEY_STORE$MY.equals(keyStoreVeritable.getClass().getName())) {
            // The entries field is declared on the enclosing class of the provider's runtime
            // class, hence the parent-class lookup.
            entries = getObjectFieldValueFromParentClass(keyStoreVeritable, "entries");
        } 
        return entries;
    }

    /**
     * Print details about each certificate in the supplied list of certificate
     * entries. The details include alias, expiry date, serial number and whether
     * the certificate can be used for signing. It is suitable for signing
     * if the key usage extension includes the "digital signature" key usage.
     */
    private static void printCertificateEntries(Collection<Object> entries, String message) throws Exception {

        try {
            System.out.println(message); 
            for (Object entry : entries) {
                // Only the first certificate of each chain is examined.
                Certificate[] certificates = (Certificate[]) getObjectFieldValue(entry, "certChain");

                System.out.println("Certificate " + getObjectFieldValue(entry, "alias") + ", " + "Suitable for signing:" +
                        isCertificateSuitableForSigning(certificates[0]) + ", " + "Serial: " +
                        getCertificateSerial(certificates[0]) + ", " + "Expiry Date:" +
                        getCertificateExpiryDate(certificates[0]));
            }
        } catch (Exception thrown) {
            thrown.printStackTrace();
        }
    }

    private static X509Certificate extractX509Certificate(Certificate certificate)
            throws CertificateEncodingException, CertificateException {
        // Re-encodes and re-parses the certificate so X.509 accessors are available whatever the
        // runtime type is.
        InputStream publicCertificateIs = new ByteArrayInputStream(certificate.getEncoded());
        CertificateFactory cf = CertificateFactory.getInstance(X509_CERTIFICATE_TYPE);
        X509Certificate x509Cert = (X509Certificate) cf.generateCertificate(publicCertificateIs);
        return x509Cert;
    }

    private static Date getCertificateExpiryDate(Certificate certificate) throws Exception {
        return extractX509Certificate(certificate).getNotAfter();
    }

    private static String getCertificateSerial(Certificate certificate) throws Exception {
        // Hex digits from BigInteger, lower case and with no leading zeros: serial 255 gives "ff".
        return extractX509Certificate(certificate).getSerialNumber().toString(16);
    }

    private static boolean isValidCertificate(X509Certificate x509Cert) throws Exception {
        boolean result = false;
        try {
            x509Cert.checkValidity();
            result = true;
        } catch (CertificateNotYetValidException | CertificateExpiredException e) {
        }
        return result;
    }

    private static boolean isDigitalSignatureCertificate(X509Certificate x509Cert) throws Exception {
        boolean result = false;
        try {

            ASN1Parser parser = new ASN1Parser();
            // getExtensionValue gives null when the certificate has no KeyUsage extension. The
            // parser then throws, the catch returns false, and such certificates count as
            // unsuitable.
            String usage = parser.getKeyUsage(x509Cert.getExtensionValue(OID_KEY_USAGE));

            if (usage.contains(ASN1Parser.DIGITAL_SIGNATURE)) {
                result = true;
            }
        } catch (Exception thrown) {
        }
        return result;
    }

    private static Date getCertificateExpiryDateFromEntry(Object entry) {
        // Falls back to the current time when the chain is absent or unreadable, so such entries
        // sort as if expiring now.
        Date result = new Date();

        try {
            Certificate[] certificates = (Certificate[]) getObjectFieldValue(entry, "certChain");
            if (certificates != null) {
                result = getCertificateExpiryDate(certificates[0]);
            }
        } catch (Exception thrown) {
            // Use default result.
        }
        return result;
    }

    /**
     * This method retrieves a field of the enclosing class.
     */
    private static Object getObjectFieldValueFromParentClass(Object entry, String fieldName) throws Exception {
        Field field = entry.getClass().getEnclosingClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        Object result = field.get(entry);
        return result;
    }

    /**
     * This method returns the value of a private object field (not a field
     * of the enclosing Class object).
     */
    private static Object getObjectFieldValue(Object entry, String fieldName) throws Exception {
        Field field = entry.getClass().getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(entry);
    }

    private static void changeAliasForIndividualKeyEntry(Object entry, String newAlias) throws Exception {
        Field field = entry.getClass().getDeclaredField("alias");
        field.setAccessible(true);
        String currentAlias = (String) field.get(entry);
        Certificate[] certificates = (Certificate[]) getObjectFieldValue(entry, "certChain");
        String serialNumber = getCertificateSerial(certificates[0]);

        System.out.println("Changing alias '" + currentAlias + "' to '" + newAlias + "'" + " [Serial Number: " + serialNumber
                + "]");
         // Mutates the entry in place, so the later listing of the same collection shows the new
         // alias.
         field.set(entry, newAlias);
    }

    private static boolean isCertificateSuitableForSigning(Certificate certificate) throws Exception {
        X509Certificate x509Cert = extractX509Certificate(certificate);
        return isDigitalSignatureCertificate(x509Cert);
    }

    /**
     * Class for storing multiple certificates using the same alias.
     */
    static class CertificatesByAlias extends HashMap<String,  List<Object>> {

        public void addEntry(String alias, Object entry) {
            if (!containsKey(alias)) {
                put(alias, new ArrayList<Object>());
            }
            get(alias).add(entry);
        }


        public void sortAliasEntriesByExpiryDate() {

            for (String alias : keySet()) {
                List<Object> entries = get(alias);
                Collections.sort(entries, new EntryExpiryDateComparator());
            }
        }
        /**
         * This method will sort the entries in each alias by their expiry
         * date, latest expiry first.
         * Then every entry suitable for signing is remapped to a new alias.
         * The new alias will have the serial number of the matching
         * certificate appended to the alias name.
         */
        public void adjustCertificateAliasNames(Map entryMap) throws Exception {

            // Sorting first makes the latest-expiring entries of each alias renamed first.
            sortAliasEntriesByExpiryDate();

            for (String alias : keySet()) {

                List<Object> entries = get(alias);
                for (Object entry : entries) {
                    Certificate[] certificateChain = (Certificate[]) getObjectFieldValue(entry, "certChain");

                    if (isCertificateSuitableForSigning(certificateChain[0])) {
                        String serialNumber = getCertificateSerial(certificateChain[0]);
                        // For example, alias "name" with serial ff becomes "name-ff".
                        String newAlias = alias + '-' + serialNumber;

                        if (entryMap != null) {
                            // Moves whatever value sits under the old alias to the new key. Later
                            // entries of the same alias then find no old key, and only their alias
                            // field changes.
                            Object value = entryMap.remove(alias);
                            if (value != null) {
                                entryMap.put(newAlias, value);
                            }
                        }

                        changeAliasForIndividualKeyEntry(entry, newAlias);
                    }
                }
            }
        }
    }

    static class EntryExpiryDateComparator implements Comparator<Object> {

        @Override
        public int compare(Object o1, Object o2) {
            Date date1 = getCertificateExpiryDateFromEntry(o1);
            Date date2 = getCertificateExpiryDateFromEntry(o2);
            // Negated to put the latest expiry first. Date.compareTo returns only -1, 0 or 1, so
            // negation cannot overflow.
            return -date1.compareTo(date2);
        }
    }
}
