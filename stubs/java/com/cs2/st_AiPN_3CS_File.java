/* Stand-in for an AiPN 3CS event file (the 3CS stand-in never makes one). */
package com.cs2;

public class st_AiPN_3CS_File {
    public long getEventID() { return 0; }
    public String getFileExt() { return ""; }
    public int getFileIndex() { return 0; }
    public long getFileSize() { return 0; }
}
