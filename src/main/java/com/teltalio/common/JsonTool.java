/*
 * Shares one Gson instance for turning objects into JSON and JSON back into a given class.
 */
package com.teltalio.common;

import com.google.gson.Gson;

public enum JsonTool {

    Instance;

    private final Gson gson = new Gson();

    public String toJsonStr(Object obj) {
        return gson.toJson(obj);
    }

    public <T> T toJavaObj(String json, Class<T> cls) {
        return gson.fromJson(json, cls);
    }
}
