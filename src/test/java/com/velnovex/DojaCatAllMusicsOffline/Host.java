package com.velnovex.DojaCatAllMusicsOffline;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Plays Android's part for the app's services under Robolectric: one instance per service class,
 * created at its first intent, handed each intent it is started with, destroyed when it stops
 * itself. It records the broadcasts that the app sends to its clients and the notifications it
 * posts.
 */
class Host {
    static final String[] BROADCASTS = {
            "AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
            "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
            "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED",
            "AudioCache.broadcast.CANCELLED", "AudioCache.broadcast.STATUS_CHANGE",
            "Audioplayer_1597014188_dee475d992.PlaylistManager.broadcast.PLAYLIST_LOADED",
            "Audioplayer_1597014188_dee475d992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
            "Audioplayer_1597014188_dee475d992.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
            "Audioplayer_1597014188_dee475d992.PlaylistManager.broadcast.PLAYLIST_SAVED",
            "Audioplayer_1597014188_dee475d992.PlaylistManager.broadcast.ERROR"};

    /**
     * Records each notification posted, as "title | text | progress/max".
     */
    @Implements(NotificationManager.class)
    public static class Notifications extends ShadowNotificationManager {
        static final List<String> posted = new ArrayList<>();

        @Implementation
        @Override
        protected void notify(String tag, int id, Notification notification) {
            super.notify(tag, id, notification);
            posted.add(notification.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS) + "/"
                    + notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> broadcasts = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private int startId;

    Host(boolean print) {
        // Each run starts as a new process would: no LocalBroadcastManager, cache maps or playlist.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        PlaylistManager.setCurrentPlaylist(null);
        Notifications.posted.clear();
        IntentFilter filter = new IntentFilter();
        for (String action : BROADCASTS) {
            filter.addAction("com.velnovex.DojaCatAllMusicsOffline." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
                if (print) {
                    System.out.println("broadcast " + intent.getAction() + " " + intent.getExtras());
                }
            }
        }, filter);
    }

    private ServiceController<? extends Service> service(Class<? extends Service> cls, Intent intent) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        return controller;
    }

    /**
     * Binds to the service as a client of the app would.
     */
    IBinder bind(Class<? extends Service> cls) {
        Intent intent = new Intent(app, cls);
        return service(cls, intent).get().onBind(intent);
    }

    /**
     * Hands each intent the app was started with so far to its service.
     */
    void deliver() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls, intent).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Hands on the started intents and runs the IntentServices' worker threads until they are
     * idle. What they broadcast waits on the main looper.
     */
    void work() throws ClassNotFoundException {
        deliver();
        for (ServiceController<? extends Service> controller : services.values()) {
            if (controller.get() instanceof IntentService) {
                Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Runs the app until it is idle: the started intents, the IntentServices' worker threads, the
     * AsyncTasks and the main looper.
     */
    void run() throws Exception {
        for (boolean busy = true; busy; ) {
            work();
            FutureTask<Void> asyncTasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(asyncTasksDone);
            asyncTasksDone.get();
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
                ServiceController<? extends Service> controller = it.next();
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    it.remove();
                    controller.destroy();
                    busy = true;
                }
            }
            busy |= shadowOf(app).peekNextStartedService() != null;
        }
    }

    /**
     * Destroys every service that is still running, then runs what that started.
     */
    void stopAll() throws Exception {
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        run();
    }

    /**
     * Deletes the files in copy that original no longer has.
     */
    static void prune(File original, File copy) {
        File[] files = copy.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File source = new File(original, files[i].getName());
            if (source.exists()) {
                prune(source, files[i]);
            } else {
                files[i].delete();
            }
        }
    }

    /**
     * Copies the files and folders in from into to.
     */
    static void copy(File from, File to) throws Exception {
        File[] files = from.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File target = new File(to, files[i].getName());
            if (files[i].isDirectory()) {
                target.mkdirs();
                copy(files[i], target);
            } else {
                Files.copy(files[i].toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
