/*
 * Builds a RESTEasy JAX-RS client for HTTPS from a ServerConnectionConfig. It applies the same
 * pool size, connect timeout, optional read timeout and user/device header filter as the HTTP
 * factory. It can also load a client key store from the class path, and it registers Basic
 * authentication when both uid and pwd are given. getKeyStore is the only helper. It turns any key
 * store failure into a ServerConnectionException after logging it, so callers see one exception
 * type for setup problems.
 */
package ch.schiller.semaserver.util.impl;

import ch.schiller.commons.Strings;
import ch.schiller.semaserver.util.JaxRsClientFactory;
import ch.schiller.semaserver.util.ServerConnectionConfig;
import ch.schiller.semaserver.util.exception.NoServerConfiguredException;
import ch.schiller.semaserver.util.exception.ServerConnectionException;
import ch.schiller.semaserver.util.impl.HttpHeaderRequestFilter.EHeaderParamType;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.client.Client;

import org.jboss.resteasy.client.jaxrs.BasicAuthentication;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates an secured (https) webservice client.
 */
public class HttpsClientFactory implements JaxRsClientFactory {
    /**
     * If set it defines the maximum amount of time for data to be returned from a server. [sec]
     */
    private static final String PROP_HTTPSCLIENT_READ_TIMEOUT = "ch.schiller.httpsClient.readTimeout";
    /**
     * Used only to log key store creation or loading failures before they are rethrown.
     */
    private static final Logger LOG = LoggerFactory.getLogger(HttpsClientFactory.class);
    private static final int CONNECT_TIMEOUT = 1000; // in milliseconds

    /** {@inheritDoc} */
    @Override
    public Client createWebserviceClient(final ServerConnectionConfig config) {
        // An invalid config throws NoServerConfiguredException before any builder or key store
        // work is done.
        if (!config.isValid()) {
            throw new NoServerConfiguredException(
                "Protocol, Host, Port, Server, UserId and Password are required to connect.");
        }

        // The builder's return values are ignored here, so each setter must change this same
        // builder for the settings to take effect at build().
        final ResteasyClientBuilder builder = new ResteasyClientBuilder();
        builder.connectionPoolSize(5);
        builder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
        // Uses its own property key, separate from the HTTP factory's, and reads the value as
        // whole seconds. A non-integer value throws NumberFormatException.
        if (System.getProperty(PROP_HTTPSCLIENT_READ_TIMEOUT) != null) {
            builder.readTimeout(Integer.parseInt(
                System.getProperty(PROP_HTTPSCLIENT_READ_TIMEOUT)), TimeUnit.SECONDS);
        }
        if (!config.isValidateCertificate()) {
            builder.disableTrustManager();
        }
        // The key store is loaded only for a non-blank file name. The same password both unlocks
        // the file and is passed to the builder as the key password.
        if (Strings.isNotBlank(config.getKeyStoreFileName())) {
            builder.keyStore(
                getKeyStore(config.getKeyStoreFileName(), config.getKeyStoreType(),
                    config.getKeyStorePassword()),
                config.getKeyStorePassword());
        }

        final ResteasyClient client = builder.build();
        // The filter is registered first and filled afterwards. It reads its map at request time,
        // so the later putEntry calls still apply. Null ids are skipped.
        final HttpHeaderRequestFilter httpHeaderFilter = new HttpHeaderRequestFilter();
        client.register(httpHeaderFilter);
        if (config.getUserId() != null) {
            httpHeaderFilter.putEntry(EHeaderParamType.UserId, config.getUserId());
        }
        if (config.getDeviceId() != null) {
            httpHeaderFilter.putEntry(EHeaderParamType.DeviceId, config.getDeviceId());
        }

        // Basic authentication is registered only when both uid and pwd pass the emptiness check.
        // If either one is missing, requests carry no Basic credentials.
        if (!Strings.isEmpty(config.getUid()) && !Strings.isEmpty(config.getPwd())) {
            client.register(new BasicAuthentication(config.getUid(), config.getPwd()));
        }

        return client;
    }

    /**
     * Retrieves the key store located inside the deployment jar (class-path)
     *
     * @param keystoreFile file name of the keystore
     * @param keystoreType type of the keystore beeing created
     * @param keystorePassword password to unlock the keystore
     * @return the created keystore
     */
    private KeyStore getKeyStore(final String keystoreFile, final String keystoreType,
        final String keystorePassword) {
        // The key store is built in two stages. First getInstance creates an empty store of the
        // requested type, and an unknown type raises KeyStoreException. Then the file is opened as
        // a class path resource and loaded with the password.
        KeyStore keyStore = null;
        try {
            keyStore = KeyStore.getInstance(keystoreType);
        } catch (KeyStoreException ex) {
            LOG.error("Could not create keystore object", ex);
            throw new ServerConnectionException(ex);
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(keystoreFile)) {
            // getResourceAsStream returns null for a missing resource. Raising an IOException here
            // makes a missing file go through the same log-and-wrap path as a corrupt file or a
            // wrong password. try-with-resources closes the stream on every exit.
            if (in == null) {
                throw new IOException("Keystore file not found on the class path: " + keystoreFile);
            }
            keyStore.load(in, keystorePassword.toCharArray());
        } catch (CertificateException | NoSuchAlgorithmException | IOException ex) {
            LOG.error("Could not load keystore file", ex);
            throw new ServerConnectionException(ex);
        }
        return keyStore;
    }
}
