package cn.ixvalia.nikap.ui.home

import androidx.compose.runtime.Composable

/** 演员列表页 */
val shelfActorList: @Composable () -> Unit = { ActorListScreen() }

/** 以 "mov_lang" 为起手筛选的浏览页 */
val shelfMovLang: @Composable () -> Unit = {
    BrowseScreen(mapOf("mov_lang" to HomeTab.langValue(listOf("خەتلىك فىلىم", "خەتلىك فىلىملەر"), "خەتلىك فىلىم")))
}
