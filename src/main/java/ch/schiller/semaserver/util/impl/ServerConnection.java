/*
 * Performs REST calls against a configured server through a JAX-RS client that is created lazily
 * and kept. The client is built from the stored config by the injected factory on the first
 * getWebTarget. close and setServerConnectionConfig discard it, so the next call rebuilds it with
 * the current config. isServerReachable and getServerVersion first look for an active non-loopback
 * interface or a local server host. They swallow call errors, except requests that were aborted.
 * The data methods map WebApplicationException to WebServiceException, which carries the HTTP
 * status, and ProcessingException to ServerConnectionException. The void post, put and delete
 * variants check the status family themselves and close the response in a finally block.
 */
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.EServerInterfaceType;
import ch.schiller.semaserver.util.IServerConnection;
import ch.schiller.semaserver.util.JaxRsClientFactory;
import ch.schiller.semaserver.util.MultipartContent;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.ServerConnectionUtil;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceCallAbortedException;
import ch.schiller.semaserver.util.exception.WebServiceException;
import ch.schiller.server.dto.v2.ServerVersionDTO;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Enumeration;

import javax.annotation.Nonnull;
import javax.annotation.ParametersAreNonnullByDefault;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.GenericEntity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.http.impl.execchain.RequestAbortedException;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parameters count as non-null by default. For example, a null config passed to the constructor or
 * setter fails on the createCopy call.
 */
@ParametersAreNonnullByDefault
public final class ServerConnection implements IServerConnection {

    private static final Logger LOG = LoggerFactory.getLogger(ServerConnection.class);
    /**
     * Together these give the reachability probe the path v1/echo/reachable. The server counts as
     * reachable only if the body equals "reachable".
     */
    private static final String ECHO_VERSION = "v1";
    private static final String ECHO_MSG = "reachable";
    private static final String ECHO_RESOURCE = "echo/" + ECHO_MSG;
    /**
     * The version probe calls v2/version and expects a ServerVersionDTO.
     */
    private static final String VERSION_VERSION = "v2";
    private static final String VERSION_RESOURCE = "version";

    /**
     * Holds the result of createCopy. The getter also returns createCopy, so callers never get
     * this field itself.
     */
    private ServerConnectionConfig serverConnectionConfig;
    /**
     * Null until the first getWebTarget, and reset to null by close, which makes the next request
     * build a new client.
     */
    private Client wsClient;
    private final JaxRsClientFactory jaxRsClientFactory;

    /**
     * Constructor for dependency injection.
     *
     * @param jaxRsClientFactory Factory to create the webservice client
     * @param serverConnectionConfig to be used connection parameters
     */
    public ServerConnection(final JaxRsClientFactory jaxRsClientFactory,
        final ServerConnectionConfig serverConnectionConfig) {
        this.jaxRsClientFactory = jaxRsClientFactory;
        this.serverConnectionConfig = serverConnectionConfig.createCopy();
    }

    /** {@inheritDoc} */
    @Override
    public ServerConnectionConfig getServerConnectionConfig() {
        return serverConnectionConfig.createCopy();
    }

    /** {@inheritDoc} */
    @Override
    public void setServerConnectionConfig(final ServerConnectionConfig config) {
        // The old client is closed first, so the next getWebTarget builds a client with the new
        // config's timeouts, credentials and headers instead of reusing the old settings.
        close();
        serverConnectionConfig = config.createCopy();
    }

    /** {@inheritDoc} */
    @Override
    public WebTarget getWebTarget(final EServerInterfaceType interfaceType, final String resourceToOpen, final String resourceVersion) {
        // Lazy creation. With the factories shown, an invalid config throws
        // NoServerConfiguredException here, on the first request rather than when the config is
        // set.
        if (wsClient == null) {
            wsClient = jaxRsClientFactory.createWebserviceClient(serverConnectionConfig);
        }
        try {
            final String baseURI = serverConnectionConfig.getServerURL().toExternalForm() + '/' + interfaceType.getIdentifier();
            return wsClient.target(baseURI).path(resourceVersion).path(resourceToOpen);
        } catch (MalformedURLException ex) {
            throw new ServerConnectionException("Error while creating web target object", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void close() {
        // Safe to call repeatedly: a second call finds wsClient null and does nothing.
        if (wsClient != null) {
            wsClient.close();
            wsClient = null;
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean isServerReachable() {
        LOG.debug("Check if server is reachable");
        // The probe returns false with no HTTP call only when there is neither an active external
        // interface nor a local server host. Either one alone is enough to go on.
        if (!isNetworkInterfaceAvailable() && !isLocalServerAvailable()) {
            LOG.debug("No network interface resp. local server available");
            return false;
        }
        boolean available = false;
        try {
            final String resultValue = getWebTarget(EServerInterfaceType.Private, ECHO_RESOURCE, ECHO_VERSION).
                request(MediaType.TEXT_PLAIN).get(String.class);
            available = ECHO_MSG.equals(resultValue);
            LOG.debug("Echo request returned {} (available: {})", resultValue, available);
        } catch (final Exception ex) {
            if (wasAborted(ex)) {
                LOG.debug("Server reachable call aborted");
                throw new WebServiceCallAbortedException("isServerReachable was interrupted", ex);
            }
            LOG.debug("Exception while calling echo service", ex);
        }
        return available;
    }

    /**
     * Walks the cause chain starting with the throwable itself. It returns true at the first
     * RequestAbortedException found and false once getCause returns null.
     */
    private boolean wasAborted(@Nonnull final Throwable throwable) {
        Throwable cause = throwable;
        do {
            if (cause instanceof RequestAbortedException) {
                return true;
            }
            cause = cause.getCause();
        } while (cause != null);
        return false;
    }

    /** {@inheritDoc} */
    @Override
    public Long getServerVersion() {
        // Same precondition as isServerReachable, but it signals "no network" with null instead of
        // false.
        if (!isNetworkInterfaceAvailable() && !isLocalServerAvailable()) {
            LOG.debug("No network interface resp. local server available");
            return null;
        }
        Long versionId = null;
        try {
            // Unlike the echo probe, this uses the configured media type to decode the DTO. Any
            // failure other than an abort leaves versionId null.
            final ServerVersionDTO resultValue = getWebTarget(EServerInterfaceType.Private, VERSION_RESOURCE, VERSION_VERSION).
                request(serverConnectionConfig.getMediaType().getValue()).get(ServerVersionDTO.class);
            versionId = resultValue.getVersionId();
        } catch (final Exception ex) {
            if (wasAborted(ex)) {
                LOG.debug("Server version call aborted");
                throw new WebServiceCallAbortedException("getServerVersion call was interrupted", ex);
            }
            LOG.debug("Exception while calling version service", ex);
        }
        return versionId;
    }

    /**
     * Returns true at the first interface that is up, not loopback and not virtual. No such
     * interface, or a SocketException, gives false.
     */
    private boolean isNetworkInterfaceAvailable() {
        try {
            final Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                final NetworkInterface currentNI = networkInterfaces.nextElement();
                if (!currentNI.isLoopback() && !currentNI.isVirtual() && currentNI.isUp()) {
                    return true;
                }
            }
        } catch (final SocketException e) {
            return false;
        }
        return false;
    }

    /**
     * Resolves the server URL's host, which may involve a name lookup. It returns true for a
     * wildcard or loopback address such as 127.0.0.1. A malformed URL or an unresolvable host
     * gives false.
     */
    private boolean isLocalServerAvailable() {
        try {
            final InetAddress inetAddress = InetAddress.getByName(serverConnectionConfig.getServerURL().getHost());
            return inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress();
        } catch (MalformedURLException | UnknownHostException ex) {
            return false;
        }
    }


    /** {@inheritDoc} */
    @Override
    public <T> T getData(final EServerInterfaceType interfaceType, final String resource, final String version, final Class<T> valueType) {
        try {
            final WebTarget webResource = getWebTarget(interfaceType, resource, version);
            return webResource.request(serverConnectionConfig.getMediaType().getValue()).get(valueType);
        } catch (final WebApplicationException ex) {
            // The error response goes to closeSilent before the exception is built. Its status
            // code is still read from it and carried by the WebServiceException.
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to get data from " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice get call", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T> T getData(final EServerInterfaceType interfaceType, final String resource, final String version, final Class<T> valueType,
        final String queryKey, final Collection<String> queryParams) {
        try {
            // All values are added under one key, so key "id" with ["a", "b"] yields ?id=a&id=b.
            final WebTarget webResource = getWebTarget(interfaceType, resource, version).queryParam(queryKey, queryParams.toArray(new Object[queryParams.size()]));
            return webResource.request(serverConnectionConfig.getMediaType().getValue()).get(valueType);
        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to get data from " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice get call", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public String getPlainText(final EServerInterfaceType interfaceType, final String resource, final String version) {
        try {
            final WebTarget webResource = getWebTarget(interfaceType, resource, version);
            // Always requests text/plain, whatever media type the config holds.
            return webResource.request(MediaType.TEXT_PLAIN).get(String.class);
        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to call service from " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice get call", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void postData(final EServerInterfaceType interfaceType, final String resource, final String version, final Object dto) {
        postEntity(interfaceType, resource, version,
            Entity.entity(dto, serverConnectionConfig.getMediaType().getValue()));
    }

    /** {@inheritDoc} */
    @Override
    public void postMultipartData(final EServerInterfaceType interfaceType, final String resource, final String version, final MultipartContent content) {
        postEntity(interfaceType, resource, version,
            Entity.entity(buildMultipartEntity(content), MediaType.MULTIPART_FORM_DATA_TYPE));
    }

    /**
     * The untyped post returns the response without judging its status, so checkResponseCode
     * decides success. The finally block closes the response on every path, including when
     * checkResponseCode throws.
     */
    private void postEntity(final EServerInterfaceType interfaceType, final String resource, final String version, final Entity<?> entity) {
        Response response = null;
        try {
            response = getWebTarget(interfaceType, resource, version).request().post(entity);
            checkResponseCode(response, "post", version, resource);

        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to post data to " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice post call", ex);
        } finally {
            ServerConnectionUtil.closeSilent(response);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T> T postData(final EServerInterfaceType interfaceType, final String resource, final String version, final Object dto, final Class<T> resultType) {
        try {
            final WebTarget webResource = getWebTarget(interfaceType, resource, version);
            // The typed post makes the JAX-RS client throw WebApplicationException for a non-2xx
            // status, so no explicit status check is needed here.
            return webResource.request().post(Entity.entity(dto, serverConnectionConfig.getMediaType().getValue()), resultType);
        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to post data to " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice post call", ex);
        }
    }

    /**
     * The anonymous GenericEntity subclass keeps the MultipartFormDataOutput type at runtime so
     * the matching writer is chosen. Parts are added in the order getParts returns them.
     */
    private GenericEntity<MultipartFormDataOutput> buildMultipartEntity(final MultipartContent content) {
        final MultipartFormDataOutput multiPartFormData = new MultipartFormDataOutput();
        for (MultipartContent.ContentPart part : content.getParts()) {
            multiPartFormData.addFormData(part.getKey(), part.getEntity(), part.getMediaType());
        }
        return new GenericEntity<MultipartFormDataOutput>(multiPartFormData) {
        };
    }

    /**
     * Any 2xx status passes, including 204. Anything else throws with the status and, if there is
     * a body, its text: a 409 with body "exists" on put v1/items gives "Failed to put data to
     * v1/items: exists".
     */
    private void checkResponseCode(final Response response, final String method, final String version, final String resource) {
        if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
            String message = String.format("Failed to %s data to %s/%s", method, version, resource);
            if (response.hasEntity()) {
                message += ": " + response.readEntity(String.class);
            }
            throw new WebServiceException(message, response.getStatus(), null);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void putData(final EServerInterfaceType interfaceType, final String resource, final String version, final Object dto) {
        putEntity(interfaceType, resource, version,
            Entity.entity(dto, serverConnectionConfig.getMediaType().getValue()));
    }

    /** {@inheritDoc} */
    @Override
    public void putMultipartData(final EServerInterfaceType interfaceType, final String resource, final String version, final MultipartContent content) {
        putEntity(interfaceType, resource, version,
            Entity.entity(buildMultipartEntity(content), MediaType.MULTIPART_FORM_DATA_TYPE));
    }

    /**
     * Mirrors postEntity for PUT: the status is checked explicitly and the response is closed in
     * finally.
     */
    private void putEntity(final EServerInterfaceType interfaceType, final String resource, final String version, final Entity<?> entity) {
        Response response = null;
        try {
            response = getWebTarget(interfaceType, resource, version).request().put(entity);
            checkResponseCode(response, "put", version, resource);

        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to put data to " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice put call", ex);
        } finally {
            ServerConnectionUtil.closeSilent(response);
        }
    }

    /** {@inheritDoc} */
    @Override
    public <T> T putData(final EServerInterfaceType interfaceType, final String resource, final String version, final Object dto, final Class<T> resultType) {
        try {
            final WebTarget webResource = getWebTarget(interfaceType, resource, version);
            // As with the typed post, a non-2xx status surfaces as WebApplicationException from
            // the client.
            return webResource.request().put(Entity.entity(dto, serverConnectionConfig.getMediaType().getValue()), resultType);
        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to put data to " + version + "/" + resource, ex.getResponse().getStatus(), ex);
        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice put call", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final EServerInterfaceType interfaceType, final String resource, final String version) {
        Response response = null;
        try {
            // Uses the same explicit status check and finally-close as the untyped post and put.
            response = getWebTarget(interfaceType, resource, version).request().delete();
            checkResponseCode(response, "delete", version, resource);

        } catch (final WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to delete data to " + version + "/" + resource, ex.getResponse().getStatus(), ex);

        } catch (final ProcessingException ex) {
            throw new ServerConnectionException("Error while processing webservice delete call", ex);
        } finally {
            ServerConnectionUtil.closeSilent(response);
        }
    }
}
