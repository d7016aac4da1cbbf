/*
 * Maps the protocol's one-byte packet type codes to packet classes in both directions and turns
 * bytes from a stream into packet objects. On first use of the object, the init block walks the
 * entries built by the list getter once and stores each one in two Hashtables: one keyed by type
 * code for reading, one keyed by packet Class for writing. readPacket reads a PacketHeader, looks
 * up its type code and lets the matching entry build the packet, usually by reading the body from
 * the same stream. Codes with no entry have their body skipped and come back as PacketUnknown.
 * getPacketType goes the other way and gives the code for an outgoing packet object.
 */
package rhen.taxiandroid.protocol

import java.io.DataInputStream
import java.io.IOException
import java.util.Hashtable

object PacketFabric {
    /**
     * This is a compile-time constant of type Byte. As a const val its value is inlined into the
     * code of any caller that reads it, so callers compiled against an older value keep that value
     * until they are rebuilt.
     */
    const val PROTOCOL_VERSION: Byte = 25
    /**
     * This is the decoding lookup, from type code to entry. Keys are boxed Bytes compared by
     * value, so the byte read from a header finds its entry. Hashtable is synchronized and rejects
     * null keys and values. This declaration must stay above the init block, because Kotlin runs
     * property initializers and init blocks in textual order.
     */
    private var simpleTypes: Hashtable<Byte, PacketEntry> = Hashtable<Byte, PacketEntry>()
    /**
     * This is the encoding lookup, from exact Class to entry. A subclass of a registered packet
     * class is a different Class object, so it finds nothing here.
     */
    private var reverseTypes: Hashtable<Class<*>, PacketEntry> = Hashtable<Class<*>, PacketEntry>()

    /**
     * This getter builds a fresh list of fresh PacketEntry objects on every access. It is read only in the
     * init block, so the cost is paid once. Each code must be unique, must fit in a signed byte,
     * and must match the peer. A value above 127 would wrap when converted: 200.toByte() gives
     * -56.
     */
    private val list: List<PacketEntry>
        get() {
            // Entry order does not matter for lookups as long as codes and classes are unique.
            // With a duplicate, the entry added later replaces the earlier one in that table. For
            // example, two entries with code 40 would leave only the second reachable from
            // readPacket, while getPacketType would still give 40 for both classes.
            val rv: MutableList<PacketEntry> =  ArrayList()
            // Each anonymous subclass overrides getInstance for its own type. This one builds the
            // packet without touching in_, so no body bytes are read for code 1; the stream stays
            // right after the header.
            rv.add(object : PacketEntry(PacketEchoRequest::class.java, 1.toByte()) {
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEchoRequest()
                }
            })
            // Like code 1, code 2 is built with a no-argument constructor and no read from the
            // stream.
            rv.add(object : PacketEntry(PacketEchoResponse::class.java, 2.toByte()) {
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEchoResponse()
                }
            })
            rv.add(object : PacketEntry(PacketLoginOLDRequest::class.java, 3.toByte()) {
                // @Throws only declares the checked IOException for Java callers, since Kotlin
                // does not check exceptions. It appears on the entries that read their body from
                // the stream.
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    // Companion.of reads this packet's fields from the stream directly after the
                    // header. When it returns, the stream sits wherever that reader stopped, and
                    // the next readPacket call reads its header from that point. An IOException
                    // from it, such as EOF in the middle of a body, passes out of readPacket
                    // unchanged.
                    return PacketLoginOLDRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketLoginOLDResponse::class.java, 4.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketLoginOLDResponse.Companion.of(in_)
                }
            })
            // Codes are neither in numeric order nor contiguous (98 here, 61 next). Only the value
            // passed to PacketEntry counts, not the entry's position in the list.
            rv.add(object : PacketEntry(PacketPrefsCommon::class.java, 98.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketPrefsCommon.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketStoyanFullResponse::class.java, 61.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketStoyanFullResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketEkipCheckOnStoyanRequest::class.java, 51.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEkipCheckOnStoyanRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketEkipCheckOnStoyanResponse::class.java, 103.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEkipCheckOnStoyanResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketEkipListOnStoyanRequest::class.java, 60.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEkipListOnStoyanRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketEkipListOnStoyanResponse::class.java, 20.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEkipListOnStoyanResponse.Companion.of(in_)
                }
            })
            //PacketFreeOrdersList
            rv.add(object : PacketEntry(PacketListFreeOrdersRequest::class.java, 71.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListFreeOrdersRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListFreeOrdersResponse::class.java, 102.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListFreeOrdersResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListFreeNearestOrdersRequest::class.java, 104.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListFreeNearestOrdersRequest.Companion.of(in_)
                }
            })
            //end PacketFreeOrdersList
            rv.add(object : PacketEntry(PacketListHistoryOrderRequest::class.java, 88.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListHistoryOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListHistoryOrderResponse::class.java, 74.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListHistoryOrderResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListGPSPointRequest::class.java, 40.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListGPSPointRequest.Companion.of(in_)
                }
            })
            // Code 70 is built with a no-argument constructor and no read, while its request at
            // code 40 is parsed from the stream.
            rv.add(object : PacketEntry(PacketListGPSPointResponse::class.java, 70.toByte()) {
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListGPSPointResponse()
                }
            })
            rv.add(object : PacketEntry(PacketTripFinishedInfoRequest::class.java, 55.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTripFinishedInfoRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketTripFinishedInfoResponse::class.java, 79.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTripFinishedInfoResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketVersionInfoRequest::class.java, 44.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketVersionInfoRequest.Companion.of(in_)
                }
            })
            // Requests and responses are separate entries with unrelated codes, here 44 and 94.
            // Each needs its own reader and its own place in both tables.
            rv.add(object : PacketEntry(PacketVersionInfoResponse::class.java, 94.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketVersionInfoResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketMessageToClient::class.java, 10.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketMessageToClient.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketMessageToServer::class.java, 23.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketMessageToServer.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketFirstOsmotrRequest::class.java, 52.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFirstOsmotrRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketFirstOsmotrResponse::class.java, 24.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFirstOsmotrResponse.Companion.of(in_)
                }
            })
            //PacketRegularOsmotrWithNumPhotoRequest
            rv.add(object : PacketEntry(PacketRegularOsmotrWithNumPhotoRequest::class.java, 105.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketRegularOsmotrWithNumPhotoRequest.Companion.of(in_)
                }
            })

            //end PacketRegularOsmotrWithNumPhotoRequest
            rv.add(object : PacketEntry(PacketFinishOsmotrRequest::class.java, 42.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFinishOsmotrRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketFinishOsmotrResponse::class.java, 56.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFinishOsmotrResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketPredlagRequest::class.java, 22.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketPredlagRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketPredlagRequestAcc::class.java, 13.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketPredlagRequestAcc.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketPredlagResponse::class.java, 89.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketPredlagResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketPredlagResponseAcc::class.java, 63.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketPredlagResponseAcc.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketTakeFreeOrderRequest::class.java, 41.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeFreeOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketTakeFreeOrderResponse::class.java, 30.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeFreeOrderResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketClientStateChangedRequest::class.java, 100.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateChangedRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketClientStateChangedResponse::class.java, 11.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateChangedResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketCreditRequest::class.java, 33.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCreditRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketCreditResponse::class.java, 99.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCreditResponse.Companion.of(in_)
                }
            })

            //PacketClientStateAddInfoPhotoOsmotrRequest
            rv.add(object : PacketEntry(PacketClientStateAddInfoPhotoOsmotrRequest::class.java, 91.toByte()) {
                // Code 91 is another entry created with no read from in_, while its response at
                // code 77 is parsed from the stream.
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateAddInfoPhotoOsmotrRequest()
                }
            })
            rv.add(object : PacketEntry(PacketClientStateAddInfoPhotoOsmotrResponse::class.java, 77.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateAddInfoPhotoOsmotrResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketClientStateAddInfoCreditRequest::class.java, 95.toByte()) {
                // Code 95 is also built empty without reading, while its response at code 43 reads
                // its fields through Companion.of.
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateAddInfoCreditRequest()
                }
            })
            rv.add(object : PacketEntry(PacketClientStateAddInfoCreditResponse::class.java, 43.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientStateAddInfoCreditResponse.Companion.of(in_)
                }
            })
            //end PacketClientStateAddInfoPhotoOsmotrRequest


            rv.add(object : PacketEntry(PacketTerminalStateChanged::class.java, 92.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTerminalStateChanged.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListReservationOrderRequest::class.java, 85.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListReservationOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListReservationOrderResponse::class.java, 86.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListReservationOrderResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketTakeReservOrderRequest::class.java, 87.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeReservOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketTakeReservOrderResponse::class.java, 32.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeReservOrderResponse.Companion.of(in_)
                }
            })

            //PacketCancelReserv
            rv.add(object : PacketEntry(PacketReservOrderCanselRequest::class.java, 62.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketReservOrderCanselRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketReservOrderCanselResponse::class.java, 90.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketReservOrderCanselResponse.Companion.of(in_)
                }
            })
            //end PacketCancelReserv
            rv.add(object : PacketEntry(PacketRatingRequest::class.java, 76.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketRatingRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketRatingResponse::class.java, 80.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketRatingResponse.Companion.of(in_)
                }
            })
            //PacketConfirmReservOrder
            rv.add(object : PacketEntry(PacketConfirmReservOrderRequest::class.java, 96.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketConfirmReservOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketConfirmReservOrderResponse::class.java, 45.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketConfirmReservOrderResponse.Companion.of(in_)
                }
            })
            //end PacketConfirmReservOrder
            //PacketClientEvent
            rv.add(object : PacketEntry(PacketClientEventRequest::class.java, 78.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketClientEventRequest.Companion.of(in_)
                }
            })

            //end PacketClientEvent
            //PacketEkipCheckOnStoyanFinish
            rv.add(object : PacketEntry(PacketEkipCheckOnStoyanFinishRequest::class.java, 93.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketEkipCheckOnStoyanFinishRequest.Companion.of(in_)
                }
            })
            //end PacketEkipCheckOnStoyanFinish
            //PacketListHistoryMessage
            rv.add(object : PacketEntry(PacketListHistoryMessageRequest::class.java, 97.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListHistoryMessageRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketListHistoryMessageResponse::class.java, 7.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketListHistoryMessageResponse.Companion.of(in_)
                }
            })
            //End PacketListHistoryMessage
            //PacketOrderInfo
            rv.add(object : PacketEntry(PacketOrderInfo::class.java, 75.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketOrderInfo.Companion.of(in_)
                }
            })
            //PacketChangeFlagForAuto
            rv.add(object : PacketEntry(PacketChangeFlagForAuto::class.java, 72.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketChangeFlagForAuto.Companion.of(in_)
                }
            })
            //PacketTakeDelayPhotoosmotr
            rv.add(object : PacketEntry(PacketTakeDelayPhotoosmotrRequest::class.java, 101.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeDelayPhotoosmotrRequest.Companion.of(in_)
                }
            })

            rv.add(object : PacketEntry(PacketTakeDelayPhotoosmotrResponse::class.java, 31.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketTakeDelayPhotoosmotrResponse.Companion.of(in_)
                }
            })
            //PacketFCMToken
            rv.add(object : PacketEntry(PacketFCMTokenRequest::class.java, 21.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFCMTokenRequest.Companion.of(in_)
                }
            })
            //Session and login
            rv.add(object : PacketEntry(PacketCreateSessionRequest::class.java, 106.toByte()) {
                // From here the codes rise without gaps from 106 to 117. That still fits a
                // positive signed byte, whose limit is 127.
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCreateSessionRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketCreateSessionResponse::class.java, 107.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCreateSessionResponse.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketLoginRequest::class.java, 108.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketLoginRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketLoginResponse::class.java, 109.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketLoginResponse.Companion.of(in_)
                }
            })
            //CancelOrderRequest/Response
            rv.add(object : PacketEntry(PacketCancelOrderRequest::class.java, 110.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCancelOrderRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketCancelOrderResponse::class.java, 111.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketCancelOrderResponse.Companion.of(in_)
                }
            })
            //LateRequest/Response
            rv.add(object : PacketEntry(PacketLateRequest::class.java, 112.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketLateRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketLateResponse::class.java, 113.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketLateResponse.Companion.of(in_)
                }
            })
            //OrderInfoAdd
            rv.add(object : PacketEntry(PacketOrderInfoAdd::class.java, 114.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketOrderInfoAdd.Companion.of(in_)
                }
            })
            //FiscalCheck
            rv.add(object : PacketEntry(PacketFiscalCheckRequest::class.java, 115.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFiscalCheckRequest.Companion.of(in_)
                }
            })
            rv.add(object : PacketEntry(PacketFiscalCheckResponse::class.java, 116.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketFiscalCheckResponse.Companion.of(in_)
                }
            })
            //AppLogEventRequest
            rv.add(object : PacketEntry(PacketAppLogEventRequest::class.java, 117.toByte()) {
                @Throws(IOException::class)
                override fun getInstance(in_: DataInputStream): Packet {
                    return PacketAppLogEventRequest.Companion.of(in_)
                }
            })
            //end PacketAppLogEvent
            return rv
        }

    /**
     * Pairs one packet Class with its one-byte code and builds that packet from the stream. The
     * default getInstance returns a PacketEchoRequest without reading. An entry that did not
     * override it would decode its code as an echo request; every entry in list overrides it.
     */
    open class PacketEntry(val packetClass: Class<*>, val packetTypeCode: Byte) {
        @Throws(IOException::class)
        open fun getInstance(in_: DataInputStream): Packet {
            return PacketEchoRequest()
        }
    }

    /**
     * Runs once, on first access to PacketFabric, under the JVM's class-initialization lock.
     * Concurrent first callers therefore wait until both tables are filled. It must stay below the
     * declarations of simpleTypes and reverseTypes; placed above them, those tables would not yet
     * be assigned when put is called.
     */
    init {
        // Reads list only here, so the getter's fresh list and entry objects are built a single
        // time. The entries stored in the tables are the ones kept for the object's lifetime.
        for (entry in list) {
            // Each entry goes into both tables. Decoding code 1 and encoding a PacketEchoRequest
            // therefore use the same entry object.
            reverseTypes.put(entry.packetClass, entry)
            simpleTypes.put(entry.packetTypeCode, entry)
        }
    }

    /**
     * Looks up the exact class and returns null when that class was never registered.
     */
    private fun getEntryByClass(packetClass: Class<*>): PacketEntry? {
        return reverseTypes.get(packetClass)
    }

    /**
     * Gives the code for an outgoing packet. The lookup uses the runtime class, so a
     * PacketEchoRequest held as a Packet still gives 1. An unregistered class gives -1; every
     * registered code is positive, so -1 never matches a real type.
     */
    fun getPacketType(packet: Packet): Byte {
        return getEntryByClass(packet.javaClass)?.packetTypeCode ?: -1
    }

    /**
     * The caller must position the stream at the start of a header. Each call consumes one packet:
     * the header, then either the body through the entry's reader or, for an unknown code,
     * packetsize bytes.
     */
    @Throws(IOException::class)
    fun readPacket(in_: DataInputStream): Packet {
        // PacketHeader.of consumes the header bytes. Its packettype chooses the entry, and its
        // packetsize is used only when no entry matches.
        val header: PacketHeader = PacketHeader.Companion.of(in_)
        // For example, packettype 40 finds the PacketListGPSPointRequest entry, while packettype 5
        // is used by no entry and yields null.
        val entry = simpleTypes.get(header.packettype)
        // With packettype 5 and packetsize 12, 12 bytes are read and discarded and
        // PacketUnknown(5) is returned. readFully throws EOFException if the stream ends before
        // packetsize bytes arrive. A negative packetsize makes ByteArray throw
        // NegativeArraySizeException before anything is read.
        if (entry == null) {
            // unknown type: skip its body so the stream stays in sync
            in_.readFully(ByteArray(header.packetsize))
            // toInt keeps the sign, so a code byte of -56 is reported as -56, not 200.
            return PacketUnknown(header.packettype.toInt())
        }

        // For a known code the entry builds the packet, and packetsize is not consulted. The body
        // length is whatever the entry's reader consumes; for codes built without a read (1, 2,
        // 70, 91 and 95) nothing more is read after the header.
        return entry.getInstance(in_)
    }
}
