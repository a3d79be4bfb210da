package com.dravibex.iwop.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Message;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.generallibrary.utils.Logger;
import com.dravibex.iwop.R;
import com.dravibex.iwop.models.TestPageConfig;
import com.dravibex.iwop.utils.SerializationSpUtils;

import java.io.File;
import java.util.Objects;

import org.json.JSONObject;

public class TestPageActivity extends AppBaseActivity{

    private static final String SER_PAGE_CONFIG = "iwop_test_page_config";
    private TestPageConfig mConfig;
    private RadioGroup mRadioGroup;
    private TextInputLayout mInputPath;
    private AppCompatEditText mEdtPath;
    private View mBtnGo;
    private SwitchCompat mSwitchSso;
    private TextInputLayout mInputSso;

    public static void actionStart(Context context){
        Intent intent = new Intent(context, TestPageActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveConfig();
    }

    @Override
    protected void initVar() {
        // Anything other than a stored TestPageConfig, including nothing stored, falls back to a
        // config built from an empty JSON object.
        Object objConfig = SerializationSpUtils.deserializationWithSP(mContext,SER_PAGE_CONFIG);
        if(objConfig instanceof TestPageConfig){
            mConfig = (TestPageConfig)objConfig;
        }else{
            mConfig = new TestPageConfig(new JSONObject());
        }
    }

    @Override
    protected void initView() {
        setContentView(R.layout.activity_test_page);
        initTitleSecondary("web测试页");
        mInputPath = findViewById(R.id.input_path);
        mEdtPath = findViewById(R.id.edt_path);
        mInputSso = findViewById(R.id.input_sso);
        mRadioGroup = findViewById(R.id.radioGroup_type);
        // Each empty field adds 1 and each filled field subtracts 1: both empty gives 2, both
        // filled gives -2 (abs 2), and exactly one filled gives 0.
        int isTempConfigNull = TextUtils.isEmpty(mConfig.mUrl)?1:-1;
        isTempConfigNull += TextUtils.isEmpty(mConfig.mFilePath)?1:-1;
        isTempConfigNull = Math.abs(isTempConfigNull);
        if(isTempConfigNull == 2) {//都没有值或都有值,使用默认
            mConfig.mType = 0;
        }else{//只有一个有值
            // Only one value exists, so the type that owns it is selected: an empty URL means the
            // file path is the filled one.
            mConfig.mType = TextUtils.isEmpty(mConfig.mUrl)?1:0;
        }
        setEdtTextByType();
        mRadioGroup.check(getCheckedIdByType());
        mInputPath.setHint(getCurrentHint());
        mSwitchSso = findViewById(R.id.switch_sso);
        mSwitchSso.setChecked(mConfig.mIsSso);
        mInputSso.setVisibility(mConfig.mIsSso?View.VISIBLE:View.GONE);
        Objects.requireNonNull(mInputSso.getEditText()).setText(mConfig.mSsoUrl);
        mBtnGo = findViewById(R.id.btn_test_page_go);
    }

    @Override
    protected void initListener() {
        mSwitchSso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
                mConfig.mIsSso = isChecked;
                mInputSso.setVisibility(isChecked? View.VISIBLE:View.GONE);
            }
        });
        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group,int checkedId) {
                // The field still holds the previous type's text, so it is stored into the other
                // type's slot before setEdtTextByType loads the new type's value.
                int type = getTypeByCheckedId(checkedId);
                mConfig.mType = type;
                mInputPath.setHint(getCurrentHint());
                String edtValue = mEdtPath.getText().toString();
                if(type == 0){
                    // The "iwop/" placeholder is stored as null so an untouched default is not
                    // remembered as a real path.
                    mConfig.mFilePath = edtValue.equals("iwop/") ? null : edtValue;
                }else if(type == 1){
                    mConfig.mUrl = edtValue;
                }
                setEdtTextByType();
            }
        });
        mBtnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { goPage();}
        });
    }

    @Override
    protected void loadData() {

    }

    @Override
    public void handleMessage(Message msg) {

    }

    private String getCurrentHint(){
        return mConfig.mType == 0?"请输入url":
                "请输入文件夹,以iwop为根目录";
    }
    private int getCheckedIdByType(){
        return mConfig.mType == 0?R.id.rb_url:R.id.rb_file;
    }
    private int getTypeByCheckedId(int checkedId){
        return checkedId == R.id.rb_url?0:1;
    }
    private void setEdtTextByType(){
        String path;
        if(mConfig.mType == 0){
            path = mConfig.mUrl;
        }else{
            path = mConfig.mFilePath;
            // File mode with no saved folder pre-fills "iwop/", the root the folder must start
            // with.
            if(TextUtils.isEmpty(path)) {
                path = "iwop/";
            }
        }
        mEdtPath.setText(path);
        mEdtPath.setSelection(path.length());
    }
    /**
     * Writes the field into the current type's slot, turns the placeholder back into null, and
     * saves the SSO text even when the switch is off.
     */
    private void saveConfig(){
        String path = mEdtPath.getText().toString();
        if(mConfig.mType == 0)
            mConfig.mUrl = path;
        else {
            mConfig.mFilePath = path;
            if(mConfig.mFilePath.equals("iwop/")){
                mConfig.mFilePath = null;
            }
        }
        mConfig.mSsoUrl = Objects.requireNonNull(mInputSso.getEditText()).getText().toString();
        SerializationSpUtils.serializationWithSP(mConfig, SER_PAGE_CONFIG);
    }

    /**
     * Returns true and shows a toast when the path is empty or matches no prefix; a null prefix
     * array accepts any non-empty path. The message lists every prefix, because the builder is
     * only used once no prefix has matched.
     */
    private boolean isPathInvalidate(String path,String... validatePrefix){
        if(TextUtils.isEmpty(path)){
            toastGo("路径不可为空");
            return true;
        }
        if(validatePrefix == null)
            return false;
        StringBuilder builder = new StringBuilder();
        for(int i = 0;i<validatePrefix.length;i++){
            builder.append("'").append(validatePrefix[i]).append("'");
            if(i != validatePrefix.length-1)
                builder.append("或");
            if(path.startsWith(validatePrefix[i]))
                return false;
        }
        toastGo("路径不合法,必须以" + builder.toString() + "开头");
        return true;
    }



    private void goPage(){
        String path = mEdtPath.getText().toString();
        if(mConfig.mType == 0){
            boolean invalidate = isPathInvalidate(path,"http","https","/");
            if(invalidate)
                return;
        }else{
            boolean invalidate = isPathInvalidate(path,"iwop");
            if(invalidate)
                return;
            else {
                if (path.endsWith("/")) {
                    path = path.substring(0, path.length() - 1);
                }
                path = Environment.getExternalStorageDirectory() + File.separator + path;
                File file = new File(path, "index.html");
                // The page is opened only if index.html exists in the chosen folder.
                if(!file.exists()) {
                    toastGo("没有找到index.html");
                    return;
                }
                path = "file://" + path + File.separator + "index.html";
                Logger.i(1, "file exist:" + file.exists());
            }
        }
        // The SSO value stays null unless the switch is on, so PageActivity gets it only when
        // enabled.
        String sso = null;
        if(mConfig.mIsSso){
            sso = Objects.requireNonNull(mInputSso.getEditText()).getText().toString();
        }
        Toast.makeText(mContext.getApplicationContext(), "即将访问:"+path, Toast.LENGTH_LONG).show();
        PageActivity.Companion.actionStart(mContext,null,path
        ,"testPage",sso,-1);
    }
}
