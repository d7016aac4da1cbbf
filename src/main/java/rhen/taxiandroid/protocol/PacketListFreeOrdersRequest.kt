package rhen.taxiandroid.protocol

import java.io.DataInputStream

/**
 * Запрос на получение списка заказов для стоянки
 * Формат пакета:
 *  - писатель вызывает конструктор с параметрами и
 *    сериализация с помощью метода writeUniversalInternal
 *  - читатель использует десериализацию по of
 */
class PacketListFreeOrdersRequest(
        stoyanId: Int
) : AbstractPacketForStoyanRequest(stoyanId) {

    override fun toString(): String {
        return "PacketListFreeOrdersRequest [stoyanId=$stoyanId]"
    }

    companion object {

        fun of(in_: DataInputStream): PacketListFreeOrdersRequest {
			val mapDataWrapper = getMapDataWrapper(in_)
            // Reads the "sid" key with -1 when it is absent, in the same way as the nearest-orders
            // request.
            val sid = mapDataWrapper.getInt("sid", -1)
            return PacketListFreeOrdersRequest(sid)
		}

    }

}
