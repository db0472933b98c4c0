/*
 * Draws a channel's projects from observed view-model state and passes each project click, with
 * its id, straight to the caller.
 */
package me.norderio.fenvinia.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import me.norderio.fenvinia.ui.viewmodel.ChannelViewModel

class ProjectsTab(
    private val onProjectClick: (Long) -> Unit,
    private val projectsState: State<ChannelViewModel.ProjectsState>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        ChannelProjectsContent(
            state = projectsState.value,
            onProjectClick = onProjectClick
        )
    }
}
