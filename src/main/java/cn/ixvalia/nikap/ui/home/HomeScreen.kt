/*
 * Builds home-screen pieces with Compose. Helpers map a section id to a language and an item
 * count, and a fetch turns a catalog/lists response into movies. The rest are UI blocks: sections,
 * the end note, the top bar, the side drawer, the search capsules, a check-in button with a drawn
 * calendar date, and a glass category strip. Navigation goes through Nav: screens are pushed, and
 * the drawer, login and search are opened there. The drawer shows only while Nav.drawerOpen is set
 * and clears it on any tap. Several controls appear only when AppConfig.show reports their flag as
 * on, checked on each composition.
 */
package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.core.AppConfig
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Movie
import cn.ixvalia.nikap.core.MovieApi
import cn.ixvalia.nikap.core.MovieFeed
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema
import cn.ixvalia.nikap.ui.CinemaColors
import cn.ixvalia.nikap.ui.HomeSectionHeader
import cn.ixvalia.nikap.ui.IosText
import cn.ixvalia.nikap.ui.LiquidGlass
import cn.ixvalia.nikap.ui.Ltr
import cn.ixvalia.nikap.ui.MovieGridRows
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.NikapIcons
import cn.ixvalia.nikap.ui.iosGlass
import cn.ixvalia.nikap.ui.systemSecondary
import cn.ixvalia.nikap.ui.tap
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * Takes the first matching branch: "kino" and "recommend" give HomeTab.kino, "karton" gives the
 * caller's cartoonLang, and any other id, including an empty one, gives HomeTab.series. For
 * example, sectionLang("update", x) yields HomeTab.series whatever x is.
 */
internal fun sectionLang(id: String, cartoonLang: String): String = when (id) {
    "kino", "recommend" -> HomeTab.kino  // 电影(kino) 与推荐(recommend) 使用电影语言
    "karton" -> cartoonLang   // 卡通：当前 剧集/卡通 切换
    else -> HomeTab.series     // 其余分区使用剧集语言
}

/**
 * Gives the item count for a section: "update" gets 9 and every other id gets 6.
 */
internal fun sectionLimit(id: String): Int = when (id) {
    "update" -> 9
    else -> 6
}

// ── 后端取数 ──────────────────────────────────────────────────

/**
 * 按 [params] 拉取 catalog/lists 第一页的 [count] 部电影；任何出错都返回 null。
 */
internal suspend fun fetch(params: Map<String, String>, count: Int): List<Movie>? =
    runCatching {
        // Map plus lets the right-hand map win on a key clash, so any page or page_size the caller
        // puts in params is replaced, and the first page is always requested; count 9 sends
        // page_size "9". An exception from the request or from parsing ends in null, so callers
        // see failure as null rather than as an empty list.
        val data = MovieApi.request(
            "catalog/lists",
            params + mapOf("page" to "1", "page_size" to count.toString())
        )
        val o = JsonValue.obj(data)                           // 路由收束：items→data→顶层原值
        JsonValue.movies(o["items"] ?: o["data"] ?: data)
    }.getOrNull()

// ── 分区段落 ──────────────────────────────────────────────────

/** 电影分区段落：分区名 + 网格，点分区名推入按语言/类型筛选的 BrowseScreen。 */
@Composable
internal fun CategorySection(title: String, movies: List<Movie>, limit: Int, lang: String, genre: String) {
    Column(
        modifier = Modifier.padding(horizontal = 12.dp).padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The lambda is remembered per lang and genre, so the header gets the same instance until
        // either changes. An empty genre leaves out mov_cate; for example, lang "a" with genre ""
        // opens BrowseScreen with only {mov_lang=a}.
        val onMore = remember(lang, genre) { {
            Nav.push { BrowseScreen(mapOf("mov_lang" to lang) + (if (genre.isNotEmpty()) mapOf("mov_cate" to genre) else emptyMap())) }
        } }
        HomeSectionHeader(title, onViewAll = onMore)
        // At most limit movies are shown, fewer if the list is shorter, and none when limit is 0.
        MovieGridRows(movies.take(limit), horizontalSpacing = 6.dp, verticalSpacing = 12.dp)
    }
}

/** 尾部说明 */
@Composable
fun EndNote() {
    // A full-width, centred caption line with vertical padding, placed after the home content.
    Text(
        tr("تۈگىدى"),
        modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp),
        color = systemSecondary, fontSize = IosText.caption,
        textAlign = TextAlign.Center,
    )
}

// ── 公共控件 ──────────────────────────────────────────────────

/** 顶部标题：左 ≡ 抽屉、右 签到（checkin 开关）+ 👤 登录
 *  Ltr：整排固定从左到右排列，不随 RTL 镜像。 */
@Composable
fun HomeTopBar() = Ltr(homeTopBarContent)

/**
 * The bar content is held as a top-level composable lambda so HomeTopBar can hand it to Ltr. The
 * local Circle wraps any content in a 42dp circular Surface tinted with the glass colour.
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
        // Only the ≡ glyph carries the click, not the whole circle; the top padding moves the
        // glyph down inside the circle.
        Circle { Text("≡", fontSize = 24.sp, color = Cinema.colors.text,
            modifier = Modifier.padding(top = 6.dp).clickable { Nav.openDrawer() }) }
        Text("NIKAP", style = MaterialTheme.typography.headlineMedium,
            color = Cinema.colors.accent, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the checkin flag is off, the login circle stands alone at the right end.
            if (AppConfig.show("checkin")) CheckInButton()
            Circle { IconButton(onClick = { Nav.openLogin() }, modifier = Modifier.fillMaxSize()) {
                Icon(Icons.Default.Person, "登录", tint = Cinema.colors.text, modifier = Modifier.size(24.dp))
            } }
        }
    }
}

/**
 * Side drawer opened by the ≡ of [HomeTopBar] (Nav.openDrawer): the search and the list pages of
 * the home shortcuts, behind the same server flags. A tap on the scrim or an entry closes it.
 */
@Composable
fun HomeDrawer() {
    // Returning here emits nothing, so the scrim and the panel exist only while Nav.drawerOpen is
    // true.
    if (!Nav.drawerOpen) return
    val colors = Cinema.colors
    // The list is rebuilt on each composition. The search entry is always first, and each other
    // entry is added in this fixed order only when its AppConfig flag is on.
    val entries = buildList<Pair<String, () -> Unit>> {
        add(tr("\u0626\u0649\u0632\u062f\u06d5\u0634") to { Nav.openSearch("") })
        if (AppConfig.show("home_all")) add(tr("بارلىق") to { Nav.push(browseScreenLambda) })
        if (AppConfig.show("home_today")) add(tr("بۈگۈن") to { Nav.push(todayUpdatesLambda) })
        if (AppConfig.show("collections")) add(tr("توپلام") to { Nav.push(collectionListScreenLambda) })
        if (AppConfig.show("home_actors")) add(tr("ئارتىس") to { Nav.push(actorListLambda) })
        if (AppConfig.show("home_free")) add(tr("ھەقسىز") to { Nav.push(freeMovieListLambda) })
    }
    // A tap on the dimmed full-screen scrim clears Nav.drawerOpen, which removes the whole drawer
    // on the next composition.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).tap { Nav.drawerOpen = false }) {
        Column(
            Modifier.fillMaxHeight().width(260.dp).background(colors.panel).tap {}.padding(top = 56.dp),
        ) {
            Text("NIKAP", Modifier.padding(horizontal = 20.dp, vertical = 12.dp), style = MaterialTheme.typography.headlineMedium,
                color = colors.accent, fontWeight = FontWeight.Bold)
            // Each entry first closes the drawer and then runs its action, so the pushed screen
            // opens with the drawer flag already cleared.
            entries.forEach { (title, open) ->
                Text(title, Modifier.fillMaxWidth().tap { Nav.drawerOpen = false; open() }.padding(horizontal = 20.dp, vertical = 14.dp),
                    color = colors.foreground, fontSize = IosText.body, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 顶部胶囊：🔍+tr(占位)，点击调用 onClick
 *  Ltr：🔍 固定在胶囊左端，不随 RTL 镜像。 */
@Composable
fun SearchCapsule(modifier: Modifier = Modifier, height: Dp = 42.dp, onClick: () -> Unit) {
    // The colours are read here, in composable scope, and passed into the shared lambda as an
    // argument.
    val cin = Cinema.colors
    Ltr { searchCapsuleContent(modifier, height, onClick, cin) }
}

/**
 * Wrapped in Ltr, the row always runs glyph, spacer, placeholder from left to right; the whole
 * pill is clickable and clipped to a circle shape.
 */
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

/**
 * A private overload, told apart from the public one by its parameters. Here the box is glass via
 * iosGlass, the label is centred across the full width, and the icon is pinned to the start edge.
 */
@Composable
private fun SearchCapsule(modifier: Modifier, barHeight: Dp, onSearch: () -> Unit, c: CinemaColors) {
    Box(
        modifier.fillMaxWidth().height(barHeight).iosGlass(CircleShape, interactive = true).tap(onSearch)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            tr("ئىزدەش"),
            color = c.foreground,
            fontSize = IosText.subheadline,
            maxLines = 1,
        )
        // The icon is declared after the text in the Box, so it is drawn over the same area at the
        // start edge while the label stays centred.
        Icon(
            NikapIcons.magnifyingglass,
            contentDescription = null,
            tint = c.foreground,
            modifier = Modifier.align(Alignment.CenterStart).size(17.dp),
        )
    }
}

// Check-in button: a calendar icon showing today's date above a short label.
@Composable
fun CheckInButton() {
    // The slot is 68dp wide and 42dp tall, the same height as the top-bar circles it sits beside.
    // Tapping anywhere in it pushes the check-in screen.
    val slotW = 68.dp
    Column(
        modifier = Modifier.width(slotW).height(42.dp).tap { Nav.push(checkInScreenLambda) },
        verticalArrangement = Arrangement.spacedBy(1.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CalendarDayIcon(Cinema.colors.foreground)
        Text(
            tr("يوقلىما"),
            color = Cinema.colors.foreground,
            fontSize = IosText.caption2,
            lineHeight = 11.sp,
            maxLines = 1,
        )
    }
}

// Current day of month, re-read every minute so the date rolls over after midnight.
@Composable
internal fun todayNumber(): Int {
    // The day is read synchronously first, so the first frame already shows the current date
    // before any polling runs.
    val initial = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
    // produceState starts the loop when the call enters composition and cancels it when it leaves.
    // The day is re-read at most once a minute, so a change after midnight appears up to 60
    // seconds late. Writing an unchanged day does not trigger recomposition.
    val shownDay = produceState(initial) {
        while (true) {
            kotlinx.coroutines.delay(60_000)
            value = Calendar.getInstance().get(Calendar.DAY_OF_MONTH)
        }
    }
    return shownDay.value
}

@Composable
fun CalendarDayIcon(color: androidx.compose.ui.graphics.Color, size: Dp = 22.dp) {
    // Each CalendarDayIcon call runs its own polling loop through todayNumber.
    val day = todayNumber()
    val textMeasurer = rememberTextMeasurer()
    Canvas(Modifier.size(size)) {
        // Coordinates are laid out on a 104×104 grid and scaled to the canvas.
        val sc = this.size.width / 104f
        fun p(x: Float, y: Float) = Offset(x * sc, y * sc)
        // Header band and page outline.
        drawRect(color = color, topLeft = p(19.5f, 18.5f), size = Size(65f * sc, 18.5f * sc))
        // The outline runs from 6.5 to 93 grid units vertically and is drawn after the filled band
        // at 18.5–37, so the band sits inside it.
        drawRect(color = color, topLeft = p(19.5f, 6.5f), size = Size(65f * sc, 86.5f * sc),
            style = Stroke(width = 0.85f * sc))
        // The text measurer ignores canvas scaling, so the font size is scaled by hand.
        val dayLayout = textMeasurer.measure(
            text = day.toString(),
            style = TextStyle(
                fontSize = (21.5f * sc).toSp(),
                color = color,
                fontWeight = FontWeight.Medium,
            ),
        )
        // Day number centred in the page body below the header.
        drawText(
            dayLayout,
            topLeft = Offset(52f * sc - dayLayout.size.width / 2f, 65f * sc - dayLayout.size.height / 2f),
        )
    }
}

/**
 * Draws a date icon in dp units rather than grid units: a stroked rounded square, a filled top
 * tab, and the day number below the tab.
 */
private fun DrawScope.calendarDayIcon(color: Color, measurer: TextMeasurer, day: Int) {
    // 日历底座：圆角方框，只描边
    val corner = 5.dp.toPx()
    val stroke = 1.6.dp.toPx()
    // The rectangle is inset by half the stroke and the radius is reduced by the same amount. This
    // keeps the stroke's outer edge on the canvas bounds with an outer corner radius equal to
    // corner.
    drawRoundRect(
        color = color,
        topLeft = Offset(stroke / 2f, stroke / 2f),
        size = Size(size.width - stroke, size.height - stroke),
        cornerRadius = CornerRadius(corner - stroke / 2f),
        style = Stroke(width = stroke),
    )
    val tab = 6.dp.toPx() // 标签高度（顶部内嵌区高度）
    // 标签：实心上半部，上沿两角为圆弧
    val tabPath = androidx.compose.ui.graphics.Path().apply {
        val w = size.width
        moveTo(0f, tab)
        lineTo(0f, corner)
        arcTo(Rect(0f, 0f, corner * 2, corner * 2), 180f, 90f, false)
        lineTo(w - corner, 0f)
        arcTo(Rect(w - corner * 2, 0f, w, corner * 2), 270f, 90f, false)
        lineTo(w, tab)
        close()
    }
    drawPath(tabPath, color)
    // 日期数字与描边同色，在顶部 7dp 以下的区域内居中，再上移 1dp
    val text = day.toString()
    val measured = measurer.measure(
        text = text,
        style = TextStyle(color = color, fontSize = 12.sp, fontWeight = FontWeight.Black, fontFamily = FontFamily.Default),
    )
    val tx = (size.width - measured.size.width) / 2f
    // For example, with a 22dp canvas and 14dp text: ty = 7 + (22 − 7 − 14)/2 − 1 = 6.5dp, with tx
    // centring horizontally.
    val ty = 7.dp.toPx() + (size.height - 7.dp.toPx() - measured.size.height) / 2f - 1.dp.toPx()
    drawText(measured, topLeft = Offset(tx, ty))
}

/**
 * 玻璃分类条：整条一块玻璃胶囊。分类 >4 且未 fitAll 时整条可横向滑动，否则等宽分段铺满容器。
 */
@Composable
fun HomeGlassCategories(
    titles: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** 强制等宽分段铺满容器：>4 也不横滑。 */
    fitAll: Boolean = false,
    /** 紧凑模式。 */
    compact: Boolean = false,
) {
    val colors = Cinema.colors
    // All three colours depend only on colors.dark, and each branch picks its own fixed pair.
    val selectedText = Color(if (colors.dark) 0xFF1BACFF else 0xFF007DF4)
    val unselectedText = Color(if (colors.dark) 0xFFF3F3F3 else 0xFF191919)
    val selectedFill = Color(if (colors.dark) 0xFF353535 else 0xFFE8E8E8)

    // The scrolling strip is used only when there are more than four titles and fitAll is false.
    // Five titles scroll by default but fall through to equal slots when fitAll is true; compact
    // plays no part here.
    if (titles.size > 4 && !fitAll) {
        // >4：整条可横向滑动，高度固定 44dp。
        val scroll = rememberScrollState()
        Box(
            modifier
                .fillMaxWidth()
                .height(44.dp)
                .iosGlass(CircleShape, highlight = true),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                Modifier
                    .fillMaxHeight()
                    .horizontalScroll(scroll)
                    .padding(4.dp),
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                titles.forEachIndexed { i, t ->
                    val sel = i == selected
                    // A selected pill gets a translucent black fill in dark mode or translucent
                    // white in light mode. These differ from the selectedFill used by the
                    // equal-width layout.
                    val fill = when {
                        sel && colors.dark -> Color.Black.copy(alpha = 0.32f)
                        sel -> Color.White.copy(alpha = 0.75f)
                        else -> Color.Transparent
                    }
                    // Tapping the already selected title does nothing, so onSelect fires only with
                    // a different index.
                    Text(
                        t,
                        modifier = Modifier
                            .height(36.dp)
                            .clip(CircleShape)
                            .background(fill)
                            .then(
                                if (sel) Modifier.border(
                                    0.6.dp,
                                    colors.ink.copy(alpha = 0.08f),
                                    CircleShape,
                                )
                                else Modifier,
                            )
                            .tap { if (!sel) onSelect(i) }
                            .padding(horizontal = 14.dp)
                            .wrapCenter(),
                        color = if (sel) selectedText else unselectedText,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
        // Returning here ends the composable, so the equal-width layout is not emitted as well.
        return
    }

    // 等宽铺满：fitAll 时更高
    val catHeight = if (fitAll) 48.dp else 37.dp
    // Padding is chosen by the first matching case: compact wins, then non-fitAll, then the title
    // count. For example, fitAll with three titles and not compact gives 18.471dp on each side.
    val catPadding = when {
        compact -> 14.5f
        !fitAll -> 14.1f
        titles.size <= 2 -> 14.934f
        titles.size <= 4 -> 18.471f
        else -> maxOf(18f, 136.3f / titles.size) * 0.6f
    }
    // 非紧凑且分类 >4（只在 fitAll 时走到这里）：分段较挤
    val crowded = !compact && titles.size > 4
    BoxWithConstraints(
        modifier
            .fillMaxWidth()
            .height(catHeight)
            .iosGlass(CircleShape, highlight = true),
        propagateMinConstraints = false,
    ) {
        // 单段宽 = 容器内宽 / 分类数
        val slotDp = (maxWidth - 8.dp) / titles.size.coerceAtLeast(1)
        Row(
            Modifier.fillMaxSize().padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            titles.forEachIndexed { i, t ->
                val sel = i == selected
                // Slot height is catHeight minus the row padding, so 48dp becomes 40dp with fitAll
                // and 37dp becomes 29dp without.
                Box(
                    Modifier
                        .width(slotDp)
                        .height(catHeight - 8.dp)
                        .clip(CircleShape)
                        .background(if (sel) selectedFill else Color.Transparent)
                        .then(
                            if (sel) Modifier.border(0.6.dp, colors.ink.copy(alpha = 0.08f), CircleShape)
                            else Modifier,
                        )
                        .tap { if (!sel) onSelect(i) }
                        .padding(horizontal = if (crowded) 0.dp else catPadding.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Labels are 13sp in compact mode and 14sp otherwise, kept to a single
                    // unwrapped line and centred in their slot.
                    Text(
                        t,
                        color = if (sel) selectedText else unselectedText,
                        fontSize = if (compact) 13.sp else 14.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
