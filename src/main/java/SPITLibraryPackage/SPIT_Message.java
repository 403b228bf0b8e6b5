/*
 * Keeps a pool of up to 64 byte arrays and hands them back out by exact length, allocating a new
 * array when none fits. The one static list is shared by every caller and is locked on itself in
 * both methods, so threads can return and take arrays concurrently.
 */
package SPITLibraryPackage;

import java.util.ArrayList;

/*---------------------------------------------------------------------------------------------------------------*/
public class SPIT_Message
{
    // Spent message buffers kept for reuse; when the pool is full the oldest one is dropped.
    private static final int s_MaxEmpty = 64;
    /**
     * The oldest entry sits at index 0, and both eviction and search start there.
     */
    private static final ArrayList<byte[]> s_EmptyBytes = new ArrayList<byte[]>();
    /*-----------------------------------------------------------------------------------------------------------*/
    public static void addEmpty(byte[] p_Bytes)
    {
        // A null array is ignored, so it never reaches the list.
        if(p_Bytes == null)
            return;

        synchronized(s_EmptyBytes)
        {
            // When the pool already holds 64 arrays, the oldest is evicted first, so the size
            // never goes above 64.
            if(s_EmptyBytes.size() >= s_MaxEmpty)
                s_EmptyBytes.remove(0);

            s_EmptyBytes.add(p_Bytes);
        }
    }
    public static byte[] getEmpty(int p_Length)
    {
        synchronized(s_EmptyBytes)
        {
            int intEmpty;
            for(intEmpty = 0; intEmpty < s_EmptyBytes.size(); intEmpty++)
            {
                // Only an exact length match is reused, so a 10-byte array never serves a request
                // for 5. The first match found is the oldest one.
                if(s_EmptyBytes.get(intEmpty).length == p_Length)
                    return s_EmptyBytes.remove(intEmpty);
            }
        }

        // Reached only when no pooled array has the requested length; the new array is
        // zero-filled, unlike a reused one.
        return new byte[p_Length];
    }
    /*-----------------------------------------------------------------------------------------------------------*/
}
/*---------------------------------------------------------------------------------------------------------------*/
