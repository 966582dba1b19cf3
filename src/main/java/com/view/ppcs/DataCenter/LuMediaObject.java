/*
 * Holds one audio or video frame as a separate copy of its bytes, together with dimensions, codec,
 * frame kind and timing fields. The constructor maps the codec name to an enum through static
 * lookup tables that are built on first use, choosing the video or the audio table by isVideo. It
 * then copies exactly datalength bytes from the caller's buffer.
 */
package com.view.ppcs.DataCenter;

import java.util.HashMap;
import java.util.Map;

public class LuMediaObject {


    public enum LuAudioType {
        LuAudioType_PCM,
        LuAudioType_G711A,
        LuAudioType_G711U,
        LuAudioType_G726,
        LuAudioType_G729,
        LuAudioType_AAC
    }

    public enum LuVideoType {
        LuVideoType_H264,
        LuVideoType_MJPEG,
        LuVideoType_MPEG4,
        LuVideoType_H265
    }

    /**
     * Only two kinds are distinguished; isKeyFrame tests for IFrame.
     */
    public enum LuVideoFrameType {
        LuVideoFrameType_IFrame,
        LuVideoFrameType_PFrame,
    }
    //必须有的参数
    public byte[] mediadata = null;
    /**
     * Number of valid bytes; after construction it equals mediadata.length.
     */
    public int length = 0;
    public int width = 0;
    public int height = 0;
    public boolean isVideo = true;

    //是否播放视频的参数
    public LuAudioType audioType = LuAudioType.LuAudioType_PCM;
    public LuVideoType videoType = LuVideoType.LuVideoType_H264;
    public LuVideoFrameType frameType = LuVideoFrameType.LuVideoFrameType_PFrame;

    //控制时间戳渲染视频的时候需要
    public long timestamp = 0;
    public long videoTimespace = 0;
    public long videoDuration = 0;
    public long framenum = 0;
    public long recordTimestamp = 0;



    /**
     * Shared by all instances; each table is filled the first time a video or audio object is
     * built.
     */
    private static Map<String, LuAudioType> audioCodecMap = null;
    private static Map<String, LuVideoType> videoCodecMap = null;
    public LuMediaObject(byte[] mediadata, int datalength, int width, int height, String codec, boolean isVideo, boolean isIFrame) {
        this.width = width;
        this.height = height;
        this.length = datalength;
        this.isVideo = isVideo;
        if (isVideo) {
            if (videoCodecMap == null) {
                videoCodecMap = new HashMap<>();
                videoCodecMap.put("H264", LuVideoType.LuVideoType_H264);
                videoCodecMap.put("MJPEG", LuVideoType.LuVideoType_MJPEG);
                videoCodecMap.put("MPEG4", LuVideoType.LuVideoType_MPEG4);
                videoCodecMap.put("H265", LuVideoType.LuVideoType_H265);
            }
            // A codec name not in the table yields null, replacing the H264 default.
            this.videoType = videoCodecMap.get(codec);
            // Set only for video; audio objects keep the PFrame default, so isKeyFrame is false
            // for them.
            this.frameType = isIFrame ? LuVideoFrameType.LuVideoFrameType_IFrame : LuVideoFrameType.LuVideoFrameType_PFrame;
        }
        else {
            if (audioCodecMap == null) {
                audioCodecMap = new HashMap<>();
                audioCodecMap.put("PCMA", LuAudioType.LuAudioType_PCM);
                audioCodecMap.put("G711A", LuAudioType.LuAudioType_G711A);
                audioCodecMap.put("G711U", LuAudioType.LuAudioType_G711U);
                audioCodecMap.put("G726", LuAudioType.LuAudioType_G726);
                audioCodecMap.put("G729", LuAudioType.LuAudioType_G729);
                audioCodecMap.put("AAC", LuAudioType.LuAudioType_AAC);
            }
            // An unknown audio codec name likewise yields null instead of the PCM default.
            this.audioType = audioCodecMap.get(codec);
        }

        // The copy lets the caller reuse its buffer; a datalength larger than that buffer makes
        // arraycopy throw IndexOutOfBoundsException.
        this.mediadata = new byte[datalength];
        System.arraycopy(mediadata, 0, this.mediadata, 0, datalength);
    }

    public boolean isKeyFrame() {
        return this.frameType == LuVideoFrameType.LuVideoFrameType_IFrame;
    }
}
