/*
 * Stands in for the device's audio-effect engine behind android.media.audiofx.Equalizer.
 * Robolectric's own ShadowEqualizer answers 5 bands but a band level range of [0, 0] and no
 * presets; this engine answers, like a device's, a range of -1500..1500 mB, 5 bands with their
 * centre frequencies and a few built-in presets, and usePreset sets the preset's band levels.
 * Band levels set by the app are kept by ShadowAudioEffect's parameter store; a band never set reads
 * flat (0), as on a device.
 * Registered for all tests and the start in src/test/resources/robolectric.properties.
 */
package host;

import android.media.audiofx.Equalizer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class ShadowEffectEngine extends ShadowEqualizer {
    static final short MIN_LEVEL = -1500;
    static final short MAX_LEVEL = 1500;
    /** centre frequencies in milliHertz */
    static final int[] CENTRES = {60000, 230000, 910000, 3600000, 14000000};
    static final String[] PRESET_NAMES = {"Normal", "Classical", "Dance", "Pop", "Rock"};
    static final short[][] PRESET_LEVELS = {
        {300, 0, 0, 0, 300},
        {500, 300, -200, 400, 400},
        {600, 0, 200, 400, 100},
        {-100, 200, 500, 100, -200},
        {500, 300, -100, 300, 500},
    };

    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        ByteBuffer p = param.duplicate().order(ByteOrder.nativeOrder());
        int arg = p.limit() >= 8 ? p.getInt(4) : 0;
        switch (p.getInt(0)) {
            case Equalizer.PARAM_BAND_LEVEL:
                return Optional.of(shorts((short) 0));
            case Equalizer.PARAM_LEVEL_RANGE:
                return Optional.of(shorts(MIN_LEVEL, MAX_LEVEL));
            case Equalizer.PARAM_CENTER_FREQ:
                return Optional.of(ints(CENTRES[arg]));
            case Equalizer.PARAM_BAND_FREQ_RANGE:
                return Optional.of(ints(arg == 0 ? 0 : (CENTRES[arg - 1] + CENTRES[arg]) / 2,
                        arg == CENTRES.length - 1 ? 20000000 : (CENTRES[arg] + CENTRES[arg + 1]) / 2));
            case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                return Optional.of(shorts((short) PRESET_NAMES.length));
            case Equalizer.PARAM_GET_PRESET_NAME:
                return Optional.of(ByteBuffer.wrap((PRESET_NAMES[arg] + "\0").getBytes(StandardCharsets.ISO_8859_1)));
            default:
                return super.getDefaultParameter(param);
        }
    }

    /** The engine applies a preset by setting its band levels. */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int status = super.native_setParameter(psize, param, vsize, value);
        ByteBuffer p = ByteBuffer.wrap(param).order(ByteOrder.nativeOrder());
        if (status == 0 && p.getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
            short preset = ByteBuffer.wrap(value).order(ByteOrder.nativeOrder()).getShort(0);
            for (int band = 0; band < CENTRES.length; band++) {
                byte[] key = ints(Equalizer.PARAM_BAND_LEVEL, band).array();
                byte[] level = shorts(PRESET_LEVELS[preset][band]).array();
                super.native_setParameter(key.length, key, level.length, level);
            }
        }
        return status;
    }

    static ByteBuffer shorts(short... values) {
        ByteBuffer b = ByteBuffer.allocate(2 * values.length).order(ByteOrder.nativeOrder());
        for (short v : values) {
            b.putShort(v);
        }
        b.rewind();
        return b;
    }

    private static ByteBuffer ints(int... values) {
        ByteBuffer b = ByteBuffer.allocate(4 * values.length).order(ByteOrder.nativeOrder());
        for (int v : values) {
            b.putInt(v);
        }
        b.rewind();
        return b;
    }
}
