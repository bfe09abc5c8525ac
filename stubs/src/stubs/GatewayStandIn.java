/*
 * Stand-in for the Gravitee API gateway, which hosts this policy and can't be had here. It is not the
 * gateway: it does only the gateway's part for this plugin. It builds one AuthzPdpAuthzenPolicy per
 * configured path from that path's configuration JSON, serves HTTP on 127.0.0.1, hands each request to
 * onRequest through an execution context that answers only what the policy calls, and writes the
 * ExecutionFailure the policy interrupts with as the response. The PDP behind the EventBus is
 * PdpStandIn. Not packaged in the plugin.
 */
package stubs;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mineza.policy.authzpdpauthzen.AuthzPdpAuthzenPolicy;
import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

import io.gravitee.gateway.api.buffer.Buffer;
import io.gravitee.gateway.reactive.api.ExecutionFailure;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.context.http.HttpPlainRequest;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.Single;
import io.vertx.core.Vertx;
import io.vertx.core.http.HttpServerResponse;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiFunction;

/**
 * Settings JSON (default stubs/gateway.json, or the path given as first argument):
 * {@code {port, pdpPolicies, environment, organization, api, paths: {"/path": configuration or null}}};
 * pdpPolicies is resolved beside the settings file.
 */
public final class GatewayStandIn {

    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private GatewayStandIn() {}

    public static void main(String[] args) throws IOException {
        Path settingsFile = Path.of(args.length > 0 ? args[0] : "stubs/gateway.json");
        JsonNode settings = MAPPER.readTree(settingsFile.toFile());

        Map<String, AuthzPdpAuthzenPolicy> policies = new HashMap<>();
        for (Iterator<Map.Entry<String, JsonNode>> it = settings.path("paths").fields(); it.hasNext();) {
            Map.Entry<String, JsonNode> path = it.next();
            AuthzPdpAuthzenPolicyConfiguration configuration = path.getValue().isNull()
                ? null
                : MAPPER.treeToValue(path.getValue(), AuthzPdpAuthzenPolicyConfiguration.class);
            policies.put(path.getKey(), new AuthzPdpAuthzenPolicy(configuration));
        }
        Map<String, Object> attributes = Map.of(
            "gravitee.attribute.environment", settings.path("environment").asText("DEFAULT"),
            "gravitee.attribute.organization", settings.path("organization").asText("DEFAULT"),
            "gravitee.attribute.api", settings.path("api").asText("authzen-api")
        );

        Vertx vertx = Vertx.vertx();
        PdpStandIn.register(vertx.eventBus(), settingsFile.resolveSibling(settings.path("pdpPolicies").asText("pdp-policies.json")));
        vertx
            .createHttpServer()
            .requestHandler(request -> {
                AuthzPdpAuthzenPolicy policy = policies.get(request.path());
                if (policy == null) {
                    request.response().setStatusCode(404).end();
                    return;
                }
                request.body().onSuccess(body -> policy
                    .onRequest(context(vertx, attributes, body.getBytes()))
                    .subscribe(() -> request.response().setStatusCode(204).end(), error -> respond(request.response(), error)));
            })
            .listen(settings.path("port").asInt(8082), "127.0.0.1")
            .onSuccess(server -> System.out.println(
                "stand-in gateway on http://127.0.0.1:" + server.actualPort() + " serving " + policies.keySet()))
            .onFailure(error -> {
                error.printStackTrace();
                vertx.close();
            });
    }

    /** Writes the failure the policy interrupted with; anything else is a 500. */
    private static void respond(HttpServerResponse response, Throwable error) {
        if (error instanceof InterruptionFailureException interruption) {
            ExecutionFailure failure = interruption.failure;
            if (failure.contentType() != null) {
                response.putHeader("Content-Type", failure.contentType());
            }
            response.setStatusCode(failure.statusCode()).end(failure.message() == null ? "" : failure.message());
        } else {
            response.setStatusCode(500).end(String.valueOf(error));
        }
    }

    private static HttpPlainExecutionContext context(Vertx vertx, Map<String, Object> attributes, byte[] body) {
        String id = UUID.randomUUID().toString();
        Buffer buffer = proxy(Buffer.class, (name, args) -> switch (name) {
            case "length" -> body.length;
            case "toString" -> new String(body, StandardCharsets.UTF_8);
            default -> throw new UnsupportedOperationException("Buffer." + name);
        });
        HttpPlainRequest request = proxy(HttpPlainRequest.class, (name, args) -> switch (name) {
            case "id" -> id;
            case "bodyOrEmpty" -> Single.just(buffer);
            default -> throw new UnsupportedOperationException("request()." + name);
        });
        return proxy(HttpPlainExecutionContext.class, (name, args) -> switch (name) {
            case "request" -> request;
            // Only Vertx resolves here and any other component gives null, unlike the gateway's
            // context, which can hand out its other components.
            case "getComponent" -> args[0] == Vertx.class ? vertx : null;
            // Only the three attributes built in main exist, so any other name gives null, while
            // the gateway's context carries many more attributes.
            case "getAttribute" -> attributes.get((String) args[0]);
            case "interruptBodyWith" -> Maybe.error(new InterruptionFailureException((ExecutionFailure) args[0]));
            default -> throw new UnsupportedOperationException("context." + name);
        });
    }

    /** Default methods, such as withLogger, run as the interface writes them. */
    private static <T> T proxy(Class<T> type, BiFunction<String, Object[], Object> answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) ->
            method.isDefault() ? InvocationHandler.invokeDefault(self, method, args) : answer.apply(method.getName(), args)));
    }

    /** Ends the chain with the failure that the policy interrupted with, as the gateway does. */
    static final class InterruptionFailureException extends RuntimeException {

        final transient ExecutionFailure failure;

        InterruptionFailureException(ExecutionFailure failure) {
            super(failure.message(), null, false, false);
            this.failure = failure;
        }
    }
}
