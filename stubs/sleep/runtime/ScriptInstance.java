package sleep.runtime;

/**
 * Stand-in for the Sleep interpreter's API: one loaded script.
 */
public class ScriptInstance
{
    private ScriptEnvironment environment = new ScriptEnvironment();

    public ScriptEnvironment getScriptEnvironment()
    {
        return environment;
    }
}
