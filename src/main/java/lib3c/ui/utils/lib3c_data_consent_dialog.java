/*
 * Modal dialog asking for data-use consent: it shows a personalized-data checkbox, reports which
 * button was pressed and the checkbox state through a callback, and dismisses itself only on OK.
 */
package lib3c.ui.utils;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import lib3c.lib3c_callback_data;
import lib3c.ui.R;
import lib3c.ui.dialogs.lib3c_dialog;

public class lib3c_data_consent_dialog extends lib3c_dialog implements View.OnClickListener {
    lib3c_callback_data callback;
    boolean personalized;
    CheckBox cb;

    public lib3c_data_consent_dialog(Activity context, boolean personalized, lib3c_callback_data callback) {
        super(context);
        this.callback = callback;
        this.personalized = personalized;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lib3c_data_consent);
        setTitle(R.string.app_name);
        // Together with the empty onBackPressed below, this leaves the two buttons as the only way
        // to answer.
        setCanceledOnTouchOutside(false);

        cb = findViewById(R.id.data_personalized);
        cb.setChecked(personalized);
        findViewById(R.id.button_cancel).setOnClickListener(this);
        findViewById(R.id.button_ok).setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {

    }

    /**
     * Any click other than OK counts as cancel; the callback gets (ok, checkbox state), and on
     * cancel the dialog stays open, so the callback can fire several times.
     */
    @Override
    public void onClick(View v) {
        boolean ok = (v.getId() == R.id.button_ok);
        if (callback != null) {
            callback.callBack(ok, cb.isChecked());
        }
        if (ok) {
            dismiss();
        }
    }
}
