/*
 * Stand-in for the backend server, for the tests and for trying the library out; it is not the
 * real server. It keeps what is put or posted in memory and answers it back, serves the echo and
 * version resources, and can ask for Basic credentials and serve HTTPS.
 */
package ch.schiller.semaserver.stub;

import ch.schiller.server.dto.v2.ServerVersionDTO;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;
import org.jboss.resteasy.plugins.server.sun.http.HttpContextBuilder;

public final class BackendServerStub implements AutoCloseable {

    /** The base path, the config's server. */
    public static final String BASE_PATH = "/api";

    private final HttpServer server;

    /**
     * @param port port on the loopback address, 0 for a free one
     * @param version the version that rest/v2/version answers
     * @param user user of the Basic credentials asked for, null for none
     * @param password password of the Basic credentials
     * @param keyStoreFile key store with the server's certificate, null to serve HTTP
     * @param keyStorePassword password of the key store and its key
     * @param log gets one line a request
     */
    public BackendServerStub(int port, long version, String user, String password, String keyStoreFile,
        String keyStorePassword, PrintStream log) throws IOException, GeneralSecurityException {
        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        if (keyStoreFile == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                keyStore.load(in, keyStorePassword.toCharArray());
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, keyStorePassword.toCharArray());
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server = httpsServer;
        }
        HttpContextBuilder contextBuilder = new HttpContextBuilder();
        contextBuilder.setPath(BASE_PATH);
        contextBuilder.getDeployment().getResources().add(new StoreResource(version));
        HttpContext context = contextBuilder.bind(server);
        context.getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                log.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath()
                    + " SemaUserId=" + exchange.getRequestHeaders().getFirst("SemaUserId")
                    + " SemaDeviceId=" + exchange.getRequestHeaders().getFirst("SemaDeviceId"));
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "request log";
            }
        });
        if (user != null) {
            context.setAuthenticator(new BasicAuthenticator("stub") {
                @Override
                public boolean checkCredentials(String name, String pwd) {
                    return user.equals(name) && password.equals(pwd);
                }
            });
        }
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * Arguments as name=value: port, version, and optionally user and password, keystore and
     * keystorePassword.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (String arg : args) {
            String[] option = arg.split("=", 2);
            options.put(option[0], option[1]);
        }
        BackendServerStub stub = new BackendServerStub(Integer.parseInt(options.get("port")),
            Long.parseLong(options.get("version")), options.get("user"), options.get("password"),
            options.get("keystore"), options.get("keystorePassword"), System.out);
        System.out.println("Backend server stub listening on " + (options.containsKey("keystore") ? "https" : "http")
            + "://localhost:" + stub.getPort() + BASE_PATH);
    }

    private static final class Kept {
        private final byte[] body;
        private final String type;

        private Kept(byte[] body, String type) {
            this.body = body;
            this.type = type;
        }
    }

    /** Keeps bodies by their address, the path below the base path. */
    @Path("/")
    public static final class StoreResource {

        private final Map<String, Kept> kept = new ConcurrentHashMap<>();
        private final long version;

        StoreResource(long version) {
            this.version = version;
        }

        @GET
        @Path("rest/v1/echo/{msg}")
        @Produces(MediaType.TEXT_PLAIN)
        public String echo(@PathParam("msg") String msg) {
            return msg;
        }

        @GET
        @Path("rest/v2/version")
        @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
        public ServerVersionDTO version() {
            ServerVersionDTO dto = new ServerVersionDTO();
            dto.setVersionId(version);
            return dto;
        }

        /** With query parameters: the bodies kept under address/id for each id given, one a line. */
        @GET
        @Path("{address: .+}")
        public Response get(@PathParam("address") String address, @Context UriInfo uriInfo) {
            if (!uriInfo.getQueryParameters().isEmpty()) {
                StringBuilder lines = new StringBuilder();
                uriInfo.getQueryParameters().values().forEach(ids -> ids.stream()
                    .map(id -> kept.get(address + "/" + id)).filter(part -> part != null)
                    .forEach(part -> lines.append(new String(part.body, StandardCharsets.UTF_8)).append('\n')));
                return Response.ok(lines.toString(), MediaType.TEXT_PLAIN).build();
            }
            Kept body = kept.get(address);
            return body == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.ok(body.body, body.type).build();
        }

        @PUT
        @Path("{address: .+}")
        public Response put(@PathParam("address") String address, @HeaderParam(HttpHeaders.CONTENT_TYPE) String type, byte[] body) {
            return keep(address, type, body);
        }

        @POST
        @Path("{address: .+}")
        public Response post(@PathParam("address") String address, @HeaderParam(HttpHeaders.CONTENT_TYPE) String type, byte[] body) {
            return keep(address, type, body);
        }

        private Response keep(String address, String type, byte[] body) {
            kept.put(address, new Kept(body, type));
            return Response.ok(body, type).build();
        }

        @PUT
        @Path("{address: .+}")
        @Consumes(MediaType.MULTIPART_FORM_DATA)
        public Response putParts(@PathParam("address") String address, MultipartFormDataInput input) throws IOException {
            return keepParts(address, input);
        }

        @POST
        @Path("{address: .+}")
        @Consumes(MediaType.MULTIPART_FORM_DATA)
        public Response postParts(@PathParam("address") String address, MultipartFormDataInput input) throws IOException {
            return keepParts(address, input);
        }

        private Response keepParts(String address, MultipartFormDataInput input) throws IOException {
            for (Map.Entry<String, List<InputPart>> parts : input.getFormDataMap().entrySet()) {
                for (InputPart part : parts.getValue()) {
                    kept.put(address + "/" + parts.getKey(), new Kept(part.getBody(byte[].class, null), part.getMediaType().toString()));
                }
            }
            return Response.ok().build();
        }

        @DELETE
        @Path("{address: .+}")
        public Response delete(@PathParam("address") String address) {
            return kept.remove(address) == null ? Response.status(Response.Status.NOT_FOUND).build() : Response.noContent().build();
        }
    }
}
