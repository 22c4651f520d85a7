/*
 * Tests the shared connection that ServerConnectionUtil keeps registered in ServiceLookup. An
 * update replaces the config but keeps the same instance, a null config is refused, and
 * reachability and version checks run against a BackendServerStub that reports version 7. The
 * connection is process-wide, so clear runs after every test and no test sees a connection left by
 * another.
 */
package ch.schiller.semaserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.stub.BackendServerStub;
import ch.schiller.semaserver.util.exception.ServerConnectionException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

public class ServerConnectionUtilTest {

    @After
    public void clear() {
        ServerConnectionUtil.clearServerConnections();
    }

    @Test
    public void createOrUpdateConnectionKeepsOneSharedConnection() {
        // No server listens on ports 1 or 2, and none is needed, because only the registration is
        // checked here.
        ServerConnectionUtil.createOrUpdateConnection(new ServerConnectionConfig("http", "localhost", 1, "api", null, null));
        IServerConnection connection = ServerConnectionUtil.getServerConnection();
        ServerConnectionConfig update = new ServerConnectionConfig("http", "localhost", 2, "api", null, null);
        ServerConnectionUtil.createOrUpdateConnection(update);
        // The update must reuse the registered instance and swap in the new config, leaving
        // exactly one IServerConnection in ServiceLookup.
        assertSame(connection, ServerConnectionUtil.getServerConnection());
        assertEquals(1, ServiceLookup.lookupAll(IServerConnection.class).size());
        assertEquals(update, connection.getServerConnectionConfig());
        ServerConnectionUtil.clearServerConnections();
        assertFalse(ServiceLookup.exists(IServerConnection.class));
        // With nothing registered, the reachability check must report false rather than throw.
        assertFalse(ServerConnectionUtil.isServerReachable());
    }

    @Test(expected = ServerConnectionException.class)
    public void nullConfigIsRefused() {
        ServerConnectionUtil.createOrUpdateConnection(null);
    }

    @Test
    public void domainStyleUsernameStaysAsItIs() {
        // A name that already has the user@domain form must come back unchanged.
        assertEquals("user@domain.net", ServerConnectionUtil.buildDomainUsername("user@domain.net"));
    }

    @Test
    public void reachabilityAndVersionOfTheSharedConnection() throws Exception {
        ServerConnectionConfig config;
        try (BackendServerStub stub = new BackendServerStub(0, 7, null, null, null, null, new PrintStream(new ByteArrayOutputStream()))) {
            config = new ServerConnectionConfig("http", "localhost", stub.getPort(), "api", null, null);
            ServerConnectionUtil.createOrUpdateConnection(config);
            assertTrue(ServerConnectionUtil.isServerReachable());
            // With no required version set, the server's version 7 passes.
            assertTrue(ServerConnectionUtil.isServerReachableAndVersionValid());
            // The same config object is changed and passed in again. A required 7 equals the
            // server's version and passes, while 8 is above it and fails, so a server passes when
            // its version is at least the required one.
            config.setRequiredVersion(7L);
            ServerConnectionUtil.createOrUpdateConnection(config);
            assertTrue(ServerConnectionUtil.isServerReachableAndVersionValid());
            config.setRequiredVersion(8L);
            ServerConnectionUtil.createOrUpdateConnection(config);
            assertFalse(ServerConnectionUtil.isServerReachableAndVersionValid());
        }
        // Once the server has stopped and the connections are closed, the shared connection must
        // report that it is unreachable.
        ServerConnectionUtil.closeServerConnections();
        assertFalse(ServerConnectionUtil.isServerReachable());
    }
}
