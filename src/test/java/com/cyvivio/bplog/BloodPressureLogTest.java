package com.cyvivio.bplog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import com.cyvivio.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BloodPressureLogTest {
    @Test
    public void appStartsToItsHome() throws Exception {
        BloodPressureLog home = Screens.home();
        View tabs = home.findViewById(R.id.tabs);
        assertNotNull(tabs);
        assertFalse(BloodPressureLog.isRegistered());
    }
}
