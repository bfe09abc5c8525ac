/*
 * Checks how the policy takes its configuration: a null one, one bound by Jackson from JSON, and
 * the packaged plugin.properties and schema-form.json, whose declared defaults must equal a
 * freshly constructed configuration.
 */
package com.mineza.policy.authzpdpauthzen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.policy.authzpdpauthzen.configuration.AuthzPdpAuthzenPolicyConfiguration;

import io.vertx.core.json.JsonObject;

import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class ConfigurationTest extends PolicyTestSupport {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void aMissingConfigurationRunsAsEvaluationWithTheDefaults() {
        // A null configuration must fall back to single evaluation, so the consumer is on EVAL.
        // The 503 shows that the default no-snapshot handling answers 200 with pdp_unavailable.
        List<JsonObject> sent = pdp(EVAL, m -> m.fail(503, "no snapshot"));

        Answer answer = call(null, SingleEvaluationTest.BODY);

        assertEquals(1, sent.size());
        assertEquals(200, answer.status());
        assertEquals("pdp_unavailable", answer.reason());
    }

    @Test
    void aConfigurationReadWithJacksonRunsTheEndpointTypeItNames() throws Exception {
        List<JsonObject> sent = pdp(SEARCH, m -> m.reply(new JsonObject()));
        // The endpoint type binds from its enum name. actionPath is remapped to $.verb, which FULL
        // lacks; action search still succeeds because it needs no action name.
        AuthzPdpAuthzenPolicyConfiguration configuration = MAPPER.readValue(
            "{\"endpointType\":\"SEARCH_ACTION\",\"evalTimeoutMs\":500,\"bodyMapping\":{\"actionPath\":\"$.verb\"}}",
            AuthzPdpAuthzenPolicyConfiguration.class);

        Answer answer = call(configuration, SearchTest.FULL);

        assertEquals(200, answer.status());
        assertEquals("ACTION", sent.get(0).getString("searchType"));
    }

    /** The descriptor the gateway loads names this policy, and the schema's defaults are the class's. */
    @Test
    void pluginDescriptorAndSchemaMatchThePolicy() throws Exception {
        Properties plugin = new Properties();
        try (InputStream in = getClass().getResourceAsStream("/plugin.properties")) {
            plugin.load(in);
        }
        // The policy id is read from an instance built with a null configuration.
        assertEquals(new AuthzPdpAuthzenPolicy(null).id(), plugin.getProperty("id"));
        assertEquals(AuthzPdpAuthzenPolicy.class.getName(), plugin.getProperty("class"));

        JsonNode schema;
        try (InputStream in = getClass().getResourceAsStream("/schemas/schema-form.json")) {
            schema = MAPPER.readTree(in);
        }
        ObjectNode defaults = MAPPER.createObjectNode();
        // Each top-level schema property gives its own default or, when it has none, an object of
        // its nested properties' defaults. Only one level of nesting is read, and a nested
        // property without a default becomes JSON null.
        schema.get("properties").fields().forEachRemaining(p -> defaults.set(p.getKey(), p.getValue().has("default")
            ? p.getValue().get("default")
            : withDefaults(p.getValue().get("properties"))));
        // Written and read back as text, so that the long fields compare as the schema's numbers.
        JsonNode expected = MAPPER.readTree(MAPPER.writeValueAsString(new AuthzPdpAuthzenPolicyConfiguration()));
        assertEquals(expected, defaults);
    }

    private static ObjectNode withDefaults(JsonNode properties) {
        ObjectNode out = MAPPER.createObjectNode();
        properties.fields().forEachRemaining(p -> out.set(p.getKey(), p.getValue().get("default")));
        return out;
    }
}
