// Stand-in under Robolectric for tests and the example: the device's decoders. register() adds an
// AVC video decoder (passes frames through) and an AAC audio decoder (gives 16-bit silence, one
// 1024-sample frame per access unit) to Robolectric's codec list, so ExoPlayer counts such tracks
// as handled. Robolectric clears its codec list after each test: call register() in each test.
package stubs;

import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

public final class FakeDecoders {
    public static final String AVC = "c2.stub.avc.decoder";
    public static final String AAC = "c2.stub.aac.decoder";

    private FakeDecoders() {}

    public static void register() {
        MediaCodecUtil.clearDecoderInfoCache();
        add(AVC, MediaFormat.MIMETYPE_VIDEO_AVC, new int[] {CodecProfileLevel.AVCProfileBaseline,
                CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCProfileHigh}, CodecProfileLevel.AVCLevel41,
                new int[] {android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        add(AAC, MediaFormat.MIMETYPE_AUDIO_AAC, new int[] {CodecProfileLevel.AACObjectLC,
                CodecProfileLevel.AACObjectHE}, 0, null);
        ShadowMediaCodec.addDecoder(AVC, new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(AAC, new ShadowMediaCodec.CodecConfig(200_000, 200_000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    int frameBytes = 2048;

                    @Override
                    public void process(java.nio.ByteBuffer in, java.nio.ByteBuffer out) {
                        // Any non-empty input yields 1024 zero samples of 16 bits per channel,
                        // whatever it holds, where a real AAC decoder gives the decoded audio.
                        if (in.hasRemaining()) out.put(new byte[frameBytes]);
                        in.position(in.limit());
                    }

                    @Override
                    public void onConfigured(MediaFormat format, android.view.Surface surface,
                            android.media.MediaCrypto crypto, int flags) {
                        frameBytes = 2048 * (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)
                                ? format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 1);
                    }
                }));
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static void add(String name, String mime, int[] profiles, int level, int[] colorFormats) {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        CodecProfileLevel[] levels = new CodecProfileLevel[profiles.length];
        for (int i = 0; i < profiles.length; i++) {
            levels[i] = new CodecProfileLevel();
            levels[i].profile = profiles[i];
            levels[i].level = level;
        }
        CodecCapabilitiesBuilder caps = CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                .setIsEncoder(false).setProfileLevels(levels);
        if (colorFormats != null) caps.setColorFormats(colorFormats);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(caps.build()).build());
    }
}
