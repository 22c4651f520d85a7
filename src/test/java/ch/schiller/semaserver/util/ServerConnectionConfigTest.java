/*
 * Checks ServerConnectionConfig on its own, with no server involved. It covers the leading slash
 * added to the server path, which blank or missing fields make isValid false, the URL and URI
 * built from protocol, host, port and server, and that createCopy gives an equal object with an
 * equal hash code. validConfig gives each case a fresh, fully valid config, so each invalid case
 * changes one field only.
 */
package ch.schiller.semaserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ServerConnectionConfigTest {

    private static ServerConnectionConfig validConfig() {
        return new ServerConnectionConfig("http", "localhost", 8080, "api", "uid", "pwd");
    }

    @Test
    public void serverPathGetsLeadingSlash() {
        ServerConnectionConfig config = validConfig();
        // The constructor's "api" already reads back as "/api"; a value that starts with a slash
        // is kept as it is, not doubled.
        assertEquals("/api", config.getServer());
        config.setServer("other");
        assertEquals("/other", config.getServer());
        config.setServer("/kept");
        assertEquals("/kept", config.getServer());
    }

    @Test
    public void isValidWantsProtocolMediaTypePortServerAndHost() {
        assertTrue(validConfig().isValid());
        // Null uid and password still count as valid, so credentials are optional.
        assertTrue(new ServerConnectionConfig("http", "localhost", 8080, "api", null, null).isValid());
        ServerConnectionConfig config = validConfig();
        // A protocol of a single space is rejected, just like the empty host further down.
        config.setProtocol(" ");
        assertFalse(config.isValid());
        config = validConfig();
        config.setMediaType(null);
        assertFalse(config.isValid());
        config = validConfig();
        config.setPort(null);
        assertFalse(config.isValid());
        config = validConfig();
        config.setServer(null);
        assertFalse(config.isValid());
        config = validConfig();
        config.setHost("");
        assertFalse(config.isValid());
    }

    @Test
    public void serverUrlAndUriGiveTheAddress() throws Exception {
        assertEquals("http://localhost:8080/api", validConfig().getServerURL().toExternalForm());
        assertEquals("http://localhost:8080/api", validConfig().getServerURI().toString());
    }

    @Test
    public void copyEqualsItsSource() {
        // Every optional setting is filled in before copying, so a copy that dropped one of them
        // would show up wherever equals compares that field.
        ServerConnectionConfig config = new ServerConnectionConfig("https", EDataMediaType.JSON, "localhost", 8443, "api", "uid", "pwd");
        config.setUserId("user");
        config.setDeviceId("device");
        config.setRequiredVersion(3L);
        config.setKeyStoreParameters("client.p12", "secret", "PKCS12");
        config.setValidateCertificate(true);
        ServerConnectionConfig copy = config.createCopy();
        assertEquals(config, copy);
        assertEquals(config.hashCode(), copy.hashCode());
    }
}
