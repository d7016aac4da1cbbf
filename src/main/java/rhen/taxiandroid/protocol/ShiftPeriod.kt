/*
 * Stores a shift's start and end in a MapDataWrapper as epoch-millisecond longs and rebuilds them
 * as Dates.
 */
package rhen.taxiandroid.protocol

import java.util.Date

data class ShiftPeriod(val startTime: Date, val endTime: Date) {
    companion object {
        private const val PARAM_START_TIME = "startTime"
        private const val PARAM_END_TIME = "endTime"

        fun read(content: MapDataWrapper): ShiftPeriod? {
            var res: ShiftPeriod? = null
            // Both keys must be present, otherwise null is returned rather than a period with one
            // end at zero.
            if (content.contains(PARAM_START_TIME) && content.contains(PARAM_END_TIME)) {
                val start = content.getLong(PARAM_START_TIME, 0)
                val end = content.getLong(PARAM_END_TIME, 0)
                res = ShiftPeriod(Date(start), Date(end));
            }
            return res;
        }
    }

    fun write(content: MapDataWrapper) {
        content.putLong(PARAM_START_TIME, startTime.time)
        content.putLong(PARAM_END_TIME, endTime.time)
    }
}
