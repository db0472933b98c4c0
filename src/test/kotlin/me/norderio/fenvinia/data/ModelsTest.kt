/*
 * Decodes hand-written pages into VideosListResponse and CombinedSearchResponse and checks how
 * their serializers handle rough input. Numeric ids come out as text, and a duration that is no
 * number comes out as 0. Null or absent text comes out as an empty string, and entries that are
 * not videos keep their place in the list with blank fields. For search items it checks the
 * content type each one resolves to.
 */
package me.norderio.fenvinia.data

import kotlinx.serialization.json.Json
import me.norderio.fenvinia.data.model.CombinedSearchItem
import me.norderio.fenvinia.data.model.CombinedSearchResponse
import me.norderio.fenvinia.data.models.VideosListResponse
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelsTest {
    /**
     * ignoreUnknownKeys lets keys the models lack, such as the author's extra, pass without
     * failing the decode; every expected value below holds for this configuration.
     */
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    @Test
    fun videoSerializerKeepsVideosAndBlanksOtherEntries() {
        val page = json.decodeFromString<VideosListResponse>(
            """{"has_next":true,"results":[
                {"id":42,"title":"Видео","description":"d","thumbnail_url":"t","video_url":"v","duration":"abc",
                 "created_ts":"2024","picture_url":null,"author":{"id":1,"name":"A","avatar_url":"x","site_url":"s","extra":1}},
                {"id":"n","title":null,"description":null,"thumbnail_url":"t","video_url":"v"},
                {"id":"banner","title":"Баннер"}]}"""
        )
        assertEquals(true, page.hasNext)
        val video = page.results[0]
        assertEquals("42", video.id)
        assertEquals("v", video.video_url)
        // The JSON gives the duration as the text abc, so 0 is what the serializer falls back to.
        assertEquals(0, video.duration)
        assertEquals(null, video.author)
        // an explicit null is no text
        assertEquals(null, video.picture_url)
        assertEquals(listOf("", ""), page.results[1].let { listOf(it.title, it.description) })
        // The banner entry has no video fields, yet it stays at index 2 with its id and title
        // emptied, so the indexes still match the JSON.
        assertEquals("", page.results[2].id)
        assertEquals("", page.results[2].title)
    }

    @Test
    fun combinedSearchReadsNumericIdsAndResolvesContentTypes() {
        val page = json.decodeFromString<CombinedSearchResponse>(
            """{"has_next":false,"results":[{"id":7,"name":"Канал","subscribers_count":3,"type":{"id":1,"name":"user","title":"u"}},
                {"id":"p1","videos_count":4},{"id":"v1","duration":10},{"content_type":"live","id":"x"},{"name":"n"},{}]}"""
        )
        assertEquals("7", page.results[0].id)
        // Traced item by item: subscribers and a type give channel, videos_count gives playlist,
        // duration gives video, an explicit content_type is taken as it is, a bare name is still
        // channel, and an empty object is unknown.
        assertEquals(listOf("channel", "playlist", "video", "live", "channel", "unknown"),
            page.results.map { it.resolveContentType() })
        // An item with both a videos count and a video URL is a playlist, so the count is checked
        // before the URL.
        assertEquals("playlist", CombinedSearchItem(videosCount = 2, videoUrl = "u").resolveContentType())
    }
}
