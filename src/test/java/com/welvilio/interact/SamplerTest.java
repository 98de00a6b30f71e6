/*
 * Drives Sampler with Robolectric's clock. The interaction start (setPtStamp) and the last method
 * time (MetaMethod) are set, then the clock moves. updateSampleState is expected to sample only
 * while the last method ran within 500 ms and the interaction is under 60 s old.
 */
package com.welvilio.interact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The sampling window: samples while a method ran in the last 500 ms, and at most 60 s after the interaction began. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, manifest = Config.NONE)
public class SamplerTest {

    @Test
    public void samplesOnlyWithinHalfASecondOfAMethodAndSixtySecondsOfTheInteraction() {
        Sampler sampler = new Sampler();
        sampler.setEnabled(true);
        long begin = SystemClock.uptimeMillis();
        sampler.setPtStamp(begin);
        MetaMethod.setLastTimestamp(begin);
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        // 400 ms since the last method is within 500 ms, so a sample is taken.
        assertTrue(sampler.updateSampleState());
        assertEquals(1, sampler.getSamples().size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        // At 600 ms nothing is added.
        assertFalse("no method for 600 ms", sampler.updateSampleState());
        assertEquals(1, sampler.getSamples().size());

        MetaMethod.setLastTimestamp(SystemClock.uptimeMillis());
        // The method time is fresh and the interaction is 600 ms old, so the second sample is
        // taken.
        assertTrue(sampler.updateSampleState());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(60));
        MetaMethod.setLastTimestamp(SystemClock.uptimeMillis());
        // The clock is now 60.6 s after begin, so a fresh method time does not help and the count
        // stays at 2.
        assertFalse("interaction older than 60 s", sampler.updateSampleState());
        assertEquals(2, sampler.getSamples().size());
        assertEquals("the timeout it enforces", 60000L, sampler.getTimeoutMs());
    }
}
