/*
 * Describes one project as it is decoded from JSON with kotlinx.serialization. @SerialName maps
 * snake_case keys such as poster_url onto camelCase properties. Nested values such as countries,
 * genres, studios and persons decode into lists of their own types.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, name and absoluteUrl have no defaults, so JSON missing any of them fails to decode. Any
 * other absent key falls back to null, zero, false, or an empty list or map. personsInfo expects a
 * JSON object whose values are string arrays. As a data class, its equality and copy() cover every
 * property listed here.
 */
@Serializable
data class ProjectDetails(
    val id: Long,
    val name: String,
    val description: String? = null,
    val content: String? = null,
    val type: ProjectType? = null,
    @SerialName("original_title")
    val originalTitle: String? = null,
    val countries: List<Country> = emptyList(),
    val genres: List<Genre> = emptyList(),
    val year: String? = null,
    @SerialName("year_start")
    val yearStart: String? = null,
    @SerialName("year_end")
    val yearEnd: String? = null,
    val status: Int = 0,
    @SerialName("is_active")
    val isActive: Boolean = false,
    @SerialName("related_showcase")
    val relatedShowcase: String? = null,
    @SerialName("related_showcase_id")
    val relatedShowcaseId: Long? = null,
    @SerialName("age_restriction")
    val ageRestriction: String? = null,
    val slogan: String? = null,
    @SerialName("poster_url")
    val posterUrl: String? = null,
    @SerialName("vertical_poster_url")
    val verticalPosterUrl: String? = null,
    val studios: List<Studio> = emptyList(),
    @SerialName("external_ids")
    val externalIds: List<String> = emptyList(),
    val persons: List<Person> = emptyList(),
    val age: AgeRating? = null,
    @SerialName("persons_url")
    val personsUrl: String? = null,
    val product: Int? = null,
    @SerialName("seasons_count")
    val seasonsCount: Int = 0,
    @SerialName("absolute_url")
    val absoluteUrl: String,
    @SerialName("subscribers_count")
    val subscribersCount: Int = 0,
    @SerialName("can_subscribe")
    val canSubscribe: Boolean = false,
    val picture: String? = null,
    val appearance: ProjectAppearance? = null,
    @SerialName("persons_info")
    val personsInfo: Map<String, List<String>> = emptyMap(),
    val channel: ProjectChannel? = null,
    @SerialName("hide_series_numbering")
    val hideSeriesNumbering: Boolean = false,
    @SerialName("hide_season_selection_button")
    val hideSeasonSelectionButton: Boolean = false
)
