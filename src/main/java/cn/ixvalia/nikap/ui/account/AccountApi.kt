package cn.ixvalia.nikap.ui.account

import cn.ixvalia.nikap.core.Account
import cn.ixvalia.nikap.core.JsonValue
import cn.ixvalia.nikap.core.Prefs
import kotlin.coroutines.cancellation.CancellationException

/** Result of an account call: the data, or the message to show. */
sealed class NkResult<out T> {
    data class Ok<T>(val data: T) : NkResult<T>()
    data class Err(val message: String) : NkResult<Nothing>()
}

/** Phone binding calls of the signed-in member. */
object AccountApi {
    private suspend fun <T> call(block: suspend () -> T): NkResult<T> =
        try { NkResult.Ok(block()) } catch (e: CancellationException) { throw e } catch (e: Exception) { NkResult.Err(errorText(e)) }

    /** Sends an SMS code for [purpose] (`auth/sms/send {phone, purpose}`). */
    suspend fun sendSms(phone: String, purpose: String): NkResult<Unit> =
        call { Account.request("auth/sms/send", mapOf("phone" to phone, "purpose" to purpose)); Unit }

    /** Binds [phone] with its code (`member/phone/bind`); gives the masked phone the service keeps. */
    suspend fun bindPhone(phone: String, code: String): NkResult<String> = call {
        val data = JsonValue.obj(Account.request("member/phone/bind", mapOf("phone" to phone, "code" to code)))
        JsonValue.text(data["phone_masked"] ?: data["phone"]).ifEmpty { "${phone.take(3)}****${phone.takeLast(4)}" }
    }
}

/** Local session details the account pages change. */
object AuthManager {
    /** Caches the newly bound phone per member, as the profile does, and reloads the profile to show it. */
    suspend fun setPhone(phone: String) {
        if (Account.memberId.isNotEmpty()) Prefs.put("gazir.profile.phone.${Account.memberId}", phone)
        attempt { Account.loadProfile() }
    }
}
