/*
 * Wraps one shared Jackson ObjectMapper for reading and writing JSON, turning processing failures
 * into a logged warning and a fallback value instead of an exception.
 */
package com.synerel.cloud.printer.base;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.synerel.cloud.printer.ws.PrintHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JsonUtils {

    private static final Logger LOGGER = Logger.getLogger(PrintHandler.class.getName());
    private static final ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
    }

    private JsonUtils() {
    }

    /**
     * Returns null for malformed JSON, so callers must check the result before using it.
     */
    public static <T> T parseObject(String jsonStr, Class<T> t) {
        try {
            return mapper.readValue(jsonStr, t);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.WARNING, "json转换为对象异常" + jsonStr, e);
            return null;
        }
    }

    /**
     * Yields an empty string, not null, when serialization fails.
     */
    public static String toJSONString(Object obj) {
        try {
            return mapper.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            LOGGER.log(Level.WARNING, "对象转换为json异常" + obj, e);
            return "";
        }

    }
}
