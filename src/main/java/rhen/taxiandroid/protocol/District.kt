/*
 * A district entry kept in a MapDataWrapper under keys built from a field name, "_" and the suffix
 * j, e.g. "DISTRICT_IDX_3".
 */
package rhen.taxiandroid.protocol

data class District(val idx: Int, val name: String, val isDefault: Boolean) {
    companion object {
        private val DISTRICT_IDX = "DISTRICT_IDX"
        private val DISTRICT_NAME = "DISTRICT_NAME"
        private val DISTRICT_IS_DEFAULT = "DISTRICT_IS_DEFAULT"

        /**
         * The default flag is true only when the stored int equals 1. Any exception while reading
         * is printed and yields null.
         */
        fun readUniversalInternal(in_: MapDataWrapper, j: String): District? {

            try {

                val idx = in_.getInt(DISTRICT_IDX + "_" + j, 0)
                val name = in_.getString(DISTRICT_NAME + "_" + j, "")
                val isDef = 1 == in_.getInt(DISTRICT_IS_DEFAULT + "_" + j, 0)
                return District(idx, name, isDef)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return null
        }

        /**
         * A null district writes nothing. Exceptions while writing are printed and swallowed, so a
         * partial write is possible.
         */
        fun writeUniversalInternal(out_: MapDataWrapper, j: String, t: District?) {
            if (t == null)
                return

            try {
                out_.putInt(DISTRICT_IDX + "_" + j, t.idx)
                out_.putString(DISTRICT_NAME + "_" + j, t.name)
                out_.putBool(DISTRICT_IS_DEFAULT + "_" + j, t.isDefault)

            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
