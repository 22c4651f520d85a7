package ch.schiller.semaserver.util.impl;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/** Host name verifier that accepts every host name. */
public class IgnoredHostnameVerifier implements HostnameVerifier {

    /**
     * Returns true for every host name and session, so this verifier never rejects a connection.
     */
    @Override
    public boolean verify(String hostname, SSLSession session) {
        return true;
    }
}
