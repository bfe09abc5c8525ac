/*
 * Shared harness for the policy tests. Each test gets a fresh Vert.x instance, registers fake PDP
 * consumers with pdp, and then call runs onRequest against a mocked request and context whose body
 * is the given text. The policy must end every request through interruptBodyWith. The harness
 * captures that ExecutionFailure, checks that it is JSON, and returns its status and parsed body
 * as an Answer. INFO lines written through withLogger are gathered in infoLines for the
 * decision-log tests.
 */
package com.mineza.policy.authzpdpauthzen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.eventbus.Message;
import io.vertx.core.json.JsonObject;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/**
 * Calls {@link AuthzPdpAuthzenPolicy#onRequest} as the gateway does, with a real Vert.x EventBus on
 * which each test puts its own PDP consumers, and reads back the answer the policy interrupts with.
 */
abstract class PolicyTestSupport {

    /**
     * The EventBus addresses the tests expect the policy to use: one for single and batch
     * evaluation, one for every search variant.
     */
    static final String EVAL = "service:authz-pdp";
    static final String SEARCH = "service:authz-pdp:search";
    /**
     * The id every mocked request reports; the tests expect it to replace any requestId the client
     * sent in the wire context.
     */
    static final String REQUEST_ID = "req-1";

    /**
     * Created before each test and closed after it, so consumers never carry over between tests.
     */
    Vertx vertx;

    /** INFO lines written through the context's withLogger, formatted. */
    final List<String> infoLines = new CopyOnWriteArrayList<>();

    /**
     * Answers every Logger call with null and records only the info calls. It formats the first
     * argument as an SLF4J pattern with the remaining arguments, so it assumes info is called with
     * a String pattern first.
     */
    private final Logger contextLogger = mock(Logger.class, invocation -> {
        if (invocation.getMethod().getName().equals("info")) {
            Object[] args = invocation.getArguments();
            infoLines.add(MessageFormatter.arrayFormat((String) args[0], Arrays.copyOfRange(args, 1, args.length)).getMessage());
        }
        return null;
    });

    @BeforeEach
    void startVertx() {
        vertx = Vertx.vertx();
    }

    @AfterEach
    void closeVertx() {
        // Blocks until Vert.x and its EventBus consumers have closed.
        vertx.close().toCompletionStage().toCompletableFuture().join();
    }

    /** Puts a PDP consumer on the address; returns the request bodies it receives. */
    List<JsonObject> pdp(String address, Consumer<Message<JsonObject>> answer) {
        // A thread-safe list, because consumers run on Vert.x event-loop threads while the test
        // thread reads it.
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        vertx.eventBus().<JsonObject>consumer(address, message -> {
            // Recorded before answering, so a consumer that never replies still shows what it was
            // sent.
            received.add(message.body());
            answer.accept(message);
        });
        return received;
    }

    static AuthzPdpAuthzenPolicyConfiguration config(AuthzPdpAuthzenPolicyConfiguration.EndpointType type) {
        AuthzPdpAuthzenPolicyConfiguration configuration = new AuthzPdpAuthzenPolicyConfiguration();
        configuration.setEndpointType(type);
        return configuration;
    }

    Answer call(AuthzPdpAuthzenPolicyConfiguration configuration, String body) {
        // A proxy, not a mock: Mockito would initialise Buffer, whose factory only the gateway ships.
        Buffer buffer = (Buffer) Proxy.newProxyInstance(Buffer.class.getClassLoader(), new Class<?>[] { Buffer.class },
            (self, method, args) -> switch (method.getName()) {
                // Only length and toString are answered, so the policy may read the body through
                // these two methods alone.
                case "length" -> body.length();
                case "toString" -> body;
                default -> throw new UnsupportedOperationException(method.getName());
            });
        HttpPlainRequest request = mock(HttpPlainRequest.class);
        when(request.id()).thenReturn(REQUEST_ID);
        // The body is available at once. An empty string gives a zero-length buffer, which the
        // tests expect to be rejected with "request body is required".
        when(request.bodyOrEmpty()).thenReturn(Single.just(buffer));
        HttpPlainExecutionContext ctx = mock(HttpPlainExecutionContext.class);
        when(ctx.request()).thenReturn(request);
        when(ctx.getComponent(Vertx.class)).thenReturn(vertx);
        // Every withLogger call returns the same recording logger, whatever its argument.
        when(ctx.withLogger(any())).thenReturn(contextLogger);
        AtomicReference<ExecutionFailure> failure = new AtomicReference<>();
        // Captures the failure and ends the chain with an error. A request the policy let through
        // would complete instead, and the assertThrows below would fail.
        when(ctx.interruptBodyWith(any())).thenAnswer(invocation -> {
            failure.set(invocation.getArgument(0));
            return Maybe.error(new InterruptionFailureException());
        });

        AuthzPdpAuthzenPolicy policy = new AuthzPdpAuthzenPolicy(configuration);
        // The five-second cap turns a policy that never finishes into a failure rather than a
        // hang.
        assertThrows(InterruptionFailureException.class, () -> policy.onRequest(ctx).timeout(5, TimeUnit.SECONDS).blockingAwait());

        // Every interrupt must declare JSON, and its message must parse as a JSON object.
        assertEquals("application/json", failure.get().contentType());
        return new Answer(failure.get().statusCode(), new JsonObject(failure.get().message()));
    }

    /** Calls with a body the policy must reject: a 400, answered before any PDP request. */
    Answer callRejected(AuthzPdpAuthzenPolicyConfiguration configuration, String body) {
        // Both addresses get consumers that record and then fail, so any PDP message would appear
        // in the lists asserted empty below.
        List<JsonObject> evaluations = pdp(EVAL, m -> m.fail(500, "not to be asked"));
        List<JsonObject> searches = pdp(SEARCH, m -> m.fail(500, "not to be asked"));

        Answer answer = call(configuration, body);

        assertEquals(400, answer.status());
        assertEquals(List.of(), evaluations);
        assertEquals(List.of(), searches);
        return answer;
    }

    record Answer(int status, JsonObject body) {
        /**
         * Assumes the body holds a context object; without one, getJsonObject gives null and this
         * throws a NullPointerException.
         */
        String reason() {
            return body.getJsonObject("context").getString("reason");
        }
    }

    /** What the gateway's interruptBodyWith ends the chain with. */
    static final class InterruptionFailureException extends RuntimeException {}
}
