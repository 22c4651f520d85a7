/*
 * Tests HttpClientFactory and HttpsClientFactory through real requests to a BackendServerStub. It
 * covers HTTPS with a self-signed certificate, a key store that cannot be found, Basic credentials
 * taken from uid and password, and the SemaUserId and SemaDeviceId headers. The reachable helper
 * opens a ServerConnection with the given factory and closes it right after one check, so each
 * call builds its client from the config as it stands at that moment. The shared connection is
 * cleared after each test because one test goes through ServerConnectionUtil.
 */
package ch.schiller.semaserver.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.schiller.semaserver.stub.BackendServerStub;
import ch.schiller.semaserver.util.JaxRsClientFactory;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientFactoryTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clear() {
        ServerConnectionUtil.clearServerConnections();
    }

    private static boolean reachable(JaxRsClientFactory factory, ServerConnectionConfig config) {
        try (ServerConnection connection = new ServerConnection(factory, config)) {
            return connection.isServerReachable();
        }
    }

    @Test
    public void httpsReachableUnlessTheSelfSignedCertificateIsValidated() throws Exception {
        String keyStore = new File(folder.getRoot(), "stub.p12").getPath();
        // keytool from the running JDK creates an RSA key pair with a self-signed certificate for
        // CN=localhost, valid for one day, in the temporary folder. Store and key share the
        // password secret because the server opens both with one password.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1",
            "-keystore", keyStore, "-storepass", "secret", "-keypass", "secret").inheritIO().start();
        // The exit code is checked before the server reads the file, so a keytool failure shows up
        // here rather than as a key store error.
        assertEquals(0, keytool.waitFor());
        try (BackendServerStub stub = new BackendServerStub(0, 7, null, null, keyStore, "secret", new PrintStream(new ByteArrayOutputStream()))) {
            ServerConnectionConfig config = new ServerConnectionConfig("https", "localhost", stub.getPort(), "api", null, null);
            ServerConnectionUtil.createOrUpdateConnection(config);
            // With certificate validation off, the self-signed certificate is accepted and the
            // server counts as reachable.
            assertTrue(ServerConnectionUtil.isServerReachable());
            config.setValidateCertificate(true);
            ServerConnectionUtil.createOrUpdateConnection(config);
            // With validation on, the same server must count as unreachable, because its
            // certificate is only self-signed.
            assertFalse(ServerConnectionUtil.isServerReachable());
        }
    }

    @Test(expected = ServerConnectionException.class)
    public void keyStoreMissingFromTheClassPathRefused() {
        ServerConnectionConfig config = new ServerConnectionConfig("https", "localhost", 443, "api", null, null);
        config.setKeyStoreParameters("missing.p12", "secret", "PKCS12");
        // The missing key store must already fail while the client is built, before any request is
        // sent.
        new HttpsClientFactory().createWebserviceClient(config);
    }

    @Test
    public void uidAndPasswordSentAsBasicCredentials() throws Exception {
        try (BackendServerStub stub = new BackendServerStub(0, 7, "user", "secret", null, null, new PrintStream(new ByteArrayOutputStream()))) {
            // The server asks for user/secret, so the check succeeds with those credentials and
            // fails without them; this also shows that HttpsClientFactory can serve plain http.
            assertTrue(reachable(new HttpsClientFactory(), new ServerConnectionConfig("http", "localhost", stub.getPort(), "api", "user", "secret")));
            assertFalse(reachable(new HttpsClientFactory(), new ServerConnectionConfig("http", "localhost", stub.getPort(), "api", null, null)));
        }
    }

    @Test
    public void userAndDeviceIdSentAsHeaders() throws Exception {
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The log stream flushes on each line, so the buffer holds every request line when it is
        // compared after the server has closed.
        try (BackendServerStub stub = new BackendServerStub(0, 7, null, null, null, null, new PrintStream(log, true))) {
            ServerConnectionConfig config = new ServerConnectionConfig("http", "localhost", stub.getPort(), "api", null, null);
            config.setUserId("user1");
            config.setDeviceId("device1");
            assertTrue(reachable(new HttpClientFactory(), config));
            // Only the user id changes between the two checks, and the second check goes through
            // the other factory.
            config.setUserId("user2");
            assertTrue(reachable(new HttpsClientFactory(), config));
        }
        // Each reachability check is one GET of echo/reachable under /api/rest/v1, and the
        // server's log writes the first value of each header.
        assertEquals("GET /api/rest/v1/echo/reachable SemaUserId=user1 SemaDeviceId=device1\n"
            + "GET /api/rest/v1/echo/reachable SemaUserId=user2 SemaDeviceId=device1\n", log.toString());
    }
}
