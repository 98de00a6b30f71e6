/*
 * Checks that WelvilioBean.initConfig starts the agent only when the config.json in the app's
 * assets carries a non-empty key. withConfig writes that JSON into a temporary zip laid out like
 * an APK and loads it as ApkAssets. It then returns a ContextWrapper over the Robolectric
 * application whose getAssets answers from that zip. Because Agent.getImpl is static state shared
 * across tests, the test clears any running agent first and again in tearDown. It then runs
 * initConfig once with an empty key and once with a key.
 */
package com.torvenia.appreport_welvilio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;

import com.welvilio.agent.android.Agent;
import com.welvilio.base.AgentCore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The agent starts from config.json's module only with a key. */
@RunWith(RobolectricTestRunner.class)
public class WelvilioBeanTest {

    @After
    public void tearDown() {
        stopAgent();
    }

    @Test
    public void emptyKeyLeavesTheAgentStoppedAndAKeyStartsIt() throws Exception {
        stopAgent();
        new WelvilioBean().initConfig(withConfig(""));
        assertNull(Agent.getImpl());
        new WelvilioBean().initConfig(withConfig("test-key"));
        assertNotNull(Agent.getImpl());
    }

    private static void stopAgent() {
        AgentCore agent = Agent.getImpl();
        if (agent != null) agent.shutdown();
        // Resetting the static impl after shutdown lets the next initConfig start a new agent. It
        // also means the null check after the empty-key call sees only what that call did.
        Agent.setImpl(null);
    }

    /** The app's context with an assets config.json that lists the module with this key. */
    private static Context withConfig(String key) throws Exception {
        File apk = File.createTempFile("config", ".apk");
        apk.deleteOnExit();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/config.json"));
            // The config address points at loopback port 1 rather than any outside host.
            zip.write(("{\"modules\":[{\"moduleName\":\"bonreeapm\"}],\"WelvilioApmKeyAndroid\":\"" + key
                    + "\",\"BorneeApmConfigAddress\":\"http://127.0.0.1:1/config\"}").getBytes(StandardCharsets.UTF_8));
        }
        final AssetManager assets = new AssetManager.Builder().addApkAssets(ApkAssets.loadFromPath(apk.getPath())).build();
        // Only getAssets is overridden; every other call goes to the Robolectric application.
        return new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
