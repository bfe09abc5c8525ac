package com.mineza.policy.authzpdpauthzen.utils;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Option;

import io.vertx.core.json.JsonObject;

/**
 * JSONPath sur JsonObject. {@link JsonPath#using(Configuration)} avec
 * {@link Option#SUPPRESS_EXCEPTIONS}. Le path est préfixé {@code $.} s'il ne l'est pas.
 * Retourne {@code null} si le path ne matche pas ; jamais d'exception.
 */
public final class JsonPaths {

    private static final Configuration CONFIG = Configuration.defaultConfiguration()
            .addOptions(Option.SUPPRESS_EXCEPTIONS);

    private JsonPaths() {}

    public static Object readPath(JsonObject root, String path) {
        if (root == null || path == null || path.isEmpty()) return null;
        // "a.b" becomes "$.a.b"; any path already starting with "$" is used unchanged.
        String normalized = path.startsWith("$") ? path : "$." + path;
        try {
            // The object is re-encoded on every call, so results are plain Java values, not Vert.x
            // types.
            return JsonPath.using(CONFIG).parse(root.encode()).read(normalized);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
