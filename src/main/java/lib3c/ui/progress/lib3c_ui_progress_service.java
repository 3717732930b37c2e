/*
 * Progress service variant that reports itself as the UI service, bound when EXTRA_UI is true.
 */
package lib3c.ui.progress;

@SuppressWarnings("unused")
public class lib3c_ui_progress_service extends lib3c_progress_service
{
    @Override
    protected Class<?> getServiceClass() {
        return lib3c_ui_progress_service.class;
    }

    @Override
    protected boolean isServiceUI() {
        return true;
    }
}
