/*
 * Turns a JSON object into a Video leniently, so missing or mistyped primitive fields become "",
 * 0, false or null instead of failing. It works only under a JsonDecoder: it reads the whole
 * element as a tree and looks fields up by key. An object lacking video_url or thumbnail_url
 * yields a Video with only empty and zero values. Otherwise primitives are read directly, and
 * author, pg_rating and category are decoded separately with their own serializers. Encoding
 * throws NotImplementedError.
 */
package me.norderio.fenvinia.data.models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

// Кастомный сериализатор для Video
object VideoSerializer : KSerializer<Video> {
    /**
     * Declares a Video class with sixteen elements, but deserialize never calls beginStructure on
     * it, so decoding does not follow this list.
     */
    override val descriptor: SerialDescriptor = buildClassSerialDescriptor("Video") {
        element("id", String.serializer().descriptor)
        element("title", String.serializer().descriptor)
        element("description", String.serializer().descriptor)
        element("thumbnail_url", String.serializer().descriptor)
        element("video_url", String.serializer().descriptor)
        element("duration", Int.serializer().descriptor)
        element("is_audio", Boolean.serializer().descriptor)
        element("created_ts", String.serializer().descriptor)
        // The nullable elements match the fields that deserialize can leave null.
        element("picture_url", String.serializer().nullable.descriptor)
        element("preview_url", String.serializer().nullable.descriptor)
        element("author", Author.serializer().nullable.descriptor)
        element("pg_rating", PgRating.serializer().nullable.descriptor)
        element("category", Category.serializer().nullable.descriptor)
        element("hits", Int.serializer().descriptor)
        element("is_paid", Boolean.serializer().descriptor)
        element("is_adult", Boolean.serializer().descriptor)
    }

    override fun serialize(encoder: Encoder, value: Video) {
        throw NotImplementedError("Serialization is not supported")
    }

    override fun deserialize(decoder: Decoder): Video {
        // Any non-JSON format, such as a CBOR decoder, fails here with SerializationException.
        val jsonDecoder = decoder as? JsonDecoder 
            ?: throw SerializationException("Expected JsonDecoder")
        
        // Taking the element as a tree lets fields be read by key in any order and lets absent
        // ones be defaulted.
        val jsonElement: JsonElement = jsonDecoder.decodeJsonElement()
        // jsonObject throws IllegalArgumentException for arrays or primitives, so only objects get
        // past this point.
        val jsonObject = jsonElement.jsonObject
        
        // Проверяем, что это Video, а не другая сущность
        if (!jsonObject.containsKey("video_url") || !jsonObject.containsKey("thumbnail_url")) {
            // Возвращаем пустой Video для не-Video данных
            return Video(
                id = "",
                title = "",
                description = "",
                thumbnail_url = "",
                video_url = "",
                duration = 0,
                is_audio = false,
                created_ts = ""
            )
        }
        
        // Example: {"id":7,"video_url":"v","thumbnail_url":"t","duration":"12"} gives id "7" and
        // duration 12, because intOrNull parses the string's content, and gives title "" because
        // the key is absent. A field holding an object or array makes jsonPrimitive throw, while
        // the as? cast turns such an id into "".
        return Video(
            id = (jsonObject["id"] as? JsonPrimitive)?.content ?: "",
            title = jsonObject["title"]?.jsonPrimitive?.contentOrNull ?: "",
            description = jsonObject["description"]?.jsonPrimitive?.contentOrNull ?: "",
            thumbnail_url = jsonObject["thumbnail_url"]?.jsonPrimitive?.contentOrNull ?: "",
            video_url = jsonObject["video_url"]?.jsonPrimitive?.contentOrNull ?: "",
            duration = jsonObject["duration"]?.jsonPrimitive?.intOrNull ?: 0,
            is_audio = jsonObject["is_audio"]?.jsonPrimitive?.booleanOrNull ?: false,
            created_ts = jsonObject["created_ts"]?.jsonPrimitive?.contentOrNull ?: "",
            author = jsonObject["author"]?.let {
                try {
                    // This uses the default Json instance, so unknown keys inside author throw.
                    // The catch then sets only author to null, and the rest of the Video is kept.
                    Json.decodeFromJsonElement(Author.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            },
            picture_url = jsonObject["picture_url"]?.jsonPrimitive?.contentOrNull,
            preview_url = jsonObject["preview_url"]?.jsonPrimitive?.contentOrNull,
            pg_rating = jsonObject["pg_rating"]?.let {
                // The nested value is decoded on its own, and any error leaves pg_rating null.
                try {
                    Json.decodeFromJsonElement(PgRating.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            },
            category = jsonObject["category"]?.let {
                try {
                    // A malformed category is handled the same way: it is dropped alone, and the
                    // other fields stay.
                    Json.decodeFromJsonElement(Category.serializer(), it)
                } catch (e: Exception) {
                    null
                }
            },
            hits = jsonObject["hits"]?.jsonPrimitive?.intOrNull ?: 0,
            is_paid = jsonObject["is_paid"]?.jsonPrimitive?.booleanOrNull ?: false,
            is_adult = jsonObject["is_adult"]?.jsonPrimitive?.booleanOrNull ?: false
        )
    }
}
