// Stand-in for Play Core's com.google.android.play.core.splitinstall.SplitInstallManager (installs the
// app's on-demand modules from the store; Play Core is not served). No module is installed at first;
// installed modules are kept in the app's own preferences, as a device keeps installed splits.
// startInstall reports the session's states to the registered listeners on the main thread: PENDING,
// DOWNLOADING with its progress, then INSTALLED for a module whose code the app holds (the depth-module
// stand-ins), or FAILED for any other.
package com.google.android.play.core.splitinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.play.core.splitinstall.model.SplitInstallSessionStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SplitInstallManager {
    // Each module whose code the app holds, by name, and a class of that code.
    private static final Map<String, String> MODULE_CODE = new HashMap<>();
    private static final long MODULE_BYTES = 4_000_000L;
    private static final int STEPS = 4;

    static {
        MODULE_CODE.put("DepthModelTFLite", "com.selbelor.depthmodeltflite.DepthPredictorFeatureImpl");
        MODULE_CODE.put("DyFeatDepthAiModel", "com.selbelor.dyfeatdepthaimodel.DepthPredictorFeatureImpl");
    }

    private final SharedPreferences installed;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<SplitInstallStateUpdatedListener> listeners = new ArrayList<>();
    private int sessions;

    SplitInstallManager(Context context) {
        installed = context.getApplicationContext().getSharedPreferences("split_install", Context.MODE_PRIVATE);
    }

    public Set<String> getInstalledModules() {
        return new HashSet<>(installed.getStringSet("modules", Collections.emptySet()));
    }

    public void registerListener(SplitInstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(SplitInstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    public Task<Integer> startInstall(SplitInstallRequest request) {
        List<String> modules = request.getModuleNames();
        report(SplitInstallSessionStatus.PENDING, 0, modules);
        if (!holdsCodeOf(modules)) {
            report(SplitInstallSessionStatus.FAILED, 0, modules);
        } else {
            for (int step = 1; step <= STEPS; step++) {
                report(SplitInstallSessionStatus.DOWNLOADING, MODULE_BYTES * step / STEPS, modules);
            }
            report(SplitInstallSessionStatus.INSTALLED, MODULE_BYTES, modules);
        }
        return Tasks.forResult(++sessions);
    }

    private static boolean holdsCodeOf(List<String> modules) {
        for (String module : modules) {
            try {
                Class.forName(String.valueOf(MODULE_CODE.get(module)));
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
        return true;
    }

    private void report(int status, long bytes, List<String> modules) {
        SplitInstallSessionState state = new SplitInstallSessionState(status, bytes, MODULE_BYTES, modules);
        mainHandler.post(() -> {
            if (status == SplitInstallSessionStatus.INSTALLED) {
                Set<String> now = getInstalledModules();
                now.addAll(modules);
                installed.edit().putStringSet("modules", now).apply();
            }
            for (SplitInstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
                listener.onStateUpdate(state);
            }
        });
    }
}
