/*
 * Stores a district index and an optional nearest-order distance in a MapDataWrapper, under keys
 * ending in "_" plus j, so several records can share one map.
 */
package rhen.taxiandroid.protocol

data class FreeNearstOrderDistanceRecord(val idxDistrict:Int, val distance: Double?) {

    companion object {
        private val DISTRICT_IDX:String = "DISTRICT_IDX";
        private val NEAREST_ORDER_DISTANCE:String = "NEAREST_ORDER_DISTANCE";

        /**
         * Distance is null only when its key is absent; a present but unparsable value becomes
         * 0.0, and a missing district index becomes 0.
         */
        fun readUniversalInternal(in_:MapDataWrapper, j: String): FreeNearstOrderDistanceRecord {
            return FreeNearstOrderDistanceRecord(
                in_.getInt(DISTRICT_IDX +"_"+ j, 0),
                if (in_.contains(NEAREST_ORDER_DISTANCE +"_"+ j)) in_.getDouble(NEAREST_ORDER_DISTANCE+ "_"+ j, 0.0) else null)
        }

        /**
         * A null record writes nothing, and a null distance leaves its key out, so reading it back
         * gives null again.
         */
        fun writeUniversalInternal(out_:MapDataWrapper, j: String, t: FreeNearstOrderDistanceRecord?) {
            try {
                if (t != null) {
                    out_.putInt(DISTRICT_IDX +"_"+ j, t.idxDistrict)
                    if (t.distance != null) {
                        out_.putDouble(NEAREST_ORDER_DISTANCE+ "_"+ j, t.distance)
                    }
                }
            }
            catch (e:Exception) {
                e.printStackTrace()
            }
        }
    }
}
