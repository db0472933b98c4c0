package me.norderio.fenvinia.data.model

import kotlinx.serialization.KSerializer
import me.norderio.fenvinia.data.models.FlexibleStringSerializer

/**
 * An id the server sends as a number or as a string, kept as a string.
 */
object FlexibleIdSerializer : KSerializer<String?> by FlexibleStringSerializer
