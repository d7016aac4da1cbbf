package rhen.taxiandroid.protocol

/**
 * Диспетчер - клиенту
 *
 * Пустышка - отвечает жив я ещё
 *
 * Пустой пакет
 */
class PacketEchoResponse : AbstractPacketSimple() {
    /**
     * Carries no data; its arrival alone confirms the link is alive.
     */
    override fun toString(): String {
        return "PacketEchoResponse []"
    }
}
