package ch.schiller.semaserver.util.impl;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;

/**
 * Add the given header parameter to the web request.
 */
public class HttpHeaderRequestFilter implements ClientRequestFilter {
    /** Defines all header parameters and its corresponding http parameter name. */
    public enum EHeaderParamType {
        /** UserId identifies the authenticated user to the server. */
        UserId("SemaUserId"),
        /** DeviceId identifies the device which is associated to the {@link #UserId} parameter. */
        DeviceId("SemaDeviceId");

        private final String paramIdentifier;

        /**
         * The constructor maps the enum to the http parameter.
         * @param paramIdentifier the paramIdentifier for the given enum value
         */
        EHeaderParamType(final String paramIdentifier) {
            this.paramIdentifier = paramIdentifier;
        }

        /**
         * @return the http parameter name associated to the enum.
         */
        public String getParamIdentifier() {
            return paramIdentifier;
        }
    }

    /**
     * EnumMap holds one value per type, so a second putEntry for a type replaces the first, and
     * headers are written in enum declaration order.
     */
    private final Map<EHeaderParamType, String> headerEntries = new EnumMap<EHeaderParamType, String>(EHeaderParamType.class);

    /**
     * Add an header entry to the web call.
     * @param type Type of the new entry.
     * @param value Value of the new entry
     */
    public void putEntry(final EHeaderParamType type, final String value) {
        // Nulls are rejected here so filter never adds a header with a null value.
        Objects.requireNonNull(type, "Header type cannot be null");
        Objects.requireNonNull(value, "Header value cannot be null");

        headerEntries.put(type, value);
    }

    /** {@inheritDoc} */
    @Override
    public void filter(final ClientRequestContext requestContext) throws IOException {
        // Runs for every request of the client it is registered on, e.g. UserId is sent as header
        // SemaUserId. add appends, so values already on the request under that name are kept.
        headerEntries.forEach((type, value) -> requestContext.getHeaders().add(type.getParamIdentifier(), value));
    }
}
