/*
 * Base callback receiving a success flag and a result object; ignores both by default.
 */
package lib3c;

public abstract class lib3c_callback_data
{
    @SuppressWarnings("unused")
    public void callBack(boolean success, Object data)
    {
    }
}
