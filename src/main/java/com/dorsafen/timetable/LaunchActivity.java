/*
 * Shows the launch screen and, until the user has agreed to the service agreement and privacy
 * policy, a blocking consent dialog before opening MainActivity. onCreate loads the stored consent
 * record through SettingStore and either forwards at once or schedules the dialog 100 ms later.
 * The dialog's message carries two tappable titles that open bundled HTML pages in
 * WebViewActivity. Accepting saves a timestamped record and forwards; declining kills the process.
 * SettingStore is opened and closed around each use, so the dialog's accept handler must init it
 * again.
 */
package com.dorsafen.timetable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.github.xubo.statusbarutils.StatusBarUtils;
import com.dorsafen.timetable.utils.SCAcceptStat;
import com.dorsafen.timetable.utils.SettingStore;

public class LaunchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.launch_screen);

        // A failure to restyle the status bar is only logged, and the launch flow continues.
        try {
            StatusBarUtils.setStatusBarTransparenLight(this);
        } catch (Exception e) {
            Log.e("LaunchActivity", "setStatusBarError", e);
        }

        //初始化Storage
        SettingStore store = SettingStore.getInstance();
        // The store is read and then closed in finally, so the consent record comes from the cache
        // filled by init. If init or the read throws, the error is logged and neither the main
        // screen nor the dialog is shown.
        try {
            store.init(LaunchActivity.this);

            //读取是否已接受服务条款及隐私政策。
            SCAcceptStat scAcceptStat = store.getSCAcceptState();
            Log.i("LaunchActivity", "scAcceptState:" + scAcceptStat);
            // A null record (no stored row, or the read failed) and a record with accepted false
            // both lead to the dialog.
            if (scAcceptStat != null && scAcceptStat.isAccepted()) {
                //已经点过“同意”了
                goMainActivity();
            }
            else {
                new Handler().postDelayed( () -> showSCActivity(), 100);
            }
        } catch (Exception e) {
            Log.e("LaunchActivity", "check scAcceptState error", e);
        }
        finally {
            store.destroy();
        }
    }

    /**
     * Opens MainActivity without a transition animation and finishes this activity 100 ms later,
     * so the launch screen does not stay on the back stack.
     */
    private void goMainActivity() {
        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        new Handler().postDelayed(()-> {
            finish();
        }, 100);
    }

    private void showSCActivity() {
        try {
            // The dialog is posted with a delay, so the activity may already be closing when this
            // runs; in that case nothing is shown.
            if (isFinishing())
                return;

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Not cancelable, so back presses and outside taps do not close it. The two buttons
            // are the only way out.
            builder.setCancelable(false);

            View dialogView = View.inflate(this, R.layout.sc_alert, null);
            View cancelView;
            View acceptView;
            final AlertDialog dialog;
            builder.setView(dialogView);
            dialog = builder.create();
            dialog.show();
            try {
                // Runs after show(). The width is 80% of the launch window's width, so a 1080 px
                // root gives 864 px, and the height wraps the content.
                View rootView = findViewById(R.id.launch_window);
                if (rootView != null) {
                    int w = (int)(rootView.getWidth()*0.8);
                    dialog.getWindow().setLayout(w, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
            catch (Exception e) {
                Log.e("LaunchActivity", "setDialog width error", e);
            }

            cancelView = dialogView.findViewById(R.id.btn_cancel);
            acceptView = dialogView.findViewById(R.id.btn_accept);

            //设置服务条款及隐私政策。
            TextView tv = dialogView.findViewById(R.id.message);
            if (tv != null)
            {
                // The text holds ClickableSpans, which react to taps only while LinkMovementMethod
                // is set.
                tv.setText(getSCString());
                tv.setMovementMethod(LinkMovementMethod.getInstance()); // 设置可点击
            }

            //如果“cancel”按钮被点击。
            if (cancelView != null) {
                cancelView.setOnClickListener(new View.OnClickListener() {
                    /**
                     * 当点击cancel按钮事件发生时触发
                     */
                    @Override
                    public void onClick(View view) {
                        // Declining records nothing, so the dialog appears again on the next
                        // launch.
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                });
            }
            if (acceptView != null) {
                acceptView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The store was closed in onCreate, so it is opened again here for the
                        // write and then closed.
                        try {
                            dialog.dismiss();

                            //初始化Storage
                            SettingStore store = SettingStore.getInstance();
                            store.init(LaunchActivity.this);
                            //记录用户已点击“同意服务条款及隐私政策”
                            SCAcceptStat stat = new SCAcceptStat();
                            stat.setAccepted(true);
                            stat.setTime(System.currentTimeMillis());

                            store.saveSCAcceptState(stat);

                            store.destroy();
                        }
                        catch (Exception ex) {
                            Log.e("LaunchActivity", "save scAcceptState error", ex);
                        }
                        finally {
                            // Runs in finally, so the user proceeds even if saving failed; in that
                            // case the dialog returns on the next launch.
                            goMainActivity();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            Log.e("MainActivity", "showSCActivity error", e);
        }
    }

    /**
     * Builds the consent message with the two bracketed titles made tappable. Each span covers the
     * whole title including its brackets, end exclusive, so a 6-character title starting at index
     * p spans p to p+6. If either title is not found, the text is returned without links.
     */
    private SpannableString getSCString() {
        String text = "我们非常重视您的个人信息及隐私保护，在您点击同意之前，请仔细阅读并理解《服务协议》和《隐私政策》。其摘要如下，供您快速了解。";
        SpannableString sText = new SpannableString(text);
        String ptn1 = "《服务协议》";
        String ptn2 = "《隐私政策》";

        int startPos1 = text.indexOf(ptn1);
        int startPos2 = text.indexOf(ptn2);
        if (startPos1 < 0 || startPos2 < 0)
            return sText;

        // 隐私政策
        ClickableSpan privacyLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 点击事件
                onPrivacyLink();
            }

            // 更改文字的样式，此处更改颜色和超链接标识（去除超链接标识）
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(0xffff6a5c);
                ds.setUnderlineText(false);
            }
        };
        // 服务协议
        ClickableSpan serviceLinkSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 点击事件
                onServiceLink();
            }

            // 更改文字的样式，此处更改颜色和超链接标识（去除超链接标识）
            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(0xffff6a5c);
                ds.setUnderlineText(false);
            }
        };
        //setSpan的Flag设为Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        sText.setSpan(privacyLinkSpan, startPos2, startPos2 + ptn2.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sText.setSpan(serviceLinkSpan, startPos1, startPos1 + ptn1.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        return sText;
    }

    /**
     * Opens a bundled asset page in WebViewActivity, passing its URI and screen title as extras.
     * The consent dialog stays open beneath it.
     */
    private void onPrivacyLink() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("uri", "file:///android_asset/privacy-policy.html");
        intent.putExtra("title", "隐私政策");

        startActivity(intent);
    }
    private void onServiceLink() {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra("uri", "file:///android_asset/service-contract.html");
        intent.putExtra("title", "服务协议");

        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
