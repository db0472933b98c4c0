package me.norderio.fenvinia.data.models

import kotlinx.serialization.Serializable

/**
 * One page of the user's subscriptions.
 */
@Serializable
data class SubscriptionsResponse(
    val results: List<Subscription> = emptyList(),
    val pagination: Pagination
)
