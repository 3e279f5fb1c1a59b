// Stand-in for aSmack's AndroidConnectionConfiguration, which Smack 3.2.1 lacks: a
// ConnectionConfiguration for a fixed host and port (no DNS SRV lookup). Only the called members.
// Like aSmack's class, which points Smack at the device's CA certificates, it takes the platform's
// trust store: here the JVM's, when one is set (javax.net.ssl.trustStore).
package org.jivesoftware.smack;

import java.security.KeyStore;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        if (trustStore != null) {
            setTruststorePath(trustStore);
            setTruststoreType(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
            setTruststorePassword(System.getProperty("javax.net.ssl.trustStorePassword", "changeit"));
        }
    }
}
