/*
 * Keeps two composable lambdas that a lazy list can show as single items. Each lambda is created
 * once when the class loads and is reached through its getter, so every caller gets the same
 * instance. One lambda draws an empty-library state with a filled text-bubble icon and two
 * translated strings. The other draws a login-required state with the auto-mirrored comment icon
 * and one translated string. Each body runs only when the composer asks for it and otherwise skips
 * its group.
 */
package cn.ixvalia.nikap.ui.mycomments;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.CommentKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import cn.ixvalia.nikap.core.L10nKt;
import cn.ixvalia.nikap.ui.NikapIcons;
import cn.ixvalia.nikap.ui.account.AccountCommonKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function3;

public final class ComposableSingletons$MyCommentsScreenKt {

    public static final ComposableSingletons$MyCommentsScreenKt INSTANCE = new ComposableSingletons$MyCommentsScreenKt();

    /**
     * The integer key identifies this lambda's group to the composer and must stay distinct from
     * the other lambda's key.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda_849961023 = (Function3) ComposableLambdaKt.composableLambdaInstance(
        -849961023, false, (Function3<LazyItemScope, Composer, Integer, Unit>) (item, $composer, $changed) -> {
            // Skip recomposition when nothing changed
            if ($composer.shouldExecute(($changed & 0x11) != 16, $changed & 1)) {
                // The fourth argument is passed as null, and the trailing 0 and 8 are handed on
                // unchanged along with the composer.
                AccountCommonKt.LibraryEmptyState(
                    NikapIcons.INSTANCE.getTextBubbleFill(),
                    L10nKt.tr("\u06be\u0627\u0632\u0649\u0631\u0686\u06d5 \u0626\u0649\u0646\u0643\u0627\u0633 \u064a\u0648\u0642"),
                    L10nKt.tr("\u0641\u0649\u0644\u0649\u0645\u0644\u06d5\u0631\u06af\u06d5 \u064a\u0627\u0632\u063a\u0627\u0646 \u0626\u0649\u0646\u0643\u0627\u0633\u0644\u0649\u0631\u0649\u06ad\u0649\u0632 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06c8\u0646\u0649\u062f\u06c7."),
                    null,
                    $composer,
                    0,
                    8
                );
            } else {
                // Skipping leaves the content drawn by the previous run in place.
                $composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * This key differs from the one above, so the two lambdas keep separate groups.
     */
    private static Function3<LazyItemScope, Composer, Integer, Unit> lambda740461341 = (Function3) ComposableLambdaKt.composableLambdaInstance(
        740461341, false, (Function3<LazyItemScope, Composer, Integer, Unit>) (item, $composer, $changed) -> {
            // Skip recomposition when nothing changed
            if ($composer.shouldExecute(($changed & 0x11) != 16, $changed & 1)) {
                AccountCommonKt.LoginRequiredState(
                    CommentKt.getComment(Icons.AutoMirrored.Filled.INSTANCE),
                    L10nKt.tr("\u0643\u0649\u0631\u06af\u06d5\u0646\u062f\u0649\u0646 \u0643\u06d0\u064a\u0649\u0646 \u064a\u0627\u0632\u063a\u0627\u0646 \u0626\u0649\u0646\u0643\u0627\u0633\u0644\u0649\u0631\u0649\u06ad\u0649\u0632\u0646\u0649 \u0628\u06c7 \u064a\u06d5\u0631\u062f\u06d5 \u0643\u06c6\u0631\u06d5\u0644\u06d5\u064a\u0633\u0649\u0632."),
                    $composer,
                    0
                );
            } else {
                $composer.skipToGroupEnd();
            }
            return Unit.INSTANCE;
        }
    );

    /**
     * The private constructor leaves INSTANCE as the only instance.
     */
    private ComposableSingletons$MyCommentsScreenKt() {
    }

    /**
     * Returns the same stored lambda on every call rather than building a new one.
     */
    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$_849961023$NikapKotlin_app_release() {
        return lambda_849961023;
    }

    public final Function3<LazyItemScope, Composer, Integer, Unit> getLambda$740461341$NikapKotlin_app_release() {
        return lambda740461341;
    }
}
