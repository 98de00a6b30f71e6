/*
 * Shows a consent dialog that the user can leave only through its exit or agree button. onCreate
 * inflates the layout, then initView binds and sizes the widgets, initData puts the constructor's
 * text into the content view, and initListener wires the buttons and sets the clickable text built
 * by createSpanTexts. Both buttons close the dialog before reporting the choice through the public
 * onSureClickListener field. Tapping either linked title in the text opens WebJSActivity on a page
 * under the "javascript" entry of Urls.serverMap.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.activity.common.WebJSActivity;
import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.ArrayList;
import java.util.List;

public class SecretDialog extends Dialog {

    private TextView tv_exit;
    private TextView tv_sure;
    private SpanTextView tv_content;

    private String content;
    private Context context;
    /**
     * Set by the caller before the user taps a button; it may stay null, and both button handlers
     * check for that.
     */
    public OnSureClickListener onSureClickListener;

    public interface OnSureClickListener {
        void onSure();
        void onExit();
    }

    public SecretDialog(@NonNull Context context, String content) {
        // The dialog theme is looked up by name through Res rather than taken from a generated R
        // constant.
        super(context, Res.getStyleID("DialogStyle"));
        this.context = context;
        this.content = content;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(Res.getLayoutID("dialog_secret"));
        // With cancel and outside-touch dismissal both off, the back key and taps outside cannot
        // close the dialog, so only tv_exit and tv_sure can.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // initView must run first, because initData and initListener use the widget fields it
        // assigns, which are null until then.
        initView();
        initData();
        initListener();
    }

    private void initListener() {
        tv_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Records the click with the crash-tracking agent before the click is handled.
                CrashTrail.getInstance().onClickEventEnter(view, SecretDialog.class);
                // The dialog is dismissed before the callback runs, so the callback can open other
                // screens without this dialog still on top.
                dismiss();
                if(onSureClickListener!=null) onSureClickListener.onExit();
            }
        });
        tv_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, SecretDialog.class);
                dismiss();
                if(onSureClickListener!=null) onSureClickListener.onSure();
            }
        });
        // Replaces the content with spans from createSpanTexts and gives them a click listener
        // that receives an index.
        tv_content.setText(createSpanTexts(), new SpanTextView.SpanClickListener() {
            @Override
            public void OnClickListener(int index) {
                // Cases 1 and 3 match the 0-based positions of the two ClickSpanModel entries in
                // the list from createSpanTexts; the plain text spans sit at 0, 2 and 4, so clicks
                // that report those indexes do nothing.
                switch (index){
                    case 1:
                        // The page URL is the "javascript" base from Urls.serverMap with the page
                        // path appended, so the result depends on how that base ends.
                        context.startActivity(new Intent(context, WebJSActivity.class).putExtra("url", (String) Urls.serverMap.get("javascript")+"info/agreement/index.html"));
                        break;
                    case 3:
                        context.startActivity(new Intent(context, WebJSActivity.class).putExtra("url", (String) Urls.serverMap.get("javascript")+"info/privacy/index.html"));
                        break;
                }
            }
        });
    }

    private void initView() {
        tv_content = (SpanTextView) findViewById(Res.getWidgetID("tv_content"));
        tv_sure = (TextView) findViewById(Res.getWidgetID("tv_sure"));
        tv_exit = (TextView) findViewById(Res.getWidgetID("tv_exit"));
        View view = findViewById(Res.getWidgetID("item"));
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Makes the dialog panel the screen width less 80dp converted to pixels by Utils.dip2px.
        layoutParams.width = BaseApplication.width - Utils.dip2px(context,80);
        view.setLayoutParams(layoutParams);

        // Sets the content view to half the screen height; for example, a height of 1920 gives 960
        // pixels.
        tv_content.getLayoutParams().height = BaseApplication.height /2;
    }


    private void initData() {
        tv_content.setText(content);
    }


    /**
     * The order of this list fixes the span indexes that initListener's switch depends on, so
     * inserting or reordering entries shifts which link opens which page.
     */
    private List<SpanTextView.BaseSpanModel> createSpanTexts() {

        List<SpanTextView.BaseSpanModel> list = new ArrayList<>();

        SpanTextView.TextSpanModel textSpan1 = new SpanTextView.TextSpanModel();
        textSpan1.setContent("\t\t\t\t本应用尊重并保护所有使用服务用户的个人隐私权，为了给您提供更准确、更有个性化的服务，在您使用过程中，我们可能会对您的部分个人信息进行收集、使用和共享。\n" +
                "\t\t\t\t请您认真阅读");
        list.add(textSpan1);

        SpanTextView.ClickSpanModel clickSpan = new SpanTextView.ClickSpanModel();
        clickSpan.setContent("《软件许可及用户服务协议》");
        list.add(clickSpan);

        SpanTextView.TextSpanModel textSpan2 = new SpanTextView.TextSpanModel();
        textSpan2.setContent("和");
        list.add(textSpan2);

        SpanTextView.ClickSpanModel clickSpan2 = new SpanTextView.ClickSpanModel();
        clickSpan2.setContent("《隐私政策》");
        list.add(clickSpan2);

        SpanTextView.TextSpanModel textSpan3 = new SpanTextView.TextSpanModel();
        textSpan3.setContent(" 的全部条款，并确定我们对您个人信息的处理规则，接受以上条款并点击“同意”后，再开始使用我们的服务。您点击“同意”后，即视为您已经同意本隐私政策全部内容。我们会尽全力保护您的个人信息安全。 ");
        list.add(textSpan3);

        return list;
    }

}
