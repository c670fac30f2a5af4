package sleep.runtime;

/**
 * Stand-in for the Sleep interpreter's API: one script value, which is null for the empty scalar.
 */
public class Scalar
{
    private Object value;

    Scalar(Object value)
    {
        this.value = value;
    }

    public Object objectValue()
    {
        return value;
    }

    public String toString()
    {
        return value == null ? "" : value.toString();
    }
}
