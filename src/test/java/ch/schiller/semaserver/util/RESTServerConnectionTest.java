/*
 * Tests RESTServerConnection against a BackendServerStub that asks for the Basic credentials
 * user/secret. It covers a DTO posted and read back in XML and in JSON, the status that
 * WebServiceException keeps for an error answer and for no answer at all, and the refusal of a key
 * store that cannot be found. Each test gets a fresh server on a free port, so nothing stored
 * carries over from one test to the next.
 */
package ch.schiller.semaserver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import ch.schiller.semaserver.stub.BackendServerStub;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.server.dto.v2.ServerVersionDTO;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RESTServerConnectionTest {

    private BackendServerStub stub;

    @Before
    public void start() throws Exception {
        // Port 0 takes a free port, the log goes to a buffer nobody reads, and user/secret makes
        // every request need Basic credentials.
        stub = new BackendServerStub(0, 7, "user", "secret", null, null, new PrintStream(new ByteArrayOutputStream()));
    }

    @After
    public void stop() {
        stub.close();
    }

    private RESTServerConnection connect(EDataMediaType mediaType) {
        RESTServerConnection connection = new RESTServerConnection(URI.create("http://localhost:" + stub.getPort() + "/api/rest/v1"), mediaType);
        // Without this call the server would answer every request with 401.
        connection.useAuthentication("user", "secret");
        return connection;
    }

    @Test
    public void postThenGetInXmlAndJson() throws Exception {
        // Each media type posts under its own address built from the type, so the JSON pass cannot
        // read back the body the XML pass stored.
        for (EDataMediaType mediaType : new EDataMediaType[] {EDataMediaType.XML, EDataMediaType.JSON}) {
            try (RESTServerConnection connection = connect(mediaType)) {
                ServerVersionDTO dto = new ServerVersionDTO();
                dto.setVersionId(11L);
                // The server answers a post with the body it has just stored, so the returned DTO
                // already carries 11 before the get reads it again.
                assertEquals(Long.valueOf(11), connection.postData("items/" + mediaType, dto, ServerVersionDTO.class).getVersionId());
                assertEquals(Long.valueOf(11), connection.getData("items/" + mediaType, ServerVersionDTO.class).getVersionId());
            }
        }
    }

    @Test
    public void errorStatusAndNoServerEndInWebServiceException() throws Exception {
        try (RESTServerConnection connection = connect(EDataMediaType.XML)) {
            try {
                connection.getData("items/missing", ServerVersionDTO.class);
                fail("WebServiceException expected");
            } catch (WebServiceException ex) {
                // The server has nothing stored under items/missing, so it answers 404.
                assertEquals(404, ex.getStatus());
            }
            // Closing the server partway through the test leaves the open connection with no
            // answer at all; status -1 marks that no response came back.
            stub.close();
            try {
                connection.postData("items/a", new ServerVersionDTO(), ServerVersionDTO.class);
                fail("WebServiceException expected");
            } catch (WebServiceException ex) {
                assertEquals(-1, ex.getStatus());
            }
        }
    }

    @Test(expected = ServerConnectionException.class)
    public void keyStoreMissingFromTheClassPathRefused() {
        // A key store that cannot be found must fail at once with ServerConnectionException,
        // before any server is contacted.
        new RESTServerConnection(EDataMediaType.XML).useKeyStore("missing.jks", "secret");
    }
}
