/* Stand-in for the AiPN 3CS event-cloud constants (nothing in the app calls the 3CS API). */
package com.cs2;

public class AiPN_3CSConstants {
    public static final int ERROR_AiPN_3CS_NoError = 0;
    public static final int ERROR_AiPN_3CS_AlreadyInitialize = -2;
    public static final int ERROR_AiPN_3CS_NotAvailable = -1;
}
