/*
 * Converts objects to and from JSON with fastjson. When serializing, an object reached more than
 * once is written out in full each time, not as a reference marker.
 */
package com.torrerio.icloud.impl.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FastJsonUtils {

    public String toJson(Object object) {
        return JSON.toJSONString(object, SerializerFeature.DisableCircularReferenceDetect);
    }

    public <T> T fromJson(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
