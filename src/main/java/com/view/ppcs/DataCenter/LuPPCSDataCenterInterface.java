/*
 * Callback contract that sessions use to hand decoded video frames, audio buffers and download
 * progress for a device to the registered listener.
 */
package com.view.ppcs.DataCenter;

/**
 * class :LuPPCSDataCenterInterface
 * para :Video/Audio
 * Function :设置数据回调
 */
public interface LuPPCSDataCenterInterface {
    void handleVideoData(String devid, int mediaType, byte[] fdata,
                         int datasize, int width, int height, long timestamp, int frametype,
                         long total, long current, int [] session);


    void handleAudioData(String devid,  byte[] adata, int datasize, int playFlag );

    void handleDownloadData(String devName, byte[] fdata, int dataSize,
                            int totalSize, int receivedSize);


}
