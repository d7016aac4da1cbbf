package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Запрос на получение списка ближайших к стоянке свободных заказов.
 * Формат пакета:
 *  - писатель вызывает конструктор с параметрами и
 *    сериализация с помощью метода writeUniversalInternal.
 *  - читатель использует десериализацию по of
 */
class PacketListFreeNearestOrdersRequest(
        stoyanId: Int
) : AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return "PacketListFreeNearestOrdersRequest [stoyanId=$stoyanId]"
    }

    companion object {

        fun of(in_: DataInputStream): PacketListFreeNearestOrdersRequest {
			val mapDataWrapper = getMapDataWrapper(in_)
            // The stoyanka id is read from key "sid", and a missing key gives -1. That key has to
            // match what AbstractPacketForStoyanRequest writes.
            val sid = mapDataWrapper.getInt("sid", -1)
            return PacketListFreeNearestOrdersRequest(sid)
		}

    }

}
