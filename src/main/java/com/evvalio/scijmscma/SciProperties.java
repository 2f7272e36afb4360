/*
 * Loads the concentrator's settings from two properties files under a root directory and hands
 * them out through typed getters. The constructor resolves the root directory and a platform flag
 * from JVM system properties, seeds SCI_ROOT into a base Properties object and builds one
 * DeploymentPropertiesFile, which every getter then reads. Getters parse on each call rather than
 * caching. A null or malformed value therefore shows up as a runtime exception when a getter is
 * called, not during construction.
 */
package com.evvalio.scijmscma;

import com.evvalio.common.utilities.deployment.propertiesfile.DeploymentPropertiesFile;
import com.evvalio.securecrypto.SecureCryptoException;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * SCI Concentrator Properties from properties files.
 *
 */
public class SciProperties {
    private static final Logger log = Logger.getLogger(SciProperties.class);

    private final DeploymentPropertiesFile properties;

    public SciProperties() throws SecureCryptoException {
        // Without -DsciRoot the root falls back to the parent of the working directory, so
        // conf/sci.properties resolves to ../conf/sci.properties.
        String sciRoot = System.getProperty("sciRoot");
        if (sciRoot == null) {
            log.warn("sciRoot system property is not set.  Using default: ../");
            sciRoot = "../";
        }
        Properties existingProperties = new Properties();
        // The root is also handed to the loader as the SCI_ROOT entry of the starting properties,
        // alongside the two files.
        existingProperties.put("SCI_ROOT", sciRoot);
        File propsFiles[] = {
                new File(sciRoot, "conf/sci.properties"),
                new File(sciRoot, "conf/fixed.properties"),
        };
        String windows = System.getProperty("WINDOWS");
        if (windows == null) {
            log.warn("WINDOWS system property is not set.  Using default: true");
            windows = "true";
        }
        // Only a case-insensitive "true" counts as Windows; any other value, including "yes",
        // gives false.
        boolean isWindows = windows.equalsIgnoreCase("true");
        try {
            properties = new DeploymentPropertiesFile(existingProperties, propsFiles, isWindows, 1);
        } catch (Exception x) {
            // The cause is logged here with its stack trace; the thrown SecureCryptoException
            // carries only the message text.
            String errMsg = "Failed to load SCI properties files: " + x.getMessage();
            log.error(errMsg, x);
            throw new SecureCryptoException(errMsg);
        }
    }

    public String getRouterHost() {
        return properties.getProperty("routerHost");
    }

    public int getRouterPort() {
        // Unlike most of the numeric getters this one does not trim, so "8000 " throws
        // NumberFormatException; a null value throws it too.
        return Integer.parseInt(properties.getProperty("routerPort"));
    }

    public int getRouterGuiPort() {
        return Integer.parseInt(properties.getProperty("routerGuiPort"));
    }

    public long getGuiRefreshPeriod() {
        return Long.parseLong(properties.getProperty("GUI_REFRESH_PERIOD"));
    }

    public long getProcessingTimeout() {
        return Long.parseLong(properties.getProperty("PROCESSING_TIMEOUT"));
    }

    public long getRetryFailedConnectionPeriod() {
        return Long.parseLong(properties.getProperty("RETRY_FAILED_CONNECTION_INTERVAL"));
    }

    public boolean isUseKeepAlive() {
        String keepAliveStr = properties.getProperty("USE_KEEPALIVE");
        // Boolean.parseBoolean yields true only for "true" in any case, so a misspelt value reads
        // as false; a null value throws NullPointerException at trim.
        return Boolean.parseBoolean(keepAliveStr.trim());
    }

    public int getReconnectPeriod() {
        String reconnectPeriodStr = properties.getProperty("SOCKET_RECONNECT_PERIOD");
        return Integer.parseInt(reconnectPeriodStr.trim());
    }

    public int getHeartbeatPeriod() {
        String heartbeatPeriodStr = properties.getProperty("HEARTBEAT_PERIOD");
        return Integer.parseInt(heartbeatPeriodStr.trim());
    }

    public int getSocketReadTimeout() {
        String socketReadTimeoutStr = properties.getProperty("SOCKET_READ_TIMEOUT");
        return Integer.parseInt(socketReadTimeoutStr.trim());
    }

    public String getMqHostname() {
        return properties.getProperty("IBMJMS_HOSTNAME");
    }

    public int getMqPort() {
        String mqPortStr = properties.getProperty("IBMJMS_PORT");
        return Integer.parseInt(mqPortStr.trim());
    }

    public String getMqQueueManager() {
        return properties.getProperty("IBMJMS_QUEUEMANAGER");
    }

    public String getMqChannel() {
        return properties.getProperty("IBMJMS_CHANNEL");
    }

    public String getMqBindingOrTcpIp() {
        return properties.getProperty("MQBINDING_OR_MQTCPIP");
    }

    public String getTopic() {
        return properties.getProperty("ALARM_TOPIC");
    }

    public String getCryptoList() {
        return properties.getProperty("cryptoList");
    }

    public String getKeyCaching() {
        return properties.getProperty("keyCaching");
    }

    public String getDefaultKeygenSMType() {
        return properties.getProperty("DEFAULT_KEYGEN_SMTYPE");
    }

    public String getDefaultKeygenMkId() {
        return properties.getProperty("DEFAULT_KEYGEN_MKID");
    }

    public int getKeyCachingThreads() {
        // Defaults to "0" when the key is absent, so an unset thread count reads as zero rather
        // than throwing.
        String keyCachingThreads = properties.getProperty("keyCachingThreads", "0");
        return Integer.parseInt(keyCachingThreads.trim());
    }

    public boolean isImplementRG7000YUInSoftware() {
        return Boolean.parseBoolean(properties.getProperty("RG7000_YU_IN_SOFTWARE", "false").trim());
    }

    public String getForcedThalesLmkCheckValue() {
        // A null value passes straight through; only a present value is trimmed.
        String value = properties.getProperty("FORCED_THALES_LMK_CHECK_VALUE");
        if (value != null) {
            value = value.trim();
        }
        return value;
    }

    public boolean isGenerateRsaKeysUsingStrongPrimes() {
        String useStrongPrimes = properties.getProperty("GENERATE_USING_STRONG_PRIMES");
        return Boolean.parseBoolean(useStrongPrimes.trim());
    }

    public String getLoggingString() {
        // The header line is followed by whatever the loader renders for the entries it holds.
        StringBuilder sb = new StringBuilder("SCI Properties:\n");
        sb.append(properties.getLoggingStr(0));
        return sb.toString();
    }
}
