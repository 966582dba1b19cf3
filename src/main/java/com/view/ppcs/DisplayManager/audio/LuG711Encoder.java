package com.view.ppcs.DisplayManager.audio;

/**
 * 16-bit little-endian linear PCM to G.711 A-law, one byte a sample.
 */
public class LuG711Encoder {
    private static final int[] SEG_END = {0x1F, 0x3F, 0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF};

    /**
     * @param length bytes of PCM to read; out needs length / 2 bytes
     */
    public static void encode(byte[] pcm, int offset, int length, byte[] out) {
        for (int i = 0; i < length / 2; i++) {
            // The low byte is masked to stay unsigned, and the high byte carries the sign.
            short sample = (short) ((pcm[offset + 2 * i] & 0xff) | (pcm[offset + 2 * i + 1] << 8));
            out[i] = linearToAlaw(sample);
        }
    }

    private static byte linearToAlaw(short pcm) {
        int value = pcm >> 3;
        int mask;
        if (value >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            // This magnitude maps -4096 to 4095, which is still inside the last segment.
            value = -value - 1;
        }
        int seg = 0;
        while (seg < 8 && value > SEG_END[seg]) seg++;
        if (seg >= 8) return (byte) (0x7F ^ mask);
        int aval = seg << 4;
        // Example: value 100 falls in segment 2, which gives 0x29 before the mask.
        aval |= seg < 2 ? (value >> 1) & 0x0F : (value >> seg) & 0x0F;
        return (byte) (aval ^ mask);
    }
}
