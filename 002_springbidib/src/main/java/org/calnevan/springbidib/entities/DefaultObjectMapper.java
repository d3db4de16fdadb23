/*
 * Wraps a Jackson ObjectMapper built from the given factory and maps files to and from typed
 * values. Both public read methods turn their type into a JavaType and share one private reader.
 * That reader reports every failure as an empty result instead of throwing.
 */
package org.calnevan.springbidib.entities;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the data files (YAML with a YAMLFactory); a missing or unreadable file reads as empty.
 */
public class DefaultObjectMapper {
    private static final Logger LOGGER = LoggerFactory.getLogger(DefaultObjectMapper.class);

    private final ObjectMapper objectMapper;

    public DefaultObjectMapper(JsonFactory factory) {
        // findAndRegisterModules registers every Jackson module that the ServiceLoader finds on
        // the classpath.
        this.objectMapper = new ObjectMapper(factory).findAndRegisterModules();
    }

    public <T> Optional<T> readValue(File file, TypeReference<T> valueTypeRef) {
        return readValue(file, objectMapper.getTypeFactory().constructType(valueTypeRef));
    }

    public <T> Optional<T> readValue(File file, Class<T> valueType) {
        return readValue(file, objectMapper.getTypeFactory().constructType(valueType));
    }

    private <T> Optional<T> readValue(File file, JavaType valueType) {
        if (!file.exists()) {
            return Optional.empty();
        }
        try {
            // ofNullable also turns content that maps to null into an empty result.
            return Optional.ofNullable(objectMapper.readValue(file, valueType));
        } catch (IOException e) {
            // Read errors are only logged, so callers cannot tell a corrupt file from a missing
            // one.
            LOGGER.warn("could not read file {} - {}", file.getPath(), e.getLocalizedMessage());
            return Optional.empty();
        }
    }

    public void writeValue(File file, Object value) throws IOException {
        // Missing parent directories are created before writing; write errors reach the caller as
        // IOException.
        file.getParentFile().mkdirs();
        objectMapper.writeValue(file, value);
    }
}
