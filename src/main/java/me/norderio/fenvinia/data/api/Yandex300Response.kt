package me.norderio.fenvinia.data.api

// Data class for Yandex 300 response
data class Yandex300Response(
    val status: String,
    val sharingUrl: String?
)
