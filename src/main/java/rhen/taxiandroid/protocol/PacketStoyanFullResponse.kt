/*
 * Carries a list of StoyanRecord entries, whether the driver is checked on a stoyan, the current
 * stoyan id and position, a colour value, and two further record lists, all as one map-encoded
 * packet. writeUniversalInternal stores each list as a count key followed by records addressed by
 * index, and of reads the same keys back into the same shape. The key strings in both methods must
 * match exactly, or a round trip quietly drops fields to their defaults.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.ArrayList

data class PacketStoyanFullResponse(
		val stoyanList: MutableList<StoyanRecord>,
		var isCheckedOnStoyan: Boolean,
		var currentStoyanId: Int,
		var currentStoyanPosition: Int,
		val predvarOrderCountList: MutableList<PredvarOrderCountRecord>,
		val freeNearestOrderDistanceList: MutableList<FreeNearstOrderDistanceRecord>,
		var freeNearestOrderColor: Int) : AbstractPacketUniversal() {

	/**
	 * Each list goes out as its size under its own count key, then one record per index from 0 to
	 * size-1; the reader uses that count to know how many indexed records to fetch.
	 */
	override fun writeUniversalInternal(out_: MapDataWrapper) {
		out_.putInt("count", this.stoyanList.size)
		var i = 0
		while (i < this.stoyanList.size) {
			// StoyanRecord takes the index as an Int, while the two record types below take it as
			// a string.
			StoyanRecord.Companion.write(out_, i, this.stoyanList.get(i))
			++i
		}
		out_.putBool("checkedOnStoyan", this.isCheckedOnStoyan)
		out_.putInt("currentStoyanId", this.currentStoyanId)
		out_.putInt("currentStoyanPosition", this.currentStoyanPosition)
		out_.putInt("freeNearestOrderColor", this.freeNearestOrderColor)
		out_.putInt("countPrOrdList", this.predvarOrderCountList.size)
		i = 0
		while (i < this.predvarOrderCountList.size) {
			PredvarOrderCountRecord.Companion.writeUniversalInternal(out_, i.toString(), this.predvarOrderCountList.get(i))
			++i
		}
		out_.putInt("countFrNearOrdDist", this.freeNearestOrderDistanceList.size)
		i = 0
		while (i < this.freeNearestOrderDistanceList.size) {
			FreeNearstOrderDistanceRecord.Companion.writeUniversalInternal(out_, i.toString(), this.freeNearestOrderDistanceList.get(i))
			++i
		}
	}

	companion object {
		@Throws(IOException::class)
		fun of(in_: DataInputStream): PacketStoyanFullResponse {
			val mapDataWrapper: MapDataWrapper = AbstractPacketUniversal.Companion.getMapDataWrapper(in_)
			// An absent count reads as 0, so the list stays empty instead of failing.
			val count: Int = mapDataWrapper.getInt("count", 0)
			val stoyanList: MutableList<StoyanRecord> = ArrayList<StoyanRecord>()
			var i = 0
			while (i < count) {
				stoyanList.add(StoyanRecord.Companion.read(mapDataWrapper, i))
				++i
			}
			val checkedOnStoyan: Boolean = mapDataWrapper.getBool("checkedOnStoyan", false)
			// When the keys are absent, the id and the position both read as -1 and the colour
			// reads as 0.
			val currentStoyanId: Int = mapDataWrapper.getInt("currentStoyanId", -1)
			val currentStoyanPosition: Int = mapDataWrapper.getInt("currentStoyanPosition", -1)
			val freeNearestOrderColor: Int = mapDataWrapper.getInt("freeNearestOrderColor", 0)
			val predvarOrderCount: Int = mapDataWrapper.getInt("countPrOrdList", 0)
			val predvarOrderCountList: MutableList<PredvarOrderCountRecord> = ArrayList<PredvarOrderCountRecord>()
			// Lists are rebuilt in index order, so element i on the sender becomes element i here.
			i = 0
			while (i < predvarOrderCount) {
				predvarOrderCountList.add(PredvarOrderCountRecord.Companion.readUniversalInternal(
						mapDataWrapper, i.toString()
				))
				++i
			}
			val freeNearestOrderDistance: Int = mapDataWrapper.getInt("countFrNearOrdDist", 0)
			val freeNearestOrderDistanceList: MutableList<FreeNearstOrderDistanceRecord> = ArrayList()
			i = 0
			while (i < freeNearestOrderDistance) {
				freeNearestOrderDistanceList.add(FreeNearstOrderDistanceRecord.Companion.readUniversalInternal(
						mapDataWrapper, i.toString()
				))
				++i
			}
			// The arguments follow the constructor order, not the read order:
			// freeNearestOrderColor is read before the lists but passed last.
			return PacketStoyanFullResponse(
					stoyanList,
					checkedOnStoyan,
					currentStoyanId,
					currentStoyanPosition,
					predvarOrderCountList,
					freeNearestOrderDistanceList,
					freeNearestOrderColor
			)
		}
	}
}
