/*
 * Maps a failure to display text, with a dedicated message for status 503 and errorText otherwise.
 */
package cn.ixvalia.nikap.ui.comments

import cn.ixvalia.nikap.core.ServiceFailure
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.account.errorText

fun commentError(error: Throwable): String =
    if (error is ServiceFailure && error.status == 503) tr("ئىنكاس ئالاقە مۇلازىمىتى ھازىرچە ئىشلىمەيدۇ، كېيىن قايتا سىناڭ.")
    else errorText(error)
