/*
 * Shows the signed-in user's own comments as a paged, pull-to-refresh list, and lets them delete a
 * comment or open its reply thread in a bottom sheet. MyCommentsScreen keeps the list, page
 * number, has-more flag, loading flag and error text in remembered state and passes them to
 * loadMyComments, which fetches one page and writes the results back into that state. Each row is
 * drawn by MyCommentCard, whose callbacks set screen state that opens the delete action sheet or
 * RepliesSheet. RepliesSheet loads its own thread separately and reads raw JSON rows through
 * textOf.
 */
package cn.ixvalia.nikap.ui.mycomments

import cn.ixvalia.nikap.ui.account.LoginRequiredState
import cn.ixvalia.nikap.ui.account.LibraryEmptyState
import cn.ixvalia.nikap.ui.account.AccountAvatar
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.material.icons.automirrored.filled.Comment
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LoadingState
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.PageTopBar
import cn.ixvalia.nikap.ui.Poster
import cn.ixvalia.nikap.ui.Route
import cn.ixvalia.nikap.ui.account.SystemRed
import cn.ixvalia.nikap.ui.account.errorText
import cn.ixvalia.nikap.ui.comments.Comment
import cn.ixvalia.nikap.ui.profile.IosActionSheet
import cn.ixvalia.nikap.ui.profile.IosSystemAlert
import cn.ixvalia.nikap.ui.tap

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Takes the screen's state holders rather than returning a value, so every write here lands
 * directly in the state the UI reads.
 */
internal suspend fun loadMyComments(
    items: SnapshotStateList<MyComment>,
    loading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    error: MutableState<String?>,
    page: MutableIntState,
    reset: Boolean,
) {
    // A signed-out user gets an empty list; loading, error, page and hasMore are left as they
    // were.
    if (!Account.isLoggedIn()) {
        items.clear()
        return
    }
    // Refuses to overlap a running load, even for a reset, and stops appending once the server
    // reported no more pages.
    if (loading.value || (!reset && !hasMore.value)) return
    loading.value = true
    error.value = null
    // A reset always asks for page 1; otherwise the page after the last successful one, e.g. page
    // 2 loaded gives page 3, and the initial 0 gives page 1.
    val nextPage = if (reset) 1 else page.intValue + 1
    try {
        val data = JsonValue.obj(Account.request("member/my-comments?page=$nextPage&page_size=20"))
        // When appending, rows whose id is already in the list are dropped, so a shifted server
        // page cannot add a duplicate key to the LazyColumn.
        val loadedItems = JsonValue.list(data["items"]).map(MyComment::from).filter { loaded ->
            reset || items.none { it.id == loaded.id }
        }
        // The old list is replaced only after the request succeeds, so a failed refresh keeps the
        // current rows visible.
        if (reset) {
            items.clear()
            items.addAll(loadedItems)
        } else {
            items.addAll(loadedItems)
        }
        // The page counter moves only on success, so a failed page is retried with the same
        // number.
        page.intValue = nextPage
        hasMore.value = JsonValue.bool(data["has_more"])
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Other failures only set the message; items, page and hasMore keep their previous values.
        error.value = errorText(e)
    } finally {
        // Cleared even on cancellation, otherwise the loading guard above would block every later
        // load.
        loading.value = false
    }
}

/**
 * Owns all list state and decides, from it, which of the list, empty hint, load-more trigger,
 * loading or error row to show.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MyCommentsScreen() {
    val scope = rememberCoroutineScope()
    // These holders are remembered objects rather than plain values so loadMyComments can write to
    // them from a coroutine and trigger recomposition.
    val items = remember { mutableStateListOf<MyComment>() }
    val pageState = remember { mutableIntStateOf(0) }
    val hasMoreState = remember { mutableStateOf(true) }
    val loadingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val hasMore by hasMoreState
    val loading by loadingState
    val error by errorState
    var deletingComment by remember { mutableStateOf<MyComment?>(null) }

    // Shorthand that binds the screen's state to loadMyComments.
    suspend fun load(reset: Boolean) = loadMyComments(items, loadingState, hasMoreState, errorState, pageState, reset)

    var loadJob by remember { mutableStateOf<Job?>(null) }
    // Starts a load only when the tracked job is not active; the load started by the effect below
    // is not tracked here and is held off only by the loading flag.
    fun launchLoad(reset: Boolean) {
        if (loadJob?.isActive != true) loadJob = scope.launch { load(reset) }
    }

    // Reruns a reset load whenever Account.scope changes, after stopping any load still running.
    LaunchedEffect(Account.scope) {
        // Join waits for the old load's finally block to clear the loading flag; without it the
        // reset load below would return at the loading guard.
        loadJob?.let { it.cancel(); it.join() }
        load(reset = true)
    }

    var deleteFailure by remember { mutableStateOf<String?>(null) }
    var threadComment by remember { mutableStateOf<MyComment?>(null) }
    // Read during composition, so the login hint follows the sign-in state seen when the screen
    // recomposes.
    val loggedIn = Account.isLoggedIn()

    // The refresh indicator is shown only while loading with rows present; the first load on an
    // empty list uses LoadingState instead.
    Column(Modifier.fillMaxSize()) {
        PageTopBar(tr("ئىنكاسلىرىم"))
        // Pull-to-refresh
        PullToRefreshBox(
            isRefreshing = loading && items.isNotEmpty(),
            onRefresh = { launchLoad(reset = true) },
            modifier = Modifier.fillMaxSize(),
        ) {
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Signed-out users see only the hint, with no list, empty, or loading rows.
                if (!loggedIn) {
                    item { LoginRequiredHint() }
                } else {
                    // Keys must be unique within the list, which the append filter in
                    // loadMyComments helps keep.
                    items(items, key = { it.id }) { item ->
                        MyCommentCard(
                            comment = item,
                            onDelete = { deletingComment = item },
                            onReplies = { threadComment = item },
                        )
                    }
                    // The empty hint needs a finished load with no error, so it never shows
                    // alongside a spinner or error row.
                    if (items.isEmpty() && !loading && error == null) {
                        item { EmptyCommentsHint() }
                    }
                    // Infinite scroll is offered only while more pages exist and no error is
                    // shown; after a failure the retry in LoadingState continues instead.
                    if (items.isNotEmpty() && hasMore && error == null) item { AutoLoadMore(loading) { launchLoad(reset = false) } }
                    // The spinner shows only for a load on an empty list; retry appends, so with
                    // the page still at 0 it asks for page 1.
                    item { LoadingState(loading && items.isEmpty(), error, items.isEmpty()) { launchLoad(reset = false) } }
                }
            }
        }
    }
    // Shown while a comment is marked for deletion; the warning text differs for a top-level
    // comment that has replies, and dismissing the sheet clears the mark.
    deletingComment?.let { comment ->
        IosActionSheet(
            listOf(
                tr("ئۆچۈرۈش") to {
                    // Runs in the screen scope outside loadJob, so a delete can run at the same
                    // time as a page load.
                    scope.launch {
                        try {
                            Account.request("member/comments/${comment.id}/delete", emptyMap())
                            // Removes the deleted row and, when it was top-level (empty
                            // parentName), every listed row whose rootId is its id; e.g. deleting
                            // top-level id 7 also drops the user's replies with rootId 7.
                            items.removeAll { it.id == comment.id || (comment.parentName.isEmpty() && it.rootId == comment.id) }
                        } catch (e: CancellationException) { throw e } catch (e: Exception) {
                            // On failure the list is untouched and the message goes to the alert
                            // below.
                            deleteFailure = errorText(e)
                        }
                    }
                },
            ),
            tr("بىكار قىلىش"),
            tr("بۇ ئىنكاسنى ئۆچۈرەمسىز؟"),
            if (comment.parentName.isEmpty() && comment.replyCount > 0) tr("ئۆچۈرگەندىن كېيىن ئاستىدىكى جاۋابلارمۇ بىللە ئۆچۈرۈلىدۇ، ئەسلىگە كەلتۈرگىلى بولمايدۇ.") else tr("ئۆچۈرگەندىن كېيىن ئەسلىگە كەلتۈرگىلى بولمايدۇ."),
            true,
        ) { deletingComment = null }
    }
    // Closing the alert clears the message so it is not shown again.
    deleteFailure?.let { message ->
        IosSystemAlert(tr("ئۆچۈرەلمىدى"), message, tr("بىلدىم")) { deleteFailure = null }
    }
    // Copied to a local so the null check smart-casts; the thread is opened at its root and the
    // tapped comment is highlighted.
    val replyRoot = threadComment
    if (replyRoot != null) RepliesSheet(replyRoot.rootId, replyRoot.id) { threadComment = null }
}

/**
 * One comment row: a movie header, the text and image, an optional admin reply, then like count,
 * replies link and delete control.
 */
@Composable
internal fun MyCommentCard(
    comment: MyComment,
    onDelete: () -> Unit,
    onReplies: () -> Unit,
) {
    val colors = Cinema.colors
    val shape = RoundedCornerShape(16.dp)
    Column(
        Modifier.fillMaxWidth().clip(shape)
            .background(if (colors.dark) colors.panel else Color.White)
            .border(0.5.dp, if (colors.dark) Color.White.copy(alpha = 0.06f) else Color.Black.copy(alpha = 0.04f), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Tapping the header opens the movie from a map holding only its id and title.
        Row(
            Modifier.fillMaxWidth().tap { Nav.openMovie(Movie.from(mapOf("id" to comment.movieId, "title" to comment.movieTitle))) },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Poster(comment.poster, Modifier.size(width = 34.dp, height = 48.dp).clip(RoundedCornerShape(6.dp)))
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // An empty movie title falls back to a fixed translated label.
                Text(comment.movieTitle.ifEmpty { tr("فىلىم") }, Modifier, colors.foreground, fontSize = IosText.subheadline, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(Comment.dateText(comment.createdAt), Modifier, colors.foreground.copy(alpha = 0.45f), fontSize = IosText.caption2)
            }
            Spacer(Modifier.width(6.dp))
            // Pending-review badge
            if (comment.pending) {
                Text(
                    tr("تەكشۈرۈلۈۋاتىدۇ"),
                    Modifier.clip(CircleShape).background(Color(0xFFFF9500).copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 3.dp),
                    Color(0xFFFF9500), fontSize = IosText.caption2, fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(10.dp))
            }
            Icon(NikapIcons.chevronForward, null, Modifier.size(12.dp), colors.foreground.copy(alpha = 0.25f))
        }
        // A reply shows whom it answers; top-level comments have an empty parentName and skip this
        // line.
        if (comment.parentName.isNotEmpty()) {
            Text(tr("جاۋاب: {0}", comment.parentName), Modifier, colors.link, fontSize = IosText.caption, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (comment.content.isNotEmpty()) Text(comment.content, Modifier, colors.foreground, fontSize = IosText.body)
        if (comment.image.isNotEmpty()) Poster(comment.image, Modifier.size(96.dp).clip(RoundedCornerShape(8.dp)))
        // The admin reply block appears only when the server sent non-empty text for it.
        if (comment.adminReply.isNotEmpty()) {
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(colors.link.copy(alpha = 0.08f)).padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(tr("ئورگان جاۋابى"), Modifier, colors.link, fontSize = IosText.caption2, fontWeight = FontWeight.Bold)
                Text(comment.adminReply, Modifier, colors.foreground.copy(alpha = 0.85f), fontSize = IosText.caption)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Outlined.FavoriteBorder, null, Modifier.size(14.dp), colors.foreground.copy(alpha = 0.45f))
                Spacer(Modifier.width(4.dp))
                Text("${comment.likeCount}", Modifier, colors.foreground.copy(alpha = 0.45f), fontSize = IosText.caption)
            }
            // The replies link is hidden while the comment is pending review, but the delete
            // control below stays available.
            if (!comment.pending) {
                Spacer(Modifier.width(14.dp))
                Row(Modifier.tap(onReplies), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Outlined.Forum, null, Modifier.size(14.dp), colors.link)
                    Spacer(Modifier.width(4.dp))
                    // A top-level comment shows its reply count; a reply shows a label for opening
                    // the conversation.
                    Text(if (comment.parentName.isEmpty()) tr("{0} جاۋاب", comment.replyCount) else tr("پاراڭنى كۆرۈش"), Modifier, colors.link, fontSize = IosText.caption, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.weight(1f))
            // Only reports the tap; confirmation and the request happen in the screen's action
            // sheet.
            Row(Modifier.tap(onDelete), verticalAlignment = Alignment.CenterVertically) {
                Icon(NikapIcons.trash, null, Modifier.size(14.dp), SystemRed.copy(alpha = 0.85f))
                Spacer(Modifier.width(4.dp))
                Text(tr("ئۆچۈرۈش"), Modifier, SystemRed.copy(alpha = 0.85f), fontSize = IosText.caption, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

/**
 * Bottom sheet that loads one thread's replies by root id and highlights the row whose id matches
 * highlightId.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun RepliesSheet(rootId: String, highlightId: String, onClose: () -> Unit) {
    val colors = Cinema.colors
    val sheetState = rememberModalBottomSheetState()
    var replies by remember { mutableStateOf<List<Map<String, Any?>>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var failure by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableIntStateOf(0) }
    // Keyed on rootId and reload, so a new thread or an incremented reload cancels the running
    // request and fetches again; earlier replies stay on failure.
    LaunchedEffect(rootId, reload) {
        loading = true
        failure = null
        try {
            // Fetches a single page of at most 50 replies; there is no paging in this sheet.
            replies = JsonValue.list(JsonValue.obj(Account.request("public/comments/$rootId/replies?page=1&page_size=50"))["items"])
        } catch (e: CancellationException) { throw e } catch (e: Exception) { failure = errorText(e) }
        finally { loading = false }
    }
    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheetState, containerColor = colors.background) {
        Column(Modifier.fillMaxWidth().fillMaxHeight(0.9f)) {
            Box(Modifier.fillMaxWidth().height(54.dp).padding(horizontal = 16.dp), contentAlignment = Alignment.Center) {
                Text(tr("جاۋابلار"), Modifier, colors.foreground, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(tr("تاقاش"), Modifier.align(Alignment.CenterStart).tap(onClose).padding(8.dp), colors.link, fontSize = IosText.body)
            }
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                items(replies.size) { index ->
                    val reply = replies[index]
                    val userId = textOf(reply, "user_id")
                    // Ids are compared as text via textOf, so a number or string id matches the
                    // same highlightId.
                    val highlighted = textOf(reply, "id") == highlightId
                    Row(Modifier.fillMaxWidth().background(if (highlighted) colors.link.copy(alpha = 0.07f) else Color.Transparent, RoundedCornerShape(12.dp)).padding(8.dp), verticalAlignment = Alignment.Top) {
                        // The avatar only navigates when the reply carries a user id.
                        CommentAvatar(textOf(reply, "user_avatar"), textOf(reply, "user_name"), userId, 30, Modifier.tap { if (userId.isNotEmpty()) Nav.push(Route.UserProfile(userId)) })
                        Spacer(Modifier.width(9.dp))
                        Column(Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(if (highlighted) colors.link.copy(alpha = 0.1f) else colors.elevated).padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(textOf(reply, "user_name"), Modifier.weight(1f), colors.foreground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                // A missing or non-numeric created_at falls back to 0 before
                                // formatting.
                                Text(Comment.dateText(textOf(reply, "created_at").toLongOrNull() ?: 0L), Modifier, colors.foreground.copy(alpha = 0.4f), fontSize = 10.sp)
                            }
                            Text(textOf(reply, "content"), Modifier, colors.foreground, fontSize = IosText.caption)
                        }
                    }
                }
                if (replies.isEmpty() && !loading && failure == null) {
                    item { Text(tr("ھازىرچە جاۋاب يوق"), Modifier.fillMaxWidth().padding(top = 40.dp), colors.foreground.copy(alpha = 0.5f), fontSize = IosText.subheadline, textAlign = TextAlign.Center) }
                }
                // Retry bumps reload, which reruns the effect above.
                item { LoadingState(loading && replies.isEmpty(), failure, replies.isEmpty()) { reload++ } }
            }
        }
    }
}

internal typealias RepliesItem = Map<String, Any?>

/**
 * Reads one field of a raw reply row as text through JsonValue.text.
 */
internal fun textOf(row: Map<String, Any?>, key: String): String = JsonValue.text(row[key])

/** A commenter's round avatar; tapping is left to [modifier]. */
@Composable
internal fun CommentAvatar(url: String, name: String, userId: String, sizeDp: Int, modifier: Modifier = Modifier) {
    // Screen readers get the commenter's name, or the user id when the name is empty.
    AccountAvatar(url, sizeDp.dp, modifier.semantics { contentDescription = name.ifEmpty { userId } })
}

@Composable
private fun LoginRequiredHint() {
    // Placeholder shown in the list instead of comments when the user is not signed in.
    LoginRequiredState(Icons.AutoMirrored.Filled.Comment, tr("\u0643\u0649\u0631\u06af\u06d5\u0646\u062f\u0649\u0646 \u0643\u06d0\u064a\u0649\u0646 \u064a\u0627\u0632\u063a\u0627\u0646 \u0626\u0649\u0646\u0643\u0627\u0633\u0644\u0649\u0631\u0649\u06ad\u0649\u0632\u0646\u0649 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06d5\u0644\u06d5\u064a\u0633\u0649\u0632."))
}

@Composable
private fun EmptyCommentsHint() {
    // Placeholder shown when a successful load returns no comments.
    LibraryEmptyState(NikapIcons.textBubbleFill, tr("\u06be\u0627\u0632\u0649\u0631\u0686\u06d5 \u0626\u0649\u0646\u0643\u0627\u0633 \u064a\u0648\u0642"), tr("\u0641\u0649\u0644\u0649\u0645\u0644\u06d5\u0631\u06af\u06d5 \u064a\u0627\u0632\u063a\u0627\u0646 \u0626\u0649\u0646\u0643\u0627\u0633\u0644\u0649\u0631\u0649\u06ad\u0649\u0632 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06c8\u0646\u0649\u062f\u06c7."))
}
