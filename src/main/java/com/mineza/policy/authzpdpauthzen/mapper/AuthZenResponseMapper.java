package com.mineza.policy.authzpdpauthzen.mapper;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Mapper de la réponse PDP vers la forme AuthZen ({@code decision} +
 * {@code context.reason} / {@code context.matchedPolicies}). Les erreurs
 * remontent en decision=false.
 */
public final class AuthZenResponseMapper {

    static final String DECISION_PERMIT = "PERMIT";
    static final String DECISION_NOT_APPLICABLE = "NOT_APPLICABLE";

    private AuthZenResponseMapper() {}

    /**
     * Null entries are skipped and absent fields default to an empty string, so every summary
     * holds three non-null strings for buildDecisionBody.
     */
    public static List<MatchedPolicySummary> parseMatched(JsonObject body) {
        if (body == null) return List.of();
        JsonArray arr = body.getJsonArray("matchedPolicies");
        // Empty results are immutable List.of() instances; callers must not add to them.
        if (arr == null || arr.isEmpty()) return List.of();
        List<MatchedPolicySummary> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            JsonObject mp = arr.getJsonObject(i);
            if (mp == null) continue;
            out.add(new MatchedPolicySummary(
                    mp.getString("policyId", ""),
                    mp.getString("policyName", ""),
                    mp.getString("effect", "")));
        }
        return out;
    }

    /**
     * Lit {@code reasonAnnotations} (array de strings). Les entrées nulles ou
     * vides sont ignorées. Retourne une liste vide si absent.
     */
    public static List<String> parseReasonAnnotations(JsonObject body) {
        if (body == null) return List.of();
        JsonArray arr = body.getJsonArray("reasonAnnotations");
        if (arr == null || arr.isEmpty()) return List.of();
        List<String> out = new ArrayList<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            String reason = arr.getString(i);
            // Blank strings such as "  " are dropped, so the joined reason never contains an empty
            // segment.
            if (reason != null && !reason.isBlank()) out.add(reason);
        }
        return out;
    }

    /**
     * Décide du champ {@code context.reason} côté AuthZen.
     *
     * <p>Priorité :
     * <ol>
     *   <li>{@code reasonAnnotations} non vides → joinées par {@code "; "}.</li>
     *   <li>Décision permit/not-applicable sans annotations → fallback générique
     *       ("matched policies" / "no matching policy").</li>
     *   <li>Toute autre décision sans annotations → "denied by policy".</li>
     * </ol>
     */
    public static String reasonFor(String decision, List<String> reasonAnnotations) {
        // Annotations take precedence over the decision: ["a", "b"] yields "a; b" even for PERMIT.
        if (reasonAnnotations != null && !reasonAnnotations.isEmpty()) {
            return String.join("; ", reasonAnnotations);
        }
        if (DECISION_PERMIT.equals(decision)) return "matched policies";
        if (DECISION_NOT_APPLICABLE.equals(decision)) return "no matching policy";
        // Any other value, including null or lowercase "permit", gets the deny text.
        return "denied by policy";
    }

    /**
     * matched must be non-null, or the loop throws. Each summary is rebuilt as a new JsonObject,
     * so the body shares no objects with the list.
     */
    public static JsonObject buildDecisionBody(boolean decision, String reason,
                                               List<MatchedPolicySummary> matched) {
        JsonArray matchedJson = new JsonArray();
        for (MatchedPolicySummary mp : matched) {
            matchedJson.add(new JsonObject()
                    .put("policyId", mp.policyId())
                    .put("policyName", mp.policyName())
                    .put("effect", mp.effect()));
        }
        return new JsonObject()
                .put("decision", decision)
                .put("context", new JsonObject()
                        .put("reason", reason)
                        .put("matchedPolicies", matchedJson));
    }

    /**
     * Error bodies carry decision false and no matchedPolicies key, so a failure reads as a
     * denial.
     */
    public static JsonObject buildErrorBody(String reason) {
        return new JsonObject()
                .put("decision", false)
                .put("context", new JsonObject().put("reason", reason));
    }

}
