package sleep.interfaces;

import java.util.Stack;

import sleep.runtime.Scalar;
import sleep.runtime.ScriptInstance;

/**
 * Stand-in for the Sleep interpreter's API: a script function, called with its arguments on a
 * stack, the first argument on top.
 */
public interface Function
{
    Scalar evaluate(String name, ScriptInstance script, Stack args);
}
