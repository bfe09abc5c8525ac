/*
 * Carries one matched policy's id, name and effect from the parsed engine response into the
 * AuthZen decision body.
 */
package com.mineza.policy.authzpdpauthzen.mapper;

public record MatchedPolicySummary(String policyId, String policyName, String effect) {}
