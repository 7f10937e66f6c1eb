/*
 * Stands in for the device's audio-effect engine behind android.media.audiofx.BassBoost.
 * Robolectric has no BassBoost shadow: its ShadowAudioEffect answers a parameter never set with
 * 4 bytes, which does not fit the 2-byte strength. This engine answers a strength never set as 0,
 * as a device's does; strengths set by the app are kept by ShadowAudioEffect's parameter store.
 * Registered for all tests and the start in src/test/resources/robolectric.properties.
 */
package host;

import android.media.audiofx.BassBoost;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;

@Implements(BassBoost.class)
public class ShadowBassBoostEngine extends ShadowAudioEffect {
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer param) {
        if (param.duplicate().order(ByteOrder.nativeOrder()).getInt(0) == BassBoost.PARAM_STRENGTH) {
            return Optional.of(ShadowEffectEngine.shorts((short) 0));
        }
        return super.getDefaultParameter(param);
    }
}
