/*
 * Routes each gateway request to the handler that the configured endpoint type selects. onRequest
 * takes the Vert.x instance from the execution context, builds a new handler for each request and
 * returns that handler's Completable as the request's outcome. The three search types are first
 * turned into the matching search kind by toSearchType, then passed to SearchHandler.
 */
package com.mineza.policy.authzpdpauthzen;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.handlers.BatchEvaluationHandler;
import com.mineza.policy.authzpdpauthzen.handlers.SearchHandler;
import com.mineza.policy.authzpdpauthzen.handlers.SingleEvalHandler;

import io.gravitee.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.gravitee.gateway.reactive.api.policy.http.HttpPolicy;
import io.gravitee.node.logging.NodeLoggerFactory;
import io.reactivex.rxjava3.core.Completable;
import io.vertx.core.Vertx;

import org.slf4j.Logger;

/**
 * Gateway policy for the AuthZEN PDP. Each request is handed to the handler
 * selected by the configured {@link AuthzPdpAuthzenPolicyConfiguration.EndpointType}.
 */
public class AuthzPdpAuthzenPolicy implements HttpPolicy {

    private static final Logger log = NodeLoggerFactory.getLogger(AuthzPdpAuthzenPolicy.class);

    private static final String POLICY_ID = "authz-pdp-authzen";

    private final AuthzPdpAuthzenPolicyConfiguration configuration;

    public AuthzPdpAuthzenPolicy(AuthzPdpAuthzenPolicyConfiguration configuration) {
        // A null configuration is replaced by a default one, so the getter calls made per request
        // never dereference null.
        this.configuration = configuration == null ? new AuthzPdpAuthzenPolicyConfiguration() : configuration;
    }

    @Override
    public String id() {
        return POLICY_ID;
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        Vertx vertx = ctx.getComponent(Vertx.class);
        // The switch covers all five endpoint types and needs no default branch. getEndpointType
        // turns a null setting into EVALUATION, so the switch never receives null.
        return switch (configuration.getEndpointType()) {
            case EVALUATION -> new SingleEvalHandler(configuration, vertx).handle(ctx);
            case EVALUATIONS -> new BatchEvaluationHandler(configuration, vertx).handle(ctx);
            case SEARCH_SUBJECT, SEARCH_RESOURCE, SEARCH_ACTION ->
                new SearchHandler(configuration, vertx, toSearchType(configuration.getEndpointType())).handle(ctx);
        };
    }

    private static SearchHandler.SearchType toSearchType(
        AuthzPdpAuthzenPolicyConfiguration.EndpointType t
    ) {
        return switch (t) {
            case SEARCH_SUBJECT -> SearchHandler.SearchType.SUBJECT;
            case SEARCH_RESOURCE -> SearchHandler.SearchType.RESOURCE;
            case SEARCH_ACTION -> SearchHandler.SearchType.ACTION;
            // onRequest calls this only for the three search cases, so this branch is reached only
            // by some other caller.
            default -> throw new IllegalArgumentException("not a search endpoint: " + t);
        };
    }
}
