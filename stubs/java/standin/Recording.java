/*
 * Part of the camera stand-in: a recording on its SD card. Its frames are the camera's picture;
 * its file is those frames in an MP4 made with JCodec's muxer.
 */
package standin;

import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.Brand;
import org.jcodec.containers.mp4.muxer.MP4Muxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

public class Recording {
    public final String name;
    public final String patch;
    /** seconds since the epoch */
    public final long time;
    public final int frames;
    private byte[] bytes;

    Recording(String name, int seconds, long time) {
        this.name = name;
        this.patch = "/sd/record/" + name;
        this.time = time;
        this.frames = seconds * Frames.FPS;
    }

    public synchronized byte[] bytes() {
        if (bytes != null) return bytes;
        try {
            File tmp = File.createTempFile("recording", ".mp4");
            SeekableByteChannel ch = NIOUtils.writableChannel(tmp);
            MP4Muxer muxer = MP4Muxer.createMP4Muxer(ch, Brand.MP4);
            MuxerTrack track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(
                    new Size(Frames.WIDTH, Frames.HEIGHT), ColorSpace.YUV420));
            List<Frames.Frame> gop = Frames.gop();
            for (int i = 0; i < frames; i++) {
                Frames.Frame f = gop.get(i % gop.size());
                track.addFrame(Packet.createPacket(ByteBuffer.wrap(f.data.clone()), i, Frames.FPS, 1, i,
                        f.key ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
            }
            muxer.finish();
            ch.close();
            bytes = Files.readAllBytes(tmp.toPath());
            tmp.delete();
            return bytes;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
