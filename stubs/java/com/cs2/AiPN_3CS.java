/* Stand-in for the AiPN 3CS event-cloud library: no cloud here, every call answers an error. */
package com.cs2;

public class AiPN_3CS {
    private static final int ERR = AiPN_3CSConstants.ERROR_AiPN_3CS_NotAvailable;

    public static String AiPN_3CS_GetAPIVersion(long[] ret) { return "stand-in"; }
    public static int AiPN_3CS_Initialize(String info, String auth, String repo, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_DeInitialize() { return ERR; }
    public static int AiPN_3CS_APIBreak() { return ERR; }
    public static int AiPN_3CS_Sync(String did, String subKey, int option, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_QueryEventList(st_AiPN_3CS_EventList list, String did, long from, long end,
                                              int limit, int desc, int autoLoad) { return ERR; }
    public static int AiPN_3CS_ReleaseEventList(st_AiPN_3CS_EventList list) { return ERR; }
    public static int AiPN_3CS_LoadEventPushContent(st_AiPN_3CS_Event e, String did, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_LoadEventFileList(st_AiPN_3CS_Event e, String did, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_DownloadFile(st_AiPN_3CS_File f, String did, String saveTo, int options, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_GetFileDownloadStatus(st_AiPN_3CS_File f, String did, String saveTo,
                                                     long[] total, long[] loaded) { return ERR; }
    public static int AiPN_3CS_DeleteEventsCloud(st_AiPN_3CS_EventList list, int[] sktErr) { return ERR; }
    public static int AiPN_3CS_DeleteEvents(st_AiPN_3CS_EventList list) { return ERR; }
}
