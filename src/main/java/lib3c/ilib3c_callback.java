/*
 * Contract for code that is handed a success flag when an operation finishes.
 */
package lib3c;

public interface ilib3c_callback
{
    void callBack(boolean success);
}
