/*
 * Tests the three search endpoint types, which all send to the search address. It checks the wire
 * each variant sends, which fields each requires, that non-object sections are rejected, and how
 * PDP failures map to HTTP status and reason. FULL is a body valid for every variant and is reused
 * by ConfigurationTest.
 */
package com.mineza.policy.authzpdpauthzen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;
import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration.EndpointType;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

class SearchTest extends PolicyTestSupport {

    static final String FULL = """
        {"subject":{"type":"user","id":"alice"},"action":{"name":"read"},"resource":{"type":"doc","id":"1"},"context":{"ip":"1"}}""";

    /**
     * A PDP reply with one result and an empty next_token, which a successful search must return
     * unchanged as the answer body.
     */
    static final JsonObject RESULTS = new JsonObject()
        .put("results", new JsonArray().add(new JsonObject().put("type", "user").put("id", "alice")))
        .put("page", new JsonObject().put("next_token", ""));

    /** One case a job: subject, resource and action search. */
    @ParameterizedTest
    @CsvSource({"SEARCH_SUBJECT, SUBJECT, read", "SEARCH_RESOURCE, RESOURCE, read", "SEARCH_ACTION, ACTION, "})
    void searchSendsTheWireAndAnswersResultsAndPage(EndpointType type, String searchType, String sentAction) {
        List<JsonObject> sent = pdp(SEARCH, m -> m.reply(RESULTS));

        Answer answer = call(config(type), FULL);

        assertEquals(200, answer.status());
        assertEquals(RESULTS, answer.body());
        JsonObject wire = sent.get(0);
        // The wire carries version 2, the searchType named by the endpoint type, a page of size
        // 100 that FULL never sent, and the client context.
        assertEquals(2, wire.getInteger("version"));
        assertEquals(searchType, wire.getString("searchType"));
        assertEquals(sentAction, wire.getJsonObject("action").getString("name"));
        assertEquals(new JsonObject().put("size", 100), wire.getJsonObject("page"));
        assertEquals("1", wire.getJsonObject("context").getString("ip"));
    }

    /**
     * Each variant requires every field except the one it searches for. Subject search leaves out
     * subject.id, resource search resource.id, and action search action.name.
     */
    @ParameterizedTest
    @CsvSource({
        "SEARCH_SUBJECT,  subject.type",
        "SEARCH_SUBJECT,  action.name",
        "SEARCH_SUBJECT,  resource.type",
        "SEARCH_SUBJECT,  resource.id",
        "SEARCH_RESOURCE, subject.type",
        "SEARCH_RESOURCE, subject.id",
        "SEARCH_RESOURCE, action.name",
        "SEARCH_RESOURCE, resource.type",
        "SEARCH_ACTION,   subject.type",
        "SEARCH_ACTION,   subject.id",
        "SEARCH_ACTION,   resource.type",
        "SEARCH_ACTION,   resource.id",
    })
    void eachVariantRequiresItsFields(EndpointType type, String field) {
        String[] path = field.split("\\.");
        JsonObject body = new JsonObject(FULL);
        // Sets the field to a single space, so a blank value must count as missing, not only an
        // absent one.
        body.getJsonObject(path[0]).put(path[1], " ");

        Answer answer = callRejected(config(type), body.encode());

        assertEquals("missing required field: " + field, answer.reason());
    }

    @ParameterizedTest
    @ValueSource(strings = {"subject", "action", "resource", "context", "page"})
    void aSectionThatIsNotAnObjectIsA400(String key) {
        // page is checked as well, although FULL never sends one.
        Answer answer = callRejected(config(EndpointType.SEARCH_SUBJECT), new JsonObject(FULL).put(key, "x").encode());

        assertEquals(key + " must be a JSON object", answer.reason());
    }

    /**
     * A pdpFailure of 0 registers no consumer and -1 a silent one. A PDP 400 passes through as
     * bad_request, while each other case here becomes a 503 whose reason tells no consumer,
     * timeout and engine failure apart.
     */
    @ParameterizedTest
    @CsvSource({
        "400, 400, bad_request",
        "503, 503, pdp_unavailable",
        "0,   503, pdp_unavailable",
        "-1,  503, search_timeout",
        "500, 503, search_failed",
    })
    void pdpFailuresMapToStatusAndReason(int pdpFailure, int status, String reason) {
        if (pdpFailure > 0) pdp(SEARCH, m -> m.fail(pdpFailure, "failed"));
        if (pdpFailure < 0) pdp(SEARCH, m -> { }); // never replies
        AuthzPdpAuthzenPolicyConfiguration configuration = config(EndpointType.SEARCH_SUBJECT);
        // At 200 ms, the silent-consumer case ends quickly as search_timeout.
        configuration.setEvalTimeoutMs(200);

        Answer answer = call(configuration, FULL);

        assertEquals(status, answer.status());
        assertEquals(reason, answer.reason());
        // Failed searches still answer with an empty results array.
        assertEquals(new JsonArray(), answer.body().getJsonArray("results"));
    }
}
