/*
 * Drives uni-app modules under Robolectric. run reads a JSON array of calls from the file named by
 * the calls system property and hands each one to call. call looks up or creates the module, picks
 * the @UniJSMethod by name, converts the arguments, invokes the method and prints what it returns.
 * Modules stay in the modules map, so one call sees the state left by an earlier call on the same
 * class. After each call, idle drains the main looper so posted callbacks print in order, and a
 * final idle of about one second lets other threads finish.
 */
import android.app.Application;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.util.TypeUtils;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The uni-app host's part, and no more: reads the calls in the JSON file named by -Dcalls
 * ([{"module": class, "method": name, "args": [...]}, ...]), creates each module once over the
 * application context, converts the JS arguments as the host does, runs each method on the
 * main thread or, for uiThread = false, on a thread of its own, and prints what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class UniPluginHost {
    /**
     * Keyed by the fully qualified class name from the calls file; a module is created on first
     * use and reused for every later call naming the same class.
     */
    private final Map<String, UniModule> modules = new HashMap<>();

    @Test
    public void run() throws Exception {
        // Sends android.util.Log output from the modules to standard output, interleaved with the
        // printed results.
        ShadowLog.stream = System.out;
        // fastjson has no serializer of its own for org.json objects; this one re-parses their
        // toString text, so values holding them print as the JSON they contain.
        ObjectSerializer asText = (serializer, object, name, type, features) -> serializer.write(JSON.parse(object.toString()));
        SerializeConfig.getGlobalInstance().put(org.json.JSONObject.class, asText);
        SerializeConfig.getGlobalInstance().put(org.json.JSONArray.class, asText);
        // The file is read whole as UTF-8; without the calls property Paths.get fails on null
        // before any call runs.
        JSONArray calls = JSON.parseArray(new String(Files.readAllBytes(Paths.get(System.getProperty("calls"))), "UTF-8"));
        for (int i = 0; i < calls.size(); i++) {
            JSONObject call = calls.getJSONObject(i);
            // A call without args is treated as an empty list, so every non-callback parameter
            // receives the cast of null.
            JSONArray args = call.getJSONArray("args") == null ? new JSONArray() : call.getJSONArray("args");
            call(call.getString("module"), call.getString("method"), args);
            // Running the looper after each call lets work the method posted to the main thread,
            // callbacks included, print before the next call's line.
            idle(0);
        }
        idle(10);
    }

    private void call(String moduleName, String methodName, JSONArray args) throws Exception {
        UniModule module = modules.get(moduleName);
        if (module == null) {
            Application app = RuntimeEnvironment.getApplication();
            // The class needs a public no-argument constructor, and the name must be fully
            // qualified for Class.forName.
            module = (UniModule) Class.forName(moduleName).getConstructor().newInstance();
            // Gives the module the SDK instance the host would set, built over the Robolectric
            // application.
            module.mUniSDKInstance = new UniSDKInstance(app);
            modules.put(moduleName, module);
        }
        Method method = null;
        // getMethods covers public methods, inherited ones included; when several annotated
        // methods share the name, the last one in reflection's order wins.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.isAnnotationPresent(UniJSMethod.class)) {
                method = m;
            }
        }
        if (method == null) {
            System.out.println(methodName + " -> no such @UniJSMethod");
            return;
        }
        String label = module.getClass().getSimpleName() + "." + methodName;
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        int next = 0;
        for (int i = 0; i < types.length; i++) {
            // Callback parameters consume no JS argument, and next stays where it is. Example: for
            // (JSONObject, UniJSCallback) with args [{...}], values[0] is cast from args[0], and
            // values[1] prints as "X.m callback 1".
            if (types[i] == UniJSCallback.class) {
                values[i] = printer(label + " callback " + i);
            } else {
                // Missing arguments become the cast of null; extra JS arguments are ignored.
                values[i] = TypeUtils.cast(next < args.size() ? args.get(next) : null, types[i], ParserConfig.getGlobalInstance());
                next++;
            }
        }
        // One-element array so the lambda can hand back the result; target and receiver are
        // effectively final copies for the same reason.
        Object[] result = new Object[1];
        Method target = method;
        UniModule receiver = module;
        Runnable invoke = () -> {
            try {
                result[0] = target.invoke(receiver, values);
            } catch (Exception e) {
                // Reflection wraps the method's own exception in InvocationTargetException;
                // printing the cause shows what the module threw.
                result[0] = "threw " + (e.getCause() != null ? e.getCause() : e);
            }
        };
        // UI-thread methods run directly on the test thread, which Robolectric treats as the main
        // thread. Others get a thread named JS, and join makes the call synchronous either way.
        if (method.getAnnotation(UniJSMethod.class).uiThread()) {
            invoke.run();
        } else {
            Thread thread = new Thread(invoke, "JS");
            thread.start();
            thread.join();
        }
        // A void method prints (void) even when it threw, because the thrown text lands only in
        // result[0].
        System.out.println(label + " -> " + (method.getReturnType() == void.class ? "(void)" : JSON.toJSONString(result[0])));
    }

    /**
     * Stands in for the JS side: every invocation prints the label and the data as JSON.
     * Keep-alive calls print the same way, and nothing limits how often a callback is used.
     */
    private static UniJSCallback printer(String label) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                System.out.println(label + ": " + JSON.toJSONString(data));
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                invoke(data);
            }
        };
    }

    /** Lets the main looper run, and gives work on other threads the given tenths of a second. */
    private static void idle(int tenths) throws InterruptedException {
        // Makes tenths + 1 looper passes with a 100 ms sleep between them, so idle(0) is a single
        // pass and idle(10) spans about one second.
        for (int i = 0; i <= tenths; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (i < tenths) {
                Thread.sleep(100);
            }
        }
    }
}
