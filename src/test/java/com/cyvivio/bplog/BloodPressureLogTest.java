package com.cyvivio.bplog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.cyvivio.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureLogTest {
    @Before
    public void host() throws Exception {
        TestHost.setUp();
    }

    @Test
    public void appStartsToItsHome() {
        BloodPressureLog home = Robolectric.buildActivity(BloodPressureLog.class).setup().get();
        View tabs = home.findViewById(R.id.tabs);
        assertNotNull(tabs);
        assertFalse(BloodPressureLog.isRegistered());
    }
}
