/*
 * Declares `Route`, pages addressed by what they show, and `UserProfilePage`, which fetches a
 * member's public record and shows the avatar and nickname under a top bar that has only a back
 * button. The page keeps three pieces of state: the fetched map, an error message and a retry
 * counter. Its effect runs again whenever `id` or `retry` changes, and `LoadingState` turns these
 * three values into a spinner, an error or nothing.
 */
package cn.ixvalia.nikap.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.AccountAvatar
import cn.ixvalia.nikap.ui.account.errorText
import kotlinx.coroutines.CancellationException

/** Pages opened by what they show rather than by a composable. */
sealed class Route {
    /** A member's public page. */
    data class UserProfile(val id: String) : Route()
}

/** A member's public page: avatar and name from `public/users/<id>`. */
@Composable
internal fun UserProfilePage(id: String) {
    // Keyed by `id`, so opening another member drops the old record rather than showing it while
    // the new one loads.
    var user by remember(id) { mutableStateOf<Map<String, Any?>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var retry by remember { mutableIntStateOf(0) }
    LaunchedEffect(id, retry) {
        // Clearing the error first lets the spinner show again during a retry, because the loading
        // flag below is true only while both `user` and `error` are null.
        error = null
        // Cancellation is rethrown, so leaving the page or changing `id` ends the request without
        // showing an error.
        try { user = JsonValue.obj(Account.request("public/users/$id")) } catch (e: CancellationException) { throw e } catch (e: Exception) { error = errorText(e) }
    }
    Column(Modifier.fillMaxSize()) {
        PageTopBar("")
        Column(Modifier.fillMaxWidth().padding(24.dp), Arrangement.spacedBy(12.dp), Alignment.CenterHorizontally) {
            user?.let {
                AccountAvatar(JsonValue.text(it["avatar_url"]), 88.dp)
                Text(JsonValue.text(it["nickname"]).ifEmpty { tr("ئابونت") }, color = Cinema.colors.foreground, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            }
            // Suppose the request fails: `user` stays null and `error` is set, so the full-size
            // error block and its retry link appear. Tapping retry bumps `retry`, which restarts
            // the effect above.
            LoadingState(user == null && error == null, error, user == null) { retry++ }
        }
    }
}
