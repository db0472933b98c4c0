package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * The signed-in user; a visitor without an account decodes with id 0.
 */
@Serializable
data class UserInfo(
    val id: Long = 0,
    val name: String = ""
)
