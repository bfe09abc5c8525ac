package com.mineza.policy.authzpdpauthzen.configuration;

import io.gravitee.policy.api.PolicyConfiguration;

/**
 * Gateway-side policy configuration: endpoint-type dispatch, body-to-AuthZEN
 * mapping, no-snapshot handling, decision-log emission flag.
 *
 * <p>The five endpoint types covered:
 * <ul>
 *   <li>{@link EndpointType#EVALUATION} — single evaluation</li>
 *   <li>{@link EndpointType#EVALUATIONS} — batch evaluation, one {@code service:authz-pdp} dispatch per entry</li>
 *   <li>{@link EndpointType#SEARCH_SUBJECT} / {@link EndpointType#SEARCH_RESOURCE} / {@link EndpointType#SEARCH_ACTION} — search</li>
 * </ul>
 */
public class AuthzPdpAuthzenPolicyConfiguration implements PolicyConfiguration {

    /** Endpoint type the policy handles — selects the handler. */
    public enum EndpointType {
        EVALUATION,
        EVALUATIONS,
        SEARCH_SUBJECT,
        SEARCH_RESOURCE,
        SEARCH_ACTION
    }

    /** What to do when the PDP has no usable snapshot. */
    public enum NoSnapshotPolicy {
        DENY,
        RETRY_THEN_DENY,
        PERMIT
    }

    /** JSONPaths locating the AuthZEN fields in the request body.
     *  Defaults follow the AuthZEN layout. */
    public static class BodyMapping {
        /**
         * The batch handler uses the first dot-segment of subjectTypePath to decide whether an
         * entry overrides the subject. The three subject paths should therefore share that first
         * segment. For example, "$.subject.type" gives "subject".
         */
        private String subjectTypePath = "$.subject.type";
        private String subjectIdPath   = "$.subject.id";
        private String subjectPropertiesPath = "$.subject.properties";

        private String actionPath = "$.action.name";
        private String actionPropertiesPath = "$.action.properties";

        private String resourceTypePath = "$.resource.type";
        private String resourceIdPath   = "$.resource.id";
        private String resourcePropertiesPath = "$.resource.properties";

        private String contextPath = "$.context";

        public String getSubjectTypePath() { return subjectTypePath; }
        public void setSubjectTypePath(String s) { this.subjectTypePath = s; }
        public String getSubjectIdPath() { return subjectIdPath; }
        public void setSubjectIdPath(String s) { this.subjectIdPath = s; }
        public String getSubjectPropertiesPath() { return subjectPropertiesPath; }
        public void setSubjectPropertiesPath(String s) { this.subjectPropertiesPath = s; }
        public String getActionPath() { return actionPath; }
        public void setActionPath(String s) { this.actionPath = s; }
        public String getActionPropertiesPath() { return actionPropertiesPath; }
        public void setActionPropertiesPath(String s) { this.actionPropertiesPath = s; }
        public String getResourceTypePath() { return resourceTypePath; }
        public void setResourceTypePath(String s) { this.resourceTypePath = s; }
        public String getResourceIdPath() { return resourceIdPath; }
        public void setResourceIdPath(String s) { this.resourceIdPath = s; }
        public String getResourcePropertiesPath() { return resourcePropertiesPath; }
        public void setResourcePropertiesPath(String s) { this.resourcePropertiesPath = s; }
        public String getContextPath() { return contextPath; }
        public void setContextPath(String s) { this.contextPath = s; }
    }

    /**
     * A null set through the setter is read back as EVALUATION by the getter.
     */
    private EndpointType endpointType = EndpointType.EVALUATION;

    /** EventBus request timeout in milliseconds for each PDP evaluation,
     *  passed as {@code DeliveryOptions.sendTimeout}. Default 1000. */
    private long evalTimeoutMs = 1000L;

    /** No-snapshot policy — see {@link NoSnapshotPolicy}. Default {@link NoSnapshotPolicy#DENY}. */
    private NoSnapshotPolicy noSnapshotPolicy = NoSnapshotPolicy.DENY;

    /** Maximum wait for {@link NoSnapshotPolicy#RETRY_THEN_DENY}. Default {@code 1500}. */
    private long noSnapshotMaxWaitMs = 1500L;

    /** Retry delay for {@link NoSnapshotPolicy#RETRY_THEN_DENY}. Default 200. */
    private long noSnapshotRetryDelayMs = 200L;

    private BodyMapping bodyMapping = new BodyMapping();

    /** Decision-log emission toggle. Default {@code false}. */
    private boolean logDecisions = false;

    /** Status used during PDP cold start; 0 is read as 200. */
    private int coldStartStatus = 200;

    /**
     * A null endpoint type falls back to EVALUATION, so callers can switch on the result without a
     * null check.
     */
    public EndpointType getEndpointType() { return endpointType == null ? EndpointType.EVALUATION : endpointType; }
    public void setEndpointType(EndpointType t) { this.endpointType = t; }

    public boolean isLogDecisions() { return logDecisions; }
    public void setLogDecisions(boolean v) { this.logDecisions = v; }

    /**
     * Each batch entry gets its own send timeout of this many milliseconds. It is not a budget for
     * the whole batch.
     */
    public long getEvalTimeoutMs() { return evalTimeoutMs; }
    public void setEvalTimeoutMs(long t) { this.evalTimeoutMs = t; }

    /**
     * A null value falls back to DENY, the most restrictive choice.
     */
    public NoSnapshotPolicy getNoSnapshotPolicy() { return noSnapshotPolicy == null ? NoSnapshotPolicy.DENY : noSnapshotPolicy; }
    public void setNoSnapshotPolicy(NoSnapshotPolicy p) { this.noSnapshotPolicy = p; }

    public long getNoSnapshotMaxWaitMs() { return noSnapshotMaxWaitMs; }
    public void setNoSnapshotMaxWaitMs(long v) { this.noSnapshotMaxWaitMs = v; }

    public long getNoSnapshotRetryDelayMs() { return noSnapshotRetryDelayMs; }
    public void setNoSnapshotRetryDelayMs(long v) { this.noSnapshotRetryDelayMs = v; }

    /**
     * When the field is null, a fresh default mapping is returned on every call and is not stored.
     * Changes made to that returned object are lost.
     */
    public BodyMapping getBodyMapping() { return bodyMapping == null ? new BodyMapping() : bodyMapping; }
    public void setBodyMapping(BodyMapping b) { this.bodyMapping = b; }

    /**
     * Only 0 is remapped, to 200. Any other value, including a negative one, is returned
     * unchanged.
     */
    public int getColdStartStatus() { return coldStartStatus == 0 ? 200 : coldStartStatus; }
    public void setColdStartStatus(int s) { this.coldStartStatus = s; }
}
