/* Stand-in for the AiPN 3CS event list (the 3CS stand-in never fills it). */
package com.cs2;

public class st_AiPN_3CS_EventList {
    public int getNumEvents() { return 0; }
}
