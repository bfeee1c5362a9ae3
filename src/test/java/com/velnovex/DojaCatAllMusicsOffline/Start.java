package com.velnovex.DojaCatAllMusicsOffline;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: boots the app under Robolectric and starts its services with the intents in -Dam,
 * written as `am startservice` takes them and separated by ';', each run until the app is idle.
 * -Dfiles names a folder that stands for the app's files folder. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Reads -n component, -a action, --es, --ez, --ei, --el name value. An --ei value may name a
     * resource, as @array/playlist_files.
     */
    static Intent parse(Context context, String[] args) {
        Intent intent = new Intent();
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-n")) {
                String name = args[++i];
                intent.setComponent(ComponentName.unflattenFromString(name.contains("/") ? name : context.getPackageName() + "/" + name));
            } else if (arg.equals("-a")) {
                intent.setAction(args[++i]);
            } else if (arg.equals("--es")) {
                intent.putExtra(args[++i], args[++i]);
            } else if (arg.equals("--ez")) {
                intent.putExtra(args[++i], Boolean.parseBoolean(args[++i]));
            } else if (arg.equals("--el")) {
                intent.putExtra(args[++i], Long.parseLong(args[++i]));
            } else if (arg.equals("--ei")) {
                String name = args[++i];
                String value = args[++i];
                intent.putExtra(name, value.startsWith("@")
                        ? context.getResources().getIdentifier(value.substring(1), null, context.getPackageName())
                        : Integer.decode(value));
            } else {
                throw new IllegalArgumentException("Unknown argument " + arg);
            }
        }
        return intent;
    }

    @Test
    public void start() throws Exception {
        Host host = new Host(true);
        String files = System.getProperty("files");
        if (files != null) {
            Host.copy(new File(files), host.app.getFilesDir());
        }
        for (String command : System.getProperty("am", "").split(";")) {
            if (!command.trim().isEmpty()) {
                System.out.println("start " + command.trim());
                host.app.startService(parse(host.app, command.trim().split("\\s+")));
                host.run();
            }
        }
        for (String notification : Host.Notifications.posted) {
            System.out.println("notification " + notification);
        }
        if (files != null) {
            Host.prune(host.app.getFilesDir(), new File(files));
            Host.copy(host.app.getFilesDir(), new File(files));
        }
    }
}
