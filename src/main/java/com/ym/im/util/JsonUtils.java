/*
 * Static Jackson helpers over one shared ObjectMapper, configured once at class load, for turning
 * Json into typed objects and objects into Json.
 */
package com.ym.im.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Json工具（Jackson）
 */
public class JsonUtils {

    /**
     * Unknown Json properties are ignored instead of failing, so a client may send extra fields.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * Builds a parametric type first, so the payload is read as that class rather than a map. For
     * example, (MsgBody.class, ChatRecord.class) gives MsgBody<ChatRecord>.
     */
    public static Object json2Obj(String json, Class<?> clazz, Class<?>... elementClasses) throws IOException {
        return json2Obj(json, getJavaType(clazz, elementClasses));
    }

    public static Object json2Obj(String json, JavaType javaType) throws IOException {
        return MAPPER.readValue(json, javaType);
    }

    public static JavaType getJavaType(Class<?> clazz, Class<?>[] elementClasses) {
        // The number of element classes must match the number of type parameters of clazz.
        return MAPPER.getTypeFactory().constructParametricType(clazz, elementClasses);
    }

    public static String obj2Json(Object obj) throws JsonProcessingException {
        return MAPPER.writeValueAsString(obj);
    }
}
