package i.b.a;

import android.content.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Stand-in for the JavaScript engine that the app imports under this name (no registry here serves it). It hands
 * the work on to Mozilla Rhino: a defines the script, calls the named function with the args, and hands the result
 * as a string to the callback's a, or the error's message to its b.
 */
public class c {
    public c(Context context) {
    }

    public void a(String script, i.b.a.f.c callback, String functionName, Object... args) {
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        String result;
        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initStandardObjects();
            rhino.evaluateString(scope, script, functionName, 1, null);
            Object[] jsArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                jsArgs[i] = org.mozilla.javascript.Context.javaToJS(args[i], scope);
            }
            result = org.mozilla.javascript.Context.toString(ScriptableObject.callMethod(rhino, scope, functionName, jsArgs));
        } catch (RuntimeException e) {
            callback.b(e.getMessage());
            return;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        callback.a(result);
    }
}
