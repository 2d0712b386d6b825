/*
 * Stand-in routing for the update server's host (a host part, not the app's code). Named by
 * -Djava.protocol.handler.pkgs in the test run, it sends https URLs on the host in
 * StandInUpdateServer.HOST to the stand-in server on this machine; every other https URL goes to
 * the JDK's own handler.
 */
package io.zalbevo.gremotecontrol.standin.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

public class Handler extends URLStreamHandler {

    /** Set by StandInUpdateServer to "host:port" on this machine while it runs. */
    public static final String ADDRESS_PROPERTY = "gremotecontrol.standin.updates";
    public static final String HOST = "updates.example";

    @Override
    protected URLConnection openConnection(URL url) throws IOException {
        String address = System.getProperty(ADDRESS_PROPERTY);
        if (HOST.equalsIgnoreCase(url.getHost())) {
            if (address == null) throw new java.net.UnknownHostException(HOST);
            return new URL("http://" + address + url.getFile()).openConnection();
        }
        try {
            URLStreamHandler jdk = (URLStreamHandler) Class.forName("sun.net.www.protocol.https.Handler")
                .getDeclaredConstructor().newInstance();
            return new URL(null, url.toExternalForm(), jdk).openConnection();
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
