/*
 * Lets the user replace the password stored under "app_password" in shared preferences. initView
 * finds the three fields and styles the confirm button, and initData loads the current password
 * and attaches focus and text listeners. On the confirm id, inputValid runs its checks in a fixed
 * order and shows a toast for the first one that fails; only a full pass writes newPsdString and
 * closes the screen. The cancel id closes the screen without saving.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivador.acsysmobile.utils.AppSettings;
import com.mivador.acsysmobile.utils.CommonUtils;
import com.mivador.acsysmobile.utils.EditViewUtils;

/***
 * 密码修改
 */
public class ChangePasswordActivity extends BaseActivity
{
    private Context mContext;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor preferencesEditor;

    View cancelView;
    View confirmView;
    Drawable drawable;

    @Override
    protected void onCreate(Bundle icicle)
    {
        // The layout is set before super.onCreate, so the BaseActivity frame and view injection
        // run before the locale is applied there.
        setContentView(R.layout.change_password_layout);
        super.onCreate(icicle);
        // initView must come first, because initData attaches listeners to the fields it finds.
        initView();
        initData();
    }

    private EditText oldPsdEt;// 旧密码
    private EditText newPsdEt;// 新密码
    private EditText newPsdAgainEt;// 二次确认

    private void initView()
    {
        oldPsdEt = (EditText) findViewById(R.id.cp_et_oldpsd);
        newPsdEt = (EditText) findViewById(R.id.cp_et_newpsd);
        newPsdAgainEt = (EditText) findViewById(R.id.cp_et_newpsd_again);
        EditViewUtils.changePasswordHintStyle(oldPsdEt);
        EditViewUtils.changePasswordHintStyle(newPsdEt);
        EditViewUtils.changePasswordHintStyle(newPsdAgainEt);

        // 顶部导航栏样式调整,ok
        confirmView = findViewById(R.id.cp_tv_ok);
        ((ImageView) confirmView.findViewById(R.id.imgIcon)).setImageResource(R.drawable.main_ok_selector);
        TextView confirmTv = (TextView) confirmView.findViewById(R.id.txtTitle);
        confirmTv.setTextColor(getResources().getColor(R.color.green));
        confirmTv.setText(R.string.ok);
    }

    private void initData()
    {
        mContext = ChangePasswordActivity.this;
        sharedPreferences = CommonUtils.getSharedPreferences(mContext);
        preferencesEditor = sharedPreferences.edit();
        // The stored password is read once here, and inputValid compares the old-password field
        // against this value.
        defaultPsdString = sharedPreferences.getString("app_password", "");// 当前保存的密码

        // 焦点监听，字体颜色、背景图片变化处理
        CommonUtils.setFocusChangeListener(mContext, newPsdAgainEt, R.drawable.register_user_password_pressed, R.drawable.register_user_password_normal);
        CommonUtils.setTextChangedListener(mContext, newPsdAgainEt, R.color.main_title, R.drawable.register_user_password_pressed);

        CommonUtils.setFocusChangeListener(mContext, newPsdEt, R.drawable.register_user_password_pressed, R.drawable.register_user_password_normal);
        CommonUtils.setTextChangedListener(mContext, newPsdEt, R.color.main_title, R.drawable.register_user_password_pressed);

        CommonUtils.setFocusChangeListener(mContext, oldPsdEt, R.drawable.register_user_password_pressed, R.drawable.register_user_password_normal);
        CommonUtils.setTextChangedListener(mContext, oldPsdEt, R.color.main_title, R.drawable.register_user_password_pressed);

    }

    /**
     * 
     * 控件单击，添加处理逻辑
     * 
     * @param v
     */
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.cp_tv_cancel:
            finish();
            break;
        case R.id.cp_tv_ok:
            // On failure inputValid has already shown a toast and the screen stays open; commit
            // writes synchronously before finish.
            if (inputValid())
            {
                preferencesEditor.putString("app_password", newPsdString).commit();
                finish();
            }
            break;
        default:
            break;
        }
    }

    // ------------------------------------处理业务逻辑===start-----------------------------------
    String defaultPsdString;
    /**
     * These are filled by inputValid, and onClick then saves newPsdString.
     */
    String oldPsdString;
    String newPsdString;
    String newPsdAgainString;

    /**
     * The checks run in order and stop at the first failure, for example saved "1234", old "1234",
     * new "1234" passes the first checks and then fails as same as old.
     */
    public boolean inputValid()
    {
        boolean result = false;
        oldPsdString = oldPsdEt.getText().toString();
        newPsdString = newPsdEt.getText().toString();
        newPsdAgainString = newPsdAgainEt.getText().toString();

        // Blank checks trim the text, but the equality checks compare it untrimmed.
        if (isNullString(oldPsdString))
        {
            // 原密码不能为空
            CommonUtils.showToastMessage(this, getString(R.string.reset_oldpsd_null));
        }
        else if (!oldPsdString.equals(defaultPsdString))
        {
            // 原密码输入错误
            CommonUtils.showToastMessage(this, getString(R.string.reset_oldpsd_wrong));
        }
        else if (isNullString(newPsdString))
        {
            // 新密码不能为空
            CommonUtils.showToastMessage(this, getString(R.string.reset_newpsd_null));
        }
        else if (AppSettings.isValidPassword() && !CommonUtils.isPasswordMeetRule(newPsdString))
        {
            // 密码格式不正确
            CommonUtils.showToastMessage(this, getString(R.string.new_password_format_hint));
        }
        else if (oldPsdString.equals(newPsdString))
        {
            // 新旧密码相同
            CommonUtils.showToastMessage(this, getString(R.string.old_samewith_new));
        }
        else if (isNullString(newPsdAgainString))
        {
            // 再次确认新密码不能为空
            CommonUtils.showToastMessage(this, getString(R.string.reset_newpsd_again_null));
        }
        else if (!newPsdString.equals(newPsdAgainString))
        {
            // 再次确认新密码输入错误
            CommonUtils.showToastMessage(this, getString(R.string.reset_newpsd_not_match));
        }
        else
        {
            result = true;
        }
        return result;
    }

    /**
     * 判断是否为空字符
     * 
     * @param str 需要判断的字符串
     * @return boolean 为空返回true,否则false
     */
    public boolean isNullString(String str)
    {
        // Whitespace counts as empty: "  " is not empty at first, but trims to "" and returns
        // true.
        if (str == null || "".equals(str))
        {
            return true;
        }
        str = str.trim();
        if (str == null || "".equals(str))
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    // --------------------------------------处理业务逻辑===end-------------------------------------

}
