/*
 * Holds one deserialized search suggestion; only type is required, so any field missing from the
 * JSON stays null.
 */
package me.norderio.fenvinia.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SearchSuggestion(
    val type: String,
    val id: Int? = null,
    val title: String? = null,
    val picture: String? = null,
    @SerialName("absolute_url") val absoluteUrl: String? = null,
    @SerialName("subscribers_count") val subscribersCount: Int? = null,
    val text: String? = null
) {
    /**
     * Picks title for "show" and text for "text"; other types or null fields yield an empty
     * string, the same mapping as getSearchQuery.
     */
    fun getDisplayText(): String = when (type) {
        "show" -> title ?: ""
        "text" -> text ?: ""
        else -> ""
    }

    fun getSearchQuery(): String = when (type) {
        "show" -> title ?: ""
        "text" -> text ?: ""
        else -> ""
    }
}
