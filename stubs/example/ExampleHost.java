package example;

import java.util.Stack;

import org.ralvivex.sleep.bridges.ClassloaderBridge;
import sleep.interfaces.Function;
import sleep.runtime.ScriptEnvironment;
import sleep.runtime.ScriptInstance;
import sleep.runtime.SleepUtils;

/**
 * Example host, a stand-in for a Sleep program: loads the bridge into one script, calls each
 * "&function argument" pair of the command line with the argument as a string, and prints the
 * call, its result (or what it threw) and any error it flagged.
 */
public class ExampleHost
{
    public static void main(String[] args)
    {
        ScriptInstance script = new ScriptInstance();
        ScriptEnvironment environment = script.getScriptEnvironment();
        ClassloaderBridge bridge = new ClassloaderBridge();
        bridge.scriptLoaded(script);
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            Function function = (Function)environment.getEnvironment().get(args[i]);
            if (function == null)
            {
                System.out.println(args[i] + ": no such function");
                continue;
            }
            Stack stack = new Stack();
            stack.push(SleepUtils.getScalar(args[i + 1]));
            Object result;
            try
            {
                result = function.evaluate(args[i], script, stack);
            }
            catch (RuntimeException ex)
            {
                result = "thrown " + ex;
            }
            String error = environment.takeError();
            System.out.println(args[i] + "(\"" + args[i + 1] + "\") = " + result
                               + (error == null ? "" : "  error: " + error));
        }
        bridge.scriptUnloaded(script);
    }
}
