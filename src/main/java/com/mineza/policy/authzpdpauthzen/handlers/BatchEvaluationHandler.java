package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.mapper.AuthZenResponseMapper;
import com.mineza.policy.authzpdpauthzen.mapper.MatchedPolicySummary;
import com.mineza.policy.authzpdpauthzen.params.EvalParams;
import com.mineza.policy.authzpdpauthzen.params.EvalWireBuilder;
import com.mineza.policy.authzpdpauthzen.utils.JsonPaths;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Handler for AuthZEN batch evaluation.
 *
 * <p>The batch body carries top-level {@code subject} and {@code context}
 * defaults plus an {@code evaluations} array. Each entry is dispatched on its
 * own to {@code service:authz-pdp} via {@link EvalWireBuilder} /
 * {@link #toEvalParams}; the replies are gathered into a single
 * {@code {evaluations: [ … ]}} envelope. Per-entry PDP failures do not fail
 * the entire batch — they map to a per-entry error result.
 *
 * <p>Body problems (missing body, malformed JSON, missing or invalid
 * {@code evaluations}, missing required entry field) reply with a single 400.
 */
public class BatchEvaluationHandler {

    /**
     * The same key tags both the 200 success interrupt and error interrupts.
     */
    private static final String FAILURE_KEY  = "GAPL_AUTHZ";
    private static final String CONTENT_TYPE = "application/json";
    private static final String DECISION_PERMIT = "PERMIT";

    private final AuthzPdpAuthzenPolicyConfiguration configuration;
    private final Vertx vertx;

    public BatchEvaluationHandler(
        AuthzPdpAuthzenPolicyConfiguration configuration,
        Vertx vertx
    ) {
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
        this.vertx = vertx;
    }

    public Completable handle(HttpPlainExecutionContext ctx) {
        // Read once per request, so every entry in a batch is sent with the same request id.
        final String requestId = ctx.request().id();
        // bodyOrEmpty yields an empty buffer rather than nothing. parseBatch then rejects it with
        // a 400.
        return ctx.request().bodyOrEmpty().flatMapCompletable(buffer -> {
            ParsedBatch parsed;
            try {
                parsed = parseBatch(buffer);
            } catch (BatchBodyException e) {
                // The whole body is validated before any dispatch. One bad entry anywhere means no
                // entry is sent to the PDP.
                return interruptError(ctx, 400, e.getMessage());
            }
            // Fan out one EventBus dispatch per entry and zip the per-entry
            // results into the response envelope.
            List<Single<JsonObject>> perEval = new ArrayList<>(parsed.evaluations().size());
            for (EvalRequest evalReq : parsed.evaluations()) {
                EvalParams params = toEvalParams(requestId, evalReq);
                perEval.add(evaluateOne(params));
            }
            // zip keeps source order, so response evaluations[i] answers request evaluations[i].
            // No source can fail, because evaluateOne never errors. The list is never empty:
            // parseBatch rejects an empty array, and RxJava's zip over an empty list would signal
            // an error instead of a value.
            return Single.zip(perEval, results -> {
                JsonArray arr = new JsonArray();
                for (Object r : results) {
                    arr.add(r);
                }
                return new JsonObject().put("evaluations", arr);
            }).flatMapCompletable(body -> interruptOk(ctx, body));
        });
    }

    /** Dispatch one evaluation entry to the PDP via EventBus; every outcome
     *  maps to a per-entry result. Never fails, so every entry carries its
     *  own result. */
    private Single<JsonObject> evaluateOne(EvalParams params) {
        JsonObject wire = EvalWireBuilder.buildV2(params);
        // The timeout applies to this one entry's EventBus request.
        DeliveryOptions opts = new DeliveryOptions()
            .setSendTimeout(configuration.getEvalTimeoutMs());
        return Single
            .fromCompletionStage(
                vertx
                    .eventBus()
                    .<JsonObject>request(PdpEventBusAddresses.AUTHZ_PDP_REQUEST, wire, opts)
                    .toCompletionStage()
            )
            .map(this::toEvaluationEntry)
            .onErrorReturn(this::toFailureEntry);
    }

    /** Map a PDP reply into a decision entry. A missing body or decision
     *  counts as {@code NOT_APPLICABLE}; anything other than PERMIT denies. */
    private JsonObject toEvaluationEntry(Message<JsonObject> msg) {
        JsonObject body = msg.body();
        // A missing body or decision field reads as NOT_APPLICABLE.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);
        // Only the exact string "PERMIT" permits. For example, "permit", "DENY" or
        // "NOT_APPLICABLE" all deny.
        boolean permit = DECISION_PERMIT.equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);
        return AuthZenResponseMapper.buildDecisionBody(permit, reason, matched);
    }

    /** Translate an EventBus dispatch failure into a per-entry error body. */
    private JsonObject toFailureEntry(Throwable t) {
        String reason = mapFailureReason(t);
        return AuthZenResponseMapper.buildErrorBody(reason);
    }

    /**
     * NO_HANDLERS and a recipient failure with code 503 both map to pdp_unavailable, and TIMEOUT
     * maps to evaluation_timeout. Recipient failures 400 and 500, and non-EventBus errors, map to
     * evaluation_failed.
     */
    private static String mapFailureReason(Throwable t) {
        if (t instanceof ReplyException re) {
            if (re.failureType() == ReplyFailure.NO_HANDLERS) {
                return "pdp_unavailable";
            }
            if (re.failureType() == ReplyFailure.TIMEOUT) {
                return "evaluation_timeout";
            }
            if (re.failureType() == ReplyFailure.RECIPIENT_FAILURE &&
                re.failureCode() == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT) {
                return "pdp_unavailable";
            }
        }
        return "evaluation_failed";
    }

    private EvalParams toEvalParams(final String requestId, final EvalRequest req) {
        return new EvalParams(
            requestId,
            req.subjectType(), req.subjectId(), req.subjectProperties(),
            req.action(), req.actionProperties(),
            req.resourceType(), req.resourceId(), req.resourceProperties(),
            req.context()
        );
    }

    private Completable interruptOk(HttpPlainExecutionContext ctx, JsonObject body) {
        return ctx
            .interruptBodyWith(
                new ExecutionFailure(200)
                    .key(FAILURE_KEY)
                    .contentType(CONTENT_TYPE)
                    .message(body.encode())
            )
            .ignoreElement();
    }

    /**
     * Error replies share the JSON content type and failure key with the success path. Only the
     * status and the body differ.
     */
    private Completable interruptError(HttpPlainExecutionContext ctx, int status, String reason) {
        JsonObject body = AuthZenResponseMapper.buildErrorBody(reason);
        return ctx
            .interruptBodyWith(
                new ExecutionFailure(status)
                    .key(FAILURE_KEY)
                    .contentType(CONTENT_TYPE)
                    .message(body.encode())
            )
            .ignoreElement();
    }

    /* Batch body parsing & validation. Top-level subject and context act as
       defaults for the entries; action and resource are required per entry. */
    ParsedBatch parseBatch(Buffer buffer) throws BatchBodyException {
        // A null or zero-length body is answered with a 400 before any parsing.
        if (buffer == null || buffer.length() == 0) {
            throw new BatchBodyException("request body is required");
        }
        JsonObject root;
        try {
            // Text that Vert.x cannot decode as a JSON object is answered with a 400.
            root = new JsonObject(buffer.toString());
        } catch (DecodeException e) {
            throw new BatchBodyException("request body is not valid JSON");
        }
        AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping = configuration.getBodyMapping();

        /* Top-level defaults — read with the same JSONPaths the body-mapping
           uses, so a custom mapping also applies to the inherited values. */
        String topSubjectType = optionalString(root, mapping.getSubjectTypePath());
        String topSubjectId = optionalString(root, mapping.getSubjectIdPath());
        Map<String, Object> topSubjectProps = optionalObject(root, mapping.getSubjectPropertiesPath());
        Map<String, Object> topContext = optionalObject(root, mapping.getContextPath());

        // The "evaluations" key is fixed; it is not taken from the body mapping. A value that is
        // not an array is answered like a missing one.
        JsonArray evaluations = root.getValue("evaluations") instanceof JsonArray a ? a : null;
        if (evaluations == null || evaluations.isEmpty()) {
            throw new BatchBodyException("missing required field: evaluations (non-empty array)");
        }
        List<EvalRequest> out = new ArrayList<>(evaluations.size());
        for (int i = 0; i < evaluations.size(); i++) {
            Object raw = evaluations.getValue(i);
            // Each entry must be an object. For example, a string at index 2 gives "evaluations[2]
            // must be a JSON object".
            if (!(raw instanceof JsonObject evalObj)) {
                throw new BatchBodyException("evaluations[" + i + "] must be a JSON object");
            }
            out.add(parseEvaluation(i, evalObj, topSubjectType, topSubjectId, topSubjectProps, topContext, mapping));
        }
        return new ParsedBatch(out);
    }

    private EvalRequest parseEvaluation(
        int index,
        JsonObject evalObj,
        String topSubjectType,
        String topSubjectId,
        Map<String, Object> topSubjectProps,
        Map<String, Object> topContext,
        AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping
    ) throws BatchBodyException {
        String subjectType;
        String subjectId;
        Map<String, Object> subjectProps;
        String subjectKey = firstSegmentOf(mapping.getSubjectTypePath());
        // containsKey is true even when the value is null or incomplete. Once an entry names the
        // subject key, its own type and id are required. For example, {"subject":{"type":"user"}}
        // without an id fails even if the top-level subject has one.
        if (subjectKey != null && evalObj.containsKey(subjectKey)) {
            subjectType = requireString(evalObj, mapping.getSubjectTypePath(), "evaluations[" + index + "].");
            subjectId = requireString(evalObj, mapping.getSubjectIdPath(), "evaluations[" + index + "].");
            subjectProps = optionalObject(evalObj, mapping.getSubjectPropertiesPath());
        } else {
            if (topSubjectType == null || topSubjectType.isBlank()) {
                // The message for a missing top-level value carries no evaluations[i] prefix.
                throw new BatchBodyException("missing required field: " + mapping.getSubjectTypePath());
            }
            if (topSubjectId == null || topSubjectId.isBlank()) {
                throw new BatchBodyException("missing required field: " + mapping.getSubjectIdPath());
            }
            subjectType = topSubjectType;
            subjectId = topSubjectId;
            subjectProps = topSubjectProps;
        }
        // Action and resource have no top-level fallback and must be present in every entry.
        String action = requireString(evalObj, mapping.getActionPath(), "evaluations[" + index + "].");
        Map<String, Object> actionProps = optionalObject(evalObj, mapping.getActionPropertiesPath());

        String resourceType = requireString(evalObj, mapping.getResourceTypePath(), "evaluations[" + index + "].");
        String resourceId = requireString(evalObj, mapping.getResourceIdPath(), "evaluations[" + index + "].");
        Map<String, Object> resourceProps = optionalObject(evalObj, mapping.getResourcePropertiesPath());

        Map<String, Object> perEvalContext = optionalObject(evalObj, mapping.getContextPath());
        // Entry context overlays top-level context. For example, top {"a":{"x":1},"b":2} with
        // entry {"a":{"y":3},"b":4} gives {"a":{"x":1,"y":3},"b":4}.
        Map<String, Object> mergedContext = deepMerge(topContext, perEvalContext);

        return new EvalRequest(
            subjectType, subjectId, subjectProps,
            action, actionProps,
            resourceType, resourceId, resourceProps,
            mergedContext
        );
    }

    /** Extract the first dot-segment of a JSONPath (e.g. {@code "$.subject.type"}
     *  → {@code "subject"}). Used to detect whether an entry overrides the
     *  subject object — if the entry contains that key, the entry's block wins
     *  entirely (no field-wise merge with the top-level subject). */
    private static String firstSegmentOf(String jsonPath) {
        if (jsonPath == null || jsonPath.isBlank()) return null;
        // Only a leading "$." is stripped and the split is on '.'. Both "$.subject.type" and
        // "subject.type" give "subject".
        String stripped = jsonPath.startsWith("$.") ? jsonPath.substring(2) : jsonPath;
        int dot = stripped.indexOf('.');
        return dot < 0 ? stripped : stripped.substring(0, dot);
    }

    private static String requireString(JsonObject root, String path, String prefix)
        throws BatchBodyException {
        Object v = JsonPaths.readPath(root, path);
        // Non-string values count as missing. For example, a numeric id 42 is rejected just like
        // an absent id.
        if (!(v instanceof String s) || s.isBlank()) {
            throw new BatchBodyException("missing required field: " + prefix + path);
        }
        return s;
    }

    private static String optionalString(JsonObject root, String path) {
        Object v = JsonPaths.readPath(root, path);
        return (v instanceof String s && !s.isBlank()) ? s : null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> optionalObject(JsonObject root, String path) {
        // An absent or non-object value reads as an empty map, so optional fields are never null.
        Object v = JsonPaths.readPath(root, path);
        if (v instanceof JsonObject jo) return jo.getMap();
        if (v instanceof Map<?, ?> m) return (Map<String, Object>) m;
        return Map.of();
    }

    /** Recursive merge: where both sides hold a map under the same key the
     *  maps are merged; otherwise the value from {@code overlay} replaces the
     *  one from {@code base}. */
    static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> overlay) {
        // When one side is empty, the other is returned as is, without building a new map. The
        // result is never null.
        if (overlay == null || overlay.isEmpty()) return base == null ? Map.of() : base;
        if (base == null || base.isEmpty()) return overlay;
        // LinkedHashMap keeps the base key order; keys new in overlay are appended after it.
        Map<String, Object> merged = new LinkedHashMap<>(base);
        for (Map.Entry<String, Object> e : overlay.entrySet()) {
            Object current = merged.get(e.getKey());
            Object incoming = e.getValue();
            // Only map-with-map recurses. Arrays, scalars and nulls from overlay replace the base
            // value whole.
            if (current instanceof Map<?, ?> currentMap && incoming instanceof Map<?, ?> incomingMap) {
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedBase = (Map<String, Object>) currentMap;
                @SuppressWarnings("unchecked")
                Map<String, Object> nestedOverlay = (Map<String, Object>) incomingMap;
                merged.put(e.getKey(), deepMerge(nestedBase, nestedOverlay));
            } else {
                merged.put(e.getKey(), incoming);
            }
        }
        return merged;
    }

    /** Parsed batch body. */
    record ParsedBatch(List<EvalRequest> evaluations) {}

    /** Per-entry parsed request after defaults-merge + body-mapping. */
    record EvalRequest(
        String subjectType,
        String subjectId,
        Map<String, Object> subjectProperties,
        String action,
        Map<String, Object> actionProperties,
        String resourceType,
        String resourceId,
        Map<String, Object> resourceProperties,
        Map<String, Object> context
    ) {}

    /** Body-shape problem; the handler answers it with a single 400. */
    static final class BatchBodyException extends Exception {

        BatchBodyException(String message) {
            super(message);
        }
    }
}
