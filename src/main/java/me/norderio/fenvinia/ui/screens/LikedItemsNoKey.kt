package me.norderio.fenvinia.ui.screens

import me.norderio.fenvinia.data.models.Video

// Default content type: every liked video in the list shares the same (null) type.
internal object LikedItemsNoKey : (Video) -> Any? {
    /**
     * The item argument is ignored, so every row can reuse any other row's composition.
     */
    override fun invoke(item: Video): Any? = null
}
