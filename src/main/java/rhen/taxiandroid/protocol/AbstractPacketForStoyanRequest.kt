/*
 * Base for packets whose universal map carries only the stoyan id, under key "sid".
 */
package rhen.taxiandroid.protocol

abstract class AbstractPacketForStoyanRequest(val stoyanId: Int) : AbstractPacketUniversal() {
    override fun writeUniversalInternal(out_: MapDataWrapper) {
        out_.putInt("sid", stoyanId)
    }
}
