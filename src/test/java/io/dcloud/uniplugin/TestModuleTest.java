/*
 * Checks under Robolectric that the plug-in's start call, made through HostApp as the host's
 * JavaScript would, leaves the token, base URL and host activity in Utils' static getters, sets
 * TestModule's static SDK instance, and has the host activity launch SetupActivity.
 */
package io.dcloud.uniplugin;

import com.calmera.study.ai.SetupActivity;
import com.calmera.study.ai.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.HostApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TestModuleTest {

    @Test
    public void startHandsTokenBaseUrlAndHostToUtilsAndStartsSetup() {
        HostApp host = new HostApp();
        host.start("token-1", "http://localhost:8080/api/");
        assertEquals("token-1", Utils.getToken());
        assertEquals("http://localhost:8080/api/", Utils.getBaseUrl());
        assertSame(host.activity, Utils.getActivity());
        assertSame(host.sdkInstance, TestModule.sdkInstance);
        // The shadow hands back the intent the host activity passed to startActivity without
        // running SetupActivity, so only the target class name is checked here.
        assertEquals(SetupActivity.class.getName(),
                shadowOf(host.activity).getNextStartedActivity().getComponent().getClassName());
    }
}
