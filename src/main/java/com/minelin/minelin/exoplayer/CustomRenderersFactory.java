package com.minelin.minelin.exoplayer;

import android.content.Context;

import androidx.media3.common.C;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.common.audio.BaseAudioProcessor;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import java.nio.ByteBuffer;

/**
 * The default renderers with two audio choices: pass-through (encoded audio such as AC3 goes to
 * the receiver undecoded when the output supports it; otherwise everything is decoded to PCM) and
 * the karaoke channel mode, which setAudioChannelMode switches while playing.
 */
public class CustomRenderersFactory extends DefaultRenderersFactory {

    private final boolean passThrough;
    private final ChannelModeProcessor channelMode = new ChannelModeProcessor();

    public CustomRenderersFactory(Context context, boolean passThrough) {
        super(context);
        this.passThrough = passThrough;
    }

    /**
     * "left" plays the left channel on both outputs (the karaoke tracks carry the vocal on the
     * right only, so this is vocal off); anything else, "stereo", plays the channels as they are.
     * It applies from the next audio buffer on. Pass-through audio is not decoded, so it is not
     * affected.
     */
    public void setAudioChannelMode(String mode) {
        channelMode.leftOnly = "left".equals(mode);
    }

    @Override
    protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput, boolean enableAudioTrackPlaybackParams) {
        DefaultAudioSink.Builder builder = new DefaultAudioSink.Builder(context)
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setAudioProcessors(new AudioProcessor[]{channelMode});
        if (!passThrough) {
            // Capabilities without any encoding: every format is decoded.
            builder.setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES);
        }
        return builder.build();
    }

    /** Copies the left sample over the right one in 16-bit stereo PCM while leftOnly is set. */
    static final class ChannelModeProcessor extends BaseAudioProcessor {
        volatile boolean leftOnly;

        @Override
        protected AudioFormat onConfigure(AudioFormat inputAudioFormat) {
            // Only 16-bit stereo is handled; anything else passes by untouched (inactive).
            if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT || inputAudioFormat.channelCount != 2) {
                return AudioFormat.NOT_SET;
            }
            return inputAudioFormat;
        }

        @Override
        public void queueInput(ByteBuffer input) {
            int remaining = input.remaining();
            if (remaining == 0) return;
            ByteBuffer out = replaceOutputBuffer(remaining);
            boolean left = leftOnly;
            // One frame is 4 bytes: the left sample's two bytes, then the right one's. Bytes are
            // copied as they are, so the buffers' byte order does not matter.
            while (input.remaining() >= 4) {
                byte l0 = input.get(), l1 = input.get(), r0 = input.get(), r1 = input.get();
                out.put(l0).put(l1).put(left ? l0 : r0).put(left ? l1 : r1);
            }
            out.flip();
        }
    }
}
