// Stand-in for aSmack's AndroidConnectionConfiguration, which Smack 3.2.1 lacks: a
// ConnectionConfiguration for a fixed host and port (no DNS SRV lookup). Only the called members.
package org.jivesoftware.smack;

public class AndroidConnectionConfiguration extends ConnectionConfiguration {

    public AndroidConnectionConfiguration(String host, int port, String serviceName) {
        super(host, port, serviceName);
    }
}
