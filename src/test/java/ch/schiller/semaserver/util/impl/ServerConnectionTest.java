/*
 * Tests ServerConnection with an HttpClientFactory against a BackendServerStub that reports
 * version 7 and asks for no credentials. It covers reachability, the version in XML and in JSON,
 * reads by address and by search key, post and put with and without a result, multipart bodies,
 * delete, a WebTarget for a request built by hand, and how failures end in exceptions. start and
 * stop give each test its own server on a free port and an XML connection to it, so nothing stored
 * carries over between tests.
 */
package ch.schiller.semaserver.util.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.schiller.semaserver.stub.BackendServerStub;
import ch.schiller.semaserver.util.EDataMediaType;
import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.NoServerConfiguredException;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.server.dto.v2.ServerVersionDTO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ServerConnectionTest {

    /**
     * Every call goes through this interface type with the version "v1".
     */
    private static final EServerInterfaceType REST = EServerInterfaceType.Private;

    private BackendServerStub stub;
    private ServerConnection connection;

    @Before
    public void start() throws Exception {
        stub = new BackendServerStub(0, 7, null, null, null, null, new PrintStream(new ByteArrayOutputStream()));
        connection = connect(EDataMediaType.XML, stub.getPort());
    }

    @After
    public void stop() {
        connection.close();
        stub.close();
    }

    private static ServerConnection connect(EDataMediaType mediaType, int port) {
        // Connects to localhost on the given port under the base path api, with no credentials;
        // only the media type, which picks XML or JSON bodies, and the port vary.
        return new ServerConnection(new HttpClientFactory(), new ServerConnectionConfig("http", mediaType, "localhost", port, "api", null, null));
    }

    private static ServerVersionDTO dto(long versionId) {
        ServerVersionDTO dto = new ServerVersionDTO();
        dto.setVersionId(versionId);
        return dto;
    }

    /**
     * Passes only when the call throws a WebServiceException that carries exactly the given
     * status.
     */
    private static void assertStatus(int status, Runnable call) {
        try {
            call.run();
            // fail throws an AssertionError, which the catch below does not take, so a call that
            // returns normally fails the test.
            fail("WebServiceException expected");
        } catch (WebServiceException ex) {
            assertEquals(status, ex.getStatus());
        }
    }

    @Test
    public void reachableOnlyWhereTheServerListens() {
        assertTrue(connection.isServerReachable());
        // Both the server and the connection are closed before the second check, which must then
        // report false rather than throw.
        stub.close();
        connection.close();
        assertFalse(connection.isServerReachable());
    }

    @Test
    public void versionInXmlAndJson() {
        // 7 is the version handed to the server in start; the JSON connection must read the same
        // number from the same resource.
        assertEquals(Long.valueOf(7), connection.getServerVersion());
        try (ServerConnection json = connect(EDataMediaType.JSON, stub.getPort())) {
            assertEquals(Long.valueOf(7), json.getServerVersion());
        }
    }

    @Test
    public void readTypedBySearchKeyAndAsPlainText() {
        connection.putData(REST, "items/a", "v1", dto(1));
        connection.putData(REST, "items/b", "v1", dto(2));
        assertEquals(Long.valueOf(2), connection.getData(REST, "items/b", "v1", ServerVersionDTO.class).getVersionId());
        // The search key id with the values a and b makes the server join the bodies stored under
        // items/a and items/b, one per line. The result is therefore read as a String and searched
        // for both versionIds.
        String both = connection.getData(REST, "items", "v1", String.class, "id", Arrays.asList("a", "b"));
        assertTrue(both, both.contains("<versionId>1</versionId>") && both.contains("<versionId>2</versionId>"));
        // getPlainText gives the stored XML body back as text.
        assertTrue(connection.getPlainText(REST, "items/a", "v1").contains("<versionId>1</versionId>"));
    }

    @Test
    public void postAndPutWithAndWithoutResult() {
        // A post without a result type only stores its body; the next post to the same address
        // replaces it, so items/a reads back 2 further down.
        connection.postData(REST, "items/a", "v1", dto(1));
        assertEquals(Long.valueOf(2), connection.postData(REST, "items/a", "v1", dto(2), ServerVersionDTO.class).getVersionId());
        connection.putData(REST, "items/b", "v1", dto(3));
        // With a result type, the server's answer is read back, and that answer echoes the body
        // just put.
        assertEquals(Long.valueOf(4), connection.putData(REST, "items/b", "v1", dto(4), ServerVersionDTO.class).getVersionId());
        assertEquals(Long.valueOf(2), connection.getData(REST, "items/a", "v1", ServerVersionDTO.class).getVersionId());
        assertEquals(Long.valueOf(4), connection.getData(REST, "items/b", "v1", ServerVersionDTO.class).getVersionId());
    }

    @Test
    public void multipartPartsAreEachKept() {
        // Two parts with different media types travel in one body. The server keeps each part
        // under address/partname, so posted/text and posted/dto can each be read on their own.
        MultipartContent content = MultipartContent.create()
            .addPart("text", "hello", MediaType.TEXT_PLAIN_TYPE)
            .addPart("dto", dto(5), MediaType.APPLICATION_XML_TYPE)
            .build();
        connection.postMultipartData(REST, "posted", "v1", content);
        // The same content is sent a second time, now with put and to another address, so that
        // both methods are checked the same way.
        connection.putMultipartData(REST, "put", "v1", content);
        for (String address : Arrays.asList("posted", "put")) {
            assertEquals("hello", connection.getPlainText(REST, address + "/text", "v1"));
            assertEquals(Long.valueOf(5), connection.getData(REST, address + "/dto", "v1", ServerVersionDTO.class).getVersionId());
        }
    }

    @Test
    public void deleteThenNotFound() {
        connection.putData(REST, "items/a", "v1", dto(1));
        connection.delete(REST, "items/a", "v1");
        // After the delete, both a read and a second delete find nothing and must end in status
        // 404.
        assertStatus(404, () -> connection.getData(REST, "items/a", "v1", ServerVersionDTO.class));
        assertStatus(404, () -> connection.delete(REST, "items/a", "v1"));
    }

    @Test
    public void webTargetForOwnRequest() {
        // A request built by hand on the returned target must reach the echo resource, which
        // answers with the last segment of its path.
        assertEquals("reachable", connection.getWebTarget(REST, "echo/reachable", "v1").request().get(String.class));
    }

    @Test
    public void postAndPutErrorStatusEndsInWebServiceException() throws Exception {
        // This second server asks for user/secret and the connection sends no credentials, so
        // every write must come back as a WebServiceException with 401.
        try (BackendServerStub secured = new BackendServerStub(0, 7, "user", "secret", null, null, new PrintStream(new ByteArrayOutputStream()));
            ServerConnection anonymous = connect(EDataMediaType.XML, secured.getPort())) {
            assertStatus(401, () -> anonymous.postData(REST, "items/a", "v1", dto(1)));
            assertStatus(401, () -> anonymous.putData(REST, "items/a", "v1", dto(1)));
            assertStatus(401, () -> anonymous.postData(REST, "items/a", "v1", dto(1), ServerVersionDTO.class));
        }
    }

    @Test
    public void noServerOrInvalidConfigEndsInServerConnectionException() {
        // With the server gone no response arrives, and a ServerConnectionException other than
        // WebServiceException is expected. The WebServiceException catch must stay ahead of its
        // superclass's catch, because Java rejects the reverse order as unreachable code.
        stub.close();
        try {
            connection.getData(REST, "items/a", "v1", String.class);
            fail("ServerConnectionException expected");
        } catch (WebServiceException ex) {
            fail("no response was received");
        } catch (ServerConnectionException ex) {
            // expected
        }
        // A config built with no arguments is not valid, so a read through it must end in
        // NoServerConfiguredException.
        try (ServerConnection invalid = new ServerConnection(new HttpClientFactory(), new ServerConnectionConfig())) {
            invalid.getData(REST, "items/a", "v1", String.class);
            fail("NoServerConfiguredException expected");
        } catch (NoServerConfiguredException ex) {
            // expected
        }
    }
}
