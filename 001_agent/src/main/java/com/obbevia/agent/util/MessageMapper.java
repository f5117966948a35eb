package com.obbevia.agent.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.obbevia.scm.comms.messages.AbstractMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * {@link ObjectMapper} for composing and parsing 
 * <a href="http://wiki.fasterxml.com/JacksonHome">JSON</a> messages.
 * 
 */
public class MessageMapper {
    
    /**
     * One shared mapper, configured once in the static block before any use; Jackson mappers may
     * be shared across threads once configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    static {
        // Output is pretty-printed and dates are written as ISO-8601 text rather than epoch
        // numbers. JSON fields with no matching property are ignored instead of failing the read.
        MAPPER.enable(SerializationFeature.INDENT_OUTPUT);
        MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }
    
    /**
     * Maps an instance of {@code value} to JSON and writes the data into the 
     * {@code stream}.
     * 
     * @param stream the destination {@link OutputStream}
     * @param value the data object
     * @throws IOException if an I/O error occurs
     */
    public static void writeValue(OutputStream stream, Object value) throws IOException {
        // With Jackson's default settings the stream is closed after writing.
        MAPPER.writeValue(stream, value);
    }
    
    /**
     * Parses JSON formatted data from an {@link InputStream} {@code in} to a 
     * new {@link AbstractMessage} object.
     * 
     * @param <M> A subclass of {@code AbstractMessage}
     * @param in the source {@link InputStream}
     * @param abstractMessageClass the type of message used to validate the data
     * @return A new message instance
     * @throws IOException if an I/O error occurs
     */
    public static <M extends AbstractMessage> M readValue(InputStream in, Class<M> abstractMessageClass) throws IOException {
        return MAPPER.readValue(in, abstractMessageClass);
    }
    
}
