package kz.quarador.manager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import io.socket.thread.EventThread;
import kz.quarador.manager.activity.ClientListActivity;
import kz.quarador.manager.activity.DocumentActivity;
import kz.quarador.manager.activity.MainActivity;
import kz.quarador.manager.activity.ProductListActivity;
import kz.quarador.manager.data.AmilDatabase;
import kz.quarador.manager.reports.ReportSales;
import kz.quarador.manager.utils.NetworkReceiver;

/**
 * Base of the tests: the JVM-wide statics put back for each test's new application, waiting for
 * background work, and the stand-ins of stubs/ started as processes on free ports.
 */
public abstract class AppTest {

    public static BaseApp app() {
        return (BaseApp) RuntimeEnvironment.getApplication();
    }

    /** Statics outlive each test's application: give this one a fresh database and state. */
    @Before
    public void resetStatics() throws Exception {
        setStatic(AmilDatabase.class, "instance", null);
        AmilDatabase.initializeInstance(app());
        setStatic(DocumentActivity.class, "currentDocument", null);
        setStatic(ProductListActivity.class, "groupStack", null);
        setStatic(ProductListActivity.class, "searchText", null);
        setStatic(ProductListActivity.class, "listPosition", 0);
        setStatic(ClientListActivity.class, "searchText", null);
        setStatic(ReportSales.ResultFragment.class, "groupStack", null);
        setStatic(FileProvider.class, "sCache", new HashMap<>());
    }

    /**
     * This application's connectivity observer and socket end with the test; answers already queued
     * on the socket's event thread run before the next test's application replaces this one.
     */
    @After
    public void cleanUp() throws InterruptedException {
        NetworkReceiver.observer.deleteObservers();
        app().getSocket().disconnect();
        drainSocketEvents();
    }

    /** Waits until the socket's event thread has run what was queued on it (handlers, answers). */
    public static void drainSocketEvents() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        EventThread.exec(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
    }

    /** The manager server's own "active" answer has been handled (its handler stamps the check date first). */
    public static void awaitGateAnswer() throws InterruptedException {
        waitUntil(() -> app().getSharedPreferences("AppSettings", 0).getLong("LastUpdateDate", 0) > 0);
        drainSocketEvents();
    }

    /**
     * The manager server keeps the menu's access gate closed; a gated action's try begins with the
     * test's own call of the "active" handler, then the item must show.
     */
    public static void openGate(MainActivity main, int itemId) throws Exception {
        app().getSocket().listeners("active").get(0).call(new JSONObject().put("active", true));
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        waitUntil(() -> menu.findItem(itemId).isVisible());
        shadowOf(main).clickMenuItem(itemId);
    }

    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    public static void setPreference(String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString(key, value).commit();
    }

    /** Runs the main looper until the condition holds (background threads deliver to it). */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("condition not reached in time");
            Thread.sleep(20);
        }
    }

    /** A stand-in server from stubs/, started with PORT=0; its stdout lines are kept. */
    public static class Stub {
        public final Process process;
        public final int port;
        public final List<String> lines = new CopyOnWriteArrayList<>();

        public Stub(String script, String... env) throws Exception {
            ProcessBuilder builder = new ProcessBuilder("node", script).directory(new File("stubs"))
                    .redirectErrorStream(true);
            builder.environment().put("PORT", "0");
            for (int i = 0; i < env.length; i += 2)
                builder.environment().put(env[i], env[i + 1]);
            process = builder.start();
            BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
            String first = out.readLine();
            if (first == null || !first.startsWith("listening "))
                throw new IllegalStateException(script + " did not start: " + first);
            port = Integer.parseInt(first.substring("listening ".length()).trim());
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = out.readLine()) != null; )
                        lines.add(line);
                } catch (Exception ignored) {
                }
            });
            reader.setDaemon(true);
            reader.start();
        }

        public String url() {
            return "http://127.0.0.1:" + port + "/";
        }

        public void stop() {
            process.destroy();
        }
    }
}
