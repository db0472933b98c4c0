/*
 * Person with numeric id and name, both defaulting when missing.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

@Serializable
data class Person(
    val id: Long = 0,
    val name: String = ""
)
