/*
 * Holds the mutable settings for reaching a backend server: protocol, host, port, server path,
 * media type, required version, user and device ids, keystore parameters and others. Both the full
 * constructor and setServer make the server path start with a slash, because getServerURI passes
 * it to the multi-argument URI constructor, which rejects a relative path once a host is given.
 * isValid checks only the fields needed for the URL plus the media type. equals, hashCode and
 * createCopy cover the same fourteen fields, so a copy compares equal to its source.
 */
package ch.schiller.semaserver.util;

import ch.schiller.commons.Strings;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;

/**
 * Configuration used to connect with a backend server.
 */
public final class ServerConnectionConfig {

    /**
     * URL scheme, passed unchanged to getServerURL and getServerURI.
     */
    private String protocol;
    /**
     * Boxed so an unset port can stay null, which isValid rejects; getServerURL and getServerURI
     * unbox it, so calling them with a null port throws NullPointerException.
     */
    private Integer port;
    /**
     * Path on the server, always stored with a leading slash or as null.
     */
    private String server;
    private String host;
    private String pwd;
    private String uid;
    /**
     * Defaults to XML in the no-argument and six-argument constructors; the seven-argument
     * constructor and setMediaType accept null, which makes isValid false.
     */
    private EDataMediaType mediaType;
    /**
     * ServerConnectionUtil requires the server's reported version to be at least this value; null
     * skips that comparison and only reachability is tested.
     */
    private Long requiredVersion;
    private String userId;
    private String deviceId;
    /**
     * A non-null file name is all that useKeyStore checks; setKeyStoreParameters sets the three
     * keystore fields together.
     */
    private String keyStoreFileName;
    private String keyStorePassword;
    private String keyStoreType;
    /**
     * Off unless set; here it is only stored, copied and compared.
     */
    private boolean validateCertificate = false;

    /**
     * All other fields stay null, so isValid returns false until protocol, port, server and host
     * are set.
     */
    public ServerConnectionConfig() {
        this.mediaType = EDataMediaType.XML;
    }

    public ServerConnectionConfig(String protocol, String host, Integer port, String server, String uid, String pwd) {
        this(protocol, EDataMediaType.XML, host, port, server, uid, pwd);
    }

    public ServerConnectionConfig(String protocol, EDataMediaType mediaType, String host, Integer port, String server, String uid, String pwd) {
        this.protocol = protocol;
        this.mediaType = mediaType;
        this.host = host;
        this.port = port;
        // Example: "api" is stored as "/api", while "/api" and null are kept as given.
        if (server != null && !server.startsWith("/")) {
            this.server = "/" + server;
        } else {
            this.server = server;
        }
        this.uid = uid;
        this.pwd = pwd;
    }

    /**
     * Passing a null file name turns useKeyStore off again, even if a password or type is given.
     */
    public void setKeyStoreParameters(String keyStoreFileName, String keyStorePassword, String keyStoreType) {
        this.keyStoreFileName = keyStoreFileName;
        this.keyStorePassword = keyStorePassword;
        this.keyStoreType = keyStoreType;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public String getProtocol() {
        return protocol;
    }

    public Long getRequiredVersion() {
        return requiredVersion;
    }

    public void setRequiredVersion(Long requiredVersion) {
        this.requiredVersion = requiredVersion;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public EDataMediaType getMediaType() {
        return mediaType;
    }

    public void setMediaType(EDataMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        // Same rule as the constructor; an empty string becomes "/".
        if (server != null && !server.startsWith("/")) {
            this.server = "/" + server;
        } else {
            this.server = server;
        }
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    /**
     * Depends only on the file name; the password and type may still be null.
     */
    public boolean useKeyStore() {
        return keyStoreFileName != null;
    }

    public String getKeyStoreFileName() {
        return keyStoreFileName;
    }

    public String getKeyStorePassword() {
        return keyStorePassword;
    }

    public String getKeyStoreType() {
        return keyStoreType;
    }

    public boolean isValidateCertificate() {
        return validateCertificate;
    }

    public void setValidateCertificate(boolean validateCertificate) {
        this.validateCertificate = validateCertificate;
    }

    public boolean isValid() {
        // The &= chain evaluates every condition; uid, pwd and the keystore settings are not
        // required, so a config without them can still be valid.
        boolean valid = Strings.isNotBlank(protocol);
        valid &= mediaType != null;
        valid &= port != null;
        valid &= Strings.isNotBlank(server);
        valid &= Strings.isNotBlank(host);
        return valid;
    }

    public URL getServerURL() throws MalformedURLException {
        // Throws MalformedURLException for a protocol the JDK has no handler for.
        return new URL(protocol, host, port, server);
    }

    public URI getServerURI() throws URISyntaxException {
        // Passes no user info, query or fragment; illegal characters in the path are quoted by the
        // constructor rather than rejected.
        return new URI(protocol, null, host, port, server, null, null);
    }

    @Override
    public int hashCode() {
        // Combines the same fourteen fields that equals compares, by multiply-and-add, so equal
        // configs give equal hashes; Objects.hashCode maps null fields to 0.
        int hash = 7;
        hash = 67 * hash + Objects.hashCode(this.protocol);
        hash = 67 * hash + Objects.hashCode(this.mediaType);
        hash = 67 * hash + Objects.hashCode(this.port);
        hash = 67 * hash + Objects.hashCode(this.server);
        hash = 67 * hash + Objects.hashCode(this.host);
        hash = 67 * hash + Objects.hashCode(this.pwd);
        hash = 67 * hash + Objects.hashCode(this.uid);
        hash = 67 * hash + Objects.hashCode(this.userId);
        hash = 67 * hash + Objects.hashCode(this.deviceId);
        hash = 67 * hash + Objects.hashCode(this.keyStoreFileName);
        hash = 67 * hash + Objects.hashCode(this.keyStorePassword);
        hash = 67 * hash + Objects.hashCode(this.keyStoreType);
        hash = 67 * hash + Objects.hashCode(this.requiredVersion);
        hash = 67 * hash + Objects.hashCode(this.validateCertificate);
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Exact class comparison; since the class is final this only rules out objects of other
        // types.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final ServerConnectionConfig other = (ServerConnectionConfig) obj;
        if (!Objects.equals(this.protocol, other.protocol)) {
            return false;
        }
        if (!Objects.equals(this.mediaType, other.mediaType)) {
            return false;
        }
        if (!Objects.equals(this.port, other.port)) {
            return false;
        }
        if (!Objects.equals(this.server, other.server)) {
            return false;
        }
        if (!Objects.equals(this.host, other.host)) {
            return false;
        }
        if (!Objects.equals(this.pwd, other.pwd)) {
            return false;
        }
        if (!Objects.equals(this.uid, other.uid)) {
            return false;
        }
        if (!Objects.equals(this.userId, other.userId)) {
            return false;
        }
        if (!Objects.equals(this.deviceId, other.deviceId)) {
            return false;
        }
        if (!Objects.equals(this.keyStoreFileName, other.keyStoreFileName)) {
            return false;
        }
        if (!Objects.equals(this.keyStorePassword, other.keyStorePassword)) {
            return false;
        }
        if (!Objects.equals(this.keyStoreType, other.keyStoreType)) {
            return false;
        }
        if (!Objects.equals(this.requiredVersion, other.requiredVersion)) {
            return false;
        }
        // Primitive field, so it is compared directly instead of through Objects.equals.
        if (this.validateCertificate != other.validateCertificate) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Prints all fourteen field values; validateCertificate appears under the label
        // verifyCertificate.
        return "ServerConnectionConfig{" + "protocol=" + protocol + ", port=" + port + ", server=" + server + ", host=" + host + ", pwd=" + pwd + ", uid=" + uid + ", mediaType=" + mediaType + ", requiredVersion=" + requiredVersion + ", userId=" + userId + ", deviceId=" + deviceId + ", keyStoreFileName=" + keyStoreFileName + ", keyStorePassword=" + keyStorePassword + ", keyStoreType=" + keyStoreType + ", verifyCertificate=" + validateCertificate + '}';
    }

    public ServerConnectionConfig createCopy() {
        // Starts from the no-argument constructor, whose XML default is then overwritten by
        // setMediaType, so a null media type is copied as null. setServer reapplies the slash
        // rule, which leaves an already stored path unchanged. All fields are strings, boxed
        // numbers, an enum or a boolean, so sharing their values gives an independent copy.
        ServerConnectionConfig copy = new ServerConnectionConfig();
        copy.setDeviceId(deviceId);
        copy.setHost(host);
        copy.setKeyStoreParameters(keyStoreFileName, keyStorePassword, keyStoreType);
        copy.setMediaType(mediaType);
        copy.setPort(port);
        copy.setProtocol(protocol);
        copy.setPwd(pwd);
        copy.setRequiredVersion(requiredVersion);
        copy.setServer(server);
        copy.setUid(uid);
        copy.setUserId(userId);
        copy.setValidateCertificate(validateCertificate);
        return copy;
    }
}
