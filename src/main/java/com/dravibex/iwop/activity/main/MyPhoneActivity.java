/*
 * Shows the signed-in user's phone number on a screen with a secondary title, reading the user
 * from the UserManager singleton. The text view shows whatever getPhoneWithX returns, not the raw
 * number.
 */
package com.dravibex.iwop.activity.main;

import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dravibex.iwop.R;
import com.dravibex.iwop.activity.AppBaseActivity;
import com.dravibex.iwop.general.UserManager;

public class MyPhoneActivity extends AppBaseActivity {

    private Button btnDone;
    private String mPhone;

    @Override
    protected void initVar() {
        // mPhone keeps the unformatted number copied from the current user, separate from the form
        // shown in tv_phone.
        mPhone = UserManager.getInstance().getUser().mPhone;
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_sections_main_my_phone);
        initTitleSecondary(getString(R.string.main_my_phone_title));
        TextView tvPhone = findViewById(R.id.tv_phone);
        tvPhone.setText(UserManager.getInstance().getUser().getPhoneWithX());

        btnDone = findViewById(R.id.btnDone);
        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

            }
        });
    }

    @Override
    protected void initListener() {

    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    private void getVer()
    {

    }
}
