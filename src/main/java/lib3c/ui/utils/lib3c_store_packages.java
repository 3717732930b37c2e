/*
 * Package-name and store-identifier constants; each package name joins the ccc71. prefix with a
 * suffix.
 */
package lib3c.ui.utils;

public class lib3c_store_packages {
    /**
     * These are compile-time constants, so classes that read them hold inlined copies and must be
     * recompiled when a value changes.
     */
    private static final String app_prefix = "ccc71.";
    private static final String huawei_post = "";
    public static final String google = "google";
    public static final String huawei = "huawei";

    public static final String ccc71_helper =  app_prefix + "at.system";
    public static final String ccc71_ws = app_prefix + "ws";

    public static final String ccc71_bmw = app_prefix + "bmw";
    public static final String ccc71_cpu = app_prefix + "st.cpu";
    /**
     * From here on each name also appends huawei_post, so editing that one field changes all of
     * these at once; ccc71_helper, ccc71_ws, ccc71_bmw and ccc71_cpu stay as they are.
     */
    public static final String ccc71_nm = app_prefix + "nm" + huawei_post;
    public static final String ccc71_kt = app_prefix + "kt" + huawei_post;
    public static final String ccc71_tr = app_prefix + "tr" + huawei_post;
    public static final String ccc71_tm = app_prefix + "tm" + huawei_post;
    public static final String ccc71_sm = app_prefix + "sm" + huawei_post;
    public static final String ccc71_sb = app_prefix + "sb" + huawei_post;
    public static final String ccc71_bs = app_prefix + "bs" + huawei_post;
    public static final String ccc71_lr = app_prefix + "lr" + huawei_post;
    public static final String ccc71_am = app_prefix + "am" + huawei_post;
    public static final String ccc71_e = app_prefix + "explorer" + huawei_post;
    public static final String ccc71_te = app_prefix + "te" + huawei_post;
    public static final String ccc71_um = app_prefix + "um" + huawei_post;
    public static final String ccc71_tb = app_prefix + "at.free" + huawei_post;
}
