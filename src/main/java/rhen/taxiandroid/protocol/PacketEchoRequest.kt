package rhen.taxiandroid.protocol

/**
 *
 * Клиент - диспетчеру
 *
 * Пустышка - спрашивает есть ли ещё жив курилка
 *
 * Пустой пакет
 *
 */
class PacketEchoRequest : AbstractPacketSimple() {
    /**
     * Carries no data; used only to check that the other side is still answering.
     */
    override fun toString(): String {
        return "PacketEchoRequest []"
    }
}
