package lib3c.strings;

/**
 * Shared keys and request codes for intents passed between components. The extra keys are plain
 * strings, so both the sender and the receiver must use the same constant.
 */
public class lib3c_intents {
    /**
     * Request number for the task viewer
     */
    public static final int REQUEST_TASK_VIEWER = 101;

    /**
     * Intent extra: whether to freeze the application
     */
    public static final String INTENT_EXTRA_FREEZE = "lib3c.freeze";

    /**
     * Intent extra: the class name
     */
    public static final String INTENT_EXTRA_CLASS_NAME = "ccc71.at.classname";

    /**
     * Intent extra: the package name
     */
    public static final String INTENT_EXTRA_PACKAGE_NAME = "ccc71.at.packagename";

    /**
     * Intent extra: whether to show permissions
     */
    public static final String INTENT_EXTRA_SHOW_PERMISSIONS = "lib3c.perms";

    /**
     * Intent extra: the tag name
     */
    public static final String INTENT_EXTRA_TAG_NAME = "lib3c.tag_name";

    /**
     * Intent extra: the notification ID
     */
    public static final String INTENT_EXTRA_NOTIF_ID = "lib3c.id";
}
