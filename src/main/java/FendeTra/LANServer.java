/*
 * A UDP server on a single socket that is shared by registered LAN device connections. Creating
 * the class's single instance starts three threads at once: the send thread drains a packet queue
 * filled by sendMessage, the receive thread hands each incoming datagram to the registered
 * connection whose address and port match the sender, and the check thread calls checkClient on
 * every connection about every 2000 ms. The socket, the stop flag and the send queue are guarded
 * by the static s_SyncServer monitor, which also serves for wait and notify; the connection list
 * has its own lock. Changing the port goes through a full stop and restart.
 */
package FendeTra;

import RXTX_Package.RXTX_Connection_LANDevice;

import SPITLibraryPackage.SPIT_Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/*---------------------------------------------------------------------------------------------------------------*/
public class LANServer
{
    /**
     * Filled with the local host name by initMembers; it stays empty if the lookup throws.
     */
    public static String s_ServerComputerName = "";
    /**
     * Read only when startServer binds the socket, so a new value takes effect only through
     * setLocalPort, which restarts the server.
     */
    public static int s_LocalPort = 15130;
    /*-----------------------------------------------------------------------------------------------------------*/
    private DatagramSocket m_DatagramSocket;
    /**
     * Not used inside this class; getSyncSendMessage hands it to callers that want to serialize
     * their own sending.
     */
    private final Object m_SyncSendMessage = new Object();
    /**
     * True means stopped. It starts as true so that startServer's guard lets the first start
     * through. The three thread loops read it without holding a lock.
     */
    private boolean m_StopServer;
    /*----------------------------------------------SynchronizeConnections---------------------------------------*/
    private ArrayList<RXTX_Connection_LANDevice> m_RXTX_Connection_LANDevices;
    private final Object m_SyncConnections = new Object();
    /*-----------------------------------------------------------------------------------------------------------*/
    private ArrayList<DatagramPacket> m_Send_DatagramPackets;
    private Runnable m_Send_Runnable;
    private Thread m_SendThread;
    private Runnable m_RunnableReceive;
    private Runnable m_RunnableCheckClients;
    public static final int s_CheckClients_Sleep = 2000;
    private Thread m_ReceiveThread;
    private Thread m_CheckThread;
    /*-----------------------------------------------------------------------------------------------------------*/
    private static final Object s_SyncServer = new Object();
    /**
     * Created when the class loads, and the constructor starts the server, so the first use of the
     * class already binds s_LocalPort.
     */
    public static LANServer s_SelfReference = new LANServer();
    /*-----------------------------------------------------------------------------------------------------------*/
    public LANServer()
    {
        initMembers();
        
        // The three runnables must exist before startServer, because startServer wraps them in new
        // threads.
        initRunnableSend();
        initRunnableReceive();
        initRunnableCheckClients();

        startServer();
    }

    private void initMembers()
    {
        m_Send_DatagramPackets = new ArrayList<DatagramPacket>();
        
        m_StopServer = true;
        m_SendThread = null;
        m_ReceiveThread = null;
        m_CheckThread = null;

        try
        {
            s_ServerComputerName = InetAddress.getLocalHost().getHostName();
        }
        catch(Exception Error)
        {
            s_ServerComputerName = "";
        }
        m_RXTX_Connection_LANDevices = new ArrayList<RXTX_Connection_LANDevice>();
    }
    /**
     * Stops the singleton's threads and closes its socket; the instance stays in place and can be
     * started again.
     */
    public static void close()
    {
        if(s_SelfReference != null)
            s_SelfReference.closeInstance();
    }
    public void closeInstance()
    {
        stopServer();
    }
    /**
     * Returns false when the port is unchanged or there is no instance. Otherwise it stops the
     * server, stores the port and starts again. A true result only means a restart was attempted:
     * if binding the new port throws, startServer returns quietly, and isStarted then reports
     * false.
     */
    public static boolean setLocalPort(int p_LocalPort)
    {
        if(s_LocalPort == p_LocalPort)
            return false;

        if(s_SelfReference == null)
            return false;

        s_SelfReference.stopServer();

        s_LocalPort = p_LocalPort;

        s_SelfReference.startServer();
        return true;
    }
    /**
     * Null and entries already in the list (by equals) are ignored, so each connection appears at
     * most once.
     */
    public void addRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_RXTX_Connection_LANDevice)
    {
        if(p_RXTX_Connection_LANDevice == null)
            return;
        
        synchronized(m_SyncConnections)
        {
            if(m_RXTX_Connection_LANDevices.contains(p_RXTX_Connection_LANDevice))
                return;

            m_RXTX_Connection_LANDevices.add(p_RXTX_Connection_LANDevice);
        }
    }
    public void removeRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_RXTX_Connection_LANDevice)
    {
        if(p_RXTX_Connection_LANDevice == null)
            return;

        synchronized(m_SyncConnections)
        {
            m_RXTX_Connection_LANDevices.remove(p_RXTX_Connection_LANDevice);
        }
    }
    public boolean containsRXTX_Connection_LANDevice(RXTX_Connection_LANDevice p_RXTX_Connection_LANDevice)
    {
        if(p_RXTX_Connection_LANDevice == null)
            return false;

        boolean boolContains;
    
        synchronized(m_SyncConnections)
        {
            boolContains = m_RXTX_Connection_LANDevices.contains(p_RXTX_Connection_LANDevice);
        }
        
        return boolContains;
    }
    /**
     * Linear search under the list lock that returns the first entry whose address equals the
     * given one and whose port matches; null entries are skipped. For example, a datagram from
     * port 4000 does not match an entry with the same address but port 4001.
     */
    public RXTX_Connection_LANDevice getRXTX_Connection_LANDevice(InetAddress p_ClientInetAddress, int p_ClientPort)
    {
        if(p_ClientInetAddress == null)
            return null;

        RXTX_Connection_LANDevice o_RXTX_Connection_LANDevice;

        synchronized(m_SyncConnections)
        {
            int intConnection;
            for(intConnection = 0; intConnection < m_RXTX_Connection_LANDevices.size(); intConnection++)
            {
                o_RXTX_Connection_LANDevice = m_RXTX_Connection_LANDevices.get(intConnection);

                if(o_RXTX_Connection_LANDevice == null)
                    continue;

                if(p_ClientInetAddress.equals(o_RXTX_Connection_LANDevice.getInetAddress()) == true)
                    if(p_ClientPort == o_RXTX_Connection_LANDevice.getPort())
                        return o_RXTX_Connection_LANDevice;
            }

            return null;
        }
    }
    public int getRXTX_Connection_LANDevice_Count()
    {
        return m_RXTX_Connection_LANDevices.size();
    }
    /**
     * Returns null for any index outside 0..size-1, so callers can loop by index while the list
     * shrinks.
     */
    public RXTX_Connection_LANDevice getRXTX_Connection_LANDevice(int p_Index)
    {
        if(p_Index < 0)
            return null;

        synchronized(m_SyncConnections)
        {
            if(p_Index >= m_RXTX_Connection_LANDevices.size())
                return null;

            return m_RXTX_Connection_LANDevices.get(p_Index);
        }
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    private void initRunnableCheckClients()
    {
        m_RunnableCheckClients = new Runnable()
        {
            @Override
            public void run()
            {
                int intClient;
                RXTX_Connection_LANDevice o_RXTX_Connection_LANDevice;
                
                long longStartWait = 0;
                
                // Runs until the stop flag is set or the socket is found null or closed after a
                // wait.
                while(m_StopServer == false)
                {
                    synchronized(s_SyncServer)
                    {
                        try
                        {
                            longStartWait = System.nanoTime();
                            // The wait releases the lock. Besides stopServer and
                            // closeDatagramSocket, each call to addDatagramPacketToSend notifies
                            // this monitor, so a pass over the clients can also follow an enqueued
                            // packet instead of the full 2000 ms.
                            s_SyncServer.wait(s_CheckClients_Sleep);
                        }
                        catch(Exception Error)
                        {
                        }

                        if(m_DatagramSocket == null)
                            break;

                        if(m_DatagramSocket.isClosed() == true)
                            break;

                        if((System.nanoTime() - longStartWait) < -1454759936L)
                            continue;
                    }

                    if(m_StopServer == false)
                    {
                        // The loop runs outside s_SyncServer and re-reads the count and entry by
                        // index on every step. A list that changes during the pass then yields
                        // null or skipped entries rather than an exception.
                        for(intClient = 0; intClient < getRXTX_Connection_LANDevice_Count(); intClient++)
                        {
                            o_RXTX_Connection_LANDevice = getRXTX_Connection_LANDevice(intClient);

                            if(o_RXTX_Connection_LANDevice == null)
                                continue;

                            o_RXTX_Connection_LANDevice.checkClient();
                        }
                    }
                }
            }
        };
    }
    
    /*-----------------------------------------------------------------------------------------------------------*/
    private void initRunnableReceive()
    {
        m_RunnableReceive = new Runnable()
        {
            public void run()
            {
                // One 512-byte buffer is reused for every receive; longer datagrams are cut to 512
                // bytes. The packet handed to a connection refers to this buffer, which the next
                // receive overwrites.
                byte[] o_BytesReceived = new byte[512];

                DatagramPacket o_DatagramPacket;
                while(m_StopServer == false)
                {
                    synchronized(s_SyncServer)
                    {
                        // A missing or closed socket sets the stop flag, and the continue goes
                        // back to the loop test, which then ends the thread.
                        if(m_DatagramSocket == null)
                        {
                            m_StopServer = true;
                            continue;
                        }

                        if(m_DatagramSocket.isClosed() == true)
                        {
                            m_StopServer = true;
                            continue;
                        }
                    }

                    // A fresh packet is needed each time because receive shrinks a packet's length
                    // to the size of the last datagram.
                    o_DatagramPacket = new DatagramPacket(o_BytesReceived, o_BytesReceived.length);

                    try
                    {
                        // Blocks for at most the 500 ms timeout set in startServer; on a timeout
                        // the loop just goes round and re-reads the stop flag.
                        m_DatagramSocket.receive(o_DatagramPacket);
                    }
                    catch(SocketTimeoutException e_SocketTimeoutException)
                    {
                        o_DatagramPacket = null;
                        continue;
                    }
                    catch(Exception Error)
                    {
                        // Any error other than a timeout ends the server. stopServer closes the
                        // socket only after this thread has ended within its 500 ms receive timeout.
                        m_StopServer = true;
                        o_DatagramPacket = null;
                    }

                    if(o_DatagramPacket == null)
                        continue;
                    
                    // The sender's address and port are the only key; datagrams from senders
                    // without a registered connection are dropped.
                    InetAddress o_ClientInetAddress = o_DatagramPacket.getAddress();
                    int intClientPort = o_DatagramPacket.getPort();
                    
                    RXTX_Connection_LANDevice o_RXTX_Connection_LANDevice =
                            getRXTX_Connection_LANDevice(o_ClientInetAddress, intClientPort);
                    
                    if(o_RXTX_Connection_LANDevice != null)
                    {
                        o_RXTX_Connection_LANDevice.eventLANDataReceived(o_DatagramPacket);
                    }
                }
            } //run
        };
    }
        
    /*-----------------------------------------------------------------------------------------------------------*/
    public static boolean sendMessage(RXTX_Connection_LANDevice p_RXTX_Connection_LANDevice,
            byte[] p_MessageBytes, int p_MessageLength)
    {
        if(p_RXTX_Connection_LANDevice == null)
            return false;

        // Only registered connections may send.
        if(s_SelfReference.containsRXTX_Connection_LANDevice(p_RXTX_Connection_LANDevice) == false)
            return false;

        if(p_MessageBytes == null)
            return false;

        if(p_MessageLength <= 0)
            return false;

        // Example: a 100-byte buffer with length 20 passes this test and yields a 20-byte
        // datagram; a length of 120 is rejected.
        if(p_MessageBytes.length < p_MessageLength)
            return false;
        
        InetAddress o_InetAddress = p_RXTX_Connection_LANDevice.getInetAddress();
        int intPort = p_RXTX_Connection_LANDevice.getPort();
        
        if(o_InetAddress == null)
            return false;

        DatagramSocket o_DatagramSocket = s_SelfReference.getDatagramSocket();
        if(o_DatagramSocket == null)
            return false;

        if(o_DatagramSocket.isClosed() == true)
            return false;

        // The bytes are copied so that the caller may reuse its buffer once this returns, even
        // though the actual send happens later on the send thread.
        byte[] o_DataBytes = new byte[p_MessageLength];
        System.arraycopy(p_MessageBytes, 0, o_DataBytes, 0, o_DataBytes.length);
        
        DatagramPacket o_DatagramPacket =
                new DatagramPacket(o_DataBytes, o_DataBytes.length, o_InetAddress, intPort);
        
        // True means the packet was queued, not that it was sent.
        return s_SelfReference.addDatagramPacketToSend(o_DatagramPacket);
    }
    /**
     * Queues under the server lock and refuses when the server is stopped or the socket is missing
     * or closed. notifyAll wakes the send thread and also the check thread.
     */
    private boolean addDatagramPacketToSend(DatagramPacket p_DatagramPacket)
    {
        if(p_DatagramPacket == null)
            return false;

        synchronized(s_SyncServer)
        {
            if(m_StopServer)
                return false;

            if(m_DatagramSocket == null)
                return false;

            if(m_DatagramSocket.isClosed() == true)
                return false;

            m_Send_DatagramPackets.add(p_DatagramPacket);
            s_SyncServer.notifyAll();
            return true;
        }
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    private void initRunnableSend()
    {
        m_Send_Runnable = new Runnable()
        {
            public void run()
            {
                DatagramPacket o_DatagramPacket;
                int intMessage;
                
                while(m_StopServer == false)
                {
                    synchronized(s_SyncServer)
                    {
                        // With an empty queue the thread waits up to 2000 ms or until notified,
                        // and leaves the loop if the socket has gone meanwhile.
                        if(m_Send_DatagramPackets.size() <= 0)
                        {
                            try
                            {
                                s_SyncServer.wait(2000); // Sleep cycle
                            }
                            catch(Exception Error)
                            {
                            }

                            if(m_DatagramSocket == null)
                                break;

                            if(m_DatagramSocket.isClosed() == true)
                                break;
                        }

                        // On stop, every queued packet is sent in order before the queue is
                        // cleared. The first send error ends this flush, and the clear drops the
                        // rest. The continue then returns to the loop test, which ends the thread.
                        if(m_StopServer == true)
                        {
                            try
                            {
                                for(intMessage = 0; intMessage < m_Send_DatagramPackets.size(); intMessage++)
                                {
                                    o_DatagramPacket = m_Send_DatagramPackets.get(intMessage);
                                    m_DatagramSocket.send(o_DatagramPacket);
                                }
                            }
                            catch(Exception Error)
                            {
                            }

                            m_Send_DatagramPackets.clear();
                            continue;
                        }

                        // Woken without work (a timeout or a notify meant for another thread), so
                        // it goes back and waits again.
                        if(m_Send_DatagramPackets.size() <= 0)
                            continue;
                    }

                    o_DatagramPacket = null;
                    // The lock is released between the two blocks, so producers can enqueue; the
                    // size is tested again here because the queue may have changed.
                    synchronized(s_SyncServer)
                    {
                        if(m_Send_DatagramPackets.size() > 0)
                        {
                            o_DatagramPacket = m_Send_DatagramPackets.get(0);
                        
                            try
                            {
                                // Only one packet is sent per pass, and it is sent while
                                // s_SyncServer is held, so enqueuing waits for the send to finish.
                                m_DatagramSocket.send(o_DatagramPacket);
                            }
                            catch(Exception Error)
                            {
                                System.out.println("SPITServer m_Send_Runnable sendDatagramm to: "
                                        + o_DatagramPacket.getAddress() +
                                        " Error:");
                                System.out.println("     " + Error.getMessage());
                            }

                            // The packet is removed even if sending failed, so there is no retry.
                            // Its byte array is then handed to SPIT_Message.addEmpty.
                            m_Send_DatagramPackets.remove(0);
                            SPIT_Message.addEmpty(o_DatagramPacket.getData());
                        }
                    }   
                }

                // beim Schliessen des DatagramSocket verworfene Pakete entfernen
                synchronized(s_SyncServer)
                {
                    // Also covers the exits by break, which leave queued packets unsent.
                    m_Send_DatagramPackets.clear();
                }
            } // runSend
        };
    }

    /*-----------------------------------------------------------------------------------------------------------*/
    public void startServer()
    {
        // Does nothing while the server runs. The flag is cleared before the socket exists; if
        // binding fails, it is set back to true and no threads start.
        if(m_StopServer == false)
            return;

        m_StopServer = false;

        synchronized(s_SyncServer)
        {
            try
            {
                // This constructor binds the wildcard address on s_LocalPort and throws if the
                // port is in use.
                m_DatagramSocket = new DatagramSocket(s_LocalPort);
                // The receive thread wakes every 500 ms, so it sees the stop flag within the join.
                m_DatagramSocket.setSoTimeout(500);
                try
                {
                    // These are requests to the OS, which may adjust them; a failure here is
                    // ignored and the socket is still used.
                    m_DatagramSocket.setSendBufferSize(65024);
                    m_DatagramSocket.setReceiveBufferSize(65024);
                }
                catch(Exception Error)
                {
                }
            }
            catch(Exception Error)
            {
                m_DatagramSocket = null;
                m_StopServer = true;
                return;
            }
        }   

        //Start threads to Send and Receive
        m_SendThread = new Thread(m_Send_Runnable);
        // The threads start only after a socket exists, because each loop stops as soon as it sees
        // a null or closed socket.
        m_SendThread.start();

        m_ReceiveThread = new Thread(m_RunnableReceive);
        m_ReceiveThread.start();
        
        m_CheckThread = new Thread(m_RunnableCheckClients);
        m_CheckThread.start();
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    public void stopServer()
    {
        // The flag is set before the notify so that threads woken by it see the stop and do not
        // wait again.
        m_StopServer = true;
        synchronized(s_SyncServer)
        {
            s_SyncServer.notifyAll();
        }
        // Setting the flag and notifying wakes the send and check threads from their waits. A
        // receive thread blocked in receive() sees the flag at its next receive timeout (500 ms).
        closeDatagramSocket();
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    private void closeDatagramSocket()
    {
        // Repeats the stop and notify so that this method also works when it is called on its own.
        synchronized(s_SyncServer)
        {
            m_StopServer = true;
            s_SyncServer.notifyAll();
        }

        try
        {
            // Each join waits at most 2000 ms. The receive thread ends within its 500 ms receive
            // timeout, before the socket is closed, so it cannot stop a server started after it.
            if(m_SendThread != null) m_SendThread.join(2000);
            if(m_ReceiveThread != null) m_ReceiveThread.join(2000);
            if(m_CheckThread != null) m_CheckThread.join(2000);
        }
        catch(Exception Error)
        {
        }

        // The references are cleared even if a thread outlived its join; such a thread then ends
        // on the closed socket or the stop flag.
        m_SendThread = null;
        m_ReceiveThread = null;
        m_CheckThread = null;

        synchronized(s_SyncServer)
        {
            try
            {
                // The socket is closed only after the joins, so the send thread's final flush can
                // still use it.
                if(m_DatagramSocket != null) m_DatagramSocket.close();
            }
            catch(Exception Error)
            {
            }

            m_DatagramSocket = null;
        }
    }
    /*-----------------------------------------------------------------------------------------------------------*/
    public boolean isStarted()
    {
        // Only checks that a socket exists; closeDatagramSocket nulls it and a failed start leaves
        // it null.
        if(m_DatagramSocket == null)
            return false;

        return true;
    }
    public String getComputerName()
    {
        return s_ServerComputerName;
    }
    public DatagramSocket getDatagramSocket()
    {
        return m_DatagramSocket;
    }
    public Object getSyncSendMessage()
    {
        return m_SyncSendMessage;
    }
    /*-----------------------------------------------------------------------------------------------------------*/
}
/*---------------------------------------------------------------------------------------------------------------*/
