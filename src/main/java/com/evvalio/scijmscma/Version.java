/*
 * Reads a version string once, at class initialization, from the classpath resource
 * version.properties and serves it through a static getter. If the resource is absent, lacks
 * sci.version or fails to load, getVersion returns "Unavailable".
 */
package com.evvalio.scijmscma;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class Version {
    private static final Logger log = Logger.getLogger(Version.class);

    /**
     * Built by the static initializer, so the resource is read when the class is first
     * initialized.
     */
    private static final Version instance = new Version();

    private String version = "Unavailable";

    private Version() {
        InputStream is = Version.class.getResourceAsStream("/version.properties");
        if (is != null) {
            Properties props = new Properties();
            try {
                props.load(is);
                String versionProp = props.getProperty("sci.version");
                if (versionProp != null) {
                    version = versionProp;
                }
            } catch (IOException e) {
                log.error("Error obtaining version number from properties file.");
            }
        } else {
            log.info("Error obtaining version number from properties file.");
        }

    }

    public static String getVersion() {
        return instance.version;
    }
}
