package cloud.torviria.ahmadajmi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app's services under Robolectric, which does not run them by
 * itself: it creates each service once, hands its binder to bindService, and delivers the intents
 * that were started, while the main looper runs.
 */
final class SystemHost {
    final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    /**
     * Every local broadcast sent, in order.
     */
    final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Each test is a new process: the statics that outlive a Robolectric test go.
     */
    SystemHost() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioService.class, "running", null);
        Podcast25785_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Records the local broadcasts of these actions.
     */
    SystemHost listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        return this;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) actions.add(intent.getAction());
        return actions;
    }

    Intent last(String action) {
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (action.equals(broadcasts.get(i).getAction())) return broadcasts.get(i);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * The process ends: the service is destroyed, intents not yet delivered are dropped, and the
     * next use creates a new service.
     */
    void endProcess(Class<? extends Service> type) {
        services.remove(type.getName()).destroy();
        shadowApp.clearStartedServices();
    }

    /**
     * Lets bindService with this intent (action and component) connect to its service; the
     * intent-less default goes to the same service.
     */
    void bindable(Intent intent) {
        Service service = service(serviceClass(intent.getComponent()));
        ComponentName name = intent.getComponent();
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
    }

    /**
     * The episode screen's binds: the player (also for its PLAY binds) and the audio cache.
     */
    void bindServices() {
        Intent player = new Intent("cloud.torviria.ahmadajmi.audio.action.START", null, app, AudioService.class);
        bindable(player);
        shadowApp.setComponentNameAndServiceForBindService(player.getComponent(), service(AudioService.class).onBind(player));
        bindable(new Intent("cloud.torviria.ahmadajmi.AudioCache.action.START", null, app, AudioCacheService.class));
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(ComponentName name) {
        try {
            return (Class<? extends Service>) Class.forName(name.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Delivers the intents started so far, each to its service.
     */
    void deliver() {
        Intent intent;
        while ((intent = shadowApp.getNextStartedService()) != null) {
            service(serviceClass(intent.getComponent()));
            services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Delivers started intents and runs the main looper, its clock moving by step each round,
     * until the condition holds (ten seconds at most).
     */
    void await(BooleanSupplier condition, Duration step) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            deliver();
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    void await(BooleanSupplier condition) {
        await(condition, Duration.ZERO);
    }
}
