package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Video

// Default content type: every liked video in the grid shares the same (null) type.
internal object LikedGridItemsNoKey : (Video) -> Any? {
    /**
     * The item argument is ignored, so every grid cell can reuse any other cell's composition.
     */
    override fun invoke(item: Video): Any? = null
}
