package ch.schiller.semaserver.util;

import ch.schiller.commons.Strings;
import ch.schiller.commons.lookup.ServiceLookup;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.impl.HttpsClientFactory;
import ch.schiller.semaserver.util.impl.ServerConnection;

import java.util.Optional;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ServerConnectionUtil {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnectionUtil.class);

    private ServerConnectionUtil() {
    }

    /**
     * Only one connection is registered: an existing one gets the new config, otherwise a new
     * HTTPS-based connection is created and added.
     */
    public static void createOrUpdateConnection(ServerConnectionConfig config) {
        if (config == null) {
            throw new ServerConnectionException("Invalid server connection.");
        }
        if (ServiceLookup.exists(IServerConnection.class)) {
            ServiceLookup.lookup(IServerConnection.class).setServerConnectionConfig(config);
        } else {
            JaxRsClientFactory clientFactory = new HttpsClientFactory();
            IServerConnection serverConnection = new ServerConnection(clientFactory, config);
            ServiceLookup.add(serverConnection);
        }
    }

    public static void clearServerConnections() {
        // Each connection is removed from the lookup before closing, so no other caller obtains it
        // while it is being closed.
        ServiceLookup.lookupAll(IServerConnection.class).forEach(connection -> {
            ServiceLookup.remove(connection);
            connection.close();
        });
    }

    /**
     * Closes connections but leaves them registered, unlike clearServerConnections.
     */
    public static void closeServerConnections() {
        ServiceLookup.lookupAll(IServerConnection.class).forEach(connection -> {
            connection.close();
        });
    }

    /**
     * Returns current web service connection
     *
     * @return current web service connection
     */
    public static IServerConnection getServerConnection() {
        return ServiceLookup.lookup(IServerConnection.class);
    }

    /**
     * Checks whether the server can be reached by the current client.
     *
     * @return true, if server is reachable
     */
    public static boolean isServerReachable() {
        return ServiceLookup.lookupOptional(IServerConnection.class)
                .map(IServerConnection::isServerReachable)
                .orElse(false);
    }

    /**
     * Checks whether the server can be reached by the current client and if the
     * version of the server is valid.
     *
     * @return true, if server is reachable and version is valid
     */
    public static boolean isServerReachableAndVersionValid() {
        // If no connection is registered, requiredVersion is empty and the call falls back to
        // isServerReachable, which then returns false.
        Optional<IServerConnection> semaConnection = ServiceLookup.lookupOptional(IServerConnection.class);
        Optional<Long> requiredVersion = semaConnection
                .map(IServerConnection::getServerConnectionConfig)
                .map(ServerConnectionConfig::getRequiredVersion);
        // With no required version set, reachability alone decides the result.
        if (!requiredVersion.isPresent()) {
            return isServerReachable();
        }
        Optional<Long> serverVersion = semaConnection
                .map(IServerConnection::getServerVersion);
        // An unknown server version counts as invalid; for example, required 5 with server version
        // 4 returns false and 5 returns true.
        return serverVersion
                .map(version -> version >= requiredVersion.get())
                .orElse(false);
    }

    /**
     * Closes response in a safe way, ensures that no exception is raised on close
     */
    public static void closeSilent(Response response) {
        if (response != null) {
            try {
                response.close();
            } catch (ProcessingException ex) {
                LOG.error("Error closing Server connection", ex);
            }
        }
    }

    /**
     * Builds the sema domain username - use this method to keep the username
     * building on one place only.
     */
    public static String buildDomainUsername(String user) {
        // Throws NullPointerException for a null user.
        if (user.contains("@")) { // if uid is domain style (user@domain.net), 
            return user;          //use as-is
        }
        String domain = System.getenv("USERDNSDOMAIN"); // use the environment domain
        return Strings.isBlank(domain) ? user : user + '@' + domain;
    }

}
