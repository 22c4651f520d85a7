/*
 * Builds a RESTEasy JAX-RS client for plain HTTP from a ServerConnectionConfig. An invalid config
 * is rejected before anything is built. The client gets a pool of 5 connections, a 1 second
 * connect timeout and, if a system property is set, a read timeout. A header filter is registered
 * that adds the user id and device id, when present, to every request.
 */
package ch.schiller.semaserver.util.impl;

import ch.schiller.semaserver.util.JaxRsClientFactory;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.NoServerConfiguredException;
import ch.schiller.semaserver.util.impl.HttpHeaderRequestFilter.EHeaderParamType;

import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

/**
 * Creates an unsecured (http) webservice client.
 */
public class HttpClientFactory implements JaxRsClientFactory {
    /**
     * If set it defines the maximum amount of time for data to be returned from a server. [sec]
     */
    private static final String PROP_HTTPCLIENT_READ_TIMEOUT = "ch.schiller.httpClient.readTimeout";
    /**
     * 1000 ms, so a host that does not accept the connection within one second fails the call.
     */
    private static final int CONNECT_TIMEOUT = 1000;             // in milliseconds

    /** {@inheritDoc} */
    @Override
    public Client createWebserviceClient(final ServerConnectionConfig serverConnectionConfig) {
        // Checked first, so an incomplete config throws NoServerConfiguredException and no client
        // is created.
        if (!serverConnectionConfig.isValid()) {
            throw new NoServerConfiguredException("Protocol, Host, Port and Server are required to connect.");
        }

        ResteasyClientBuilder builder = new ResteasyClientBuilder()
                .connectionPoolSize(5)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        // The read timeout is set only when the property exists, and it is read as whole seconds:
        // "30" gives 30 s. A non-integer value makes parseInt throw NumberFormatException out of
        // this method.
        if (System.getProperty(PROP_HTTPCLIENT_READ_TIMEOUT) != null) {
            builder = builder.readTimeout(Integer.parseInt(System.getProperty(PROP_HTTPCLIENT_READ_TIMEOUT)),
                TimeUnit.SECONDS);
        }

        final ResteasyClient client = builder.build();
        // The filter is registered before its entries are put. filter reads the map on each
        // request, so entries added after registration still reach every call. A null id simply
        // leaves its header out.
        final HttpHeaderRequestFilter httpHeaderFilter = new HttpHeaderRequestFilter();
        client.register(httpHeaderFilter);
        if (serverConnectionConfig.getUserId() != null) {
            httpHeaderFilter.putEntry(EHeaderParamType.UserId, serverConnectionConfig.getUserId());
        }
        if (serverConnectionConfig.getDeviceId() != null) {
            httpHeaderFilter.putEntry(EHeaderParamType.DeviceId, serverConnectionConfig.getDeviceId());
        }
        return client;
    }
}
