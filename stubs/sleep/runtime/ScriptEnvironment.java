package sleep.runtime;

import java.util.Hashtable;

/**
 * Stand-in for the Sleep interpreter's API: a script's functions by name, and the last error
 * flagged while it ran.
 */
public class ScriptEnvironment
{
    private Hashtable environment = new Hashtable();
    private String error = null;

    public Hashtable getEnvironment()
    {
        return environment;
    }

    public void flagError(String message)
    {
        error = message;
    }

    /**
     * Returns the error flagged since the last call, or null, and clears it.
     */
    public String takeError()
    {
        String result = error;
        error = null;
        return result;
    }
}
