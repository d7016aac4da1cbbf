/*
 * TCP transport. connect() drops any old socket, opens a new one to the configured address and
 * starts a reader thread on run(). That thread turns the byte stream into packets through
 * PacketFabric and hands each one to eventListener.onPacket. send() can be called from any thread.
 * close() tears everything down, and the closed flag and the current thread reference let stale
 * readers exit without reporting errors.
 */
package rhen.taxiandroid.comm

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress


import org.slf4j.Logger
import org.slf4j.LoggerFactory
import rhen.taxiandroid.protocol.Packet
import rhen.taxiandroid.protocol.PacketFabric
import rhen.taxiandroid.system.AppSettings

class TcpConnection(eventListener: EventListener, private val prefs: AppSettings): Connection(eventListener), Runnable {

    private var socket: Socket? = null
    private var outputStream: OutputStream? = null
    private var inputStream: InputStream? = null
    private var dataOutputStream: DataOutputStream? = null
    private var dataInputStream: DataInputStream? = null

    private var closed = false
    private var thread: Thread? = null

    private val logger: Logger = LoggerFactory.getLogger(TcpConnection::class.java)

    @Synchronized
    @Throws(IOException::class)
    override fun connect() {
        logger.debug("TCPConnection.connect")
        // Closing first makes the old reader see closed or a changed thread and quit, and closing
        // its socket also unblocks its pending read.
        close()
        val serverAddress = prefs.serverAddress
        val serverPort = prefs.serverPort
        val socketAddress: SocketAddress = InetSocketAddress(serverAddress, serverPort)
        val newSocket = Socket()
        // Blocks for up to 10000 ms while holding this monitor. On failure the IOException
        // propagates and the connection stays closed with null streams.
        newSocket.connect(socketAddress, 10000)
        synchronized(this) {
            socket = newSocket
            outputStream = socket!!.getOutputStream()
            inputStream = socket!!.getInputStream()
            dataInputStream = DataInputStream(inputStream)
            dataOutputStream = DataOutputStream(outputStream)
            closed = false
            // A fresh thread reference marks any earlier reader as stale.
            thread = Thread(this)
            thread!!.start()
        }
    }

    @Synchronized
    override fun close() {
        logger.debug("TCPConnection.close")
        // Set before the streams close, so the IOException the reader then gets is not reported as
        // an error.
        closed = true
        try {
            if (outputStream != null) {
                outputStream!!.close()
            }
        } catch (ignored: IOException) {
        } finally {
            outputStream = null
        }
        try {
            if (inputStream != null) {
                inputStream!!.close()
            }
        } catch (ignored: IOException) {
        } finally {
            inputStream = null
        }
        try {
            if (socket != null) {
                socket!!.close()
            }
        } catch (ignored: IOException) {
        } finally {
            socket = null
        }
        thread = null
        socket = null
        inputStream = null
        outputStream = null
        dataInputStream = null
        dataOutputStream = null
        Thread.yield()
    }

    @Throws(IOException::class)
    override fun send(packet: Packet) {
        logger.debug("TCPConnection.sendpacket $packet")
        // A null stream means close() has run or connect() never succeeded.
        val stream = dataOutputStream ?: throw IOException().also {
            logger.debug("TCP connection was closed while sending packet $packet")
        }
        // Locks the stream rather than this, so sends don't wait on a slow connect and packets
        // from concurrent senders don't interleave.
        synchronized(stream) {
            packet.writeToStream(stream)
            stream.flush()
        }
        logger.debug("TCPConnection.sendpacket $packet done")
    }

    override fun run() {
        val myThread =Thread.currentThread()
        logger.debug("TCPConnection.run (mainloop) IN")
        try {
            while (!closed && myThread == thread && dataInputStream != null) {
                logger.debug("TCP Wait for packet")
                val packet: Packet = PacketFabric.readPacket(dataInputStream ?: break)
                logger.debug("TCP Received packet")
                // Checked again after the blocking read, so a packet that arrives as the
                // connection closes or is replaced is dropped.
                if (closed || myThread != thread) break
                eventListener.onPacket(packet)
            }
        } catch (e: IOException) {
            // Read errors caused by our own close(), or on a socket a newer connect() replaced, are not reported.
            if (!closed && myThread == thread) {
                eventListener.onError("Ошибка ввода-вывода при приеме данных", e)
            }
        } catch (e: Exception) {
            // Non-IO failures, including exceptions thrown by onPacket, are reported even after
            // close.
            eventListener.onError("Ошибка приема данных", e)
        }
        logger.debug("TCPConnection.run (mainloop) OUT")
    }
    
}
