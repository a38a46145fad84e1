/*
 * Keeps the settings screens' composable lambdas as single values on one object, so every use
 * shares the same instance. The page lambdas are destinations handed to Nav.push. generalRows
 * refers to languagePage and accountPage, so those must stay on this object. The logout labels
 * take a RowScope receiver so they can fill row-scoped slots.
 */
package cn.ixvalia.nikap.ui.profile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DarkMode
import androidx.compose.material.icons.outlined.HourglassEmpty
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.L10n
import cn.ixvalia.nikap.core.tr
import cn.ixvalia.nikap.ui.Nav
import cn.ixvalia.nikap.ui.account.AccountScreen
import cn.ixvalia.nikap.ui.account.SystemRed

internal object `ComposableSingletons$SettingsScreenKt` {

	internal val languagePage: @Composable () -> Unit = {
		LanguageScreen()
	}

	internal val accountPage: @Composable () -> Unit = {
		AccountScreen()
	}

	internal val youthModePage: @Composable () -> Unit = {
		YouthModeScreen()
	}

	/**
	 * One LegalPage serves both legal entries; only its Boolean argument tells this one apart from
	 * privacyPolicyPage.
	 */
	internal val userAgreementPage: @Composable () -> Unit = {
		LegalPage(true)
	}

	internal val privacyPolicyPage: @Composable () -> Unit = {
		LegalPage(false)
	}

	internal val logoutTitle: @Composable () -> Unit = {
		Text(tr("چېكىنەمسىز؟"))
	}

	/**
	 * The confirm label is tinted SystemRed; the cancel label below keeps the default text colour.
	 */
	internal val logoutConfirmLabel: @Composable RowScope.() -> Unit = {
		Text(
			text = tr("چېكىنىش"),
			color = SystemRed,
		)
	}

	internal val logoutCancelLabel: @Composable RowScope.() -> Unit = {
		Text(tr("ۋاز كېچىش"))
	}

	/**
	 * Three rows separated by dividers. The language row shows the current language's native name
	 * and the version row is fixed text with no click action and no chevron.
	 */
	internal val generalRows: @Composable () -> Unit = {
		SettingsRow(
			tr("تىل"),
			L10n.language.nativeName,
			onClick = { Nav.push(languagePage) },
		)
		SettingsDivider()
		SettingsRow(tr("نەشرى"), "1.0.0", showChevron = false)
		SettingsDivider()
		// Signed-in users see their account page; everyone else is sent to login.
		SettingsRow(tr("ھېسابات ھەققىدە"), onClick = {
			if (Account.isLoggedIn()) {
				Nav.push(accountPage)
			} else {
				// openLogin holds a function value, so it is called through invoke rather than
				// pushed as a page.
				Nav.openLogin.invoke()
			}
		})
	}

	/**
	 * Four icon-and-text rows, 14dp apart, inside 18dp of padding.
	 */
	internal val youthRules: @Composable () -> Unit = {
		Column(
			modifier = Modifier.padding(18.dp),
			verticalArrangement = Arrangement.spacedBy(14.dp),
			horizontalAlignment = Alignment.Start,
		) {
			YouthRow(
				Icons.Outlined.PlayCircle,
				tr("پەقەت قۇرامىغا يەتمىگەنلەر كۆرۈشكە ماس كېلىدىغان كارتون فىلىملەرلا كۆرسىتىلىدۇ"),
			)
			YouthRow(
				Icons.Outlined.HourglassEmpty,
				tr("ھەر كۈنى ئەڭ كۆپ {0} مىنۇت ئىشلەتكىلى بولىدۇ", 40),
			)
			// The trailing arguments fill the placeholders in order: 22 goes to {0} and 6 to {1}.
			YouthRow(
				Icons.Outlined.DarkMode,
				tr("كەچ سائەت {0}:00 دىن ئەتىگەن {1}:00 گىچە ئىشلەتكىلى بولمايدۇ", 22, 6),
			)
			YouthRow(
				Icons.Outlined.Lock,
				tr("تاقاش ياكى ۋاقىت ئۇزارتىش ئۈچۈن ۋەسىي پارولى كېرەك"),
			)
		}
	}
}
