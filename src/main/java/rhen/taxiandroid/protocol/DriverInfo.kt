/*
 * Maps a DriverInfo to and from three MapDataWrapper keys ending in the index, so several drivers
 * can share one map; read must use the same index that write used.
 */
package rhen.taxiandroid.protocol

data class DriverInfo(val idx:Int,  val name:String, val isNeedPassword:Boolean) {

    companion object {
        /**
         * A missing or unparsable key falls back to 0, an empty name or false.
         */
        fun read(content:MapDataWrapper, index:Int): DriverInfo {
            return DriverInfo(content.getInt("dr_idx${index}", 0),
                content.getString("dr_name${index}", ""),
                content.getBool("dr_psw${index}",false))
        }
        fun write(content:MapDataWrapper, index:Int, di: DriverInfo) {
            content.putInt("dr_idx${index}", di.idx)
            content.putString("dr_name${index}", di.name)
            content.putBool("dr_psw${index}",di.isNeedPassword)
        }
    }
}
