/*
 * Part of the camera stand-in: the picture it films. A test pattern (colour bars with a moving
 * block) encoded once with JCodec's H.264 encoder; key frames carry SPS and PPS in band.
 */
package standin;

import com.view.ppcs.DisplayManager.audio.LuG711Encoder;

import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

class Frames {
    static final int WIDTH = 160, HEIGHT = 96, FPS = 15, GOP = 15;
    /** BT.601 Y, U, V of the bars: white, yellow, cyan, green, magenta, red, blue, black */
    private static final int[][] BARS = {{235, 128, 128}, {210, 16, 146}, {170, 166, 16}, {145, 54, 34},
            {106, 202, 222}, {81, 90, 240}, {41, 240, 110}, {16, 128, 128}};

    static class Frame {
        final byte[] data;
        final boolean key;

        Frame(byte[] data, boolean key) {
            this.data = data;
            this.key = key;
        }
    }

    private static List<Frame> gop;

    /** One group of pictures, starting with a key frame. */
    static synchronized List<Frame> gop() {
        if (gop != null) return gop;
        H264Encoder encoder = H264Encoder.createH264Encoder();
        encoder.setKeyInterval(GOP);
        List<Frame> frames = new ArrayList<>();
        for (int i = 0; i < GOP; i++) {
            Picture pic = Picture.create(WIDTH, HEIGHT, ColorSpace.YUV420J);
            paint(pic, i);
            ByteBuffer out = ByteBuffer.allocate(WIDTH * HEIGHT * 3);
            VideoEncoder.EncodedFrame ef = encoder.encodeFrame(pic, out);
            frames.add(new Frame(NIOUtils.toArray(ef.getData()), i == 0));
        }
        gop = frames;
        return gop;
    }

    private static void paint(Picture pic, int n) {
        for (int plane = 0; plane < 3; plane++) {
            byte[] p = pic.getPlaneData(plane);
            int w = pic.getPlaneWidth(plane), h = pic.getPlaneHeight(plane), scale = plane == 0 ? 1 : 2;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int bx = x * scale, by = y * scale;
                    boolean block = by > HEIGHT - 32 && by < HEIGHT - 8 && bx >= n * 8 && bx < n * 8 + 24;
                    int v = block ? BARS[0][plane] : BARS[bx * BARS.length / WIDTH][plane];
                    p[y * w + x] = (byte) (v - 128);
                }
            }
        }
    }

    /** The picture as a JPEG, for alarms. */
    static byte[] snapshotJpeg() throws java.io.IOException {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(WIDTH, HEIGHT, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                int[] c = BARS[x * BARS.length / WIDTH];
                int luma = (int) ((c[0] - 16) * 1.164), u = c[1] - 128, v = c[2] - 128;
                int r = clamp(luma + (int) (1.596 * v)), g = clamp(luma - (int) (0.392 * u + 0.813 * v)), b = clamp(luma + (int) (2.017 * u));
                img.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static int clamp(int v) {
        return v < 0 ? 0 : (v > 255 ? 255 : v);
    }

    /** 40 ms of a 440 Hz tone as G.711 A-law. */
    static byte[] toneChunk(int index) {
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short v = (short) (6000 * Math.sin(2 * Math.PI * 440 * (index * 320 + i) / 8000.0));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        byte[] out = new byte[320];
        LuG711Encoder.encode(pcm, 0, pcm.length, out);
        return out;
    }
}
