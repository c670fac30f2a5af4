package sleep.interfaces;

import sleep.runtime.ScriptInstance;

/**
 * Stand-in for the Sleep interpreter's API: a bridge that the interpreter loads into a script.
 */
public interface Loadable
{
    void scriptLoaded(ScriptInstance script);

    void scriptUnloaded(ScriptInstance script);
}
