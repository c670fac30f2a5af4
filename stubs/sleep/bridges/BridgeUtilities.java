package sleep.bridges;

import java.util.Stack;

import sleep.runtime.Scalar;

/**
 * Stand-in for the Sleep interpreter's API: takes a function's arguments off its stack, the
 * first argument first.
 */
public class BridgeUtilities
{
    public static String getString(Stack args, String defaultValue)
    {
        return args.isEmpty() ? defaultValue : args.pop().toString();
    }

    public static Object getObject(Stack args)
    {
        return args.isEmpty() ? null : ((Scalar)args.pop()).objectValue();
    }
}
