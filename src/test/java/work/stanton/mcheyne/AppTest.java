package work.stanton.mcheyne;

import android.app.Application;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts with a fresh app: the per-process singletons are dropped with the old one. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Application app;

    @Before public void freshApp() {
        Bible.inst = null; UserDb.inst = null; TtsService.inst = null;
        app = RuntimeEnvironment.getApplication();
    }
}
