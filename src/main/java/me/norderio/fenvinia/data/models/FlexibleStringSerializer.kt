/*
 * Lets a field accept either JSON strings or numbers and always read back as text. Decoding takes
 * the whole JSON element: any primitive becomes its content text, while null, objects and arrays
 * become null. Encoding writes a nullable string, so a value read as a number is written back in
 * quotes.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/**
 * Reads a value the server sends either as a string or as a number into its text form.
 */
object FlexibleStringSerializer : KSerializer<String?> {
    /**
     * Described as a nullable string, which is what encoding emits.
     */
    override val descriptor: SerialDescriptor = String.serializer().nullable.descriptor

    override fun deserialize(decoder: Decoder): String? {
        // Works only with the Json format; any other decoder fails this cast with
        // ClassCastException.
        val element = (decoder as JsonDecoder).decodeJsonElement()
        // Examples: 42 reads as "42", true as "true", "abc" stays "abc", and an object gives null
        // instead of an error.
        return if (element is JsonPrimitive && element !is JsonNull) element.content else null
    }

    override fun serialize(encoder: Encoder, value: String?) {
        String.serializer().nullable.serialize(encoder, value)
    }
}
