/* Stand-in for an AiPN 3CS event (the 3CS stand-in never makes one). */
package com.cs2;

public class st_AiPN_3CS_Event {
    public long getUTCT() { return 0; }
}
