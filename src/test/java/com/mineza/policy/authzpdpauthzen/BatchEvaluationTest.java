/*
 * Exercises the batch evaluations endpoint. Each test registers a fake PDP on the EventBus through
 * pdp, drives one request through call or callRejected, and checks the JSON the policy interrupts
 * with. The PDP sees one wire message per batch entry, and the tests find a given entry's message
 * by its resourceId rather than by position. Entries inherit the top-level subject and context. A
 * PDP failure stays inside the entry it hit. A body error rejects the whole request with one 400
 * before any PDP message is sent.
 */
package com.mineza.policy.authzpdpauthzen;

import static com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.EndpointType.EVALUATIONS;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class BatchEvaluationTest extends PolicyTestSupport {

    /** Permits alice only; the reply is computed from the wire, so the order of answers shows. */
    private List<JsonObject> pdpPermittingAlice() {
        // The literal is the receiver of equals, so a message with no subjectId is simply DENY
        // rather than a NullPointerException.
        return pdp(EVAL, m -> m.reply(new JsonObject().put("decision", "alice".equals(m.body().getString("subjectId")) ? "PERMIT" : "DENY")));
    }

    private static List<Boolean> decisions(Answer answer) {
        // Reads each entry's boolean decision in the order of the response array. The cast assumes
        // every entry is a JSON object, so a malformed entry fails the test with a
        // ClassCastException.
        return answer.body().getJsonArray("evaluations").stream().map(e -> ((JsonObject) e).getBoolean("decision")).toList();
    }

    @Test
    void batchInheritsTheTopSubjectMergesContextsAndAnswersInRequestOrder() {
        List<JsonObject> sent = pdpPermittingAlice();

        // The first entry has no subject and overrides context keys a and b. The second names bob.
        // The third inherits everything from the top.
        Answer answer = call(config(EVALUATIONS), """
            {"subject":{"type":"user","id":"alice"},"context":{"a":{"x":1},"b":2},
             "evaluations":[
               {"action":{"name":"read"},"resource":{"type":"doc","id":"1"},"context":{"a":{"y":3},"b":4}},
               {"subject":{"type":"user","id":"bob"},"action":{"name":"read"},"resource":{"type":"doc","id":"2"}},
               {"action":{"name":"edit"},"resource":{"type":"doc","id":"3"}}]}""");

        assertEquals(200, answer.status());
        // Entries 1 and 3 inherit alice and are permitted, while entry 2 carries bob and is
        // denied. So true, false, true shows both subject inheritance and that answers keep
        // request order.
        assertEquals(List.of(true, false, true), decisions(answer));
        JsonObject first = sent.stream().filter(w -> w.getString("resourceId").equals("1")).findFirst().orElseThrow();
        // Contexts merge deeply: a keeps x from the top and gains y from the entry, while the
        // entry's b of 4 replaces the top's 2. requestId is req-1, the id the mocked request
        // reports.
        assertEquals(new JsonObject("{\"a\":{\"x\":1,\"y\":3},\"b\":4,\"requestId\":\"req-1\"}"), first.getJsonObject("context"));
    }

    @Test
    void eachPdpFailureAnswersInItsEntryOnly() {
        // The PDP's behaviour is chosen per resource id, so each batch entry meets a different
        // outcome.
        pdp(EVAL, m -> {
            switch (m.body().getString("resourceId")) {
                case "ok" -> m.reply(new JsonObject().put("decision", "PERMIT"));
                case "no-snapshot" -> m.fail(503, "no snapshot");
                case "broken" -> m.fail(500, "engine error");
                default -> { } // "slow": no reply before the timeout
            }
        });
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATIONS);
        // A 200 ms timeout lets the silent "slow" entry end as evaluation_timeout without holding
        // the test.
        configuration.setEvalTimeoutMs(200);

        Answer answer = call(configuration, batchOf("ok", "no-snapshot", "broken", "slow"));

        // Failing entries still leave the whole batch at status 200; only the reason in each
        // entry's context differs.
        assertEquals(200, answer.status());
        JsonArray entries = answer.body().getJsonArray("evaluations");
        assertEquals(true, entries.getJsonObject(0).getBoolean("decision"));
        // A 503 maps to pdp_unavailable, the 500 to evaluation_failed, and no reply within the
        // timeout to evaluation_timeout.
        assertEquals(List.of("pdp_unavailable", "evaluation_failed", "evaluation_timeout"),
            List.of(1, 2, 3).stream().map(i -> entries.getJsonObject(i).getJsonObject("context").getString("reason")).toList());
    }

    @Test
    void noPdpOnTheBusAnswersPdpUnavailableInEachEntry() {
        // No consumer is registered, so every EventBus request finds no handler. The batch still
        // answers 200, with pdp_unavailable in each entry.
        Answer answer = call(config(EVALUATIONS), batchOf("1", "2"));

        assertEquals(200, answer.status());
        answer.body().getJsonArray("evaluations").forEach(e ->
            assertEquals("pdp_unavailable", ((JsonObject) e).getJsonObject("context").getString("reason")));
    }

    /**
     * Bodies use single quotes that the test swaps for double quotes, and the first case is an
     * empty body written as a quoted empty CSV value. An empty array and a non-array both give the
     * same reason. Field paths inside an entry are prefixed with evaluations[i]., while a missing
     * top subject is reported as $.subject.type.
     */
    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        "\"\"                                                                   | request body is required",
        "not json                                                               | request body is not valid JSON",
        "{'subject':{'type':'u','id':'a'},'evaluations':[]}                     | missing required field: evaluations (non-empty array)",
        "{'subject':{'type':'u','id':'a'},'evaluations':'x'}                    | missing required field: evaluations (non-empty array)",
        "{'subject':{'type':'u','id':'a'},'evaluations':[" + OK + ",'x']}       | evaluations[1] must be a JSON object",
        "{'subject':{'type':'u','id':'a'},'evaluations':[{'resource':{'type':'d','id':'1'}}]} | missing required field: evaluations[0].$.action.name",
        "{'subject':{'type':'u','id':'a'},'evaluations':[{'subject':{'type':'u'},'action':{'name':'r'},'resource':{'type':'d','id':'1'}}]} | missing required field: evaluations[0].$.subject.id",
        "{'evaluations':[" + OK + "]}                                           | missing required field: $.subject.type",
    })
    void bodyProblemsAnswerOne400WithoutAskingThePdp(String body, String reason) {
        // Because of the quote swap, no case can carry a literal single quote in its JSON.
        Answer answer = callRejected(config(EVALUATIONS), body.replace('\'', '"'));

        assertEquals(reason, answer.reason());
    }

    /**
     * A minimal valid entry with action and resource but no subject, so it depends on the
     * top-level subject. It is a compile-time constant, which lets the CsvSource above concatenate
     * it.
     */
    static final String OK = "{'action':{'name':'r'},'resource':{'type':'d','id':'1'}}";

    @Test
    void customBodyMappingAppliesToTheBatchAndItsInheritedSubject() {
        List<JsonObject> sent = pdpPermittingAlice();
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EVALUATIONS);
        // Reuses the who/verb/what layout from SingleEvaluationTest.mapping, applied both to the
        // top of the batch and to each entry.
        configuration.setBodyMapping(SingleEvaluationTest.mapping());

        Answer answer = call(configuration, """
            {"who":{"kind":"user","name":"alice"},
             "evaluations":[{"verb":"read","what":{"kind":"doc","ref":"1"}},
                            {"who":{"kind":"user","name":"bob"},"verb":"read","what":{"kind":"doc","ref":"2"}}]}""");

        assertEquals(List.of(true, false), decisions(answer));
        // One wire message per entry. The mapped top-level who reaches the first entry, and the
        // second entry's own who overrides it, which gives true then false.
        assertEquals(2, sent.size());
    }

    /**
     * Builds a batch with alice as the top subject and one read of a doc per id, each entry
     * without its own subject or context, and returns it as encoded JSON text for call.
     */
    private static String batchOf(String... resourceIds) {
        JsonArray evaluations = new JsonArray();
        for (String id : resourceIds) {
            evaluations.add(new JsonObject().put("action", new JsonObject().put("name", "read"))
                .put("resource", new JsonObject().put("type", "doc").put("id", id)));
        }
        return new JsonObject().put("subject", new JsonObject().put("type", "user").put("id", "alice"))
            .put("evaluations", evaluations).encode();
    }
}
