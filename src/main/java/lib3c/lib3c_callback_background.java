/*
 * Adds a background hook taking parameters; auto_toast returns true unless overridden.
 */
package lib3c;

public abstract class lib3c_callback_background extends lib3c_callback
{
    public boolean auto_toast()
    {
        return true;
    }

    public void callBackground(boolean success, Object[] parameters)
    {
    }
}
