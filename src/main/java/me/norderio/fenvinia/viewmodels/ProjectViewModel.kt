/*
 * Loads a project's details and then its videos page by page, exposing each as a StateFlow of
 * Loading, Success or Error. loadProject resets paging and runs details then page one in a single
 * job, changeSeason resets and reloads only the videos, and loadMoreVideos appends the next page.
 * All three share videosJob, currentPage, selectedSeason and allVideos, so a reset cancels the
 * running load before starting its own. Until loadProject has stored a project id, changeSeason
 * and loadMoreVideos return at once.
 */
package me.norderio.fenvinia.viewmodels

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import io.sentry.android.core.SentryLogcatAdapter
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.data.models.ProjectDetails
import me.norderio.fenvinia.data.models.Video

/**
 * Every load runs in viewModelScope, so clearing the ViewModel cancels any request still in
 * flight.
 */
class ProjectViewModel(private val api: RutubeApiService) : ViewModel() {
    
    companion object {
        private const val TAG = "ProjectViewModel"
    }

    private val _projectState = MutableStateFlow<ProjectState>(ProjectState.Loading)
    val projectState: StateFlow<ProjectState> = _projectState

    private val _videosState = MutableStateFlow<VideosState>(VideosState.Loading)
    val videosState: StateFlow<VideosState> = _videosState

    private var currentProjectId: Long? = null
    /**
     * Pages are 1-based, and this holds the last page requested; a failed page is taken back.
     */
    private var currentPage = 1
    private var selectedSeason: Int? = null
    /**
     * Holds every page loaded for the current project and season; each Success publishes a toList
     * copy, so a list already sent to collectors is not changed by later appends.
     */
    private val allVideos = mutableListOf<Video>()
    /** The running load: a new project or season cancels it, and "load more" waits for it. */
    private var videosJob: Job? = null

    fun loadProject(projectId: Long, season: Int? = null) {
        Log.d(TAG, "Loading project: $projectId, season: $season")
        currentProjectId = projectId
        selectedSeason = season
        currentPage = 1
        allVideos.clear()
        // State is reset before the old job is cancelled, so a later append can only start from
        // page one of the new project.
        videosJob?.cancel()
        
        videosJob = viewModelScope.launch {
            // Load project details
            _projectState.value = ProjectState.Loading
            _videosState.value = VideosState.Loading
            
            // Checked after the call returns, so a cancelled job neither publishes stale details
            // nor goes on to load videos.
            api.getProjectDetails(projectId)
                .also { ensureActive() }
                .onSuccess { project ->
                    Log.d(TAG, "Project loaded successfully: ${project.name}")
                    // Videos load inside the same job only after details succeed, so cancelling
                    // videosJob stops both steps.
                    _projectState.value = ProjectState.Success(project)
                    
                    // Load videos
                    loadProjectVideos(projectId, season)
                }
                .onFailure { error ->
                    SentryLogcatAdapter.e(TAG, "Failed to load project", error)
                    _projectState.value = ProjectState.Error(
                        error.message ?: "Не удалось загрузить проект"
                    )
                }
        }
    }

    private suspend fun loadProjectVideos(projectId: Long, season: Int? = null) {
        Log.d(TAG, "Loading project videos: projectId=$projectId, season=$season, page=$currentPage")
        
        api.getProjectVideos(projectId, page = currentPage, season = season)
            // A load that a newer project or season cancelled writes nothing.
            .also { currentCoroutineContext().ensureActive() }
            .onSuccess { response ->
                Log.d(TAG, "Project videos loaded: ${response.results.size} videos, hasNext=${response.hasNext}")
                // For example, page 1 with 20 results and page 2 with 15 give 35 videos, and
                // hasMore comes from page 2's response alone.
                allVideos.addAll(response.results)
                _videosState.value = VideosState.Success(
                    videos = allVideos.toList(),
                    hasMore = response.hasNext
                )
            }
            .onFailure { error ->
                SentryLogcatAdapter.e(TAG, "Failed to load project videos", error)
                // For example, if page 3 fails, currentPage drops back to 2, so the next
                // loadMoreVideos raises it to 3 again instead of skipping to 4.
                if (currentPage > 1) currentPage--
                _videosState.value = VideosState.Error(
                    error.message ?: "Не удалось загрузить видео"
                )
            }
    }

    fun loadMoreVideos() {
        val projectId = currentProjectId ?: return
        // Loading covers the first page and the running job an append, which never sets Loading.
        // If project details fail, videosState stays Loading, so this returns early until
        // loadProject runs again.
        if (_videosState.value is VideosState.Loading || videosJob?.isActive == true) return
        
        val currentState = _videosState.value
        // An Error state does not stop this. A call after a failure asks for the failed page again.
        if (currentState is VideosState.Success && !currentState.hasMore) return
        
        videosJob = viewModelScope.launch {
            // The page is raised inside the job, after the guards above have passed.
            currentPage++
            loadProjectVideos(projectId, selectedSeason)
        }
    }

    fun changeSeason(season: Int?) {
        val projectId = currentProjectId ?: return
        selectedSeason = season
        currentPage = 1
        allVideos.clear()
        videosJob?.cancel()
        
        videosJob = viewModelScope.launch {
            // projectState is left as it is; only the video list goes back to Loading for page one
            // of the new season.
            _videosState.value = VideosState.Loading
            loadProjectVideos(projectId, season)
        }
    }

    sealed interface ProjectState {
        object Loading : ProjectState
        data class Success(val project: ProjectDetails) : ProjectState
        data class Error(val message: String) : ProjectState
    }

    sealed interface VideosState {
        object Loading : VideosState
        /**
         * hasMore copies the last page's hasNext; when it is false, loadMoreVideos stops asking
         * for pages.
         */
        data class Success(val videos: List<Video>, val hasMore: Boolean) : VideosState
        data class Error(val message: String) : VideosState
    }
}
