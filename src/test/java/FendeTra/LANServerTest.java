/*
 * Drives the shared LANServer instance over loopback UDP, with a local DatagramSocket playing the
 * device at the far end. Before each test a fresh device object is registered for that socket's
 * port, and after the test it is unregistered and the socket is closed. The tests cover startup,
 * the device list, sending, filtering incoming datagrams by sender, the connection timeout,
 * closing and restarting the server, and moving it to another port. The helpers poll or block with
 * fixed limits, so a server that stays silent fails a test instead of hanging it.
 */
package FendeTra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import RXTX_Package.RXTX_Connection_LANDevice;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// LANServer is one shared instance: the tests run in name order, and each puts it back as it found it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LANServerTest
{
    private static final InetAddress s_Loopback = InetAddress.getLoopbackAddress();
    private DatagramSocket m_DeviceSocket;
    private RXTX_Connection_LANDevice m_Device;

    @Before
    public void registerDevice() throws Exception
    {
        // Port 0 lets the system pick a free port, so parallel runs don't collide.
        m_DeviceSocket = new DatagramSocket(0, s_Loopback);
        // receive fails after 3000 ms with SocketTimeoutException rather than blocking forever if
        // the server never sends.
        m_DeviceSocket.setSoTimeout(3000);
        m_Device = new RXTX_Connection_LANDevice(s_Loopback, m_DeviceSocket.getLocalPort());
        // Registering is what the later tests rely on for the server to accept this socket's
        // datagrams and to send to it.
        LANServer.s_SelfReference.addRXTX_Connection_LANDevice(m_Device);
    }

    @After
    public void removeDevice()
    {
        // test2 has already removed the device itself, so in that case this call runs for a device
        // that is no longer listed.
        LANServer.s_SelfReference.removeRXTX_Connection_LANDevice(m_Device);
        m_DeviceSocket.close();
    }

    private void sendFromDevice(DatagramSocket p_Socket, String p_Text) throws Exception
    {
        byte[] o_Bytes = p_Text.getBytes("UTF-8");
        // Targets LANServer.s_LocalPort on loopback, the port test1 expects the server's socket to
        // be bound to.
        p_Socket.send(new DatagramPacket(o_Bytes, o_Bytes.length, s_Loopback, LANServer.s_LocalPort));
    }

    private byte[] waitForMessage() throws Exception
    {
        byte[] o_Message = null;
        // Up to 300 polls with 10 ms sleeps waits about 3 seconds, then returns null, so the
        // assertions fail instead of hanging.
        for(int intTry = 0; intTry < 300 && o_Message == null; intTry++)
        {
            o_Message = m_Device.readMessage();
            if(o_Message == null)
                Thread.sleep(10);
        }
        return o_Message;
    }

    private String receiveAtDevice() throws Exception
    {
        // Datagrams longer than 1024 bytes would be cut off, which is enough for the short test
        // strings.
        DatagramPacket o_DatagramPacket = new DatagramPacket(new byte[1024], 1024);
        m_DeviceSocket.receive(o_DatagramPacket);
        // Decoding only getLength bytes keeps the unused tail of the buffer out of the string.
        return new String(o_DatagramPacket.getData(), 0, o_DatagramPacket.getLength(), "UTF-8");
    }

    @Test
    public void test1_ServerStartedOnClassLoad()
    {
        // Nothing here starts the server, so the test expects it to be running as soon as the
        // class is used.
        assertTrue(LANServer.s_SelfReference.isStarted());
        assertEquals(LANServer.s_LocalPort, LANServer.s_SelfReference.getDatagramSocket().getLocalPort());
    }

    @Test
    public void test2_DeviceList()
    {
        LANServer o_Server = LANServer.s_SelfReference;
        // The device is already registered by registerDevice, so together with the null add the
        // count of 1 shows the list ignores both duplicates and null.
        o_Server.addRXTX_Connection_LANDevice(m_Device);
        o_Server.addRXTX_Connection_LANDevice(null);
        assertEquals(1, o_Server.getRXTX_Connection_LANDevice_Count());
        assertTrue(o_Server.containsRXTX_Connection_LANDevice(m_Device));
        assertSame(m_Device, o_Server.getRXTX_Connection_LANDevice(s_Loopback, m_Device.getPort()));
        assertNull(o_Server.getRXTX_Connection_LANDevice(s_Loopback, m_Device.getPort() + 1));
        // Index lookup is expected to return null past the end rather than throw.
        assertSame(m_Device, o_Server.getRXTX_Connection_LANDevice(0));
        assertNull(o_Server.getRXTX_Connection_LANDevice(1));

        o_Server.removeRXTX_Connection_LANDevice(m_Device);
        assertFalse(o_Server.containsRXTX_Connection_LANDevice(m_Device));
        assertEquals(0, o_Server.getRXTX_Connection_LANDevice_Count());
    }

    @Test
    public void test3_SendMessage() throws Exception
    {
        byte[] o_Bytes = "hello robot".getBytes("UTF-8");
        // Only the first 5 of the 11 bytes should go out, and the device must receive exactly
        // "hello".
        assertTrue(LANServer.sendMessage(m_Device, o_Bytes, 5));
        assertEquals("hello", receiveAtDevice());

        // A separate object with the same address and port is expected to be refused, so matching
        // a registered endpoint is not enough.
        RXTX_Connection_LANDevice o_Unregistered = new RXTX_Connection_LANDevice(s_Loopback, m_Device.getPort());
        assertFalse(LANServer.sendMessage(o_Unregistered, o_Bytes, 5));
        // A null array, a zero length and a length one past the array's end are each expected to
        // be refused.
        assertFalse(LANServer.sendMessage(m_Device, null, 5));
        assertFalse(LANServer.sendMessage(m_Device, o_Bytes, 0));
        assertFalse(LANServer.sendMessage(m_Device, o_Bytes, o_Bytes.length + 1));
    }

    @Test
    public void test4_ReceiveFromDeviceOnly() throws Exception
    {
        // A second socket on another port sends first; its datagram must never reach the device's
        // queue.
        DatagramSocket o_OtherSocket = new DatagramSocket(0, s_Loopback);
        sendFromDevice(o_OtherSocket, "other");
        o_OtherSocket.close();
        sendFromDevice(m_DeviceSocket, "first");
        sendFromDevice(m_DeviceSocket, "again");

        // Each message keeps its own bytes, though the server receives both into one array.
        assertArrayEquals("first".getBytes("UTF-8"), waitForMessage());
        assertArrayEquals("again".getBytes("UTF-8"), waitForMessage());
        // Only the two datagrams from the registered port were queued, so "other" was dropped.
        assertNull(m_Device.readMessage());
    }

    @Test
    public void test5_ClientCheck() throws Exception
    {
        // The device object is new for each test and has heard nothing yet.
        assertFalse(m_Device.isConnected());
        sendFromDevice(m_DeviceSocket, "ping");
        waitForMessage();
        assertTrue(m_Device.isConnected());

        // s_ClientTimeout is static and shared, so it is saved here and restored in finally for
        // the tests that follow.
        int intClientTimeout = RXTX_Connection_LANDevice.s_ClientTimeout;
        try
        {
            // With a 100 ms timeout, sleeping 200 ms leaves the last receive past the limit.
            RXTX_Connection_LANDevice.s_ClientTimeout = 100;
            Thread.sleep(200);
            // A queued message wakes the check thread for a pass.
            LANServer.sendMessage(m_Device, new byte[1], 1);
            // Polls for up to about 3 seconds until a check pass clears the flag.
            for(int intTry = 0; intTry < 300 && m_Device.isConnected(); intTry++)
                Thread.sleep(10);
            assertFalse(m_Device.isConnected());
        }
        finally
        {
            RXTX_Connection_LANDevice.s_ClientTimeout = intClientTimeout;
        }
    }

    @Test
    public void test6_CloseAndStartServer() throws Exception
    {
        // close is static; afterwards the server should report stopped and refuse to send.
        LANServer.close();
        assertFalse(LANServer.s_SelfReference.isStarted());
        assertFalse(LANServer.sendMessage(m_Device, new byte[1], 1));

        // Restarting here leaves the server running for test7.
        LANServer.s_SelfReference.startServer();
        assertTrue(LANServer.s_SelfReference.isStarted());
        assertTrue(LANServer.sendMessage(m_Device, "back".getBytes("UTF-8"), 4));
        assertEquals("back", receiveAtDevice());
    }

    @Test
    public void test7_SetLocalPort() throws Exception
    {
        // Binding port 0 and closing the socket right away yields a port number that is free for
        // the server to take.
        DatagramSocket o_FreeSocket = new DatagramSocket(0);
        int intNewPort = o_FreeSocket.getLocalPort();
        o_FreeSocket.close();
        try
        {
            assertTrue(LANServer.setLocalPort(intNewPort));
            // Setting the port the server already uses is expected to return false.
            assertFalse(LANServer.setLocalPort(intNewPort));
            assertTrue(LANServer.sendMessage(m_Device, "moved".getBytes("UTF-8"), 5));
            assertEquals("moved", receiveAtDevice());
            // sendFromDevice reads LANServer.s_LocalPort, so this reply only arrives if
            // setLocalPort updated that field.
            sendFromDevice(m_DeviceSocket, "reply");
            assertArrayEquals("reply".getBytes("UTF-8"), waitForMessage());
        }
        finally
        {
            // Runs in finally, so the server moves back to port 15130 even when an assertion above
            // fails.
            LANServer.setLocalPort(15130);
        }
    }
}
