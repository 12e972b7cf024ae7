/*
 * Function object that parses relationship JSON with the bootstrap data it was given at
 * construction.
 */
package ru.norvator.app.core

import org.json.JSONObject

internal class RelationshipParser(private val bootstrap: NorvaTorBootstrap) : (JSONObject) -> NorvaTorRelationship {
    override fun invoke(json: JSONObject): NorvaTorRelationship = parseRelationship(json, bootstrap)
}
