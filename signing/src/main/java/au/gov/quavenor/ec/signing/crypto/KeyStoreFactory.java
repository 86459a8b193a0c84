package au.gov.quavenor.ec.signing.crypto;

import au.gov.quavenor.ec.signing.dto.TransferConstants;
import au.gov.quavenor.ec.signing.util.PropUtils;
import au.gov.quavenor.ec.signing.util.SigningHandlerUtils;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/*  
 *  This is a factory for loading a keystore 
 * 
 */
public class KeyStoreFactory {

	// PKCS11 fields
	private static final String PKCS11_KEYSTORE_TYPE = "PKCS11";
	/**
	 * Looked up by name, so this class has no compile-time dependency on the PKCS11 provider.
	 */
	private static final String SUN_PKCS11_PROVIDER_NAME = "SunPKCS11";
	
	/**
	 * This returns a keystore that:
	 * 1) if type is PKCS11 is the retrieved keystore from the driver corresponding to the pkcs11 configuration.
	 * 2) if type is CAPI is the loaded Windows-MY keystore, with duplicated aliases fixed if requested.
	 * Any other type is not supported.
	 * @param keystoreType
	 * @param password
	 * @param fixAliases
	 * @return
	 * 
	 * @throws UnableToLoadKeyStoreException
	 */
	public KeyStore getKeystore(String keystoreType, String password, boolean fixAliases) throws UnableToLoadKeyStoreException {

		// Calling equals on the constant means a null type reaches the unsupported branch instead
		// of throwing NullPointerException.
		if (TransferConstants.KEYSTORE_TYPE_VALUE_CAPI.equals(keystoreType)) {
			return getCapiKeyStore(password, fixAliases);

		} else if (TransferConstants.KEYSTORE_TYPE_VALUE_PKCS11.equals(keystoreType)) {

			return getPKCS11KeyStore(password);

		} else {

			throw new UnsupportedOperationException("Keystore type: "
					+ keystoreType + " not supported");
		}

	}
	//TODO ensure that only one provider is being loaded at a time and that there is sufficient
	// error handling if there is no provider available
	private KeyStore getPKCS11KeyStore(String password) throws UnableToLoadKeyStoreException {

		try {

			String config = getPkcs11ConfigSetting();

			// The leading newline keeps the added setting on its own line even when the driver
			// configuration has no trailing newline.
			String slotConfig = config + "\nshowInfo = true";

			// configure takes the provider configuration inline when it starts with "--", so the
			// configuration is passed from memory, not from a file.
			Provider provider = Security.getProvider(SUN_PKCS11_PROVIDER_NAME).configure("--" + slotConfig);

			KeyStore keyStore = KeyStore.getInstance(PKCS11_KEYSTORE_TYPE, provider);

			// A PKCS11 store is read from the token, so no stream is given and the password acts
			// as the PIN. A null password fails here and is wrapped by the general catch below.
			keyStore.load(null, password.toCharArray());

			return keyStore;

		} catch (UnableToLoadKeyStoreException e) {

			// Rethrown unchanged so a driver lookup failure is not wrapped a second time by the
			// general catch.
			throw e;
		}
		catch (Exception e) {

			throw new UnableToLoadKeyStoreException(e);

		}

	}

	private KeyStore getCapiKeyStore(String password, boolean fixAliases) throws UnableToLoadKeyStoreException {
		
		try {

			// The password is not used on this path; the user's Windows certificate store is
			// opened with a null stream and null password.
			KeyStore ks = KeyStore.getInstance("Windows-MY");
			
			ks.load(null,null);
			
			if(fixAliases) {
				
				// The store is changed only when at least one alias repeats.
				if(duplicatedAliasesPresent(ks)) {
					
					SigningHandlerUtils.fixAliases(ks);
				}
				
			}
			
			return ks;

		} catch (Exception e) {

			throw new UnableToLoadKeyStoreException(e);
		}
	}
	
	private List<String> getCertificateAliases(KeyStore keystore) throws KeyStoreException{
		
		List<String> aliasList = new ArrayList<String>();
		
		Enumeration<String> aliases = keystore.aliases();
		
		while(aliases.hasMoreElements()) {
			
			String alias = aliases.nextElement();
			
			aliasList.add(alias);
		}
		
		return aliasList;
	}
	
	private boolean duplicatedAliasesPresent(KeyStore keystore) throws KeyStoreException {
		
		
		List<String> aliasList = getCertificateAliases(keystore);
		
		Set<String> aliasSet = new HashSet<String>(aliasList);
		
		
		// Aliases a, b, a give a list of 3 and a set of 2, so duplicates are reported.
		if(aliasList.size() > aliasSet.size()) {
			
			return true;
		}
		else {
			
			return false;
		}
		
	}
	
	/**
	 * Returns the configuration of the first configured driver whose file exists.
	 */
	protected String getPkcs11ConfigSetting() throws UnableToLoadKeyStoreException {

		// Drivers are tried in configured order and the first whose file exists wins. An empty
		// driver list, or no existing file, ends in "Unable to locate driver". After the loop,
		// driver holds the matched name.
		PropUtils propUtils = null;
		String driver = null;
		boolean driverFileExists = false;

		try {

			propUtils = PropUtils.getInstance();

			String[] drivers = propUtils.getDrivers();

			String driverLocation = null;
			File driverFile = null;

			for (int i = 0; i < drivers.length; i++) {

				driver = drivers[i];

				driverLocation = propUtils.getDriverLocation(driver);
				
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

		if (!driverFileExists) {

			throw new UnableToLoadKeyStoreException("Unable to locate driver");
		}
		
		return propUtils.getDriverConfig(driver);
	}

}
