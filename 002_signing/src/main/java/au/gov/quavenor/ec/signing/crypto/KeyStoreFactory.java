package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.PropUtils;
import au.gov.quavenor.ec.signing.util.SigningHandlerUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class takes a provided KeyStore type and password and generates a KeyStore of that type.
 */
public class KeyStoreFactory {

    private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";

    private static final String SUN_PKCS11_PROVIDER_CLASS = "sun.security.pkcs11.SunPKCS11";

    /**
     * Loads a keystore of the given type.
     *
     * @param keystoreType the type of keystore to read.
     * @param password the pin or password of the keystore.
     * @param fixAliases whether duplicated aliases in a CAPI keystore should be fixed.
     * @throws UnableToLoadKeyStoreException
     */
    public KeyStore getKeystore(
            final String keystoreType,
            final String password,
            final boolean fixAliases) throws UnableToLoadKeyStoreException {

        // Null or unrecognised types fall through both checks and end in the unchecked
        // UnsupportedOperationException, not UnableToLoadKeyStoreException.
        if (TransferConstants.KEYSTORE_TYPE_VALUE_CAPI.equals(keystoreType)) {
            return getCapiKeyStore(password, fixAliases);
        }
        if (TransferConstants.KEYSTORE_TYPE_VALUE_PKCS11.equals(keystoreType)) {
            return getPKCS11KeyStore(password);
        }
        throw new UnsupportedOperationException("Keystore type: "
                + keystoreType + " not supported");
    }

    @SuppressWarnings("unchecked")
    private KeyStore getPKCS11KeyStore(String password) throws UnableToLoadKeyStoreException {

        try {

            // The SunPKCS11 provider is loaded by name through its InputStream constructor, so a
            // runtime without that class fails here with an exception that the generic catch
            // wraps.
            Constructor constructor = Class.forName(SUN_PKCS11_PROVIDER_CLASS).getConstructor(
                            new Class[] { InputStream.class });

            String config = getPkcs11ConfigSetting();

            // The driver's config text gets an extra line turning on the provider's showInfo
            // option, and the whole text is fed to the provider from memory instead of from a
            // config file.
            String slotConfig = config + "\nshowInfo = true";

            // Create Provider only using the config file.
            Provider provider = (Provider) constructor
                    .newInstance(new Object[] { new ByteArrayInputStream(slotConfig.getBytes()) });

            KeyStore keyStore = KeyStore.getInstance(
                    PKCS11_KEYSTORE_TYPE, provider
            );

            // PKCS#11 keystores take no input stream. The password is the token PIN and must be
            // non-null.
            keyStore.load(null, password.toCharArray());

            return keyStore;
        } catch (UnableToLoadKeyStoreException e) {
            throw e;
        } catch (Exception e) {
            throw new UnableToLoadKeyStoreException(e);
        }
    }

    private KeyStore getCapiKeyStore(
            final String password,
            final boolean fixAliases) throws UnableToLoadKeyStoreException {

        try {

            KeyStore ks;
            // Windows-MY is the current user's personal certificate store under the Windows CAPI
            // provider. It is loaded with neither a stream nor a password.
            ks = KeyStore.getInstance("Windows-MY");
            ks.load(null, null);
            // Alias repair runs only when asked for, and only when the store really reports the
            // same alias more than once.
            if (fixAliases && duplicatedAliasesPresent(ks)) {
                SigningHandlerUtils.fixAliases(ks);
            }
            return ks;

        } catch (Exception e) {
            throw new UnableToLoadKeyStoreException(e);
        }
    }

    /**
     * Keeps every alias in enumeration order, duplicates included, so the caller can compare
     * counts.
     */
    private List<String> getCertificateAliases(KeyStore keystore) throws KeyStoreException {
        List<String> aliasList = new ArrayList<>();
        Enumeration<String> aliases = keystore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = (String) aliases.nextElement();
            aliasList.add(alias);
        }
        return aliasList;
    }

    private boolean duplicatedAliasesPresent(KeyStore keystore) throws KeyStoreException {
        List<String> aliasList = getCertificateAliases(keystore);
        Set<String> aliasSet = new HashSet<>(aliasList);
        // A repeated alias shrinks the set. For example, [a, b, a] gives a list of 3 and a set of
        // 2. An empty store gives 0 and 0, so the result is false.
        if (aliasList.size() > aliasSet.size()) {
            return true;
        }
        return false;
    }

    /**
     * The sun pkcs11 provider has a required argument of a configuration parameter 'slot' or slot
     * number. This is only supported in certain card readers.
     *
     * @return the configuration of the first configured driver whose file exists.
     * @throws UnableToLoadKeyStoreException
     */
    protected String getPkcs11ConfigSetting() throws UnableToLoadKeyStoreException {

        PropUtils propUtils = null;
        String driver = null;
        boolean driverFileExists = false;

        try {
            propUtils = PropUtils.getInstance();

            // get the drivers from the properties file
            String[] drivers = propUtils.getDrivers();

            String driverLocation = null;
            File driverFile = null;

            // cycle through the list of drivers
            for (int i = 0; i < drivers.length; i++) {
                driver = drivers[i];

                // locate the associated file
                driverLocation = propUtils.getDriverLocation(driver);

                // check whether the specified driver file exists or not. If
                // it exists, then exit the loop.
                driverFile = new File(driverLocation);

                if (driverFile.exists()) {
                    driverFileExists = true;
                    break;
                }
            }
        } catch (IOException ioe) {
            throw new UnableToLoadKeyStoreException(ioe);
        } catch (SecurityException se) {
            throw new UnableToLoadKeyStoreException(se);
        }

        // if a matching driver was found, then return its configuration
        if (driverFileExists) {
            return propUtils.getDriverConfig(driver);
        } else {
            throw new UnableToLoadKeyStoreException("Unable to locate driver");
        }
    }
}
