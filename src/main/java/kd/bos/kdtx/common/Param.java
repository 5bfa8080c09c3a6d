/*
 * Branch parameters as a string-keyed map, serialized to JSON for storage.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

/**
 * 分支事务参数
 */
public class Param extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;
}
