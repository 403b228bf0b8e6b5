// java -cp target/classes example/LANExample.java HOST PORT MESSAGE...
// Registers the device at HOST:PORT with LANServer, sends each MESSAGE to it and prints what comes back.
import FendeTra.LANServer;

import RXTX_Package.RXTX_Connection_LANDevice;

import java.net.InetAddress;

public class LANExample
{
    public static void main(String[] p_Arguments) throws Exception
    {
        // Fewer than two arguments throws ArrayIndexOutOfBoundsException here, and the host name
        // is resolved before the device is created.
        RXTX_Connection_LANDevice o_RXTX_Connection_LANDevice = new RXTX_Connection_LANDevice(
                InetAddress.getByName(p_Arguments[0]), Integer.parseInt(p_Arguments[1]));
        LANServer.s_SelfReference.addRXTX_Connection_LANDevice(o_RXTX_Connection_LANDevice);

        int intMessage;
        // Starts at index 2 because the host and port take the first two arguments, so with no
        // MESSAGE arguments nothing is sent.
        for(intMessage = 2; intMessage < p_Arguments.length; intMessage++)
        {
            byte[] o_MessageBytes = p_Arguments[intMessage].getBytes("UTF-8");
            // The whole UTF-8 encoding is passed as the length, so every byte of each argument is
            // sent.
            boolean boolQueued = LANServer.sendMessage(o_RXTX_Connection_LANDevice, o_MessageBytes, o_MessageBytes.length);
            System.out.println("sendMessage \"" + p_Arguments[intMessage] + "\": " + boolQueued);
        }

        // A fixed pause lets replies arrive first, because the loop below only drains what is
        // already queued and any later reply is never printed.
        Thread.sleep(500);

        byte[] o_ReceivedBytes;
        // readMessage returns null once the queue is empty, which ends the loop.
        while((o_ReceivedBytes = o_RXTX_Connection_LANDevice.readMessage()) != null)
            System.out.println("received: " + new String(o_ReceivedBytes, "UTF-8"));

        System.out.println("connected: " + o_RXTX_Connection_LANDevice.isConnected());
        LANServer.close();
    }
}
