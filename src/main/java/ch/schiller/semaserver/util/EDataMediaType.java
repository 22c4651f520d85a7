/*
 * Maps each supported data format to its JAX-RS media type, which getValue returns for building
 * requests and entities.
 */
package ch.schiller.semaserver.util;

import javax.ws.rs.core.MediaType;

public enum EDataMediaType {
    XML(MediaType.APPLICATION_XML_TYPE),
    JSON(MediaType.APPLICATION_JSON_TYPE),
    TEXT_PLAIN(MediaType.TEXT_PLAIN_TYPE);

    private final MediaType mediaType;

    private EDataMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
    }

    public MediaType getValue() {
        return mediaType;
    }
}
