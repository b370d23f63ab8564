/*
 * Plays the uni-app host for Robolectric tests and calls files. The constructor starts the app's
 * launcher activity and reads the plug-in registration asset into a name-to-class map. call
 * creates a module on first use, then fills an annotated method's parameters from JSON arguments
 * and fresh callbacks. Each callback prints what it receives and records it in answers. The
 * permission, phone-state and activity-result helpers push those events to every module created so
 * far, so a module must be made before the event is sent. Most helpers then drain the main looper
 * so the event's effects are visible when they return.
 */
package top.lorlerex.chat.example;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.WXEnvironment;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import io.dcloud.application.DCLoudApplicationImpl;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the uni-app runtime's part: starts the launcher activity, reads the plug-in registration,
 * creates the modules that calls name, calls their annotated methods, prints every answer as JSON
 * and forwards permission answers, activity results and broadcasts as the host does.
 */
public class UniHost {
    /**
     * The Robolectric application that the Weex and DCloud statics are pointed at.
     */
    public final Application application = RuntimeEnvironment.getApplication();
    public final Activity activity;
    /** Every answer: the call ("Module.method") and the data handed to JS. */
    public final List<Map.Entry<String, Object>> answers = new CopyOnWriteArrayList<>();
    /**
     * Plug-in name to class name, as listed in the registration asset; a later entry with the same
     * name replaces an earlier one.
     */
    private final Map<String, String> registered = new HashMap<>();
    /**
     * Modules created so far, one per name; only these receive forwarded permission answers and
     * activity results.
     */
    private final Map<String, WXModule> modules = new HashMap<>();

    public UniHost() throws Exception {
        // These statics are set before the activity starts, so module and SDK code reads this
        // application as its context.
        WXEnvironment.sApplication = application;
        DCLoudApplicationImpl.self().context = application;
        // Requires the manifest to declare a launcher activity for the app's own package.
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() runs the activity through create, start and resume before the modules get it.
        activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // Expects nativePlugins to be an array of groups, each holding a plugins array of
            // objects with name and class.
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    registered.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
                }
            }
        }
    }

    /**
     * Returns the cached module, or builds it with its no-argument constructor on first request.
     */
    public WXModule module(String name) throws Exception {
        WXModule module = modules.get(name);
        if (module == null) {
            // A name missing from the registration fails here, because the lookup yields null.
            module = (WXModule) Class.forName(registered.get(name)).getDeclaredConstructor().newInstance();
            // Each module gets its own WXSDKInstance bound to the launched activity.
            module.mWXSDKInstance = new WXSDKInstance(activity);
            if (module instanceof UniModule) {
                ((UniModule) module).mUniSDKInstance = module.mWXSDKInstance;
            }
            modules.put(name, module);
        }
        return module;
    }

    /** Calls "Module.method" with the JSON arguments; callbacks take their places in between. */
    public Object call(String call, Object... args) throws Exception {
        // The call must be "Module.method"; a call without a dot fails when names[1] is read.
        String[] names = call.split("\\.");
        WXModule module = module(names[0]);
        // getMethods includes inherited public methods; the first annotated method with that name
        // is used.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(names[1])
                    && (method.isAnnotationPresent(UniJSMethod.class) || method.isAnnotationPresent(JSMethod.class))) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                // Arguments are used in order, and callback parameters are skipped. For example,
                // m(JSONObject, UniJSCallback) called with one argument gets args[0] and then a
                // new callback; too few arguments fail with an index error.
                for (int i = 0, next = 0; i < types.length; i++) {
                    // Converting through JSON text turns the argument into the declared type, for
                    // example a parsed JSON object into a JSONObject or a bean.
                    values[i] = JSCallback.class.isAssignableFrom(types[i]) ? callback(call)
                            : JSON.parseObject(JSON.toJSONString(args[next++]), types[i]);
                }
                // An exception thrown by the module arrives wrapped in InvocationTargetException;
                // run reports it and keeps going.
                Object result = method.invoke(module, values);
                if (method.getReturnType() != void.class) {
                    System.out.println(call + " returned " + JSON.toJSONString(result));
                }
                return result;
            }
        }
        throw new NoSuchMethodException(call);
    }

    /**
     * Every callback made for one call string records under that string, so answers are grouped by
     * call, not by invocation.
     */
    private UniJSCallback callback(String call) {
        return new UniJSCallback() {
            // Volatile because modules may answer from their own threads.
            private volatile boolean released;

            @Override
            public void invoke(Object data) {
                invokeAndKeepAlive(data);
                // Set after the delivery, so the one-shot answer is itself recorded and any later
                // one is dropped.
                released = true;
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                if (released) {
                    System.out.println(call + " -> (callback released, dropped) " + JSON.toJSONString(data));
                    return;
                }
                System.out.println(call + " -> " + JSON.toJSONString(data));
                // Only answers that were not dropped reach the list that tests query.
                answers.add(new AbstractMap.SimpleEntry<>(call, data));
            }
        };
    }

    /** The data of each answer to the call, in order. */
    public List<Object> answers(String call) {
        // Returns a new list in arrival order; clearing answers later does not change it.
        List<Object> found = new ArrayList<>();
        for (Map.Entry<String, Object> answer : answers) {
            if (answer.getKey().equals(call)) {
                found.add(answer.getValue());
            }
        }
        return found;
    }

    /** Lets the main looper run for the given real time. */
    public void waitFor(long millis) throws InterruptedException {
        // The condition never holds, so this always runs for the full time.
        waitUntil(() -> false, millis);
    }

    /** Lets the main looper run until the condition holds or the time is up; tells which. */
    public boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Moves the main looper's clock 10 ms and runs what falls due. The real sleep below
            // lets background threads, such as paced microphone reads, progress meanwhile.
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        // Checked once more at the deadline, so a condition that came true during the last sleep
        // still counts.
        return condition.getAsBoolean();
    }

    /** Answers the activity's pending permission request and forwards the answer to the modules. */
    public void answerPermissions(boolean granted) {
        // Requires a pending request; with none, the null request fails on the next line.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        if (granted) {
            // Granting in the shadow application makes later permission checks agree with the
            // answer.
            shadowOf(application).grantPermissions(request.requestedPermissions);
        }
        for (WXModule module : modules.values()) {
            // Every created module hears the result, whichever one asked.
            module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
        // Drains work the modules posted in response before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the phone-state broadcast with the given state (IDLE, RINGING or OFFHOOK). */
    public void phoneState(String state) {
        activity.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state));
        // Receivers run during this idle, so callers can assert the new state right away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the modules an activity result whose extras are the JSON object's strings. */
    public void activityResult(int requestCode, int resultCode, JSONObject extras) {
        Intent data = new Intent();
        // Values are stored as strings: {"n":1} gives the extra "n" = "1". No looper idle follows.
        extras.forEach((key, value) -> data.putExtra(key, String.valueOf(value)));
        for (WXModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Runs one line of a calls file (see README). */
    public void run(String line) throws Exception {
        // The limit of four keeps a result line's JSON whole: "result 7 0 {"a": 1}" gives words[3]
        // = {"a": 1}.
        String[] words = line.trim().split("\\s+", 4);
        switch (words[0]) {
            case "wait":
                waitFor(Long.parseLong(words[1]));
                break;
            case "permission":
                answerPermissions(words[1].equals("grant"));
                break;
            case "phone":
                phoneState(words[1]);
                break;
            case "result":
                activityResult(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        words.length > 3 ? JSON.parseObject(words[3]) : new JSONObject());
                break;
            default:
                try {
                    // The rest of the line is wrapped in brackets and parsed as an array: "Mod.m
                    // {"x":1}, 5" gives the arguments {"x":1} and 5.
                    call(words[0], JSON.parseArray("[" + line.trim().substring(words[0].length()) + "]").toArray());
                } catch (InvocationTargetException e) {
                    // Only exceptions thrown by the module are printed; parse errors and unknown
                    // calls still propagate.
                    System.out.println(words[0] + " threw " + e.getCause());
                }
        }
    }
}
