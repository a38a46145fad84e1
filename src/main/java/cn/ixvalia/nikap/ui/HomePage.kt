package cn.ixvalia.nikap.ui

import androidx.compose.runtime.Composable
import cn.ixvalia.nikap.ui.home.HomeScreen

/** The home tab's page (Screens.home): the live-data [HomeScreen]. */
@Composable
fun HomePage() = HomeScreen()
