/*
 * Stands in for the device's audio-effect engine behind android.media.audiofx.Virtualizer.
 * Robolectric has no Virtualizer shadow; its strength is a 2-byte parameter under the same number
 * as BassBoost's (Virtualizer.PARAM_STRENGTH == BassBoost.PARAM_STRENGTH), so this engine takes
 * ShadowBassBoostEngine's rule: a strength never set reads 0, as on a device.
 * Registered for all tests and the start in src/test/resources/robolectric.properties.
 */
package host;

import android.media.audiofx.Virtualizer;
import org.robolectric.annotation.Implements;

@Implements(Virtualizer.class)
public class ShadowVirtualizerEngine extends ShadowBassBoostEngine {
}
