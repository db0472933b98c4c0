package me.norderio.fenvinia.data.api

import android.util.Log
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.android.core.SentryLogcatAdapter
import me.norderio.fenvinia.data.models.ChannelPlaylistsResponse
import me.norderio.fenvinia.data.models.ProjectDetails
import me.norderio.fenvinia.data.models.ProjectVideosResponse

// Suspend calls that load project details, project videos and channel playlists
// over HTTP, with logging and Sentry reporting on failure.
class RutubeApiService(private val client: HttpClient) {
    
    companion object {
        private const val TAG = "RutubeApiService"
        private const val BASE_URL = "https://rutube.ru/api"
        /**
         * Sent as the client query parameter on every request this class builds.
         */
        private const val CLIENT_PARAM = "wdp"
    }
    
    
    suspend fun getProjectDetails(projectId: Long): Result<ProjectDetails> {
        // Every Throwable is caught, so callers always get a Result and never an exception.
        return try {
            Log.d(TAG, "Loading project details for ID: $projectId")
            val url = "$BASE_URL/metainfo/tv/$projectId?client=$CLIENT_PARAM"
            Log.d(TAG, "Project details URL: $url")
            val response: ProjectDetails = client.get(url).body()
            Log.d(TAG, "Project details loaded: ${response.name}")
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load project details for $projectId", e)
            Result.failure(e)
        }
    }
    
    
    suspend fun getProjectVideos(
        projectId: Long,
        page: Int = 1,
        season: Int? = null,
        limit: Int = 30
    ): Result<ProjectVideosResponse> {
        return try {
            Log.d(TAG, "Loading project videos for ID: $projectId, page: $page, season: $season")
            
            // Appended last with its own leading "&", so a null season leaves the query ending at
            // client. For example, projectId 5, page 2 and season 1 give
            // ".../metainfo/tv/5/video/?sort=series_a&show_hidden_videos=False&page=2&limit=30&client=wdp&season=1".
            val seasonParam = if (season != null) "&season=$season" else ""
            val url = "$BASE_URL/metainfo/tv/$projectId/video/?" +
                 "sort=series_a&" +
                 "show_hidden_videos=False&" +
                 "page=$page&" +
                 "limit=$limit&" +
                 "client=$CLIENT_PARAM" +
                 seasonParam
                 
            Log.d(TAG, "Project videos URL: $url")
            
            val response: ProjectVideosResponse = client.get(url).body()
            Log.d(TAG, "Project videos loaded: ${response.results.size} videos")
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load project videos for $projectId", e)
            Result.failure(e)
        }
    }
    
    
    suspend fun getChannelPlaylists(channelId: Long, page: Int = 1): Result<ChannelPlaylistsResponse> {
        // Like the other calls, failures come back as Result.failure rather than being thrown.
        return try {
            Log.d(TAG, "=== getChannelPlaylists START ===")
            Log.d(TAG, "Loading playlists for channel: $channelId, page: $page")
            
            val url = "$BASE_URL/playlist/user/$channelId?client=$CLIENT_PARAM&page=$page"
            Log.d(TAG, "Channel playlists URL: $url")
            
            val response: ChannelPlaylistsResponse = try {
                val loaded: ChannelPlaylistsResponse = client.get(url).body()
                Log.d(TAG, "Channel playlists loaded: ${loaded.results.size} playlists")
                loaded.results.forEach { playlist ->
                    Log.d(TAG, "  Playlist: id=${playlist.id}, title=${playlist.title}, videos=${playlist.videosCount}")
                }
                loaded
            } catch (e: Exception) {
                SentryLogcatAdapter.e(TAG, "Exception in getChannelPlaylists", e)
                // Reported here at ERROR with the request URL and channel tags, then reported
                // again at WARNING by the outer catch.
                Sentry.captureException(e) { scope ->
                    scope.setTag("api_method", "getChannelPlaylists")
                    scope.setTag("channel_id", channelId.toString())
                    scope.setExtra("url", "$BASE_URL/playlist/user/$channelId?client=$CLIENT_PARAM&page=$page")
                    scope.level = SentryLevel.ERROR
                }
                // Rethrown so the outer catch returns Result.failure. Only Exception subclasses
                // pass through this block, so any other Throwable reaches Sentry only at WARNING
                // level, without the URL.
                throw e
            }
            
            Result.success(response)
        } catch (e: Throwable) {
            SentryLogcatAdapter.e(TAG, "Failed to load playlists for channel $channelId", e)
            
            Sentry.captureException(e) { scope ->
                scope.setTag("api_method", "getChannelPlaylists")
                scope.setTag("channel_id", channelId.toString())
                scope.level = SentryLevel.WARNING
            }
            
            Result.failure(e)
        }
    }
}
