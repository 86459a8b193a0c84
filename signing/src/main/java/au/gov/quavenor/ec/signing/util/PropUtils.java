package au.gov.quavenor.ec.signing.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.regex.Matcher;

/**
 * Properties file utility for loading/reading properties from the applet properties file.
 *
 */
public class PropUtils {

    /*
     * ********************************* Constants ************************************
     */
    // Properties file name
    private static final String PROPERTIES_FILE = "/applet.properties";

    // Properties
    private static final String DRIVER_PROPERTY = "driver";
    private static final String DRIVER_LOCATION = "DRIVER_LOCATION";
    private static final String LOCATION_SUFFIX = ".location";
    private static final String CONFIG_SUFFIX = ".config";

    // Other
    private static final String SEPARATOR = ",";

    /*
     * *********************************** Variables ************************************
     */
    // Singleton instance of this class
    private static PropUtils instance = null;

    // Properties
    private Properties properties = null;

    /*
     * *********************************** Constructor ************************************
     */
    /**
     * Constructor - loads properties from properties file.
     *
     * @throws IOException
     */
    private PropUtils() throws IOException {

        // Build URL to properties file
        final URL url = this.getClass().getResource(PROPERTIES_FILE);

        // The leading slash makes getResource look at the classpath root, not this class's
        // package.
        properties = new Properties();
        try (InputStream stream = url.openStream()) {
            properties.load(stream);
        }
    }

    /*
     * *************************************** Accessors **********************************
     */
    /**
     * Gets the singleton instance of this class.
     *
     * @return
     * @throws IOException
     */
    public static PropUtils getInstance() throws IOException {
        // Loaded once, on the first call. A failed load leaves instance null, so the next call
        // tries again.
        if (instance == null) {
            instance = new PropUtils();
        }
        return instance;
    }

    /**
     * Gets a list of configured drivers.
     *
     * @return
     */
    public String[] getDrivers() {
        final String driversStr = properties.getProperty(DRIVER_PROPERTY);
        // The list is split on commas with no trimming, so "a, b" gives "a" and " b". The driver
        // property must be present.
        return driversStr.split(SEPARATOR);
    }

    /**
     * Gets the given property value.
     *
     * @param property the property name.
     * @return
     */
    public String getProperty(String property) {
        return properties.getProperty(property);
    }


    /**
     * Gets the location for the given driver name.
     *
     * @param driver
     * @return
     */
    public String getDriverLocation(String driver) {
        // The key is the driver name plus ".location"; driver "abc" reads "abc.location".
        return properties.getProperty(driver + LOCATION_SUFFIX);
    }

    /**
     * Gets the config for the given driver name, with the driver location substituted in.
     *
     * @param driver
     * @return
     */
    public String getDriverConfig(String driver) {

        final String driverLocation = getDriverLocation(driver);
        final String driverConfig = properties.getProperty(driver + CONFIG_SUFFIX);

        // The location is quoted, so '$' or '\' in it is kept as written. Only the first
        // occurrence is replaced: "library=DRIVER_LOCATION" with "/x/y.so" gives "library=/x/y.so".
        return driverConfig.replaceFirst(DRIVER_LOCATION, Matcher.quoteReplacement(driverLocation));
    }

}
