package cn.ixvalia.nikap.ui.notices

import cn.ixvalia.nikap.ui.account.LibraryEmptyState
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.Icons
import android.content.Context
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.BrandRefreshBox
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NavBarGlassButton
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.account.attempt
import cn.ixvalia.nikap.ui.account.errorText
import cn.ixvalia.nikap.ui.account.openExternal
import cn.ixvalia.nikap.ui.comments.Comment
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Loads a notices page into [items]: page 1 again when [refresh], else the next one. Logged out
 * there are none.
 */
internal suspend fun noticesScreenLoad(
    items: SnapshotStateList<NoticeItem>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    refresh: Boolean,
) {
    if (!Account.isLoggedIn()) {
        items.clear()
        NoticeStore.set(0)
        return
    }
    if (loading.value || !refresh && !hasMore.value) return
    loading.value = true
    error.value = null
    val target = if (refresh) 1 else page.intValue + 1
    try {
        val root = JsonValue.obj(Account.request("member/notices?page=$target&page_size=20"))
        val fresh = JsonValue.list(root["items"]).map { NoticeItem.from(it) }
        if (refresh) {
            items.clear()
            items.addAll(fresh)
        } else {
            items.addAll(fresh.filterNot { new -> items.any { it.id == new.id } })
        }
        page.intValue = target
        hasMore.value = JsonValue.bool(root["has_more"])
        if (root.containsKey("unread")) NoticeStore.set(JsonValue.int(root["unread"]) ?: 0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = errorText(e)
    } finally {
        loading.value = false
    }
}

private fun markRead(items: SnapshotStateList<NoticeItem>, scope: CoroutineScope, item: NoticeItem) {
    val index = items.indexOfFirst { it.id == item.id }
    if (index < 0 || items[index].read) return
    items[index] = items[index].copy(read = true)
    NoticeStore.decrement()
    scope.launch {
        val result = attempt { noticesScreenMarkRead(item) }
        result?.takeIf { it.containsKey("unread") }?.let {
            NoticeStore.set(JsonValue.int(it["unread"]) ?: 0)
        }
    }
}

internal fun noticesScreenToggle(expanded: SnapshotStateList<String>, items: SnapshotStateList<NoticeItem>, scope: CoroutineScope, item: NoticeItem) {
    if (expanded.contains(item.id)) expanded.remove(item.id) else expanded.add(item.id)
    markRead(items, scope, item)
}

internal fun noticesScreenOpen(context: Context, items: SnapshotStateList<NoticeItem>, scope: CoroutineScope, expanded: SnapshotStateList<String>, item: NoticeItem) {
    markRead(items, scope, item)
    when (item.linkType) {
        "movie" -> if (item.linkValue.isNotEmpty()) {
            Nav.openMovie(Movie.from(mapOf("id" to item.linkValue)))
        }
        "url" -> {
            val scheme = item.linkValue.substringBefore(':', "").lowercase(Locale.ROOT)
            if (scheme == "http" || scheme == "https") openExternal(context, item.linkValue)
        }
        else -> noticesScreenToggle(expanded, items, scope, item)
    }
}

@Composable
fun NoticesScreen() {
    val colors = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val notices = remember { mutableStateListOf<NoticeItem>() }
    val pageState = remember { mutableIntStateOf(0) }
    val hasMoreState = remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val hasMore by hasMoreState
    val loading by loadingState
    var errorMessage by errorState
    val expanded = remember { mutableStateListOf<String>() }

    suspend fun load(reset: Boolean) = noticesScreenLoad(notices, loadingState, hasMoreState, errorState, pageState, reset)

    fun toggle(item: NoticeItem) = noticesScreenToggle(expanded, notices, scope, item)

    fun open(item: NoticeItem) = noticesScreenOpen(context, notices, scope, expanded, item)

    var loadJob by remember { mutableStateOf<Job?>(null) }
    fun launchLoad(reset: Boolean) {
        if (loadJob?.isActive != true) loadJob = scope.launch { load(reset) }
    }

    // Reruns a reset load whenever Account.scope changes, after stopping any load still running.
    LaunchedEffect(Account.scope) {
        loadJob?.let { it.cancel(); it.join() }
        load(true)
    }

    fun readAll() {
        val snapshot = notices.toList()
        for (index in notices.indices) {
            notices[index] = notices[index].copy(read = true)
        }
        NoticeStore.set(0)
        scope.launch {
            try {
                val root = JsonValue.obj(Account.request("member/notices/read", emptyMap()))
                NoticeStore.set(JsonValue.int(root["unread"]) ?: 0)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Roll back the optimistic update and resync the unread count
                notices.clear()
                notices.addAll(snapshot)
                NoticeStore.refresh()
                errorMessage = errorText(e)
            }
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        val unread = NoticeStore.unread > 0 || notices.any { !it.read }
        PageTopBar(tr("ئۇقتۇرۇش"), showBack = true) {
            NavBarGlassButton(tr("ھەممىسىنى ئوقۇلدى قىلىش"), indicator = unread) { readAll() }
        }
        BrandRefreshBox(
            isRefreshing = loading && notices.isNotEmpty(),
            onRefresh = { launchLoad(true) },
            modifier = Modifier.fillMaxSize(),
        ) {
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            items(notices, key = { it.id }) { item ->
                NoticeRow(
                    item = item,
                    expanded = expanded.contains(item.id),
                    onToggle = { toggle(item) },
                    onOpen = { open(item) },
                )
            }
            if (notices.isEmpty() && !loading && errorMessage == null) {
                item { NoticesEmptyState() }
            }
            if (notices.isNotEmpty() && hasMore && errorMessage == null) {
                item {
                    AutoLoadMore(
                        loading = loading,
                        onLoadMore = { launchLoad(false) },
                    )
                }
            }
            item {
                LoadingState(
                    loading = loading && notices.isEmpty(),
                    error = errorMessage,
                    empty = notices.isEmpty(),
                    onRetry = { launchLoad(true) },
                )
            }
        }
        }
    }
}

@Composable
internal fun NoticeRow(
    item: NoticeItem,
    expanded: Boolean,
    onToggle: () -> Unit,
    onOpen: () -> Unit,
) {
    val colors = Cinema.colors
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (colors.dark) colors.panel else Color.White)
            .border(
                0.5.dp,
                if (colors.dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.04f),
                shape,
            )
            .tap(onOpen)
            .padding(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier
                .padding(top = 7.dp)
                .size(8.dp)
                .clip(CircleShape)
                .background(if (item.read) Color.Transparent else Color(0xFF007AFF)),
        )
        Spacer(Modifier.size(10.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(verticalAlignment = Alignment.Top) {
                Text(
                    item.title.ifEmpty { tr("ئۇقتۇرۇش") },
                    Modifier.weight(1f),
                    color = colors.foreground,
                    fontSize = IosText.subheadline,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Spacer(Modifier.size(8.dp))
                Text(
                    Comment.dateText(item.createdAt),
                    color = colors.foreground.copy(alpha = 0.4f),
                    fontSize = IosText.caption2,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            if (item.content.isNotEmpty()) {
                Text(
                    item.content,
                    color = colors.foreground.copy(alpha = if (item.read) 0.6f else 0.8f),
                    fontSize = IosText.subheadline,
                    maxLines = if (expanded) Int.MAX_VALUE else 3,
                    overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Start,
                )
                if (item.content.length > 60) {
                    Text(
                        if (expanded) tr("يىغىش") else tr("تولۇق كۆرۈش"),
                        color = colors.link,
                        fontSize = IosText.caption,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.tap(onToggle),
                    )
                }
            }
            if (item.linkType == "movie" || item.linkType == "url") {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (item.linkType == "movie") tr("فىلىمنى كۆرۈش") else tr("ئۇلانمىنى ئېچىش"),
                        color = colors.link,
                        fontSize = IosText.caption,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.size(4.dp))
                    Icon(
                        NikapIcons.chevronForward,
                        null,
                        Modifier.size(10.dp),
                        tint = colors.link,
                    )
                }
            }
        }
    }
}

@Composable
fun NoticeBadge(count: Int, modifier: Modifier = Modifier) {
    if (count <= 0) return
    Ltr {
        Box(
            modifier
                .heightIn(min = 16.dp)
                .widthIn(min = 16.dp)
                .clip(CircleShape)
                .background(Color(0xFFFF3B30))
                .border(1.2.dp, Color.White, CircleShape)
                .padding(horizontal = if (count > 9) 4.dp else 0.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                NoticeStore.badgeText(count),
                color = Color.White,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Default,
                lineHeight = 12.sp,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

@Composable
private fun NoticesEmptyState() {
    LibraryEmptyState(Icons.Outlined.Notifications, tr("ھازىرچە ئۇقتۇرۇش يوق"), tr("يېڭى ئۇقتۇرۇشلار بۇ يەردە كۆرۈنىدۇ."))
}
