/*
 * Decodes a country JSON object, reading the two_letter key into twoLetter through SerialName.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Country(
    @SerialName("two_letter") val twoLetter: String,
    val name: String
)
