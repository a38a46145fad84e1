/*
 * Renders the comment input for one movie and posts what the user writes. InlineCommentBar keeps
 * the draft, the picked image, the sending flag and a transient status message in remembered
 * state. A logged-in user who focuses the field, opens emojis or picks an image expands a compact
 * pill into an editor with a toolbar, quick phrases and an optional emoji panel. Logged-out users
 * get onLogin instead. sendComment receives snapshots of that state plus setter lambdas, posts
 * through CommentUpload or Account.request, and on success clears the draft or on failure shows an
 * error. CommentBar is a separate tap-to-open pill that shows the comment count.
 */
package cn.ixvalia.nikap.ui.comments

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.EditNote
import androidx.compose.material.icons.outlined.EmojiEmotions
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.tap
import cn.ixvalia.nikap.ui.UyghurFont
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

/**
 * focusRequest is treated as a counter: each new value above zero asks for focus or login, and the
 * initial 0 does nothing. onEditing is told whenever the bar switches between active and idle.
 */
@Composable
fun InlineCommentBar(
    movieId: String,
    focusRequest: Int,
    onEditing: (Boolean) -> Unit,
    onPosted: () -> Unit,
    onLogin: () -> Unit,
    modifier: Modifier = Modifier
) {
    val palette = Cinema.colors
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    var draft by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageError by remember { mutableStateOf(false) }
    var focused by remember { mutableStateOf(false) }
    var emojiOpen by remember { mutableStateOf(false) }
    var pickingImage by remember { mutableStateOf(false) }
    // The image bytes are read once at pick time so the upload needs no second stream; the Uri is
    // kept only to draw the preview.
    var selectedImage by remember { mutableStateOf<Pair<Uri, ByteArray>?>(null) }
    var lastSentAt by remember { mutableStateOf(0L) }
    // The trimmed text decides whether there is anything to send, while the raw draft is what the
    // field shows and what the 1000-character limit is checked against.
    val cleanDraft = draft.trim()
    // pickingImage is part of this because launching the picker clears focus; without it the bar
    // would collapse while the system picker is open.
    val isActive = focused || emojiOpen || selectedImage != null || pickingImage
    val isInputExpanded = isActive && Account.isLoggedIn()
    val barHeight = if (isInputExpanded) 80.dp else 44.dp

    // pickingImage is reset whether or not the user chose something. If the stream is null or
    // reading throws, bytes stays null and any previous selection is left as it was.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        pickingImage = false
        if (uri != null) scope.launch {
            val bytes = withContext(Dispatchers.IO) {
                runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
            }
            if (bytes != null) selectedImage = uri to bytes
        }
    }

    // Keyed on isActive, so the parent hears once at first composition and then only on
    // transitions, not on every recomposition.
    LaunchedEffect(isActive) { onEditing(isActive) }
    LaunchedEffect(focusRequest) {
        if (focusRequest > 0) {
            // A logged-out user is sent to login rather than to a field that is not composed for
            // them.
            if (!Account.isLoggedIn()) onLogin()
            else {
                emojiOpen = false
                // Waits 60 ms after closing the emoji panel before asking for focus and the
                // keyboard.
                delay(60)
                requestFocus(keyboard, focusRequester)
            }
        }
    }
    // Each new message restarts this effect because the key changes, so the latest message stays
    // for a full 3000 ms before it is cleared.
    LaunchedEffect(message) { if (message != null) { delay(3000); message = null } }

    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Box(Modifier.fillMaxWidth().heightIn(min = 52.dp), contentAlignment = Alignment.Center) {
            Box(
                Modifier.fillMaxWidth().heightIn(min = barHeight)
                    .clip(RoundedCornerShape(if (isInputExpanded) 16.dp else 22.dp))
                    .background(palette.panel)
                    .then(if (Account.isLoggedIn()) Modifier else Modifier.tap(onLogin))
                    .padding(horizontal = if (isInputExpanded) 14.dp else 18.dp, vertical = if (isInputExpanded) 12.dp else 11.dp),
                contentAlignment = if (isInputExpanded) Alignment.TopStart else Alignment.Center
            ) {
                if (!Account.isLoggedIn()) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Outlined.EditNote, null, Modifier.size(16.dp), tint = palette.secondary)
                        Text(tr("ئىنكاس يېزىڭ…"), color = palette.secondary, fontSize = 10.8.sp, maxLines = 1)
                    }
                } else {
                    // The placeholder sits under the empty field and doubles as the status line,
                    // tinted red for errors and accent for success.
                    if (draft.isEmpty()) {
                        Text(
                            message ?: tr("ئىنكاس يېزىڭ…"),
                            modifier = Modifier.fillMaxWidth(),
                            color = if (message == null) palette.secondary else if (messageError) Color.Red else palette.accent,
                            fontSize = if (isInputExpanded) 13.5.sp else 10.8.sp,
                            textAlign = if (isInputExpanded) TextAlign.Start else TextAlign.Center,
                            maxLines = 1
                        )
                    }
                    BasicTextField(
                        draft,
                        { draft = it },
                        Modifier.fillMaxWidth().focusRequester(focusRequester).onFocusChanged {
                            // Gaining focus closes the emoji panel so it is not shown together
                            // with the keyboard.
                            focused = it.isFocused
                            if (it.isFocused) emojiOpen = false
                        },
                        enabled = !sending,
                        textStyle = TextStyle(palette.foreground, if (isInputExpanded) 13.5.sp else 10.8.sp, fontFamily = UyghurFont, textAlign = if (isInputExpanded) TextAlign.Start else TextAlign.Center),
                        maxLines = 6,
                        cursorBrush = SolidColor(palette.accent)
                    )
                }
            }
        }
        // A failure keeps the draft, which hides the placeholder: its message shows below the bar.
        if (draft.isNotEmpty()) message?.let { Text(it, color = if (messageError) Color.Red else palette.accent, fontSize = 12.sp, maxLines = 2) }

        if (isInputExpanded) {
            // The preview's remove button is ignored while sending.
            selectedImage?.let { (uri, _) ->
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterEnd) {
                    Box(Modifier.size(82.dp)) {
                        AsyncImage(
                            uri,
                            null,
                            Modifier.padding(6.dp).size(76.dp).clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Crop
                        )
                        Box(
                            Modifier.align(Alignment.TopStart).size(22.dp).clip(CircleShape)
                                .background(Color.Black.copy(alpha = 0.8f))
                                .tap { if (!sending) selectedImage = null },
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(Icons.Filled.Close, tr("ئۆچۈرۈش"), Modifier.size(12.dp), tint = Color.White)
                        }
                    }
                }
            }
            Ltr {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier.size(40.dp, 44.dp).tap {
                            if (!sending) {
                                // Focus is cleared and pickingImage is set before the picker
                                // launches, keeping the bar expanded through the round trip.
                                hideKeyboard(focusManager, keyboard)
                                emojiOpen = false
                                pickingImage = true
                                picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(Icons.Outlined.Image, tr("رەسىم"), Modifier.size(24.dp), tint = palette.secondary)
                    }
                    Box(
                        Modifier.size(40.dp, 44.dp).tap {
                            // This toggles between input modes: closing the panel hands focus back
                            // to the keyboard, and opening it hides the keyboard first.
                            if (emojiOpen) {
                                emojiOpen = false
                                requestFocus(keyboard, focusRequester)
                            }
                            else {
                                hideKeyboard(focusManager, keyboard)
                                emojiOpen = true
                            }
                        },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(if (emojiOpen) Icons.Outlined.Keyboard else Icons.Outlined.EmojiEmotions, null, Modifier.size(24.dp), tint = palette.secondary)
                    }
                    Spacer(Modifier.weight(1f))
                    // The send button is disabled in these cases. A draft of "   " with no image
                    // trims to empty. A draft of 1001 characters fails the limit even if trimming
                    // would shorten it.
                    val canSend = (cleanDraft.isNotEmpty() || selectedImage != null) && draft.length <= 1000 && !sending
                    // sendComment is outside composition, so it receives current values plus
                    // lambdas that write back into this function's state.
                    SendButton(canSend, sending) { sendComment(cleanDraft, onLogin, scope, selectedImage, sending, lastSentAt, { sending = it }, { message = it }, movieId, {
                        messageError = it
                    }, onPosted, { draft = it }, { selectedImage = it }, { emojiOpen = it }, focusManager, keyboard) }
                }
            }
            if (!emojiOpen) {
                QuickPhraseRow(!sending) { phrase ->
                    draft = if (cleanDraft.isNotEmpty()) "$draft $phrase" else phrase
                    requestFocus(keyboard, focusRequester)
                }
                // Emoji are appended directly with no separator.
                QuickEmojiRow(!sending) { draft += it }
            }
        }
        if (emojiOpen) {
            // Deletion from the panel goes through dropLastGrapheme instead of dropping a single
            // char.
            EmojiPanel({ draft += it }, { draft = dropLastGrapheme(draft) })
        }
    }
}

@Composable
fun CommentBar(movieId: String, count: Int, onOpen: () -> Unit) {
    // Nothing is drawn for an empty movie id, or when either the "comment" or the "comment_bar"
    // flag is off.
    if (movieId.isEmpty() || !AppConfig.show("comment") || !AppConfig.show("comment_bar")) return
    val palette = Cinema.colors
    Box(
        Modifier.fillMaxWidth().background(palette.background.copy(alpha = 0.92f)).padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Box(
            Modifier.fillMaxWidth().heightIn(min = 44.dp).clip(RoundedCornerShape(22.dp))
            .background(palette.panel).tap(onOpen), contentAlignment = Alignment.Center
        ) {
            // The count is appended only when positive, so a count of 5 gives the placeholder
            // followed by "  (5)".
            val text = if (count > 0) "${tr("ئىنكاس يېزىڭ…")}  ($count)" else tr("ئىنكاس يېزىڭ…")
            Text(text, color = palette.secondary, fontSize = 10.8.sp, fontWeight = FontWeight.Normal)
        }
    }
}

private fun requestFocus(controller: SoftwareKeyboardController?, focusRequester: FocusRequester) {
    // FocusRequester.requestFocus throws when no focusable node is attached, so a failure is
    // swallowed and the keyboard is still asked to show.
    runCatching { focusRequester.requestFocus() }
    controller?.show()
}

private fun hideKeyboard(focusManager: FocusManager, controller: SoftwareKeyboardController?) {
    focusManager.clearFocus()
    controller?.hide()
}

/**
 * Works on values captured at tap time, so sending and lastSentAt are the caller's snapshot rather
 * than live state.
 */
private fun sendComment(
    draft: String,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    selectedImage: Pair<Uri, ByteArray>?,
    sending: Boolean,
    lastSentAt: Long,
    setSending: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    movieId: String,
    setError: (Boolean) -> Unit,
    onPosted: () -> Unit,
    setDraft: (String) -> Unit,
    setSelectedImage: (Pair<Uri, ByteArray>?) -> Unit,
    setEmojiOpen: (Boolean) -> Unit,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?
) {
    if (!Account.isLoggedIn()) return onLogin()
    // The call is refused while a send is running, while the clock is before lastSentAt, when
    // there is neither text nor image, or when the text exceeds 1000 chars.
    if (sending || System.currentTimeMillis() < lastSentAt || (draft.isEmpty() && selectedImage == null) || draft.length > 1000) return
    // Account.scope is captured now so a result arriving after the account changed can be
    // discarded.
    val requestScope = Account.scope
    // sending is set before launching so a second tap during the request hits the guard above.
    setSending(true)
    setMessage(null)

    scope.launch {
        try {
            val body = mapOf("movie_id" to movieId, "content" to draft)
            val response = if (selectedImage != null) {
                // When an image is attached, the post goes out as an upload with one file part
                // named image, always labelled comment.jpg.
                CommentUpload.post("member/comments", body, listOf(Triple("image", "comment.jpg", selectedImage.second)))
            } else {
                Account.request("member/comments", body)
            }
            val data = JsonValue.obj(response)
            // A response without a positive numeric id, for example a missing id or "0", is turned
            // into a failure and handled by the error branch below.
            if ((JsonValue.text(data["id"]).toLongOrNull() ?: 0L) <= 0L) throw ServiceFailure(0, tr("مۇلازىمېتىر توغرا جاۋاب قايتۇرمىدى."))
            // Ignore the result if the account changed while the request was running
            if (requestScope != Account.scope) return@launch
            setDraft("")
            setSelectedImage(null)
            setEmojiOpen(false)
            hideKeyboard(focusManager, keyboard)
            setError(false)
            // The pending-review text is shown when status is "0" or pending_review is true;
            // otherwise a plain success text is shown.
            setMessage(if (JsonValue.text(data["status"]) == "0" || JsonValue.bool(data["pending_review"])) tr("يوللاندى، تەكشۈرۈشنى كۈتۈڭ.") else tr("يوللاندى."))
            onPosted()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // A failure for an account that is no longer current is dropped without touching the
            // message.
            if (requestScope != Account.scope) return@launch
            setError(true)
            setMessage(commentError(error))
        } finally {
            // Runs on success, failure, a stale-account return and cancellation, so the field and
            // buttons are always re-enabled.
            setSending(false)
        }
    }
}
