package lib3c.db.files;

import android.database.sqlite.SQLiteDatabase;

import lib3c.db.ilib3c_db_helper;
import lib3c.files.data.lib3c_net_folder;
import lib3c.lib3c_2;

/**
 * The implementation of DB creation, upgrade and opening for 3C Files use case
 */
public class lib3c_files_db implements ilib3c_db_helper
{
    @Override
    public String getName()
    {
        return "lib3c_files.db";
    }

    @Override
    public int getVersion()
    {
        // Raising this runs onUpgrade() on existing databases; fresh installs get the current
        // schema from onCreate() alone.
        return 16;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Create tables
        db.execSQL(lib3c_favs_table.DB_CREATE);
        db.execSQL(lib3c_nets_table.DB_CREATE);
        db.execSQL(lib3c_sd_links_table.DB_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        String TABLE_NET_FOLDERS_OLD  = "explorer_net_folders";

        // Below 14 takes only this branch and exactly 14 only the next; both then reach the
        // version 16 step.
        if (oldVersion < 14) {
            // Copy the data over to the explorer_nets
            lib3c_nets_table table = new lib3c_nets_table(lib3c_2.getAppContext(), db);
            table.loadNetFolders(TABLE_NET_FOLDERS_OLD);
            try { db.execSQL("drop table " + lib3c_nets_table.TABLE_NET_FOLDERS); } catch (Exception e) { }
            try { db.execSQL(lib3c_nets_table.DB_CREATE); } catch (Exception e) { }

            // Write in the new table
            for (lib3c_net_folder folder : table.getNetFolders()) {
                table.setNetFolder(folder.name, folder);
            }

            // Drop old table
            db.execSQL("drop table " + TABLE_NET_FOLDERS_OLD);
        } else if (oldVersion < 15) {
            // Add new columns with default
            db.execSQL("ALTER TABLE " + lib3c_nets_table.TABLE_NET_FOLDERS + " ADD COLUMN secure INT DEFAULT 1;");
            // Order matters below: FTP rows are set insecure before FTPS rows are renamed to FTP,
            // or converted rows would lose secure = 1.
            db.execSQL("ALTER TABLE " + lib3c_nets_table.TABLE_NET_FOLDERS + " ADD COLUMN port TEXT DEFAULT '';");

            // Make not FTPS be by default not secure
            db.execSQL("UPDATE " + lib3c_nets_table.TABLE_NET_FOLDERS + " SET secure = 0 WHERE type = 'FTP';");

            // Convert FTPS type to secure FTP
            db.execSQL("UPDATE " + lib3c_nets_table.TABLE_NET_FOLDERS + " SET type = 'FTP', secure = 1 WHERE type = 'FTPS';");
        }

        // Convert remaining FTPS types to secure FTP
        if (oldVersion < 16) {
            db.execSQL("UPDATE " + lib3c_nets_table.TABLE_NET_FOLDERS + " SET type = 'FTP', secure = 1 WHERE type = 'FTPS';");
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db)
    {
    }
}
