/*
 * Base callback whose callBack ignores the result until a subclass overrides it.
 */
package lib3c;

public abstract class lib3c_callback implements ilib3c_callback
{
    @Override
    public void callBack(boolean success)
    {
    }
}
