/*
 * Single-method factory that builds a JAX-RS Client from a connection configuration.
 */
package ch.schiller.semaserver.util;

import javax.ws.rs.client.Client;

@FunctionalInterface
public interface JaxRsClientFactory {

    public Client createWebserviceClient(ServerConnectionConfig config);
}
