/*
 * Tests the single evaluation endpoint end to end. The request body is translated into a flat
 * version 2 wire message for the PDP, and the PDP reply becomes a boolean decision with a reason
 * and matched policies. It also covers body validation, which decision strings permit, how a 503
 * is handled under each NoSnapshotPolicy (including retries), the optional decision log line, and
 * a custom body mapping. BODY and mapping are shared with other test classes.
 */
package com.mineza.policy.authzpdpauthzen;

import static com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.EndpointType.EVALUATION;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.NoSnapshotPolicy;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class SingleEvaluationTest extends PolicyTestSupport {

    /**
     * The client context includes its own requestId, which the wire must replace with the
     * gateway's.
     */
    static final String BODY = """
        {"subject":{"type":"user","id":"alice","properties":{"dept":"sales"}},
         "action":{"name":"read"},
         "resource":{"type":"document","id":"doc-1"},
         "context":{"ip":"127.0.0.1","requestId":"from-client"}}""";

    /**
     * A permitting reply with one matched policy and one annotation. The answer copies the policy
     * entries and turns the annotation into the reason text.
     */
    static final JsonObject PERMIT = new JsonObject()
        .put("decision", "PERMIT")
        .put("matchedPolicies", new JsonArray().add(new JsonObject().put("policyId", "p1").put("policyName", "P one").put("effect", "PERMIT")))
        .put("reasonAnnotations", new JsonArray().add("owner"));

    @Test
    void evaluationSendsTheV2WireAndAnswersTheDecision() {
        List<JsonObject> sent = pdp(EVAL, m -> m.reply(PERMIT));

        Answer answer = call(config(EVALUATION), BODY);

        assertEquals(200, answer.status());
        assertEquals(new JsonObject("""
            {"decision":true,"context":{"reason":"owner",
             "matchedPolicies":[{"policyId":"p1","policyName":"P one","effect":"PERMIT"}]}}"""), answer.body());
        // Subject, action and resource are flattened into typed fields, and absent properties
        // become empty objects. The context keeps ip, while requestId becomes req-1.
        assertEquals(new JsonObject("""
            {"version":2,"subjectType":"user","subjectId":"alice","subjectProperties":{"dept":"sales"},
             "action":"read","actionProperties":{},"resourceType":"document","resourceId":"doc-1",
             "resourceProperties":{},"context":{"ip":"127.0.0.1","requestId":"req-1"}}"""), sent.get(0));
    }

    /**
     * A blank value (" ") and a non-string one (7) count as missing just like absent fields, and
     * each is reported as a $-rooted path.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "\"\"                                                                                 | request body is required",
        "not json                                                                           | request body is not valid JSON",
        "{'subject':{'type':'user'},'action':{'name':'read'},'resource':{'type':'d','id':'1'}}      | missing required field: $.subject.id",
        "{'subject':{'type':'user','id':'a'},'action':{'name':' '},'resource':{'type':'d','id':'1'}} | missing required field: $.action.name",
        "{'subject':{'type':'user','id':'a'},'action':{'name':'r'},'resource':{'type':'d','id':7}}   | missing required field: $.resource.id",
    })
    void bodyProblemsAnswer400WithoutAskingThePdp(String body, String reason) {
        Answer answer = callRejected(config(EVALUATION), body.replace('\'', '"'));

        // A rejection is a deny carrying only a reason in its context, with no matchedPolicies.
        assertEquals(new JsonObject().put("decision", false).put("context", new JsonObject().put("reason", reason)), answer.body());
    }

    /**
     * nullValues turns the text null into a reply without a decision field. Only the exact string
     * PERMIT permits; lowercase permit denies. With no annotations, the reason falls back to
     * matched policies, denied by policy or no matching policy.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', nullValues = "null", value = {
        "PERMIT         | ''         | true  | matched policies",
        "permit         | ''         | false | denied by policy",
        "DENY           | ''         | false | denied by policy",
        "null           | ''         | false | no matching policy",
        "DENY           | a, ,b      | false | a; b",
    })
    void onlyAnExactPermitPermitsAndAnnotationsComeFirstInTheReason(String decision, String annotations, boolean permit, String reason) {
        JsonArray reasons = new JsonArray();
        // Splitting "" yields one empty element, so the '' rows send a single empty annotation,
        // which the policy must treat as none. "a, ,b" yields a, a space and b, and the blank one
        // is dropped, leaving the reason "a; b".
        for (String a : annotations.split(",")) reasons.add(a);
        JsonObject reply = new JsonObject().put("reasonAnnotations", reasons);
        if (decision != null) reply.put("decision", decision);
        pdp(EVAL, m -> m.reply(reply));

        Answer answer = call(config(EVALUATION), BODY);

        assertEquals(permit, answer.body().getBoolean("decision"));
        assertEquals(reason, answer.reason());
    }

    /**
     * Under DENY, coldStartStatus 0 still answers 200 while 503 makes the status 503. PERMIT
     * answers 200 and true with reason cold-start even when 503 is set.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "DENY   | 0   | 200 | false | pdp_unavailable",
        "DENY   | 503 | 503 | false | pdp_unavailable",
        "PERMIT | 503 | 200 | true  | cold-start",
    })
    void noSnapshotAnswersAsTheNoSnapshotPolicySays(NoSnapshotPolicy policy, int coldStartStatus, int status, boolean decision, String reason) {
        pdp(EVAL, m -> m.fail(503, "no snapshot"));
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATION);
        configuration.setNoSnapshotPolicy(policy);
        configuration.setColdStartStatus(coldStartStatus);

        Answer answer = call(configuration, BODY);

        assertEquals(status, answer.status());
        assertEquals(decision, answer.body().getBoolean("decision"));
        assertEquals(reason, answer.reason());
    }

    @Test
    void retryThenDenyRetriesUntilThePdpHasASnapshot() {
        AtomicInteger calls = new AtomicInteger();
        pdp(EVAL, m -> {
            // The first two calls fail with 503 and the third permits, so the retry loop must stop
            // after exactly three calls.
            if (calls.incrementAndGet() < 3) m.fail(503, "no snapshot");
            else m.reply(PERMIT);
        });

        Answer answer = call(retryThenDeny(), BODY);

        assertEquals(3, calls.get());
        assertEquals(true, answer.body().getBoolean("decision"));
    }

    @Test
    void retryThenDenyGivesUpAfterTheMaxWait() {
        List<JsonObject> sent = pdp(EVAL, m -> m.fail(503, "no snapshot"));
        long start = System.currentTimeMillis();

        Answer answer = call(retryThenDeny(), BODY);

        // With a 300 ms max wait and a 20 ms delay, the test asks only for at least 300 ms elapsed
        // and more than two sends.
        assertTrue(System.currentTimeMillis() - start >= 300, "waited the max wait");
        assertTrue(sent.size() > 2, "retried");
        // Giving up answers like DENY with coldStartStatus 0: status 200 and reason
        // pdp_unavailable.
        assertEquals(200, answer.status());
        assertEquals("pdp_unavailable", answer.reason());
    }

    /** A failure other than a 503 is no cold start: even under PERMIT it answers evaluation_failed. */
    @ParameterizedTest
    @CsvSource({"500", "0"})
    void otherPdpFailuresAnswerEvaluationFailed(int failureCode) {
        // Code 0 registers no consumer at all. Under PERMIT this too answers evaluation_failed
        // rather than cold-start.
        if (failureCode != 0) pdp(EVAL, m -> m.fail(failureCode, "engine error"));
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATION);
        configuration.setNoSnapshotPolicy(NoSnapshotPolicy.PERMIT);

        Answer answer = call(configuration, BODY);

        assertEquals(200, answer.status());
        assertEquals(false, answer.body().getBoolean("decision"));
        assertEquals("evaluation_failed", answer.reason());
    }

    @Test
    void decisionLogWritesOneInfoLinePerDecisionWhenOn() {
        pdp(EVAL, m -> m.reply(PERMIT));
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATION);

        call(configuration, BODY);
        // Decision logging is off by default, so the first call writes no INFO line.
        assertEquals(List.of(), infoLines);

        configuration.setLogDecisions(true);
        // The second call builds a new policy from the same configuration, now with logging on,
        // and must write exactly one line.
        call(configuration, BODY);
        assertEquals(1, infoLines.size());
        String line = infoLines.get(0);
        assertTrue(line.startsWith("authz decision requestId=req-1 "), line);
        // The line is made of key=value pairs, with matched policy ids in brackets and the reason
        // in quotes.
        assertTrue(line.contains(" decision=PERMIT matchedPolicies=[p1] reason=\"owner\" "), line);
    }

    @Test
    void customBodyMappingReadsAnotherLayout() {
        List<JsonObject> sent = pdp(EVAL, m -> m.reply(PERMIT));
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATION);
        configuration.setBodyMapping(mapping());

        Answer answer = call(configuration, """
            {"who":{"kind":"user","name":"alice"},"what":{"kind":"document","ref":"doc-1"},"verb":"read","env":{"ip":"1"}}""");

        assertEquals(true, answer.body().getBoolean("decision"));
        JsonObject wire = sent.get(0);
        // The mapped paths fill the same wire fields as the default layout, and the absent
        // $.who.props does not stop the evaluation.
        assertEquals(List.of("user", "alice", "read", "document", "doc-1", "1"), List.of(
            wire.getString("subjectType"), wire.getString("subjectId"), wire.getString("action"),
            wire.getString("resourceType"), wire.getString("resourceId"), wire.getJsonObject("context").getString("ip")));
    }

    /**
     * The who/what/verb/env layout; BatchEvaluationTest reuses it, so changing a path affects both
     * classes.
     */
    static AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping() {
        AuthzPdpAuthzenPolicyConfiguration.BodyMapping mapping = new AuthzPdpAuthzenPolicyConfiguration.BodyMapping();
        mapping.setSubjectTypePath("$.who.kind");
        mapping.setSubjectIdPath("$.who.name");
        mapping.setSubjectPropertiesPath("$.who.props");
        mapping.setActionPath("$.verb");
        mapping.setResourceTypePath("$.what.kind");
        mapping.setResourceIdPath("$.what.ref");
        mapping.setContextPath("$.env");
        return mapping;
    }

    /**
     * Retries every 20 ms and gives up after 300 ms, short enough to keep the test quick.
     */
    private static AuthzPdpAuthzenPolicyConfiguration retryThenDeny() {
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATION);
        configuration.setNoSnapshotPolicy(NoSnapshotPolicy.RETRY_THEN_DENY);
        configuration.setNoSnapshotMaxWaitMs(300);
        configuration.setNoSnapshotRetryDelayMs(20);
        return configuration;
    }
}
