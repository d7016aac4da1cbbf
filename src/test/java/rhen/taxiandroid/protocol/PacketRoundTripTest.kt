package rhen.taxiandroid.protocol

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature
import java.io.BufferedInputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.math.BigDecimal
import java.util.Date
import java.util.Hashtable
import java.util.Vector
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.full.primaryConstructor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every packet class the fabric registers is filled with distinct sample values, written with
 * writeToStream and read back with PacketFabric.readPacket; the copy must hold the same values.
 */
class PacketRoundTripTest {
    /**
     * Every sample takes the next number, so no two fields of one packet hold the same value, and
     * two fields read back in swapped order fail the comparison.
     */
    private var n = 0
    /**
     * Both copies are compared as JSON; without this, a packet class with no readable property
     * would throw instead of giving {}.
     */
    private val json = ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
    /** Fields the wire does not carry (nothing on the other side reads them): they stay zero. */
    private val notOnWire = mapOf<String, Any>("OrderRecord.priority" to Integer.valueOf(0), "GPSPointRecord.gpsTime" to 0L)

    private fun sample(type: KType): Any {
        val c = type.classifier as KClass<*>
        n++
        return when (c) {
            Int::class -> n
            Long::class -> n * 1000L
            Double::class -> n + 0.5
            Float::class -> n + 0.25f
            Byte::class -> n.toByte()
            Boolean::class -> n % 2 == 0
            String::class -> "s$n"
            BigDecimal::class -> BigDecimal("$n.5")
            Date::class -> Date(1700000000000L + n * 1000L)
            // Two elements each, so a count or a loop that loses an element fails; a Vector
            // parameter gets a Vector.
            List::class, MutableList::class, ArrayList::class, Vector::class ->
                listOf(sample(type.arguments[0].type!!), sample(type.arguments[0].type!!)).let { if (c == Vector::class) Vector(it) else ArrayList(it) }
            Map::class -> mapOf("k$n" to BigDecimal(n))
            Array<String>::class -> arrayOf("a$n", "b$n")
            else -> if (c.java.isEnum) c.java.enumConstants.last() else construct(c)
        }
    }

    private fun construct(c: KClass<*>): Any {
        // Java classes have no primary constructor, so the one with the most parameters is used.
        val ctor = c.primaryConstructor ?: c.constructors.maxBy { it.parameters.size }
        // Keys are "SimpleName.parameter"; such parameters get the zero the reader leaves in them,
        // so the two copies can match.
        return ctor.callBy(ctor.parameters.associateWith { notOnWire["${c.simpleName}.${it.name}"] ?: sample(it.type) })
    }

    @Test
    fun everyRegisteredPacketReadsBackWithTheValuesWritten() {
        // The registered packet classes are the keys of this private table, read by reflection.
        val field = PacketFabric::class.java.getDeclaredField("reverseTypes").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val classes = (field.get(PacketFabric) as Hashtable<Class<*>, *>).keys
        // Registering or dropping a packet class changes this count, and the test fails until it
        // is updated.
        assertEquals(74, classes.size)
        for (cls in classes) {
            val packet = construct(cls.kotlin) as Packet
            val bytes = ByteArrayOutputStream().also { packet.writeToStream(DataOutputStream(it)) }.toByteArray()
            val input = DataInputStream(ByteArrayInputStream(bytes))
            val read = PacketFabric.readPacket(input)
            assertEquals(cls, read.javaClass)
            assertEquals(cls.simpleName, json.writeValueAsString(packet), json.writeValueAsString(read))
            // The reader must consume exactly the bytes the writer produced, no more and no fewer.
            assertTrue(cls.simpleName, input.available() == 0)
        }
    }

    @Test
    fun unknownTypeIsSkippedAndLongValuesKeepTheirText() {
        val out = ByteArrayOutputStream()
        // Type 120 with a 10-byte body of zeros: all 10 bytes must be skipped, or the next packet
        // is read out of step.
        PacketHeader(120, 10).writeToStream(DataOutputStream(out))
        out.write(ByteArray(10))
        // A value of 65535 bytes or more goes to the map's second section.
        val message = PacketMessageToServer("ж".repeat(40000), 7, true)
        message.writeToStream(DataOutputStream(out))
        // The body arrives in parts, as from a socket: only 2 of its bytes are buffered after the header.
        val input = DataInputStream(BufferedInputStream(ByteArrayInputStream(out.toByteArray()), 8))
        assertEquals(120, (PacketFabric.readPacket(input) as PacketUnknown).sentPacketType)
        assertEquals(message, PacketFabric.readPacket(input))
    }

    @Test
    fun recordsReadBackEqualToWhatWasWritten() {
        val map = MapDataWrapper(HashMap())
        AddressRecord.write(map, 1, AddressRecord("Ленина, 5", 56.8, 60.6, 25))
        // The record is written under key 1 and must be read back from that key.
        assertEquals(AddressRecord("Ленина, 5", 56.8, 60.6, 25), AddressRecord.read(map, 1))
        // A point read back from the wire has no gpsTime, and is still found where the sent one was kept.
        val point = GPSPointRecord(1700000000000L, 60.6, 56.8, 12.5f, 1700000000500L)
        val bytes = ByteArrayOutputStream().also { GPSPointRecord.write(DataOutputStream(it), point) }.toByteArray()
        assertTrue(hashSetOf(point).contains(GPSPointRecord.read(DataInputStream(ByteArrayInputStream(bytes)))))
    }
}
