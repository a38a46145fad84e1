package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LiquidGlass
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.systemSecondary

// ── 后端取数 ──────────────────────────────────────────────────

/**
 * 按 [params] 拉取 catalog/lists 第一页的 [count] 部电影；任何出错都返回 null。
 */
private suspend fun fetch(params: Map<String, String>, count: Int): List<Movie>? =
    runCatching {
        // The page keys are added after params, so they override any "page" or "page_size" already
        // in params, because the right side wins in a map plus. Only the first page is ever
        // requested.
        val data = MovieApi.request(
            "catalog/lists",
            params + mapOf("page" to "1", "page_size" to count.toString())
        )
        val o = JsonValue.obj(data)                           // 路由收束：items→data→顶层原值
        // Prefers "items", then "data", and otherwise passes the whole response, so both a wrapped
        // list and a bare list parse. Any failure here or in the request becomes null through
        // runCatching.
        JsonValue.movies(o["items"] ?: o["data"] ?: data)
    }.getOrNull()

// ── 分区段落 ──────────────────────────────────────────────────

/** 电影分区段落：分区名 + 网格，点分区名推入按语言/类型筛选的 BrowseScreen。 */
@Composable
private fun CategorySection(title: String, movies: List<Movie>, limit: Int, lang: String, genre: String) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keyed on lang and genre, so the click lambda is rebuilt only when the filter changes. An
        // empty genre leaves out "mov_cate", so BrowseScreen filters by language alone.
        val onMore = remember(lang, genre) { {
            Nav.push { BrowseScreen(mapOf("mov_lang" to lang) + (if (genre.isNotEmpty()) mapOf("mov_cate" to genre) else emptyMap())) }
        } }
        HomeSectionHeader(title, onViewAll = onMore)
        // take shows at most limit items and accepts a limit larger than the list, but a negative
        // limit throws IllegalArgumentException.
        MovieGridRows(movies.take(limit), horizontalSpacing = 6.dp, verticalSpacing = 12.dp)
    }
}

/** 尾部说明 */
@Composable
fun EndNote() {
    Text(
        tr("تۈگىدى"),
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        color = systemSecondary, fontSize = IosText.caption,
        textAlign = TextAlign.Center,
    )
}

// ── 公共控件 ──────────────────────────────────────────────────

/** 顶部标题：左 ≡ 抽屉、右 👤 登录
 *  Ltr：整排固定从左到右排列，不随 RTL 镜像。 */
@Composable
fun HomeTopBar() = Ltr(homeTopBarContent)

/**
 * Kept as one stored lambda, so Ltr gets the same instance on every recomposition.
 */
private val homeTopBarContent: @Composable () -> Unit = @Composable {
    @Composable
    fun Circle(content: @Composable () -> Unit) {
        Surface(modifier = Modifier.size(42.dp), shape = CircleShape, color = LiquidGlass.color) { content() }
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,   // 👤 最右
    ) {
        // Only the glyph is clickable, not the whole circle, unlike the login IconButton, which
        // fills its circle. The top padding shifts the glyph downward.
        Circle { Text("≡", fontSize = 24.sp, color = Cinema.colors.text,
            modifier = Modifier.padding(top = 6.dp).clickable { Nav.openDrawer() }) }
        Text("NIKAP", style = MaterialTheme.typography.headlineMedium,
            color = Cinema.colors.accent, fontWeight = FontWeight.Bold)
        Circle { IconButton(onClick = { Nav.push { LoginScreen() } }, modifier = Modifier.fillMaxSize()) {
            Icon(Icons.Default.Person, "登录", tint = Cinema.colors.text, modifier = Modifier.size(24.dp))
        } }
    }
}

/** 顶部胶囊：🔍+tr(占位)，点击调用 onClick
 *  Ltr：🔍 固定在胶囊左端，不随 RTL 镜像。 */
@Composable
fun SearchCapsule(modifier: Modifier = Modifier, height: Dp = 42.dp, onClick: () -> Unit) {
    val cin = Cinema.colors
    Ltr { searchCapsuleContent(modifier, height, onClick, cin) }
}

private val searchCapsuleContent: @Composable (
    Modifier, Dp, () -> Unit, CinemaColors,
) -> Unit = @Composable { modifier, height, onClick, cin ->
    Row(
        modifier = modifier.height(height).clip(CircleShape).background(LiquidGlass.color)
            .clickable { onClick() }.padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
    ) {
        Text("🔍", fontSize = 14.sp)
        Text(" ", fontSize = IosText.body)   // 图标与占位文之间的间距
        Text(tr("快速搜索"), color = cin.subtle, style = MaterialTheme.typography.bodySmall)
    }
}
