/*
 * Stand-in for the vendor's native media library, keyed by device id as its callers expect. H.264
 * decoding and the .mov recording are handed to JCodec; G.711 is decoded and YUV turned into
 * RGBA in plain Java. Pictures are I420 (w*h luma, then the quarter-size U and V planes).
 */
package mykj.ppcstool.com;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.PCMMP4MuxerTrack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class LuMediaDecoder {
    private static class Decoder {
        H264Decoder h264 = new H264Decoder();
        byte[][] buffer;
        byte[] yuv = new byte[0];
        int width, height;
    }

    private static class Recorder {
        SeekableByteChannel channel;
        MP4Muxer muxer;
        MuxerTrack video;
        PCMMP4MuxerTrack audio;
        int fps, audioType, sampleRate, frames;
    }

    private static final Map<String, Decoder> decoders = new HashMap<>();
    /** Reads the SPS of key frames; it decodes nothing. */
    private static final H264Decoder spsReader = new H264Decoder();
    private static final Map<String, Recorder> recorders = new HashMap<>();

    public static synchronized int initDecoder(String devid, int n) {
        decoders.put(devid, new Decoder());
        return 0;
    }

    public static synchronized int deinitDecoder(String devid) {
        decoders.remove(devid);
        return 0;
    }

    /** The picture size from the SPS of a key frame, or null. */
    private static Size frameSize(byte[] frame) {
        try {
            VideoCodecMeta meta;
            synchronized (spsReader) {
                meta = spsReader.getCodecMeta(ByteBuffer.wrap(frame));
            }
            return meta == null ? null : meta.getSize();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static int decodeVideo(String devid, byte[] frame, int width, int height) {
        Decoder d;
        synchronized (LuMediaDecoder.class) {
            d = decoders.get(devid);
        }
        if (d == null || frame == null || frame.length == 0) return -1;
        Size size = frameSize(frame);
        if (size != null && (d.buffer == null || size.getWidth() != d.width || size.getHeight() != d.height)) {
            int w = (size.getWidth() + 15) & ~15, h = (size.getHeight() + 15) & ~15;
            d.buffer = new byte[][]{new byte[w * h], new byte[w * h / 4], new byte[w * h / 4]};
        }
        if (d.buffer == null) return -1;
        try {
            Picture pic = d.h264.decodeFrame(ByteBuffer.wrap(frame.clone()), d.buffer);
            if (pic == null) return -1;
            toI420(pic, d);
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** JCodec keeps samples as value - 128. */
    private static void toI420(Picture pic, Decoder d) {
        int w = pic.getCroppedWidth() & ~1, h = pic.getCroppedHeight() & ~1;
        byte[] out = new byte[w * h * 3 / 2];
        int pos = 0;
        for (int plane = 0; plane < 3; plane++) {
            int pw = plane == 0 ? w : w / 2, ph = plane == 0 ? h : h / 2;
            int stride = pic.getPlaneWidth(plane);
            byte[] src = pic.getPlaneData(plane);
            for (int y = 0; y < ph; y++) {
                for (int x = 0; x < pw; x++) out[pos++] = (byte) (src[y * stride + x] + 128);
            }
        }
        synchronized (d) {
            d.yuv = out;
            d.width = w;
            d.height = h;
        }
    }

    public static byte[] getYUVBuffer(String devid, int[] outWidth, int[] outHeight) {
        Decoder d;
        synchronized (LuMediaDecoder.class) {
            d = decoders.get(devid);
        }
        if (d == null) return new byte[0];
        synchronized (d) {
            outWidth[0] = d.width;
            outHeight[0] = d.height;
            return d.yuv;
        }
    }

    /** I420 to RGBA bytes (BT.601); an empty array when the buffer is too short. */
    public static byte[] convertYUV2RGB(byte[] yuv, int width, int height) {
        int frame = width * height;
        if (yuv == null || width <= 0 || height <= 0 || yuv.length < frame * 3 / 2) return new byte[0];
        byte[] rgba = new byte[frame * 4];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = (yuv[y * width + x] & 0xff) - 16;
                int uv = (y / 2) * (width / 2) + x / 2;
                int u = (yuv[frame + uv] & 0xff) - 128;
                int v = (yuv[frame + frame / 4 + uv] & 0xff) - 128;
                int i = (y * width + x) * 4;
                rgba[i] = (byte) clamp((298 * c + 409 * v + 128) >> 8);
                rgba[i + 1] = (byte) clamp((298 * c - 100 * u - 208 * v + 128) >> 8);
                rgba[i + 2] = (byte) clamp((298 * c + 516 * u + 128) >> 8);
                rgba[i + 3] = (byte) 0xff;
            }
        }
        return rgba;
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** G.711 A-law to 16-bit little-endian PCM; the first headerLen bytes are skipped. */
    public static byte[] decodeAudio(String devid, byte[] data, int headerLen, int sampleRate) {
        return alawToPcm(data, headerLen, data.length);
    }

    static byte[] alawToPcm(byte[] data, int offset, int end) {
        int n = Math.max(0, end - offset);
        byte[] pcm = new byte[n * 2];
        for (int i = 0; i < n; i++) {
            int a = (data[offset + i] ^ 0x55) & 0xff;
            int t = (a & 0x0f) << 4;
            int seg = (a & 0x70) >> 4;
            t = seg == 0 ? t + 8 : (t + 0x108) << (seg - 1);
            short s = (short) ((a & 0x80) != 0 ? t : -t);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    static byte[] ulawToPcm(byte[] data, int end) {
        byte[] pcm = new byte[end * 2];
        for (int i = 0; i < end; i++) {
            int u = ~data[i] & 0xff;
            int t = ((u & 0x0f) << 3) + 0x84;
            t <<= (u & 0x70) >> 4;
            short s = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    /**
     * Opens a .mov at path. audioType: 0 G.711 A-law, 1 G.711 u-law, 5 PCM; the audio is stored
     * as 16-bit PCM. The key frame gives the picture size; it is written with the frames after it.
     */
    public static synchronized int initVideoRecord(String devid, String path, int fps, int n, int width, int height,
                                                   byte[] keyFrame, int keyFrameLen, int audioType, int sampleRate) {
        try {
            Size size = frameSize(keyFrame);
            Recorder r = new Recorder();
            r.channel = NIOUtils.writableChannel(new File(path));
            r.muxer = MP4Muxer.createMP4Muxer(r.channel, Brand.MOV);
            r.video = r.muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    size != null ? size : new Size(width, height), ColorSpace.YUV420));
            r.sampleRate = sampleRate;
            r.fps = fps;
            r.audioType = audioType;
            recorders.put(devid, r);
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int writeVideoData(String devid, byte[] data, int len, long timestampUs, int isKey) {
        Recorder r = recorders.get(devid);
        if (r == null) return -1;
        try {
            byte[] frame = new byte[len];
            System.arraycopy(data, 0, frame, 0, len);
            r.video.addFrame(Packet.createPacket(ByteBuffer.wrap(frame), r.frames, r.fps, 1, r.frames,
                    isKey == 1 ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            r.frames++;
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int writeAudioData(String devid, byte[] data, int len, long timestampUs) {
        Recorder r = recorders.get(devid);
        if (r == null) return -1;
        try {
            byte[] pcm;
            if (r.audioType == 0) pcm = alawToPcm(data, 0, len);
            else if (r.audioType == 1) pcm = ulawToPcm(data, len);
            else {
                pcm = new byte[len & ~1];
                System.arraycopy(data, 0, pcm, 0, pcm.length);
            }
            if (r.audio == null) r.audio = r.muxer.addPCMAudioTrack(AudioFormat.MONO_S16_LE(r.sampleRate));
            r.audio.addSamples(ByteBuffer.wrap(pcm));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int closeVideoRecorder(String devid) {
        Recorder r = recorders.remove(devid);
        if (r == null) return -1;
        try {
            r.muxer.finish();
            r.channel.close();
            return r.frames > 0 ? 0 : -1;
        } catch (Exception e) {
            return -1;
        }
    }

    public static synchronized int getRecordingSecond(String devid) {
        Recorder r = recorders.get(devid);
        return r == null || r.fps == 0 ? 0 : r.frames / r.fps;
    }
}
