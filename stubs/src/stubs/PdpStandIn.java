/*
 * Stand-in for the PDP plugin that answers "service:authz-pdp" and "service:authz-pdp:search" on the
 * gateway's EventBus. It is not that plugin: a small working replacement that computes every answer
 * from a JSON policy file, read anew on each request as its snapshot. Used by GatewayStandIn only;
 * it is not packaged in the plugin.
 */
package stubs;

import io.vertx.core.eventbus.EventBus;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * The policy file is a JSON array of {@code {policyId, policyName, effect, subjectType, subjectId,
 * action, resourceType, resourceId, reason}}; a match field that is absent or "*" matches anything.
 */
public final class PdpStandIn {

    /** The five identifiers a policy matches on, in the order of a request tuple. */
    private static final String[] FIELDS = {"subjectType", "subjectId", "action", "resourceType", "resourceId"};

    private PdpStandIn() {}

    public static void register(EventBus bus, Path policyFile) {
        bus.<JsonObject>consumer("service:authz-pdp", msg -> answer(msg, policyFile, PdpStandIn::evaluate));
        bus.<JsonObject>consumer("service:authz-pdp:search", msg -> answer(msg, policyFile, PdpStandIn::search));
    }

    private static void answer(Message<JsonObject> msg, Path policyFile, BiFunction<JsonArray, JsonObject, JsonObject> rule) {
        JsonArray policies;
        try {
            policies = new JsonArray(Files.readString(policyFile));
        } catch (NoSuchFileException e) {
            msg.fail(503, "no snapshot: " + policyFile);
            return;
        } catch (IOException | DecodeException e) {
            msg.fail(500, "policy file unreadable: " + e.getMessage());
            return;
        }
        JsonObject request = msg.body();
        if (request == null || !Integer.valueOf(2).equals(request.getValue("version"))) {
            msg.fail(400, "wire version 2 expected");
            return;
        }
        try {
            msg.reply(rule.apply(policies, request));
        } catch (IllegalArgumentException e) {
            msg.fail(400, e.getMessage());
        }
    }

    private static JsonObject evaluate(JsonArray policies, JsonObject request) {
        long start = System.nanoTime();
        String[] tuple = new String[FIELDS.length];
        for (int i = 0; i < FIELDS.length; i++) {
            tuple[i] = required(request.getString(FIELDS[i]), FIELDS[i]);
        }
        List<JsonObject> matching = matching(policies, tuple);
        JsonArray matched = new JsonArray();
        JsonArray reasons = new JsonArray();
        for (JsonObject policy : matching) {
            matched.add(new JsonObject()
                .put("policyId", policy.getString("policyId"))
                .put("policyName", policy.getString("policyName"))
                .put("effect", policy.getString("effect")));
            if (policy.getString("reason") != null) {
                reasons.add(policy.getString("reason"));
            }
        }
        return new JsonObject()
            .put("decision", decide(matching))
            .put("matchedPolicies", matched)
            .put("reasonAnnotations", reasons)
            .put("evaluationDurationNs", System.nanoTime() - start);
    }

    /**
     * The searched identifier is left open in the query tuple; each PERMIT policy that matches the
     * query and names that identifier gives a candidate, kept when the full request is permitted.
     */
    private static JsonObject search(JsonArray policies, JsonObject request) {
        JsonObject subject = request.getJsonObject("subject", new JsonObject());
        JsonObject action = request.getJsonObject("action", new JsonObject());
        JsonObject resource = request.getJsonObject("resource", new JsonObject());
        String[] query = {
            subject.getString("type"), subject.getString("id"), action.getString("name"),
            resource.getString("type"), resource.getString("id")
        };
        String searchType = String.valueOf(request.getString("searchType"));
        int open = switch (searchType) {
            case "SUBJECT" -> 1;
            case "ACTION" -> 2;
            case "RESOURCE" -> 4;
            default -> throw new IllegalArgumentException("unknown searchType: " + searchType);
        };
        query[open] = null;
        for (int i = 0; i < FIELDS.length; i++) {
            if (i != open) required(query[i], FIELDS[i]);
        }
        int size = request.getJsonObject("page", new JsonObject()).getInteger("size", Integer.MAX_VALUE);

        Set<String> found = new LinkedHashSet<>();
        for (JsonObject policy : matching(policies, query)) {
            String named = policy.getString(FIELDS[open], "*");
            if (!"PERMIT".equals(policy.getString("effect")) || "*".equals(named)) continue;
            String[] candidate = query.clone();
            candidate[open] = named;
            if ("PERMIT".equals(decide(matching(policies, candidate)))) found.add(named);
        }
        JsonArray results = new JsonArray();
        found.stream().limit(size).forEach(value -> results.add(switch (open) {
            case 1 -> new JsonObject().put("type", query[0]).put("id", value);
            case 2 -> new JsonObject().put("name", value);
            default -> new JsonObject().put("type", query[3]).put("id", value);
        }));
        return new JsonObject().put("results", results).put("page", new JsonObject().put("next_token", ""));
    }

    /** DENY if a matched policy denies, else PERMIT if one permits, else NOT_APPLICABLE. */
    private static String decide(List<JsonObject> matched) {
        if (matched.stream().anyMatch(p -> "DENY".equals(p.getString("effect")))) return "DENY";
        if (matched.stream().anyMatch(p -> "PERMIT".equals(p.getString("effect")))) return "PERMIT";
        return "NOT_APPLICABLE";
    }

    /** A null tuple value is the open slot of a search and matches any policy value. */
    private static List<JsonObject> matching(JsonArray policies, String[] tuple) {
        List<JsonObject> out = new ArrayList<>();
        for (int p = 0; p < policies.size(); p++) {
            JsonObject policy = policies.getJsonObject(p);
            boolean match = true;
            for (int i = 0; i < FIELDS.length && match; i++) {
                String want = policy.getString(FIELDS[i], "*");
                match = "*".equals(want) || tuple[i] == null || want.equals(tuple[i]);
            }
            if (match) out.add(policy);
        }
        return out;
    }

    private static String required(String value, String name) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("missing identifier: " + name);
        }
        return value;
    }
}
