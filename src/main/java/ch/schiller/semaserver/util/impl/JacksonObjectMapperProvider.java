/*
 * Supplies JAX-RS with the same ObjectMapper for every type it asks about, so all JSON reading and
 * writing shares one mapper, built once when the class loads.
 */
package ch.schiller.semaserver.util.impl;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Hands one shared ObjectMapper to the JAX-RS Jackson provider.
 */
@Provider
public class JacksonObjectMapperProvider implements ContextResolver<ObjectMapper> {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public ObjectMapper getContext(Class<?> type) {
        return MAPPER;
    }
}
