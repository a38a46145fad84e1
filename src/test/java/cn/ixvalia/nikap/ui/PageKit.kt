package cn.ixvalia.nikap.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import cn.ixvalia.nikap.AppTest
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject
import stubs.StubServer

// Helpers of the home, list-page, check-in and search tests.

/** The replacement server's requests so far, query decoded. */
fun requests(): List<String> = StubServer.get().requestLog().map { URLDecoder.decode(it, "UTF-8") }

/** Titles of the movies the replacement server answers to `v5/<path>` or `h5api/<path>` with [params], as the app is answered. */
fun titles(path: String, vararg params: Pair<String, String>): List<String> {
    val query = params.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }
    val root = if (path.startsWith("h5api/")) "https://cc.movies.example/" else "https://cc.movies.example/v5/"
    val data = JSONObject(URL("$root$path?$query").readText()).get("data")
    val rows = if (data is JSONObject) data.optJSONArray("items") ?: data.getJSONArray("data") else data as JSONArray
    return (0 until rows.length()).map { rows.getJSONObject(it).getString("title") }
}

/** Every title of the catalogue. */
fun allTitles(): Set<String> = titles("catalog/lists", "page_size" to "100").toSet()

fun AppTest.allNodes(): List<SemanticsNode> =
    compose.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true).fetchSemanticsNodes()

/** The semantics nodes of the pushed page on top: those after the tab bar's last label, in tree order. */
fun AppTest.pageNodes(): List<SemanticsNode> {
    val nodes = allNodes()
    return nodes.drop(nodes.indexOfLast { text(it) == "مېنىڭ" } + 1)
}

fun text(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: ""

fun AppTest.pageTexts() = pageNodes().map(::text)

/** The movie titles the page on top shows. */
fun AppTest.pageTitles(all: Set<String>) = pageTexts().filter { it in all }.toSet()

/** Back from the pushed page to the tabs. */
fun AppTest.leave() {
    back()
    await("back home") { Nav.stack.isEmpty() }
}

/** Taps the last node showing [text]: on a pushed page, the page's own. */
fun AppTest.tapLast(text: String) = compose.onAllNodesWithText(text, useUnmergedTree = true).onLast().performClick()

/**
 * Taps, in the row of [anchor] on the page on top (home when none is pushed), the node showing [label],
 * or with a null label the clickable icon there that shows no text.
 */
fun AppTest.tapInRow(anchor: String, label: String?) {
    val nodes = if (Nav.stack.isEmpty()) allNodes() else pageNodes()
    val row = nodes.last { text(it) == anchor }.boundsInRoot
    val hit = nodes.last { n ->
        n.boundsInRoot.center.y in row.top..row.bottom && if (label != null) text(n) == label
        else n.config.contains(SemanticsActions.OnClick) && text(n).isEmpty() && n.children.all { text(it).isEmpty() }
    }
    compose.onNode(SemanticsMatcher("node ${hit.id}") { it.id == hit.id }, useUnmergedTree = true).performClick()
}
