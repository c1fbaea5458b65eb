/*
 * Reads numeric tuning values for GPS timing and motion from a multi-process MMKV store, giving
 * each getter a fixed default. All getters route through readInt, which reads a long and falls
 * back to the default.
 */
package app.util

import com.tencent.mmkv.MMKV

object AppConfigStore {
    private val configStore: MMKV = MMKV.mmkvWithID("app.online.config", MMKV.MULTI_PROCESS_MODE)
    /**
     * Stored as long and narrowed with toInt, so a missing key and a stored 0 both give
     * defaultVal; 4294967296 also narrows to 0 and gives the default, so zero can never be
     * configured.
     */
    private fun readInt(key: String, defaultVal: Int): Int {
        val value = configStore.decodeLong(key, defaultVal.toLong())
        if (value.toInt() == 0) {
            return defaultVal
        }
        return value.toInt()
    }

    fun getGpsWaitTimeMaxInBg(): Int {
        return readInt("AND_GPS_WAIT_TIME_MAX_IN_BG", 10)
    }

    fun getGpsWaitTimeMaxInBgWhenNightMode(): Int {
        return readInt("AND_GPS_WAIT_TIME_MAX_IN_BG_WHEN_NIGHT_MODE", 40)
    }

    fun getGpsWaitTimeStepInBgWhenRepeat(): Int {
        return readInt("AND_GPS_WAIT_TIME_STEP_IN_BG_WHEN_REPEAT", 2)
    }

    fun getGpsSpeedAsMove(): Int {
        return readInt("AND_GPS_SPEED_AS_MOVE", 2)
    }

    fun getGpsDelayCloseGpsTime(): Int {
        return readInt("AND_GPS_DELAY_CLOSE_GPS_TIME_WHILE_MOVING_AND_RUN_IN_BG", 15)
    }

    fun getGpsRepeatLocWaitTimeStart(): Int {
        return readInt("AND_GPS_REPEAT_LOC_WAIT_TIME_START", 3)
    }

    fun getGpsRepeatLocWaitTimeStep(): Int {
        return readInt("AND_GPS_REPEAT_LOC_WAIT_TIME_STEP", 2)
    }

    fun getGpsRepeatLocWaitTimeMax(): Int {
        return readInt("AND_GPS_REPEAT_LOC_WAIT_TIME_MAX", 10)
    }

    fun getGpsWaitTimeInBgWhenNormal(): Int {
        return readInt("AND_GPS_WAIT_TIME_IN_BG_WHEN_NORMAL", 5)
    }
}
