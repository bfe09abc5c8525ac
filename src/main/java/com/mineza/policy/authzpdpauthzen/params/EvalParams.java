package com.mineza.policy.authzpdpauthzen.params;

import java.util.Map;

/**
 * Paramètres d'un appel d'évaluation.
 * Les trois objets AuthZen {@code subject}/{@code action}/{@code resource} sont
 * représentés comme triplets {@code xxxType}/{@code xxxId}/{@code xxxProperties}.
 * Consommé par {@link EvalWireBuilder#buildV2}.
 *
 * @param requestId          reprise verbatim dans {@code context.requestId} du wire
 * @param subjectType        type de l'acteur
 * @param subjectId          identifiant de l'acteur
 * @param subjectProperties  attributs de l'acteur
 * @param action             nom de l'action
 * @param actionProperties   attributs de l'action
 * @param resourceType       type de la ressource
 * @param resourceId         identifiant de la ressource
 * @param resourceProperties attributs de la ressource
 * @param context            paires clé-valeur transmises en {@code context.<key>}
 */
public record EvalParams(
        String requestId,
        String subjectType,
        String subjectId,
        Map<String, Object> subjectProperties,
        String action,
        Map<String, Object> actionProperties,
        String resourceType,
        String resourceId,
        Map<String, Object> resourceProperties,
        Map<String, Object> context
) {}
