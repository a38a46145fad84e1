/*
 * Holds reusable composable lambdas for the home screen: a fixed spacer for lazy lists, the home
 * header row, and wrappers that each render one screen with no arguments. The header places three
 * parts in one row: a logo box, a weighted search capsule and a right-hand slot. Tapping the logo
 * opens the profile, and tapping the capsule opens search with an empty query. A config flag
 * decides what fills the right-hand slot. None of the lambdas holds state.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.account.CheckInScreen
import cn.ixvalia.nikap.ui.tap

/**
 * Uses a LazyItemScope receiver, so it can be passed directly as a lazy list item's content to add
 * 40 dp of blank space.
 */
val lambdaSpacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(40.dp)) }

/** 首页顶部：logo + 搜索胶囊 + 签到（或占位） */
val headerRow: @Composable () -> Unit = {
    Row(
        Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 左上角 logo → 点击进账号页
        Box(
            Modifier
                .width(68.dp)
                .height(42.dp)
                .tap { Nav.showProfile() },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The 48x40 dp image sits at the start of a 68x42 dp tappable box, so the tap area is
            // larger than the visible logo.
            Image(
                painter = painterResource(R.drawable.home_logo),
                contentDescription = null,
                modifier = Modifier.width(48.dp).height(40.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // 搜索胶囊 → 以空关键字打开搜索页
        SearchCapsule(Modifier.weight(1f), onClick = { Nav.openSearch("") })
        // Both branches take up 68x42 dp, matching the logo box, so the weighted capsule gets the
        // same width whether or not check-in is shown.
        if (AppConfig.show("checkin")) {
            CheckInButton()
        } else {
            Spacer(Modifier.width(68.dp).height(42.dp))  // 占位维持左右对称
        }
    }
}

/**
 * Each wrapper is stored in a val, so every use shares a single lambda instance that calls its
 * screen with default arguments.
 */
val checkInScreenLambda: @Composable () -> Unit = { CheckInScreen() }

val browseScreenLambda: @Composable () -> Unit = { BrowseScreen() }

val collectionListScreenLambda: @Composable () -> Unit = { CollectionListScreen() }

val todayUpdatesLambda: @Composable () -> Unit = { TodayUpdatesScreen() }

val actorListLambda: @Composable () -> Unit = { ActorListScreen() }

val freeMovieListLambda: @Composable () -> Unit = { FreeMovieListScreen() }
