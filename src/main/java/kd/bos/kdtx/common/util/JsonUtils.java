/*
 * Serializes objects to JSON bytes with one shared Jackson ObjectMapper, which is thread-safe once
 * configured.
 */
package kd.bos.kdtx.common.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.kdtx.common.exception.KdtxException;

/**
 * JSON序列化工具
 */
public class JsonUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    public static byte[] serialization(Object obj) {
        try {
            return mapper.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            throw new KdtxException("json serialization error", e);
        }
    }
}
