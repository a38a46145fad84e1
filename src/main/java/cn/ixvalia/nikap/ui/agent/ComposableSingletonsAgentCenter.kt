/*
 * Keeps seven composable lambdas, each in a private field and returned by a matching internal
 * getter, so every call to a getter hands back the same lambda object the field currently holds.
 * Four of them only call a full agent screen, and one draws a small 13 sp label. The other two
 * read the shared AgentStore.data each time they run and choose their content by whether it is
 * null: the rules lambda shows a logo header over RulesCard or a loading view, and the commission
 * lambda turns the "commissions" entry into a list of RecordRow items.
 */
package cn.ixvalia.nikap.ui.agent

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.ixvalia.nikap.R
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Cinema

// Shared composable lambdas used by the agent center screens.
internal object ComposableSingletonsAgentCenter {
    private var earningsScreen: @Composable () -> Unit = {
        AgentEarningsScreen()
    }

    // Rules page header with logo and title, followed by the rules card.
    private var rulesContent: @Composable () -> Unit = {
        Column(
            modifier = Modifier.padding(vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The null content description makes the logo decorative to accessibility services.
            Image(painterResource(R.drawable.app_logo), null, Modifier.size(84.dp))
            // The app name is a fixed literal drawn in AgentGold.label, not a value read from
            // AgentStore.
            Text(
                "Nikap",
                color = AgentGold.label,
                fontSize = 30.sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Default,
            )
            Text(
                tr("\u0628\u0649\u0644\u0644\u06d5 \u067e\u06c7\u0644 \u062a\u0627\u067e\u0627\u064a\u0644\u0649"),
                color = Cinema.colors.foreground,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        val data = AgentStore.data
        if (data != null) {
            // The header above is drawn either way, so only the part below it waits for
            // AgentStore.data to arrive.
            RulesCard(data)
        } else {
            // This passes true, while the commission list below calls AgentLoading with no
            // argument.
            AgentLoading(true)
        }
    }

    private var moviePickerScreen: @Composable () -> Unit = {
        AgentMoviePickerScreen()
    }

    /**
     * No colour is set here, so the text takes its colour from the surrounding content rather than
     * Cinema.colors.
     */
    private var inviterIdLabel: @Composable () -> Unit = {
        Text(
            tr("\u062a\u06d5\u0643\u0644\u0649\u067e \u0642\u0649\u0644\u063a\u06c7\u0686\u0649\u0646\u0649\u06ad ID \u0633\u0649"),
            fontSize = 13.sp,
        )
    }

    private var rulesScreen: @Composable () -> Unit = {
        AgentRulesScreen()
    }

    private var balanceScreen: @Composable () -> Unit = {
        AgentBalanceScreen()
    }

    // Commission records list, with a loading state and an empty placeholder.
    private var commissionList: @Composable () -> Unit = {
        val data = AgentStore.data
        if (data == null) {
            AgentLoading()
        } else {
            // A null AgentStore.data is handled above, so an empty list here means the data has
            // loaded but has no commissions, and the dim placeholder text is shown instead.
            val list = JsonValue.list(data["commissions"])
            if (list.isEmpty()) {
                Text(
                    tr("\u062a\u06d5\u067e\u0633\u0649\u0644\u0627\u062a \u064a\u0648\u0642"),
                    modifier = Modifier.padding(top = 60.dp),
                    color = Cinema.colors.foreground.copy(alpha = 0.45f),
                    fontSize = 12.sp,
                )
            } else {
                // One RecordRow is drawn per entry, in list order, 8 dp apart.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (item in list) {
                        // Only an exact "vip" selects the premium icon and the first title; any
                        // other kind text takes the movie icon and the second title.
                        val isVip = JsonValue.text(item["kind"]) == "vip"
                        val orderAmount = AgentFormat.fen(item["order_amount_fen"])
                        // listOfNotNull drops whichever part is null, and the remaining parts are
                        // joined with two spaces. With both parts present the subtitle is the
                        // order label, " ¥", the formatted fen value, two spaces, then the date.
                        // With only a date it is the date alone, and with neither it is an empty
                        // string.
                        val subtitle = listOfNotNull(
                            if (orderAmount != null) tr("\u0632\u0627\u0643\u0627\u0632") + " \u00a5" + orderAmount else null,
                            AgentFormat.date(item["credited_at"]),
                        ).joinToString("  ")
                        // The amount text always starts with "+¥" whatever the kind, and both the
                        // icon tint and the amount use AgentGold.green.
                        RecordRow(
                            if (isVip) Icons.Filled.WorkspacePremium else Icons.Filled.Movie,
                            AgentGold.green,
                            if (isVip) {
                                tr("\u0626\u06d5\u0632\u0627\u0644\u0649\u0642 \u0632\u0627\u0643\u0627\u0632\u0649")
                            } else {
                                tr("\u0643\u0649\u0646\u0648 \u0632\u0627\u0643\u0627\u0632\u0649")
                            },
                            subtitle,
                            "+\u00a5" + AgentFormat.amount(item["amount"]),
                            AgentGold.green,
                        )
                    }
                }
            }
        }
    }

    /**
     * Each getter returns its field as it is, without wrapping it and without calling the lambda.
     */
    internal fun getEarningsScreen(): @Composable () -> Unit {
        return earningsScreen
    }

    internal fun getRulesContent(): @Composable () -> Unit {
        return rulesContent
    }

    internal fun getMoviePickerScreen(): @Composable () -> Unit {
        return moviePickerScreen
    }

    internal fun getInviterIdLabel(): @Composable () -> Unit {
        return inviterIdLabel
    }

    internal fun getRulesScreen(): @Composable () -> Unit {
        return rulesScreen
    }

    internal fun getBalanceScreen(): @Composable () -> Unit {
        return balanceScreen
    }

    internal fun getCommissionList(): @Composable () -> Unit {
        return commissionList
    }
}
