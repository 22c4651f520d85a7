/*
 * Declares what a backend server connection offers: reachability and version checks, access to its
 * ServerConnectionConfig, and GET, POST, PUT, multipart and DELETE calls. Each data call picks an
 * interface type plus a context and a path, and the generic variants turn the response into the
 * requested result type. close is redeclared without a checked exception, so the connection fits
 * try-with-resources without a catch.
 */
package ch.schiller.semaserver.util;

import java.util.Collection;

import javax.ws.rs.client.WebTarget;

public interface IServerConnection extends AutoCloseable {

    @Override
    public void close();

    public boolean isServerReachable();

    /**
     * ServerConnectionUtil reads a null result as failing the check when the config holds a
     * required version.
     */
    public Long getServerVersion();

    public ServerConnectionConfig getServerConnectionConfig();

    public void setServerConnectionConfig(ServerConnectionConfig config);

    public <T> T getData(EServerInterfaceType interfaceType, String getContext, String path, Class<T> resultType);

    /**
     * Adds a search key and a collection of ids to narrow the request; how they are sent is left
     * to the implementation.
     */
    public <T> T getData(EServerInterfaceType interfaceType, String getContext, String path, Class<T> resultType, String searchKey, Collection<String> searchIds);

    public String getPlainText(EServerInterfaceType interfaceType, String getContext, String path);

    /**
     * Post data map without result
     */
    public void postData(EServerInterfaceType interfaceType, String postContext, String path, Object data);

    /**
     * Post data map with result
     */
    public <T> T postData(EServerInterfaceType interfaceType, String postContext, String path, Object data, Class<T> resultType);

    /**
     * Post multiple data parts with multiple data types.
     */
    public void postMultipartData(EServerInterfaceType interfaceType, String postContext, String path, MultipartContent data);

    /**
     * put data map without result
     */
    public void putData(EServerInterfaceType interfaceType, String putContext, String path, Object data);

    /**
     * put data map with result
     */
    public <T> T putData(EServerInterfaceType interfaceType, String putContext, String path, Object data, Class<T> resultType);

    /**
     * put multipart data
     */
    public void putMultipartData(EServerInterfaceType interfaceType, String putContext, String path, MultipartContent data);

    public void delete(final EServerInterfaceType interfaceType, final String deleteContext, final String path);

    /**
     * Exposes the underlying JAX-RS target for calls the other methods do not cover.
     */
    public WebTarget getWebTarget(EServerInterfaceType interfaceType, String context, String path);
}
