/*
 * Checks channel pages, projects and playlists through the UI, and the project and channel view
 * models directly. The UI tests start from search, open a channel and switch between its tabs. The
 * view-model tests read state flows and the requests the StandIn server records, which setUp()
 * empties. They check paging, late season answers and sections that end empty rather than in
 * error.
 */
package me.norderio.fenvinia

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.api.RutubeApiService
import me.norderio.fenvinia.ui.state.PlayerState
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel
import me.norderio.fenvinia.viewmodels.ProjectViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class ChannelTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        server.requests.clear()
    }

    @After
    fun tearDown() = PlayerState.close()

    private fun openChannelFromSearch(query: String, channel: String) {
        rule.onNodeWithContentDescription("Поиск").performClick()
        // onNode needs exactly one match, so this relies on the search field being the only node
        // with a set-text action.
        rule.onNode(hasSetTextAction()).performTextInput(query)
        rule.onNode(hasSetTextAction()).performImeAction()
        rule.waitForText(channel)
        rule.onAllNodesWithText(channel).onFirst().performClick()
        // Waiting for the subscriber line confirms that the channel page itself has loaded, not
        // just the search result.
        rule.waitForText("подписчиков ·")
    }

    @Test
    fun aChannelShowsItsVideosLoadsMoreAndOpensAVideo() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openChannelFromSearch("техника", "Техника без воды")
            rule.waitForText("Обзор смартфона за 10 тысяч")
            // Invokes the node's click action directly instead of sending a touch to its position
            // on screen.
            rule.onNodeWithText("Загрузить ещё").performSemanticsAction(SemanticsActions.OnClick)
            rule.waitForText("Короткий обзор №20")
            rule.onNodeWithText("О канале").performClick()
            rule.waitForText("Обзоры гаджетов коротко и по делу.")
            rule.onNodeWithText("Видео").performClick()
            // The title can appear more than once, so the first match is tapped. The player must
            // then take that video as current.
            rule.onAllNodesWithText("Обзор смартфона за 10 тысяч").onFirst().performClick()
            rule.await { PlayerState.currentVideoId == "00a11ce000000000000000000000000c" }
        }
    }

    @Test
    fun aProjectShowsSeasonsAndItsChannelLinkOpensTheChannel() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openChannelFromSearch("кухня", "Кухня дома")
            rule.onNodeWithText("Проекты").performClick()
            rule.waitForText("Кулинарная школа")
            rule.onNodeWithText("Кулинарная школа").performClick()
            rule.waitForText("Сезон 2")
            rule.waitForText("Плов в казане")
            rule.onNodeWithText("Сезон 1").performClick()
            // Waits on the recorded request, because only its season query parameter shows that
            // season 1 was asked for.
            rule.await { server.requests.any { it.path.startsWith("/api/metainfo/tv/3001/video") && it.query["season"] == "1" } }
            // The last node with the channel name is tapped. The season tabs disappearing shows
            // that the project page was left.
            rule.onAllNodesWithText("Кухня дома").onLast().performClick()
            rule.await { rule.onAllNodesWithText("Сезон 1").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aPlaylistListsItsVideos() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            openChannelFromSearch("кухня", "Кухня дома")
            rule.onNodeWithText("Плейлисты").performClick()
            rule.waitForText("Выпечка")
            rule.onNodeWithText("Выпечка").performClick()
            rule.waitForText("Сырники без муки")
            rule.onNodeWithText("Блины на молоке").assertExists()
            // Several nodes may carry the Back description, so the last one is tapped. The
            // playlist's videos disappearing shows that its page was closed.
            rule.onAllNodesWithContentDescription("Назад").onLast().performClick()
            rule.await { rule.onAllNodesWithText("Сырники без муки").fetchSemanticsNodes().isEmpty() }
        }
    }

    @Test
    fun aProjectAsksForEachPageOnceAndShowsOnlyTheLastChosenSeason() {
        val project = ProjectViewModel(RutubeApiService(context))
        // Returns null while the state is anything but Success, so waits built on it simply keep
        // polling.
        fun videos() = (project.videosState.value as? ProjectViewModel.VideosState.Success)?.videos?.map { it.id }
        project.loadProject(3003)
        // The first page holds 30 videos. The second page adds 7 for a total of 37.
        rule.await { videos()?.size == 30 }
        server.requests.clear()
        project.loadMoreVideos()
        // The second call comes while the first is still loading and must not ask again: exactly
        // one request, for page 2, is expected.
        project.loadMoreVideos()
        rule.await { videos()?.size == 37 }
        assertEquals(listOf("2"), server.requests.map { it.query["page"] })

        // the answer for the season chosen first comes too late to count
        project.loadProject(3001)
        // Project 3001 starts with 6 videos, and the two season changes below are issued back to
        // back.
        rule.await { videos()?.size == 6 }
        project.changeSeason(1)
        project.changeSeason(2)
        var steps = 0
        // steps grows only while a list is present, so the wait lasts three rounds with videos
        // shown. Example: rounds one and two give 1 and 2, and round three gives 3 > 2. This gives
        // the season 1 answer time to arrive and be ignored.
        rule.await { videos() != null && ++steps > 2 }
        // The ids built from 4 to 6 are the list expected for the season chosen last.
        assertEquals((4..6).map { "00a11ce000000000000000000000000$it" }, videos())
    }

    @Test
    fun channelSectionsFailQuietly() {
        // Built on the test's Application with no UI attached.
        val channel = ChannelViewModel(context as Application)
        channel.loadChannel(999)
        rule.await { channel.projectsState.value is ChannelViewModel.ProjectsState.Success && channel.playlistsState.value is ChannelViewModel.PlaylistsState.Success }
        // Projects end as Success with an empty list and false rather than in an error state.
        assertEquals(ChannelViewModel.ProjectsState.Success(emptyList(), false), channel.projectsState.value)
    }
}
