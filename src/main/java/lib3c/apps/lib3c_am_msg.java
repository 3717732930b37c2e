/*
 * Carries one app-operation event: which operation, which app or package, and either its outcome
 * with a message or a file path. Each constructor fills a different subset of the public fields
 * and leaves the rest at their defaults.
 */
package lib3c.apps;

import android.content.pm.ApplicationInfo;

public class lib3c_am_msg {
       	public enum MsgType {
       		OP_BACKUP,
       		OP_BACKUP_SETTINGS,
       		OP_RESTORE,
       		OP_RESTORE_SETTINGS,
       		OP_UNINSTALL,
       		OP_MOVE_USER,
       		OP_MOVE_SYSTEM,
       		OP_MOVE_SD,
       		OP_LINK_SD,
       		OP_DEODEX,
       		OP_DEODEX_NO_DEX,
       		OP_ODEX
       	}
       
       	public boolean success;
       	public MsgType op_type;
       	public ApplicationInfo appInfo;
       	public boolean reboot;
       	public String pkg_name;
       	public String path;
       	public String message;
       	
       	/**
       	 * Result form; a null appInfo is allowed and leaves pkg_name null.
       	 */
       	public lib3c_am_msg(boolean success, MsgType op_type, ApplicationInfo appInfo, String message) {
       		this.success = success;
       		this.op_type = op_type;
       		this.appInfo = appInfo;
       		if (appInfo != null) pkg_name = appInfo.packageName;
       		this.message = message;
       	}

       	/**
       	 * Path form; appInfo must be non-null because its packageName is read directly.
       	 */
       	public lib3c_am_msg(MsgType op_type, ApplicationInfo appInfo, String path) {
       		this.op_type = op_type;
       		this.appInfo = appInfo;
       		this.pkg_name = appInfo.packageName;
       		this.path = path;
       	}

       	public lib3c_am_msg(MsgType op_type, String pkg_name, String path) {
       		this.op_type = op_type;
       		this.pkg_name = pkg_name;
       		this.path = path;
       	}
}
