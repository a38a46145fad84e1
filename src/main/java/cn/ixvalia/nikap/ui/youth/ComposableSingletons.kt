/*
 * Holds the composable lambdas used by the youth lock dialog as fields created once. Callers
 * therefore pass the same function instances on every recomposition instead of making new ones.
 * Four of the lambdas pass a fixed escaped string through tr and show the result in Text. The
 * other one shows YouthModeScreen. Two of them have a RowScope receiver, so they fit slots that
 * expect row-scoped content.
 */
package cn.ixvalia.nikap.ui.youth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.profile.YouthModeScreen

object ComposableSingletons {
    // YouthLock 对话框用到的可组合 lambda 单例
    object YouthLockKt {
        /**
         * Unlike the other fields, this one shows the whole YouthModeScreen, not a line of text.
         */
        internal val youthModeScreen: @Composable () -> Unit = {
            YouthModeScreen()
        }
        internal val youthLockWarning: @Composable () -> Unit = {
            Text(
                tr("\u0642\u06c7\u0631\u0627\u0645\u0649\u063a\u0627 \u064a\u06d5\u062a\u0645\u0649\u06af\u06d5\u0646\u0644\u06d5\u0631\u0646\u0649 \u0642\u0648\u063a\u062f\u0627\u0634 \u0626\u06c8\u0686\u06c8\u0646 \u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649 \u062a\u06d5\u0645\u0649\u0646\u0644\u06d5\u064a\u0645\u0649\u0632. \u0626\u0627\u0686\u0642\u0627\u0646\u062f\u0649\u0646 \u0643\u06d0\u064a\u0649\u0646 \u067e\u06d5\u0642\u06d5\u062a \u0645\u0627\u0633 \u0645\u06d5\u0632\u0645\u06c7\u0646\u0644\u0627\u0631\u0644\u0627 \u0643\u06c6\u0631\u0633\u0649\u062a\u0649\u0644\u0649\u062f\u06c7 \u06cb\u06d5 \u0626\u0649\u0634\u0644\u0649\u062a\u0649\u0634 \u06cb\u0627\u0642\u062a\u0649 \u0686\u06d5\u0643\u0644\u0649\u0646\u0649\u062f\u06c7. \u00ab\u0645\u06d0\u0646\u0649\u06ad \u2190 \u062a\u06d5\u06ad\u0634\u06d5\u0643\u00bb \u062a\u0649\u0646\u0645\u06c7 \u0626\u0627\u0686\u0627\u0644\u0627\u064a\u0633\u0649\u0632."),
            )
        }
        /**
         * The RowScope receiver is not used in the body. It only lets this lambda go where a
         * RowScope content slot is required.
         */
        internal val openYouthModeLabel: @Composable RowScope.() -> Unit = {
            Text(
                tr("\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649\u0646\u0649 \u0626\u06d0\u0686\u0649\u0634"),
            )
        }
        /**
         * This has the same RowScope shape as openYouthModeLabel and shows a single translated
         * word.
         */
        internal val understoodLabel: @Composable RowScope.() -> Unit = {
            Text(
                tr("\u0628\u0649\u0644\u062f\u0649\u0645"),
            )
        }
        internal val youthLockTitle: @Composable () -> Unit = {
            Text(
                tr("\u0626\u06c6\u0633\u0645\u06c8\u0631\u0644\u06d5\u0631 \u06be\u0627\u0644\u0649\u062a\u0649"),
            )
        }
    }
}
