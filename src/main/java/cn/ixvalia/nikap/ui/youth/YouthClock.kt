/*
 * Enforces the youth-mode limits. It counts the seconds used on each local calendar day in Prefs
 * and exposes a lock state that Compose can observe. tick adds time, saves it and calls evaluate.
 * evaluate reloads today's total, lets an active PIN extension through, and checks NIGHT before
 * TIME. extend checks the PIN through YouthMode and stores a new deadline in epoch seconds.
 * shouldPrompt answers true at most once, and only while the mode is off.
 */
package cn.ixvalia.nikap.ui.youth

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import cn.ixvalia.nikap.core.Prefs
import cn.ixvalia.nikap.ui.profile.YouthMode

import java.util.Calendar

// 每日时长额度 + 夜间闸门.
// 每天基础 40min(2400s), 按设备当地时间 22:00–06:00 锁. 日界自动清零.
// 快照(lock/usedToday) 给 UI 观察.
object YouthClock {
    // 时长额度按累计 tick 计; 夜间闸门按当地时钟. 日界 = 本地日历变天.
    private const val DAY="gazir.youth.day"; private const val USED="gazir.youth.used"
    const val DAILY_LIMIT=2400.0   // 40 min
    const val EXTENSION=1800.0      // PIN 验证后延长 30 min
    private const val UNLOCKED="gazir.youth.unlockedUntil"
    // 时间闸门
    const val NIGHT_START=22; const val NIGHT_END=6   // 22:00–06:00 当地

    // —— 开启提示 ——
    //   PROMPT 存在时视同已提示过.
    //   PROMPTED = "1" 表示已提示过.
    private const val PROMPT="gazir.youth.promptDay"; private const val PROMPTED="gazir.youth.prompted"

    enum class Lock{TIME,NIGHT}
    var lock by mutableStateOf<Lock?>(null); private set
    var usedToday by mutableStateOf(0.0); private set

    /**
     * Calendar months start at 0, hence the +1. The key has no zero padding and is only compared
     * for equality.
     */
    private fun today():String{val c=java.util.Calendar.getInstance();return "${c.get(java.util.Calendar.YEAR)}-${c.get(java.util.Calendar.MONTH)+1}-${c.get(java.util.Calendar.DAY_OF_MONTH)}"}
    private fun now():Double=System.currentTimeMillis()/1000.0

    // 累计使用时长. 仅 YouthMode 开着且未锁时才累计
    fun tick(seconds:Double){
        if(!YouthMode.enabled)return
        // On a new day key, this saves the key and resets the counter. Otherwise, if the in-memory
        // value is 0, for example after a restart, it reloads the saved total.
        val key=today(); if(Prefs.string(DAY)!=key){Prefs.put(DAY,key);usedToday=0.0} else if(usedToday==0.0){usedToday=Prefs.string(USED)?.toDoubleOrNull()?:0.0}
        // Time spent while locked is not counted, but the total is still saved and evaluated
        // again.
        if(lock==null) usedToday+=seconds
        Prefs.put(USED,usedToday.toString()); evaluate()
    }
    // 计算当前是否触发锁 (夜间 → 时间额度). 已解锁期间一律放行
    fun evaluate(){
        if(!YouthMode.enabled){lock=null;return}
        // The total is reread from Prefs on every call, so a stored day that is not today counts
        // as 0.
        usedToday=if(Prefs.string(DAY)==today())Prefs.string(USED)?.toDoubleOrNull()?:0.0 else 0.0
        val t=now()
        // While now is before the stored deadline, nothing locks, not even the night window.
        if(t<(Prefs.string(UNLOCKED)?.toDoubleOrNull()?:0.0)){lock=null;return}
        val h=java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // For example, at hour 23 or hour 3 the result is NIGHT whatever the usage. At hour 15
        // with 2400.0 or more seconds used, it is TIME.
        lock=when{h>=NIGHT_START||h<NIGHT_END->Lock.NIGHT; usedToday>=DAILY_LIMIT->Lock.TIME; else->null}
    }
    // PIN 验证通过后, 从现在起放行 EXTENSION 秒.
    fun extend(pin:String):Boolean{
        if(!YouthMode.verify(pin))return false
        // The deadline counts from now, not from the old deadline, so a second extend resets the
        // window to 1800 seconds from now.
        Prefs.put(UNLOCKED,(now()+EXTENSION).toString()); evaluate(); return true
    }
    // 开启提示: 只提示一次, 功能已开启时不提示.
    fun shouldPrompt():Boolean{
        if(YouthMode.enabled)return false
        // An existing PROMPT entry is turned into PROMPTED, so that device is treated as already
        // prompted.
        if(Prefs.string(PROMPT)!=null&&Prefs.string(PROMPTED)==null)Prefs.put(PROMPTED,"1")
        if(Prefs.string(PROMPTED)=="1")return false
        Prefs.put(PROMPTED,"1")
        return true
    }
}
