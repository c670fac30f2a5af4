package sleep.runtime;

/**
 * Stand-in for the Sleep interpreter's API: makes scalars.
 */
public class SleepUtils
{
    public static Scalar getScalar(int value)
    {
        return new Scalar(Integer.valueOf(value));
    }

    /**
     * Serves strings, classes and any other object.
     */
    public static Scalar getScalar(Object value)
    {
        return new Scalar(value);
    }

    public static Scalar getEmptyScalar()
    {
        return new Scalar(null);
    }
}
