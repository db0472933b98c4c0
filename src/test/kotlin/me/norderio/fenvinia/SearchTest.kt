/*
 * Checks search in two ways: through the UI, by typing, taking suggestions, submitting and
 * scrolling for the next page, and directly on SearchViewModel and SearchPageCollector. Server
 * requests are cleared in setUp, so paging and suggest calls can be proven by looking at the
 * request log. The UI test reuses one text field for several queries by clearing it between them.
 */
package me.norderio.fenvinia

import android.app.Application
import android.content.Intent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import kotlinx.coroutines.runBlocking
import me.norderio.fenvinia.AppTestSupport.await
import me.norderio.fenvinia.AppTestSupport.context
import me.norderio.fenvinia.AppTestSupport.waitForText
import me.norderio.fenvinia.data.model.SearchSuggestion
import me.norderio.fenvinia.ui.screens.search.SearchPageCollector
import me.norderio.fenvinia.ui.screens.search.SearchViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    private val server = StandIn.start()

    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun setUp() {
        AppTestSupport.resetSingletons()
        AppTestSupport.acceptDisclaimer()
        server.requests.clear()
        // a phone's window is in touch mode, where a field that gives up its focus does not take it back
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    @Test
    fun typingSuggestsSearchingListsResultsAndChannelsAndPagesOn() {
        ActivityScenario.launch<MainActivity>(Intent(context, MainActivity::class.java)).use {
            rule.onNodeWithContentDescription("Поиск").performClick()
            rule.onNode(hasSetTextAction()).performTextInput("обзор")
            // Typing shows suggestions before submitting, and the IME action runs the search.
            rule.waitForText("обзор смартфона")
            rule.onNode(hasSetTextAction()).performImeAction()
            rule.waitForText("Обзор смартфона за 10 тысяч")
            rule.waitForText("Плейлист · 26 видео")
            // Scrolling the result list to index 5 must request page 2 of the combined video and
            // playlist search.
            rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
            rule.await { server.requests.any { it.path == "/api/search/combined/video_playlist" && it.query["page"] == "2" } }
            rule.waitForText("Короткий обзор №3")

            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("борщ")
            rule.onNode(hasSetTextAction()).performImeAction()
            rule.waitForText("Борщ за 30 минут")
            rule.await { server.requests.any { it.path == "/api/search/suggest" && it.query["query"] == "борщ" } }
            // Suggest is requested for "борщ", yet after the search has been submitted and ten
            // settle rounds have passed, no suggestion row with that text appears. The only node
            // with that text is the field.
            repeat(10) { rule.await { true } }
            rule.onNodeWithText("Борщ за 30 минут").assertExists()
            rule.onNode(hasText("борщ") and !hasSetTextAction()).assertDoesNotExist()
            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("бл")
            rule.waitForText("блины")

            rule.onNode(hasSetTextAction()).performTextClearance()
            rule.onNode(hasSetTextAction()).performTextInput("кухня")
            rule.onNode(hasSetTextAction()).performImeAction()
            rule.waitForText("Каналы")
            rule.waitForText("Кухня дома")
            // This query finds a channel section but no videos, so the channel and the
            // empty-result message are both on screen.
            rule.waitForText("Ничего не найдено")
        }
    }

    @Test
    fun blankQueryClearsAndPagingWaitsForMoreAndForTheLoad() = runBlocking {
        val viewModel = SearchViewModel(context as Application)
        viewModel.onQueryChange("обзор")
        viewModel.onSearch()
        rule.await { viewModel.uiState.value.searchResults.isNotEmpty() }
        val state = mutableStateOf(viewModel.uiState.value)
        // Index 0 is far from the end of the loaded results, so no page-2 request is made.
        SearchPageCollector(viewModel, state).emit(0)
        assertTrue(server.requests.none { it.query["page"] == "2" })
        // Index size − 3 is close enough to the end that the collector loads page 2.
        SearchPageCollector(viewModel, state).emit(state.value.searchResults.size - 3)
        rule.await { viewModel.uiState.value.currentPage == 2 }
        // A blank query, even a single space, clears the results at once.
        viewModel.onQueryChange(" ")
        assertTrue(viewModel.uiState.value.searchResults.isEmpty())

        viewModel.onQueryChange("кухня")
        viewModel.onSearch()
        rule.await { !viewModel.uiState.value.isLoadingResults }
        server.requests.clear()
        // Once the "кухня" search has finished, loadNextPage sends no request, which the empty
        // request log proves.
        viewModel.loadNextPage()
        assertTrue(server.requests.isEmpty())

        // A text suggestion searches for its text, a show suggestion displays its title, and a
        // channel suggestion displays an empty string even when it has a title.
        assertEquals(listOf("борщ", "Кухня дома", ""), listOf(
            SearchSuggestion(type = "text", text = "борщ").getSearchQuery(),
            SearchSuggestion(type = "show", title = "Кухня дома").getDisplayText(),
            SearchSuggestion(type = "channel", title = "x").getDisplayText()
        ))
    }
}
