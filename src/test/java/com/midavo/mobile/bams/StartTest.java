package com.midavo.mobile.bams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.midavo.mobile.bams.device2.AppProperties;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start path: Splash opens Welcome on a new install, with the support number that the
 * gateway's branding service serves over the app's pinned HTTPS, and Login once the software is
 * active.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallReachesWelcome() throws Exception {
        Activity screen = AppStart.launch();
        assertEquals(WelcomeActivity.class, screen.getClass());
        List<String> texts = AppStart.texts(screen.getWindow().getDecorView());
        // The welcome screen must show the app name and its three buttons.
        assertTrue(texts.toString(), texts.containsAll(List.of(
                screen.getString(R.string.app_name), "Demo", "Sign Up", "Activate")));
        TextView questions = screen.findViewById(R.id.txtQuestions);
        // The support number comes from the branding service and is appended after a space.
        assertTrue(questions.getText().toString(), questions.getText().toString().endsWith(" 800-555-0142"));
    }

    @Test
    public void activeSoftwareReachesLogin() throws Exception {
        // Set before launch, so Splash reads the software as active on this start.
        AppProperties.setProperty("Software Active", "Y");
        assertEquals(LoginActivity.class, AppStart.launch().getClass());
    }
}
