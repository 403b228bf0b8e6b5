// Stand-in for a robot board on the LAN (the device itself can't be had here), not part of the library.
// java stubs/LANDevice.java PORT
// Binds PORT on this machine and sends every datagram it receives back to its sender, until stopped.
import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class LANDevice
{
    public static void main(String[] p_Arguments) throws Exception
    {
        DatagramSocket o_DatagramSocket = new DatagramSocket(Integer.parseInt(p_Arguments[0]));
        byte[] o_Bytes = new byte[65535];

        while(true)
        {
            DatagramPacket o_DatagramPacket = new DatagramPacket(o_Bytes, o_Bytes.length);
            o_DatagramSocket.receive(o_DatagramPacket);
            o_DatagramSocket.send(o_DatagramPacket);
        }
    }
}
