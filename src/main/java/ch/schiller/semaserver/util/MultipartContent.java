/*
 * Holds an ordered list of named parts, each with an entity and a media type, for multipart
 * uploads. Callers get a Builder from create, add parts in order, then call build. The
 * constructors are package-private, so outside code can only create content through the builder.
 */
package ch.schiller.semaserver.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.concurrent.Immutable;
import javax.ws.rs.core.MediaType;

@Immutable
public final class MultipartContent {

    @Immutable
    public static final class ContentPart {

        private final String key;
        private final Object entity;
        private final MediaType mediaType;

        ContentPart(String key, Object entity, MediaType mediaType) {
            this.key = key;
            this.entity = entity;
            this.mediaType = mediaType;
        }

        public String getKey() {
            return key;
        }

        public Object getEntity() {
            return entity;
        }

        public MediaType getMediaType() {
            return mediaType;
        }
    }

    private final List<ContentPart> parts;

    MultipartContent(List<ContentPart> parts) {
        // Copying before wrapping detaches the result from the builder, so later addPart calls on
        // the same builder leave built content unchanged; the entities themselves are shared, not
        // copied.
        this.parts = Collections.unmodifiableList(new ArrayList<>(parts));
    }

    public List<ContentPart> getParts() {
        return parts;
    }

    public static Builder create() {
        return new Builder();
    }

    public static final class Builder {

        private final List<ContentPart> parts = new ArrayList<>();

        Builder() {
        }

        public Builder addPart(String key, Object entity, MediaType mediaType) {
            this.parts.add(new ContentPart(key, entity, mediaType));
            return this;
        }

        public MultipartContent build() {
            return new MultipartContent(parts);
        }
    }
}
