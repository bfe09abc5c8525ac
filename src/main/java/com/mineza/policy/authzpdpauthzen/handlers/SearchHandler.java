/*
 * Serves a search endpoint. It reads the JSON request body, checks it against the fields required
 * for the configured SearchType, forwards it over the Vert.x event bus to the PDP search address,
 * and ends the request with a JSON body of results and page. handle drives the flow: parseBody,
 * with objectOrEmpty and the validators, yields a SearchRequest; buildSearchWire shapes the
 * message; sendToPdp awaits the reply; and mapFailure turns event-bus failures into an HTTP status
 * and reason. Both success and error responses are delivered through interruptBodyWith, so the
 * request does not continue past this handler.
 */
package com.mineza.policy.authzpdpauthzen.handlers;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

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
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import org.slf4j.Logger;

public class SearchHandler {

    private static final Logger log = NodeLoggerFactory.getLogger(SearchHandler.class);

    private static final String FAILURE_KEY = "GAPL_AUTHZ";
    private static final String CONTENT_TYPE = "application/json";
    private static final int WIRE_VERSION_V2 = 2;
    /**
     * Page size sent when the request body gives no usable page.
     */
    private static final int DEFAULT_PAGE_SIZE = 100;

    private final AuthzPdpAuthzenPolicyConfiguration configuration;
    private final Vertx vertx;
    private final SearchType searchType;

    public SearchHandler(AuthzPdpAuthzenPolicyConfiguration configuration, Vertx vertx, SearchType searchType) {
        // A null configuration falls back to a default instance, so later getEvalTimeoutMs calls
        // do not need a null check; vertx is stored unchecked.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
        this.vertx = vertx;
        // searchType selects both the validator and the wire searchType value, so it must be fixed
        // at construction.
        if (searchType == null) {
            throw new IllegalArgumentException("searchType is required");
        }
        this.searchType = searchType;
    }

    public Completable handle(HttpPlainExecutionContext ctx) {
        return ctx
            .request()
            .bodyOrEmpty()
            .flatMapCompletable(buffer -> {
                SearchRequest parsed;
                try {
                    parsed = parseBody(buffer);
                } catch (SearchBodyException e) {
                    return interruptError(ctx, 400, e.getMessage());
                }

                JsonObject wire = buildSearchWire(parsed);

                // Errors from the event-bus call and from reply shaping are folded into an Outcome
                // by onErrorReturn before interrupting. The interruption itself is emitted
                // downstream of that handler, so it is not caught and remapped as a search
                // failure.
                return sendToPdp(wire)
                    .map(reply -> Outcome.ok(toResponseBody(reply)))
                    .onErrorReturn(t -> {
                        FailureMapping mapping = mapFailure(t);
                        ctx
                            .withLogger(log)
                            .warn(
                                "search PDP call failed: type={} status={} reason={} cause={}",
                                searchType,
                                mapping.status(),
                                mapping.reason(),
                                t.getClass().getName() + ": " + t.getMessage()
                            );
                        return Outcome.error(mapping.status(), mapping.reason());
                    })
                    .flatMapCompletable(outcome ->
                        outcome.ok()
                            ? interruptOk(ctx, outcome.body())
                            : interruptError(ctx, outcome.status(), outcome.reason())
                    );
            });
    }

    private Single<Message<JsonObject>> sendToPdp(JsonObject wire) {
        // The configured eval timeout is the event-bus send timeout. When it elapses the reply
        // fails with ReplyFailure.TIMEOUT, which mapFailure reports as 503 search_timeout.
        DeliveryOptions opts = new DeliveryOptions().setSendTimeout(configuration.getEvalTimeoutMs());
        return Single.fromCompletionStage(vertx.eventBus().<JsonObject>request(PdpEventBusAddresses.AUTHZ_PDP_SEARCH, wire, opts).toCompletionStage());
    }

    private JsonObject toResponseBody(Message<JsonObject> reply) {
        // Only results and page are copied into the client body; other reply fields are dropped,
        // and missing ones become empty. A results value that is not an array makes getJsonArray
        // throw, and handle reports that as 503 search_failed.
        JsonObject body = reply.body() == null ? new JsonObject() : reply.body();
        JsonArray results = body.getJsonArray("results", new JsonArray());
        JsonObject page = body.getJsonObject("page", new JsonObject());
        return new JsonObject().put("results", results).put("page", page);
    }

    private static FailureMapping mapFailure(Throwable t) {
        // Every failure maps to 503 except a recipient failure carrying FAILURE_BAD_REQUEST, which
        // gives 400 bad_request. For example, a reply failed with FAILURE_NO_SNAPSHOT gives 503
        // pdp_unavailable, the same as having no registered handler.
        if (t instanceof ReplyException re) {
            if (re.failureType() == ReplyFailure.NO_HANDLERS) {
                return new FailureMapping(503, "pdp_unavailable");
            }
            if (re.failureType() == ReplyFailure.TIMEOUT) {
                return new FailureMapping(503, "search_timeout");
            }
            if (re.failureType() == ReplyFailure.RECIPIENT_FAILURE) {
                int code = re.failureCode();
                if (code == PdpEventBusAddresses.FAILURE_NO_SNAPSHOT) {
                    return new FailureMapping(503, "pdp_unavailable");
                }
                if (code == PdpEventBusAddresses.FAILURE_BAD_REQUEST) {
                    return new FailureMapping(400, "bad_request");
                }
                return new FailureMapping(503, "search_failed");
            }
        }
        // Errors that are not event-bus replies land here, such as a failure while building the
        // response body.
        return new FailureMapping(503, "search_failed");
    }

    /**
     * Builds the wire body {@code { version, searchType, subject, action, resource, context, page }}.
     * For {@link SearchType#ACTION} the {@code action} field is sent as an empty object; for
     * SUBJECT / RESOURCE it's pass-through.
     */
    private JsonObject buildSearchWire(SearchRequest req) {
        JsonObject wire = new JsonObject()
            .put("version", WIRE_VERSION_V2)
            .put("searchType", searchType.name())
            .put("subject", req.subject())
            .put("resource", req.resource())
            .put("context", req.context())
            .put("page", req.page());
        // For ACTION searches the client's action section is ignored, and validateActionSearch
        // does not require one.
        if (searchType == SearchType.ACTION) {
            wire.put("action", new JsonObject());
        } else {
            wire.put("action", req.action());
        }
        return wire;
    }

    SearchRequest parseBody(Buffer buffer) throws SearchBodyException {
        // An absent or zero-length body is rejected with its own message before the JSON decode is
        // attempted.
        if (buffer == null || buffer.length() == 0) {
            throw new SearchBodyException("request body is required");
        }
        JsonObject root;
        try {
            root = new JsonObject(buffer.toString());
        } catch (DecodeException e) {
            throw new SearchBodyException("request body is not valid JSON");
        }

        // Absent or null sections become empty objects, so the validators can call getString
        // without null checks. A section that is not an object is answered with a 400.
        JsonObject subject = objectOrEmpty(root, "subject");
        JsonObject action = objectOrEmpty(root, "action");
        JsonObject resource = objectOrEmpty(root, "resource");
        JsonObject context = objectOrEmpty(root, "context");
        // page defaults to size 100 only when it is absent. A supplied page object is passed
        // through unchecked.
        JsonObject page = objectOrEmpty(root, "page");
        // Both an absent key and an explicit JSON null take the default, because getValue returns
        // null in either case.
        if (root.getValue("page") == null) {
            page = new JsonObject().put("size", DEFAULT_PAGE_SIZE);
        }

        // Required fields differ by type: SUBJECT needs subject.type plus action.name and resource
        // type and id; RESOURCE needs subject type and id, action.name and resource.type; ACTION
        // needs subject and resource type and id.
        switch (searchType) {
            case SUBJECT -> validateSubjectSearch(subject, action, resource);
            case RESOURCE -> validateResourceSearch(subject, action, resource);
            case ACTION -> validateActionSearch(subject, resource);
        }

        return new SearchRequest(subject, action, resource, context, page);
    }

    private static void validateSubjectSearch(JsonObject subject, JsonObject action, JsonObject resource)
        throws SearchBodyException {
        requireNonBlank(subject.getString("type"), "subject.type");
        requireNonBlank(action.getString("name"), "action.name");
        requireNonBlank(resource.getString("type"), "resource.type");
        requireNonBlank(resource.getString("id"), "resource.id");
    }

    private static void validateResourceSearch(JsonObject subject, JsonObject action, JsonObject resource)
        throws SearchBodyException {
        requireNonBlank(subject.getString("type"), "subject.type");
        requireNonBlank(subject.getString("id"), "subject.id");
        requireNonBlank(action.getString("name"), "action.name");
        requireNonBlank(resource.getString("type"), "resource.type");
    }

    /**
     * action is not passed in, so an ACTION search accepts any action object or no action section
     * at all.
     */
    private static void validateActionSearch(JsonObject subject, JsonObject resource) throws SearchBodyException {
        requireNonBlank(subject.getString("type"), "subject.type");
        requireNonBlank(subject.getString("id"), "subject.id");
        requireNonBlank(resource.getString("type"), "resource.type");
        requireNonBlank(resource.getString("id"), "resource.id");
    }

    private static void requireNonBlank(String value, String fieldName) throws SearchBodyException {
        // Whitespace-only values count as missing, so a type of "  " fails the same way as an
        // absent field.
        if (value == null || value.isBlank()) {
            throw new SearchBodyException("missing required field: " + fieldName);
        }
    }

    private static JsonObject objectOrEmpty(JsonObject root, String key) throws SearchBodyException {
        Object value = root.getValue(key);
        // An explicit JSON null is treated like an absent key.
        if (value == null) {
            return new JsonObject();
        }
        // Strings, numbers and arrays are rejected; for example, "subject": 42 yields the 400
        // reason "subject must be a JSON object".
        if (!(value instanceof JsonObject section)) {
            throw new SearchBodyException(key + " must be a JSON object");
        }
        return section;
    }

    private Completable interruptOk(HttpPlainExecutionContext ctx, JsonObject body) {
        // Success also travels as an ExecutionFailure with status 200, because interruptBodyWith
        // is how the handler writes its own body and stops the request.
        return ctx
            .interruptBodyWith(
                new ExecutionFailure(200)
                    .key(FAILURE_KEY)
                    .contentType(CONTENT_TYPE)
                    .message(body.encode())
            )
            .ignoreElement();
    }

    private Completable interruptError(HttpPlainExecutionContext ctx, int status, String reason) {
        // Error bodies keep the results/page shape of a success body with empty values, and they
        // carry the reason under context.reason.
        JsonObject body = new JsonObject()
            .put("results", new JsonArray())
            .put("page", new JsonObject())
            .put("context", new JsonObject().put("reason", reason));
        return ctx
            .interruptBodyWith(
                new ExecutionFailure(status)
                    .key(FAILURE_KEY)
                    .contentType(CONTENT_TYPE)
                    .message(body.encode())
            )
            .ignoreElement();
    }

    public enum SearchType {
        SUBJECT,
        RESOURCE,
        ACTION,
    }

    /**
     * Holds either a 200 body or an error status and reason, so the success and failure paths
     * converge into one interrupt step.
     */
    private record Outcome(boolean ok, int status, JsonObject body, String reason) {
        static Outcome ok(JsonObject body) {
            return new Outcome(true, 200, body, null);
        }

        static Outcome error(int status, String reason) {
            return new Outcome(false, status, null, reason);
        }
    }

    /** Parsed inbound request body (shared across all three search variants). */
    record SearchRequest(JsonObject subject, JsonObject action, JsonObject resource, JsonObject context, JsonObject page) {}

    private record FailureMapping(int status, String reason) {}

    /**
     * Thrown by {@link #parseBody} when the inbound request body fails validation. The caller
     * catches it in the main handler flow and returns a 400 error interruption.
     */
    static final class SearchBodyException extends Exception {

        SearchBodyException(String message) {
            super(message);
        }
    }
}
