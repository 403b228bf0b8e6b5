/*
 * Represents one LAN device by its address and port, queues a private copy of each datagram handed
 * to eventLANDataReceived, and tracks whether the device has been heard from recently. The message
 * queue, the last-receive time and the connected flag are shared between the receive path and
 * readers, so every method that touches them locks m_SyncClient. Only eventLANDataReceived sets
 * the flag, and only checkClient clears it once s_ClientTimeout milliseconds pass without a
 * datagram. readMessage returns queued messages oldest first.
 */
package RXTX_Package;

import FendeTra.LANServer;

import SPITLibraryPackage.SPIT_Message;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.ArrayList;

/*---------------------------------------------------------------------------------------------------------------*/
public class RXTX_Connection_LANDevice
{
    // With nothing heard for this many ms, checkClient no longer counts the device as connected.
    public static int s_ClientTimeout = 3 * LANServer.s_CheckClients_Sleep;
    /*-----------------------------------------------------------------------------------------------------------*/
    private final InetAddress m_InetAddress;
    private final int m_Port;
    /*----------------------------------------------SynchronizeClient--------------------------------------------*/
    private final ArrayList<byte[]> m_ReceivedMessages = new ArrayList<byte[]>();
    /**
     * Guards the three fields below, so a caller of readMessage or isConnected never sees a
     * message added without its timestamp and flag.
     */
    private final Object m_SyncClient = new Object();
    /**
     * A System.nanoTime value, so only differences between two readings mean anything; it stays 0
     * until the first datagram arrives.
     */
    private long m_LastReceived;
    /**
     * False until the first datagram arrives, so a device that has never sent anything reads as
     * disconnected.
     */
    private boolean m_Connected;
    /*-----------------------------------------------------------------------------------------------------------*/
    public RXTX_Connection_LANDevice(InetAddress p_InetAddress, int p_Port)
    {
        m_InetAddress = p_InetAddress;
        m_Port = p_Port;
    }
    public InetAddress getInetAddress()
    {
        return m_InetAddress;
    }
    public int getPort()
    {
        return m_Port;
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    public void eventLANDataReceived(DatagramPacket p_DatagramPacket)
    {
        // LANServer reuses the packet's array on its next receive, so the message is copied.
        byte[] o_MessageBytes = SPIT_Message.getEmpty(p_DatagramPacket.getLength());
        // Copies getLength bytes starting at getOffset, for example 5 bytes for "hello". The copy
        // overwrites all of the target because getEmpty returns an array of exactly that length,
        // which may be a reused one with old contents.
        System.arraycopy(p_DatagramPacket.getData(), p_DatagramPacket.getOffset(),
                o_MessageBytes, 0, o_MessageBytes.length);

        synchronized(m_SyncClient)
        {
            m_ReceivedMessages.add(o_MessageBytes);
            m_LastReceived = System.nanoTime();
            m_Connected = true;
        }
    }
    public void checkClient()
    {
        synchronized(m_SyncClient)
        {
            // Converts nanoseconds to milliseconds before comparing. For example, with a timeout
            // of 100 ms and a last receive 150 ms ago, 150 >= 100 clears the flag. The check never
            // sets the flag back to true.
            if((System.nanoTime() - m_LastReceived) / 1000000L >= s_ClientTimeout)
                m_Connected = false;
        }
    }
    public boolean isConnected()
    {
        synchronized(m_SyncClient)
        {
            return m_Connected;
        }
    }
    public byte[] readMessage()
    {
        // The oldest received message, or null when none is waiting.
        synchronized(m_SyncClient)
        {
            if(m_ReceivedMessages.size() <= 0)
                return null;

            // Taking index 0 gives first-in, first-out order, because add appends at the end.
            return m_ReceivedMessages.remove(0);
        }
    }
    /*-----------------------------------------------------------------------------------------------------------*/
}
/*---------------------------------------------------------------------------------------------------------------*/
