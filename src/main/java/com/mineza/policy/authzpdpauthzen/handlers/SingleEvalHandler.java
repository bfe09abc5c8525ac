/*
 * Evaluates one authorization request. It reads the JSON body, extracts subject, action, resource
 * and context through the configured body-mapping paths, sends the built request to the PDP over
 * the Vert.x event bus, and ends the request with a decision body. handle parses the body into
 * EvalParams; evaluateAndHandle sends the request with cold-start retries; handleReply audits and
 * interrupts with the decision; and handleEvalError turns failures into a permit or a deny. A
 * missing PDP snapshot is permitted under PERMIT, retried within a time budget under
 * RETRY_THEN_DENY, and otherwise denied with the configured cold-start status.
 */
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
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.DeliveryOptions;
import io.vertx.core.eventbus.Message;
import io.vertx.core.eventbus.ReplyException;
import io.vertx.core.eventbus.ReplyFailure;
import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class SingleEvalHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(SingleEvalHandler.class);

    private static final String FAILURE_KEY = "GAPL_AUTHZ";
    private static final String CONTENT_TYPE = "application/json";
    /**
     * Only this exact, case-sensitive string grants access; anything else, including the
     * NOT_APPLICABLE default, denies.
     */
    private static final String DECISION_PERMIT = "PERMIT";

    private final AuthzPdpAuthzenPolicyConfiguration configuration;
    private final Vertx vertx;

    public SingleEvalHandler(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx) {
        // A null configuration is replaced by a default instance so the timeout, policy and
        // mapping getters can be called unchecked.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
        this.vertx = vertx;
    }

    public Completable handle(HttpPlainExecutionContext ctx) {
        // The gateway request id is captured up front and carried through EvalParams into every
        // audit line.
        String requestId = ctx.request().id();

        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(buffer -> {
                EvalParams params;
                try {
                    params = parseAuthzenBody(requestId, buffer);
                } catch (AuthzenBodyException e) {
                    // A body error answers 400 via buildErrorBody, and the PDP is not contacted.
                    return interruptError(ctx, 400, e.getMessage());
                }

                JsonObject request = EvalWireBuilder.buildV2(params);
                return evaluateAndHandle(ctx, params, request);
            });
    }

    private Completable evaluateAndHandle(HttpPlainExecutionContext ctx, EvalParams params, JsonObject request) {
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());
        // startMs is taken once, so the no-snapshot wait budget covers all retries together rather
        // than each attempt.
        long startMs = System.currentTimeMillis();
        // onErrorResumeNext sits after handleReply, so errors from handleReply, including the
        // interruption it raises, also reach handleEvalError. This is why that method lets
        // interruptions through first.
        return evalWithColdStartRetry(request, opts, startMs)
            .flatMapCompletable(reply -> handleReply(ctx, reply, params))
            .onErrorResumeNext(t -> handleEvalError(ctx, params, t));
    }

    private Completable handleEvalError(HttpPlainExecutionContext ctx, EvalParams params, Throwable t) {
        // Rethrowing interruptions keeps the response already chosen by handleReply instead of
        // replacing it with an evaluation_failed deny.
        if (isInterruption(t)) {
            return Completable.error(t);
        }

        boolean noSnapshot = isNoSnapshot(t);
        // Under PERMIT, a missing snapshot lets the request through with reason cold-start. This
        // branch is reached on the first failure, because evalWithColdStartRetry only retries
        // under RETRY_THEN_DENY.
        if (noSnapshot && configuration.getNoSnapshotPolicy() == AuthzPdpAuthzenPolicyConfiguration.NoSnapshotPolicy.PERMIT) {
            ctx
                .withLogger(log)
                .warn("Authz PDP cold-start: permitting request (no snapshot yet, requestId={})", params.requestId());
            audit(
                params.requestId(),
                ctx,
                params.subjectType(),
                params.subjectId(),
                params.action(),
                params.resourceType(),
                params.resourceId(),
                "PERMIT_NO_SNAPSHOT",
                List.of(),
                List.of("PDP snapshot not yet loaded; permitted by config"),
                0L
            );
            return interruptDecision(ctx, true, "cold-start", List.of());
        }

        // All other failures deny. A missing snapshot, for example after RETRY_THEN_DENY runs out
        // of time, uses the configured cold-start status and reason pdp_unavailable. Timeouts,
        // missing handlers and other errors deny with status 200 and reason evaluation_failed.
        String reason = noSnapshot ? "pdp_unavailable" : "evaluation_failed";
        auditError(ctx, params, t);
        return interruptDecision(ctx, false, reason, List.of(), noSnapshot ? configuration.getColdStartStatus() : 200);
    }

    private void auditError(HttpPlainExecutionContext ctx, EvalParams params, Throwable t) {
        // The exception becomes a single annotation "ClassName:message", or just "ClassName:" when
        // the message is null. The duration is 0 because no evaluation completed.
        audit(
            params.requestId(),
            ctx,
            params.subjectType(),
            params.subjectId(),
            params.action(),
            params.resourceType(),
            params.resourceId(),
            "ERROR",
            List.of(),
            List.of(t.getClass().getSimpleName() + ":" + (t.getMessage() == null ? "" : t.getMessage())),
            0L
        );
    }

    /**
     * Retries recursively, re-checking the budget against the fixed startMs after each failed
     * attempt. Example: with a max wait of 5000 ms and a retry delay of 1000 ms, a failure seen at
     * 4500 ms leaves 500 ms, so the next try waits 500 ms. A failure after that finds remaining <=
     * 0, and the error goes on to handleEvalError.
     */
    private Single<Message<JsonObject>> evalWithColdStartRetry(JsonObject request, DeliveryOptions opts, long startMs) {
        return sendOnce(request, opts)
            .onErrorResumeNext(t -> {
                if (
                    isNoSnapshot(t) &&
                    configuration.getNoSnapshotPolicy() == AuthzPdpAuthzenPolicyConfiguration.NoSnapshotPolicy.RETRY_THEN_DENY
                ) {
                    long elapsed = System.currentTimeMillis() - startMs;
                    // Elapsed time includes the send timeouts of earlier attempts, so a long eval
                    // timeout can use up the wait budget in few retries.
                    long remaining = configuration.getNoSnapshotMaxWaitMs() - elapsed;
                    if (remaining <= 0) {
                        return Single.error(t);
                    }
                    // The delay is capped at the remaining budget, so the last retry starts no
                    // later than the wait limit.
                    long delayMs = Math.min(configuration.getNoSnapshotRetryDelayMs(), remaining);
                    return Single
                        .timer(delayMs, TimeUnit.MILLISECONDS)
                        .flatMap(ignored -> evalWithColdStartRetry(request, opts, startMs));
                }
                // Other errors, and a missing snapshot under any policy other than
                // RETRY_THEN_DENY, fail immediately without a retry.
                return Single.error(t);
            });
    }

    private Single<Message<JsonObject>> sendOnce(JsonObject request, DeliveryOptions opts) {
        return Single.fromCompletionStage(
            vertx.eventBus().<JsonObject>request(PdpEventBusAddresses.AUTHZ_PDP_REQUEST, request, opts).toCompletionStage()
        );
    }

    private Completable handleReply(HttpPlainExecutionContext ctx, Message<JsonObject> reply, EvalParams params) {
        JsonObject body = reply.body();
        // A null body or a missing decision is treated as NOT_APPLICABLE, which denies.
        String decision = body == null ? "NOT_APPLICABLE" : body.getString("decision", "NOT_APPLICABLE");
        List<MatchedPolicySummary> matched = AuthZenResponseMapper.parseMatched(body);
        List<String> reasonAnnotations = AuthZenResponseMapper.parseReasonAnnotations(body);

        // The decision is audited before the response is built, using the PDP-reported evaluation
        // duration, or 0 when the body is null or lacks that field.
        audit(
            params.requestId(),
            ctx,
            params.subjectType(),
            params.subjectId(),
            params.action(),
            params.resourceType(),
            params.resourceId(),
            decision,
            matched,
            reasonAnnotations,
            body == null ? 0L : body.getLong("evaluationDurationNs", 0L)
        );

        boolean permit = DECISION_PERMIT.equals(decision);
        String reason = AuthZenResponseMapper.reasonFor(decision, reasonAnnotations);
        return interruptDecision(ctx, permit, reason, matched);
    }

    private Completable interruptDecision(
        HttpPlainExecutionContext ctx,
        boolean decision,
        String reason,
        List<MatchedPolicySummary> matched
    ) {
        // Decisions default to HTTP 200, so a deny is expressed in the body rather than in the
        // status.
        return interruptDecision(ctx, decision, reason, matched, 200);
    }

    private Completable interruptDecision(
        HttpPlainExecutionContext ctx,
        boolean decision,
        String reason,
        List<MatchedPolicySummary> matched,
        int status
    ) {
        // Permit and deny both use an ExecutionFailure, because interruptBodyWith is how the
        // handler writes its own response and stops the request.
        JsonObject body = AuthZenResponseMapper.buildDecisionBody(decision, reason, matched);
        return ctx
            .interruptBodyWith(
                new ExecutionFailure(status)
                    .key(FAILURE_KEY)
                    .contentType(CONTENT_TYPE)
                    .message(body.encode())
            )
            .ignoreElement();
    }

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

    // ----- inbound body parser -----

    EvalParams parseAuthzenBody(String requestId, Buffer buffer) throws AuthzenBodyException {
        // An absent or zero-length body is rejected with its own message before JSON parsing.
        if (buffer == null || buffer.length() == 0) {
            throw new AuthzenBodyException("request body is required");
        }
        JsonObject root;
        try {
            root = new JsonObject(buffer.toString());
        } catch (DecodeException e) {
            throw new AuthzenBodyException("request body is not valid JSON");
        }
        // Field locations come from the configured body mapping, so the inbound body does not need
        // fixed key names.
        AuthzPdpAuthzenPolicyConfiguration.BodyMapping m = configuration.getBodyMapping();

        // The five identifiers are required and checked in this order, so the 400 reason names the
        // first missing path.
        String subjectType = requireString(root, m.getSubjectTypePath());
        String subjectId = requireString(root, m.getSubjectIdPath());
        String action = requireString(root, m.getActionPath());
        String resourceType = requireString(root, m.getResourceTypePath());
        String resourceId = requireString(root, m.getResourceIdPath());
        // The property maps and the context are optional; each becomes an empty map when it is
        // absent or is not an object.
        Map<String, Object> subjectProperties = optionalObject(root, m.getSubjectPropertiesPath());
        Map<String, Object> actionProperties = optionalObject(root, m.getActionPropertiesPath());
        Map<String, Object> resourceProperties = optionalObject(root, m.getResourcePropertiesPath());
        Map<String, Object> contextMap = optionalObject(root, m.getContextPath());

        return new EvalParams(
            requestId,
            subjectType,
            subjectId,
            subjectProperties,
            action,
            actionProperties,
            resourceType,
            resourceId,
            resourceProperties,
            contextMap
        );
    }

    private static String requireString(JsonObject root, String path) throws AuthzenBodyException {
        Object v = JsonPaths.readPath(root, path);
        // Only a non-blank string passes. A number such as 42 at the path fails just like an
        // absent value, and the message quotes the configured path.
        if (!(v instanceof String s) || s.isBlank()) {
            throw new AuthzenBodyException("missing required field: " + path);
        }
        return s;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> optionalObject(JsonObject root, String path) {
        Object v = JsonPaths.readPath(root, path);
        // Both a JsonObject and a raw Map result are accepted; anything else, including arrays and
        // strings, gives an immutable empty map.
        if (v instanceof JsonObject jo) {
            return jo.getMap();
        }
        if (v instanceof Map<?, ?> m) {
            return (Map<String, Object>) m;
        }
        return Map.of();
    }

    // ----- helpers -----

    private static boolean isInterruption(Throwable t) {
        // The cause chain is walked and matched by class-name substring, so an interruption
        // wrapped in another exception is still recognized.
        Throwable cursor = t;
        while (cursor != null) {
            String name = cursor.getClass().getName();
            if (name.contains("InterruptionFailureException") || name.contains("InterruptionException")) {
                return true;
            }
            cursor = cursor.getCause();
        }
        return false;
    }

    private static boolean isNoSnapshot(Throwable t) {
        // Only a recipient failure with FAILURE_NO_SNAPSHOT counts. Timeouts and missing handlers
        // are not treated as a cold start and are never retried.
        if (t instanceof ReplyException re) {
            return re.failureType() == ReplyFailure.RECIPIENT_FAILURE && re.failureCode() == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT;
        }
        return false;
    }

    private void audit(
        String requestId,
        HttpPlainExecutionContext ctx,
        String subjectType,
        String subjectId,
        String action,
        String resourceType,
        String resourceId,
        String decision,
        List<MatchedPolicySummary> matched,
        List<String> reasonAnnotations,
        long evaluationDurationNs
    ) {
        // Returning early skips building the joined strings and the attribute lookups when
        // decision logging is off or INFO is disabled.
        if (!configuration.isLogDecisions() || !log.isInfoEnabled()) {
            return;
        }
        // Policy ids are comma-joined and reasons pipe-joined; for example, ids p1 and p2 log as
        // matchedPolicies=[p1,p2].
        String matchedIds = matched.stream().map(MatchedPolicySummary::policyId).collect(Collectors.joining(","));
        String reasons = reasonAnnotations.isEmpty() ? "" : String.join("|", reasonAnnotations);
        String envId = stringAttr(ctx, "gravitee.attribute.environment");
        String orgId = stringAttr(ctx, "gravitee.attribute.organization");
        String apiId = stringAttr(ctx, "gravitee.attribute.api");
        ctx
            .withLogger(log)
            .info(
                "authz decision requestId={} env={} org={} apiId={} subject={}::\"{}\" action={} resource={}::\"{}\" " +
                "decision={} matchedPolicies=[{}] reason=\"{}\" durationNs={}",
                requestId,
                envId,
                orgId,
                apiId,
                subjectType,
                subjectId,
                action,
                resourceType,
                resourceId,
                decision,
                matchedIds,
                reasons,
                evaluationDurationNs
            );
    }

    private static String stringAttr(HttpPlainExecutionContext ctx, String name) {
        // A missing attribute or a failing lookup becomes an empty string, so audit logging cannot
        // fail the request.
        try {
            Object v = ctx.getAttribute(name);
            return v == null ? "" : v.toString();
        } catch (RuntimeException e) {
            return "";
        }
    }

    /**
     * Raised by parseAuthzenBody; its message becomes the reason in the 400 error body.
     */
    static final class AuthzenBodyException extends Exception {

        AuthzenBodyException(String message) {
            super(message);
        }
    }
}
