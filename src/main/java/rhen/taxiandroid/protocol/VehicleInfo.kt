/*
 * Reads and writes a vehicle's idx and name as two entries of a MapDataWrapper keyed by position.
 */
package rhen.taxiandroid.protocol

data class VehicleInfo(val idx: Int, val name: String) {

    companion object {
        fun read(content: MapDataWrapper, index: Int): VehicleInfo {
            // The index is appended with no separator, so index 2 reads vh_idx2; missing entries
            // give 0 and an empty name.
            val idx = content.getInt("vh_idx" + index, 0)
            val name = content.getString("vh_name" + index, "")
            return VehicleInfo(idx, name)
        }

        fun write(content: MapDataWrapper, index: Int, vi: VehicleInfo) {
            // These keys must stay the same as in read.
            content.putInt("vh_idx" + index, vi.idx)
            content.putString("vh_name" + index, vi.name)
        }
    }
}
