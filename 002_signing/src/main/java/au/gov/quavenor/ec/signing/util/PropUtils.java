package au.gov.quavenor.ec.signing.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Utilties for reading in property file.
 *
 */
public class PropUtils {

	/**
	 * File these tools read in by default. Should be in classpath.
	 */
	private static final String PROPERTIES_FILE = "/applet.properties";

	private static final String DRIVER_PROPERTY = "driver";
	private static final String DRIVER_LOCATION = "DRIVER_LOCATION";
	private static final String LOCATION_SUFFIX = ".location";
	private static final String CONFIG_SUFFIX = ".config";
	private static final String SEPARATOR = ",";

	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static PropUtils instance = null;

	private Properties properties = null;

	/**
	 * Load default properties in private constructor.
	 */
	private PropUtils() throws IOException {
		// The leading '/' resolves the file from the classpath root rather than from this package.
		URL url = this.getClass().getResource(PROPERTIES_FILE);
		properties = new Properties();
		try (InputStream stream = url.openStream()) {
			properties.load(stream);
		}
	}

	/**
	 * @return Instance of class.
	 * @throws IOException if there is an error loading properties in the constructor
	 */
	public static PropUtils getInstance() throws IOException {
		if (instance == null) {
			instance = new PropUtils();
		}
		return instance;
	}

	/**
	 * @return Array of drivers specified as "driver" in properties file.
	 */
	public String[] getDrivers() {
		String driversStr = properties.getProperty(DRIVER_PROPERTY);
		// Splits on commas without trimming, so "a, b" yields "a" and " b".
		return driversStr.split(SEPARATOR);
	}

	/**
	 * Retrieves the value of property.
	 *
	 * @param key Key to be retrieved
	 * @return Found value of property
	 */
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Retrieves location of driver.
	 *
	 * @param driver Driver name as it appears in properties file
	 * @return Location of driver
	 */
	public String getDriverLocation(String driver) {
		// Looks up the key "<driver>.location". For example, driver "x" reads "x.location".
		return properties.getProperty(driver + LOCATION_SUFFIX);
	}

	/**
	 * Retrieves driver config string. Fills in the DRIVER_LOCATION placeholder with the driver location.
	 *
	 * @param driver Driver name as it appears in properties file
	 * @return Driver config string with DRIVER_LOCATION replaced
	 */
	public String getDriverConfig(String driver) {
		String driverLocation = getDriverLocation(driver);
		String driverConfig = properties.getProperty(driver + CONFIG_SUFFIX);
		// Only the first DRIVER_LOCATION is replaced. quoteReplacement keeps '$' and '\' in the
		// location, as in Windows paths, from being read as group references.
		return driverConfig.replaceFirst(DRIVER_LOCATION, Matcher.quoteReplacement(driverLocation));
	}
}
