/*
 * Lets the user type and send feedback, showing a live character count and a contact line with the
 * group number in colour. initView finds the views, initData builds the styled contact text and
 * the two result toasts, and initListener attaches the click and text listeners. The toasts must
 * exist before any submit, because the response callbacks show them. On submit, the trimmed text
 * is checked and then sent through submitSuggestion. The result decides which toast appears: error
 * code "000000" counts as success, and any other code or a network error counts as failure.
 */
package com.calderio.met.activity;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.calderio.met.R;
import com.calderio.met.base.BaseActivity;
import com.calderio.met.model.JSONParamsBaseModel;
import com.calderio.met.net.HttpClientRequest;
import com.calderio.met.net.HttpRequestJSONBase;
import com.calderio.met.utils.SharedPreferencedUtils;
import com.calderio.met.utils.ToastHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @TODO　"意见反馈"的界面
 */
public class SuggestionActivity extends BaseActivity {

    private TextView tvBtn_back;
    private TextView tvBtn_right;
    private TextView tv_desc_func;
    private EditText et_suggestion;
    private TextView tv_inputCount;
    private TextView tv_msg_contact;
    private RelativeLayout rl_submit;

    private Toast successToast;
    private Toast errorToast;

    /**
     * The colour span in initData uses fixed character offsets into this text, so those offsets
     * must be updated whenever the text changes.
     */
    private static String contastMsg = "您可以通过以下方式反馈:\nQQ官方群:123456789";

    @Override
    public void initView() {
        super.initView();
        setContentView(R.layout.activity_suggestion);
        tvBtn_back = (TextView) findViewById(R.id.tvBtn_back);
        tv_desc_func = (TextView) findViewById(R.id.tv_desc_func);
        tvBtn_right = (TextView) findViewById(R.id.tvBtn_right);
        tvBtn_right.setVisibility(View.GONE);
        et_suggestion = (EditText) findViewById(R.id.et_suggestion);
        tv_inputCount = (TextView) findViewById(R.id.tv_inputCount);
        tv_msg_contact = (TextView) findViewById(R.id.tv_msg_contact);
        rl_submit = (RelativeLayout) findViewById(R.id.rl_submit);
    }

    @Override
    public void initData() {
        super.initData();
        tv_desc_func.setText("意见反馈");

        SpannableStringBuilder spBuilder = new SpannableStringBuilder(contastMsg);
        CharacterStyle charaStyle = new ForegroundColorSpan(mContext.getResources().getColor(R.color.lightblue));
        // Offsets 19 to 28, end excluded, cover the nine digits after "QQ官方群:". The first line is
        // 12 characters including the colon, the newline is index 12, and "QQ官方群:" takes indices
        // 13 to 18.
        spBuilder.setSpan(charaStyle, 19, 28, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_msg_contact.setText(spBuilder);

        // The toasts are built once and reused on every submit. Both are centred, the success
        // toast offset 20 and the error toast offset 50.
        successToast = Toast.makeText(mContext, "谢谢亲(^’w’^),亲的意见麦麦已经\n记录下来了，麦麦~~", Toast.LENGTH_SHORT);
        successToast.setGravity(Gravity.CENTER, 0, 20);
        errorToast = Toast.makeText(mContext, "提交失败", Toast.LENGTH_SHORT);
        errorToast.setGravity(Gravity.CENTER, 0, 50);
    }

    @Override
    public void initListener() {
        super.initListener();
        tvBtn_back.setOnClickListener(this);

        rl_submit.setOnClickListener(this);
        et_suggestion.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Counts the raw, untrimmed text, spaces and line breaks included. Typing "ab "
                // shows "3/140". The counter only displays the number and does not limit input.
                tv_inputCount.setText(s.length() + "/140");
            }
        });
    }


    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tvBtn_back:
                finish();
                break;
            case R.id.rl_submit:
                // Trimming makes input that is only whitespace count as empty, so it is refused
                // locally and never sent.
                final String suggestion = et_suggestion.getText().toString().trim();
                if (TextUtils.isEmpty(suggestion)) {
                    ToastHelper.showToastSafe("请输入内容在提交");
                } else {
                    submitSuggestion(mContext, suggestion, new Response.Listener<JSONParamsBaseModel>() {
                        @Override
                        public void onResponse(JSONParamsBaseModel response) {
                            // Putting the constant first keeps a null errorCode from throwing and
                            // sends it to the error toast.
                            if ("000000".equals(response.errorCode)) {
                                successToast.show();
                            } else {
                                errorToast.show();
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            errorToast.show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * Builds the JSON body with the text, the stored "username" as phonenum and the stored
     * "UserId" as u_id. It sends the JSON as a single "data" form parameter in a POST, and the
     * response is parsed into JSONParamsBaseModel.
     */
    private void submitSuggestion(Context ctx, String content, Response.Listener listener, Response.ErrorListener errorListener) {
        JSONObject json = new JSONObject();
        try {
            json.put("content", content);
            json.put("phonenum", SharedPreferencedUtils.getString(ctx, "username"));
            json.put("u_id", SharedPreferencedUtils.getString(ctx, "UserId"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonParams = json.toString();
        HttpRequestJSONBase request = new HttpRequestJSONBase.RequestBuilder()
                .post()
                .url(com.calderio.met.net.HttpClientRequest.serverUrl("http://203.0.113.11:8080/CalderioMET/addFeedBack"))
                .addParams("data", jsonParams)
                .clazz(JSONParamsBaseModel.class)
                .successListener(listener)
                .errorListener(errorListener)
                .build();
        // Queued under the tag "suggestion_submit", a tag the HTTP client can use to find or
        // cancel these requests as a group.
        HttpClientRequest.getInstance(ctx).addRequest(request, "suggestion_submit");
    }
}
