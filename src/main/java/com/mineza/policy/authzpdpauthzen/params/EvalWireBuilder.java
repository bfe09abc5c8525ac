package com.mineza.policy.authzpdpauthzen.params;

import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Sérialise {@link EvalParams} au format wire version 2.
 *
 * <p>Format version 2 : subject/action/resource sont aplatis (type/id/properties
 * au même niveau), et le champ {@code requestId} est injecté dans {@code context}
 * plutôt qu'au niveau racine.
 */
public final class EvalWireBuilder {

    /** Version du format wire. */
    public static final int WIRE_VERSION_V2 = 2;

    private EvalWireBuilder() {}

    /**
     * @param p          {@link EvalParams} sérialisés en wire version 2
     * @return           wire version 2, Subject/Action/Resource aplatis,
     *                   {@code requestId} dans {@code context}
     */
    public static JsonObject buildV2(EvalParams p) {
        // requestId is put after the copy, so it overwrites any "requestId" key the caller placed
        // in context.
        JsonObject contextObj = mutableJson(p.context()).put("requestId", p.requestId());
        return new JsonObject()
                .put("version", WIRE_VERSION_V2)
                .put("subjectType", p.subjectType())
                .put("subjectId", p.subjectId())
                .put("subjectProperties", mutableJson(p.subjectProperties()))
                .put("action", p.action())
                .put("actionProperties", mutableJson(p.actionProperties()))
                .put("resourceType", p.resourceType())
                .put("resourceId", p.resourceId())
                .put("resourceProperties", mutableJson(p.resourceProperties()))
                .put("context", contextObj);
    }

    /**
     * Copie la Map source (null → vide) dans une HashMap mutable, pour que
     * {@code .put()} sur le JsonObject résultant fonctionne.
     */
    private static JsonObject mutableJson(Map<String, Object> source) {
        // Null maps become empty objects, so all four property objects are always present. Only
        // the top level is copied; nested values stay shared with the caller.
        return new JsonObject(new HashMap<>(source == null ? Map.of() : source));
    }
}
