/*
 * Renders a movie's comment section and a quick-reply overlay. The section keeps one top-level
 * CommentFeed per movie and reloads it whenever the path, the account state or the revision
 * changes, then reports the feed's total to the caller. Each top comment with replies gets its own
 * CommentFeed for inline replies, created on first render and kept in a map. Like, reply and
 * report require login and open the login screen otherwise. Report and block open in Dialog
 * windows, driven by two nullable state targets. The overlay dims the screen and places a
 * CommentComposer at the bottom.
 */
package cn.ixvalia.nikap.ui.comments

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.AutoLoadMore
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.PagingSpinner
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.party.IosAlert
import cn.ixvalia.nikap.ui.tap
import kotlinx.coroutines.launch

/**
 * Comment list shown under a movie page: an "ئىنكاسلار" label with the comment count, an empty
 * hint that opens the composer when tapped, and paginated rows with inline replies.
 */
@Composable
fun MovieCommentsSection(
    movieId: String,
    revision: Int,                       // extra reload key
    onTotal: (Int) -> Unit,              // receives the comment count whenever it changes
    onWrite: () -> Unit,                 // tapped on the empty hint
    onReply: (Comment) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = Cinema.colors
    val scope = rememberCoroutineScope()
    // Both the top feed and the reply map are keyed on movieId, so opening another movie starts
    // with an empty feed and no cached reply feeds.
    val top = remember(movieId) { CommentFeed() }
    val repliesByParent = remember(movieId) { HashMap<String, CommentFeed>() }
    // A non-null value shows the matching dialog, and setting it back to null closes it. These two
    // are not keyed on movieId.
    var reportTarget by remember { mutableStateOf<Comment?>(null) }
    var alertTarget by remember { mutableStateOf<Comment?>(null) }

    val topUrl = "public/movies/$movieId/comments"
    // Joins the account scope and the login flag, so logging in or out or a scope change alters
    // the key and restarts the load below.
    val authKey = "${Account.scope}|${Account.isLoggedIn()}"

    // (Re)load when the path, the auth state or the revision changes.
    LaunchedEffect(topUrl, authKey, revision) { top.load(topUrl) }
    // Runs once on first composition with the current total and again each time the total changes.
    LaunchedEffect(top.total) { onTotal(top.total) }

    // Likes run in the composition scope, so a pending like is cancelled if the section leaves
    // composition.
    val like: (Comment, CommentFeed) -> Unit = { c, feed ->
        if (!Account.isLoggedIn()) Nav.openLogin() else scope.launch { feed.like(c) }
    }
    val reply: (Comment) -> Unit = { c -> if (!Account.isLoggedIn()) Nav.openLogin() else onReply(c) }
    val report: (Comment) -> Unit = { c ->
        if (!Account.isLoggedIn()) Nav.openLogin() else reportTarget = c
    }
    // Unlike the actions above, blocking does not check login and always opens the confirmation
    // alert.
    val blockMenu: (Comment) -> Unit = { c -> alertTarget = c }
    val actions = CommentMenuActions(report, blockMenu)

    Column(
        modifier.fillMaxWidth().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Box(
                Modifier.size(width = 4.dp, height = 16.dp)
                    .clip(RoundedCornerShape(2.dp)).background(colors.accent),
            )
            Text(
                tr("ئىنكاسلار"),
                color = colors.foreground, fontSize = 13.5.sp,
                fontWeight = FontWeight.Bold,
                style = TextStyle(
                    shadow = Shadow(
                        color = Color.Black.copy(alpha = if (colors.dark) 0.55f else 0.19f),
                        offset = Offset(0f, 4f),
                        blurRadius = 4f,
                    ),
                ),
            )
            // The count is hidden while the total is zero, leaving only the label and accent bar.
            if (top.total > 0) {
                Ltr { Text("${top.total}", color = systemSecondary, fontSize = 10.8.sp) }
            }
            Spacer(Modifier.weight(1f))
        }

        // Loaded and empty: a forum icon over the empty hint; tapping opens the composer.
        val list = top.visibleRows
        // Shown only when a load has finished with no visible rows and no error. During the first
        // load the spinner shows instead, and after a failure the retry block does.
        if (!top.loading && list.isEmpty() && top.error == null) {
            Column(
                Modifier.fillMaxWidth().heightIn(min = 110.dp).tap { onWrite() },
                verticalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(Icons.Outlined.Forum, null, Modifier.size(28.dp), tint = colors.accent)
                Text(
                    tr("ھازىرچە ئىنكاس يوق"),
                    color = systemSecondary, fontSize = 13.5.sp,
                )
            }
        }
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            for (item in list) {
                // Passes whether a like request is in flight for this comment, taken from the
                // feed's liking set.
                val liking = item.id in top.liking
                CommentRow(
                    item, null, liking, false,
                    { like(item, top) },
                    { reply(item) },
                    actions,
                )
                // Comments with no replies get no feed and no inline reply block.
                if (item.replyCount > 0) {
                    val replies = repliesByParent.getOrPut(item.id) { CommentFeed() }
                    // Adding the revision to authKey gives InlineReplies a key that changes on the
                    // same triggers as the top list's load.
                    val replyAuthKey = "$revision|$authKey"
                    InlineReplies(
                        item, replies, replyAuthKey,
                        like, reply, actions,
                    )
                }
            }
        }
        // Errors from actions appear here in red, apart from the load error shown below.
        top.actionError?.let { Text(it, color = Color.Red, fontSize = 10.8.sp) }
        // The spinner appears only while the list is still empty, so loading later pages does not
        // push a spinner under the existing rows.
        if (top.loading && top.rows.isEmpty()) PagingSpinner()
        top.error?.let {
            Column(Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(it, color = systemSecondary, fontSize = 10.8.sp)
                // Retries with the same path and the default second argument, as the initial load
                // does.
                TextButton(onClick = { scope.launch { top.load(topUrl) } }) {
                    Text(tr("قايتا سىناش"), color = colors.link)
                }
            }
        }
        // Automatic paging stops while an error is set, so a failed page is not requested again
        // until the retry button reloads.
        if (top.hasMore && top.error == null) {
            // The page request passes false as the second argument, unlike the initial and retry
            // loads.
            AutoLoadMore(top.loading) { scope.launch { top.load(topUrl, false) } }
        }
    }

    // The section lies in the page's scrolling column, so its sheet and alert open in a window over the screen.
    reportTarget?.let { c ->
        Dialog({ reportTarget = null }, DialogProperties(usePlatformDefaultWidth = false)) { CommentReportSheet(c) { reportTarget = null } }
    }
    // On confirmation the alert closes first, and then the block runs in a coroutine. Cancelling
    // only closes the alert.
    alertTarget?.let { c ->
        Dialog({ alertTarget = null }, DialogProperties(usePlatformDefaultWidth = false)) {
            IosAlert(
                tr("بۇ ئىشلەتكۈچىنى چەكلەش"),
                tr("چەكلەنگەندىن كېيىن، بۇ ئىشلەتكۈچىنىڭ ئىنكاس ۋە جاۋابلىرىنى كۆرمەيسىز."),
                null,
                tr("چەكلەش") to { alertTarget = null; scope.launch { CommentBlocklist.blockAuthor(c) } },
                { alertTarget = null },
            )
        }
    }
}

/**
 * Dimmed overlay with a reply composer for [target] at the bottom; tapping outside or pressing
 * back closes it.
 */
@Composable
fun QuickReplyOverlay(
    movieId: String,
    target: Comment,
    onClose: () -> Unit,
    onPosted: () -> Unit,
) {
    // Back is routed to onClose, so the system back gesture dismisses the overlay.
    BackHandler(onBack = onClose)
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.35f))
            .tap { onClose() },
        contentAlignment = Alignment.BottomCenter,
    ) {
        // The empty tap handler consumes taps on the composer panel so they do not reach the outer
        // box, which would otherwise close the overlay. The navigation bar and keyboard padding
        // keep the composer visible above both.
        Box(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 18.dp, topEnd = 18.dp))
                .background(Cinema.colors.background)
                .tap { }
                .navigationBarsPadding()
                .imePadding(),
        ) {
            // When login is needed, the overlay closes before the login screen opens. After a
            // successful post, onPosted runs first and then the overlay closes.
            CommentComposer(
                movieId,
                target,
                onClose,
                1,
                true,
                { onClose(); Nav.openLogin() },
                { _ -> onPosted(); onClose() },
            )
        }
    }
}
