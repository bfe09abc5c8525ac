package com.mineza.policy.authzpdpauthzen.handlers;

/**
 * EventBus addresses and failure codes shared between the Gateway and the
 * PDP-Plugin. A {@link io.vertx.core.eventbus.ReplyException}'s
 * {@code failureCode} carries one of the {@code FAILURE_*} constants below.
 */
final class PdpEventBusAddresses {

    /** EventBus address for a single evaluation. */
    static final String AUTHZ_PDP_REQUEST = "service:authz-pdp";

    /** EventBus address for AuthZEN search requests. */
    static final String AUTHZ_PDP_SEARCH = "service:authz-pdp:search";

    /** PDP has no usable snapshot. */
    static final int FAILURE_NO_SNAPSHOT = 503;

    /** PDP rejected the request body. */
    static final int FAILURE_BAD_REQUEST = 400;

    /** PDP evaluation error. */
    static final int FAILURE_ENGINE_ERROR = 500;

    /** Default PDP request timeout in milliseconds. */
    static final long DEFAULT_REQUEST_TIMEOUT_MS = 250L;

    /**
     * Constants only, never instantiated. FAILURE_NO_SNAPSHOT is matched against
     * ReplyException.failureCode when a batch entry is mapped to pdp_unavailable.
     */
    private PdpEventBusAddresses() {}
}
