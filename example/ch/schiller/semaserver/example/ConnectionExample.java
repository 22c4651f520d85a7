/*
 * Example of the library's use against a running server, e.g. the backend server stub.
 */
package ch.schiller.semaserver.example;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.WebServiceException;

import java.util.Arrays;

import javax.ws.rs.core.MediaType;

public final class ConnectionExample {

    /**
     * Every call below goes through this interface type with the version "v1".
     */
    private static final EServerInterfaceType REST = EServerInterfaceType.Private;

    private ConnectionExample() {
    }

    /**
     * Arguments: protocol host port server [uid pwd]
     */
    public static void main(String[] args) {
        // Credentials are taken only when both uid and pwd follow the four required arguments;
        // with four or five arguments uid and pwd stay null. Fewer than four arguments end in
        // ArrayIndexOutOfBoundsException, and a non-numeric port ends in NumberFormatException.
        boolean credentials = args.length >= 6;
        ServerConnectionConfig config = new ServerConnectionConfig(args[0], args[1], Integer.valueOf(args[2]), args[3],
            credentials ? args[4] : null, credentials ? args[5] : null);
        config.setUserId("example-user");
        config.setDeviceId("example-device");
        config.setRequiredVersion(1L);
        // The config must be complete before this call, because this call registers or updates the
        // shared connection that getServerConnection returns below.
        ServerConnectionUtil.createOrUpdateConnection(config);
        try {
            // Stops before any data call when the server does not answer or reports a version
            // below the required 1.
            boolean valid = ServerConnectionUtil.isServerReachableAndVersionValid();
            System.out.println("Server reachable and version valid: " + valid);
            if (!valid) {
                System.out.println("The server is not reachable or its version is too old; stopping.");
                return;
            }
            IServerConnection connection = ServerConnectionUtil.getServerConnection();
            connection.putData(REST, "items/first", "v1", "<item>first</item>");
            connection.putData(REST, "items/second", "v1", "<item>second</item>");
            System.out.println("Read back: " + connection.getData(REST, "items/first", "v1", String.class)
                + " " + connection.getData(REST, "items/second", "v1", String.class));

            connection.postMultipartData(REST, "parts", "v1", MultipartContent.create()
                .addPart("a", "part a", MediaType.TEXT_PLAIN_TYPE)
                .addPart("b", "part b", MediaType.TEXT_PLAIN_TYPE)
                .build());
            // The search key "part" with the ids a and b reads several entries in one call.
            // BackendServerStub answers with the bodies kept under parts/a and parts/b, one per
            // line, so the text already ends in a newline and print is used rather than println.
            System.out.print("Parts read back:\n" + connection.getData(REST, "parts", "v1", String.class, "part", Arrays.asList("a", "b")));

            connection.delete(REST, "items/first", "v1");
            // The deleted item is read again to show the failure: WebServiceException carries the
            // HTTP status of the answer, which is 404 with BackendServerStub.
            try {
                connection.getData(REST, "items/first", "v1", String.class);
            } catch (WebServiceException ex) {
                System.out.println("Reading the deleted item gives status " + ex.getStatus());
            }
        } finally {
            // This also runs after the early return above, so the shared connection is not left
            // registered once main ends.
            ServerConnectionUtil.clearServerConnections();
        }
    }
}
