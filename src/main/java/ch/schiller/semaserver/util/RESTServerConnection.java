package ch.schiller.semaserver.util;

import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.exception.WebServiceException;

import ch.schiller.semaserver.util.impl.JacksonObjectMapperProvider;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;

/**
 * Webservice Client that provides general methods to retrieve content of a
 * JAX-RS webservice.
 */
public class RESTServerConnection implements Closeable {

    /**
     * Null when built with the single-argument constructor; the methods without a base URL then
     * pass null as the target.
     */
    private final URI baseURL;
    private EDataMediaType mediaType;
    private boolean useAuthentication;
    private String username;
    private String password;
    private boolean useKeystore;
    private KeyStore keystore;
    private String keystorePassword;
    /**
     * Applied to both the connect and the read timeout.
     */
    private long timeout = 5;
    private TimeUnit timeoutUnit = TimeUnit.SECONDS;
    private Client client;

    public RESTServerConnection(EDataMediaType mediaType) {
        this(null, mediaType);
    }

    public RESTServerConnection(URI baseURL, EDataMediaType mediaType) {
        this.baseURL = baseURL;
        this.mediaType = mediaType;
    }

    public EDataMediaType getMediaType() {
        return mediaType;
    }

    /**
     * Overrides the default media type
     */
    public void setMediaType(EDataMediaType mediaType) {
        this.mediaType = mediaType;
    }

    /**
     * Use basic auth when constructing the client
     */
    public void useAuthentication(String username, String password) {
        // The client is built once and cached, so settings changed after the first request would
        // be silently ignored; failing fast avoids that.
        if (client != null) {
            throw new IllegalStateException("authentication info can only be set BEFORE the client is created");
        }
        this.username = Objects.requireNonNull(username, "username");
        this.password = Objects.requireNonNull(password, "password");
        this.useAuthentication = true;
    }

    /**
     * Use the given keystore
     *
     * @param keystorePath path in classpath
     * @param password keystore password
     */
    public void useKeyStore(String keystorePath, String password) {
        // The path is resolved on the classpath, not the file system; a missing resource is an error.
        try (InputStream in = this.getClass().getClassLoader().getResourceAsStream(keystorePath)) {
            if (in == null) {
                throw new IOException("not found on the classpath");
            }
            KeyStore ks = KeyStore.getInstance("jks");
            ks.load(in, password.toCharArray());
            useKeyStore(ks, password);
        } catch (IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException ex) {
            throw new ServerConnectionException(String.format("Error loading keystore %s", keystorePath), ex);
        }
    }

    /**
     * Use the given keystore
     */
    public void useKeyStore(KeyStore keystore, String keystorePassword) {
        if (client != null) {
            throw new IllegalStateException("keystore info can only be set BEFORE the client is created");
        }
        this.keystore = Objects.requireNonNull(keystore, "keystore");
        this.keystorePassword = Objects.requireNonNull(keystorePassword, "keystorePassword");
        this.useKeystore = true;
    }

    /**
     * Set the timeout (default is 5 seconds)
     */
    public void setTimeout(long timeout, TimeUnit timeoutUnit) {
        if (client != null) {
            throw new IllegalStateException("timeout can only be set BEFORE the client is created");
        }
        this.timeout = timeout;
        this.timeoutUnit = Objects.requireNonNull(timeoutUnit, "timeoutUnit");
    }

    /**
     * Lazily builds the client on first use from the settings captured so far; synchronized so
     * concurrent first calls share one client.
     */
    @Nonnull
    private synchronized Client ensureClientInitialized() {
        if (client == null) {
            ResteasyClientBuilder builder = new ResteasyClientBuilder();
            builder.readTimeout(timeout, timeoutUnit);
            builder.connectTimeout(timeout, timeoutUnit);
            if (useKeystore) {
                builder.keyStore(keystore, keystorePassword);
            }
            if (useAuthentication) {
                builder.register(new BasicAuthentication(username, password));
            }
            // Registers the Jackson provider so JSON entities are mapped with the shared object
            // mapper configuration.
            builder.register(JacksonObjectMapperProvider.class);
            client = builder.build();
        }
        return client;
    }

    /**
     * Get data using the base URL of the configuration.
     *
     * @param <T> data type
     * @param path target path
     * @param valueType target valueType
     * @return target data
     */
    public <T> T getData(String path, Class<T> valueType) {
        return getData(baseURL, path, valueType);
    }

    /**
     * Gets data from given base URL.
     *
     * @param <T> data type
     * @param baseURL target base URL
     * @param path target path
     * @param valueType target valueType
     * @return target data
     */
    public <T> T getData(URI baseURL, String path, Class<T> valueType) {
        try {
            WebTarget service = ensureClientInitialized().target(baseURL).path(path);
            // Sends the configured media type as the Accept type; changing it with setMediaType
            // affects later requests on the same client.
            Invocation.Builder request = service.request(mediaType.getValue());
            return request.get(valueType);
        } catch (WebApplicationException ex) {
            // The error response is closed before rethrowing so its connection is released back to
            // the client.
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to get data from " + path, ex.getResponse().getStatus(), ex);
        } catch (ProcessingException | ServerConnectionException ex) {
            // Status -1 marks a failure where no HTTP response was received.
            throw new WebServiceException("Error while processing webservice get call", -1, ex);
        }
    }

    /**
     * Posts data to the endpoint of the current base URL.
     *
     * @param <T> data type
     * @param path target path
     * @param dto data transfer object
     * @param resultType return type
     * @return target result
     */
    public <T> T postData(String path, Object dto, Class<T> resultType) {
        return postData(baseURL, path, dto, resultType);
    }

    /**
     * Posts data to the given base URL.
     *
     * @param <T> data type
     * @param baseURL target base URL
     * @param path target path
     * @param dto data transfer object
     * @param resultType target valueType
     * @return target data
     */
    public <T> T postData(URI baseURL, String path, Object dto, Class<T> resultType) {
        try {
            WebTarget service = ensureClientInitialized().target(baseURL).path(path);
            // The dto is serialised with the current media type; no Accept type is set for the
            // response.
            return service.request().post(Entity.entity(dto, mediaType.getValue()), resultType);
        } catch (WebApplicationException ex) {
            ServerConnectionUtil.closeSilent(ex.getResponse());
            throw new WebServiceException("Failed to post data to " + path, ex.getResponse().getStatus(), ex);
        } catch (ProcessingException | ServerConnectionException ex) {
            throw new WebServiceException("Error while processing webservice post call", -1, ex);
        }
    }

    /**
     * Releases all resources of this connection.
     */
    @Override
    public void close() throws IOException {
        // Does nothing when no request was ever made, since the client is created lazily.
        if (client != null) {
            client.close();
        }
    }
}
