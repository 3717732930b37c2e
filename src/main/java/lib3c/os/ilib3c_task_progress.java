package lib3c.os;

/**
 * A task progress interface for lib3c_task progress publishing +
 * progress 2 can be secondary to progress 1
 */

public interface ilib3c_task_progress
{
    /**
     * Unit codes for setProgress1Type and setProgress2Type, telling how n and max are shown.
     */
    int PROGRESS_TYPE_NUMBER = 1;
    int PROGRESS_TYPE_KB = 2;
    int PROGRESS_TYPE_MB = 3;

    void setProgress1Type(int type);
    void setProgress2Type(int type);
    void publishProgress1(int n, int max, String message);
    void publishProgress2(int n, int max, String message);
    boolean isSecondary();
}
