/*
 * Runs the SDK login panel, which switches between a phone-and-code form, a logging-in screen and
 * a retry screen. When attached, it logs in with a saved token if UserSession has one, and
 * otherwise shows the form. Clicks and the attach hook post numbered messages to
 * backgroundHandler, and handleBackgroundMessage handles them with matching cases. Those cases
 * POST JSON to the login or SMS endpoints, store the token and profile in UserSession on success,
 * report events, and reply through uiHandler. handleUiMessage then shows a toast, notifies the
 * listener and GameSdk, or switches to the retry screen. A 60-second timer swaps the send-code
 * button for a countdown.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixtatec.josdk.CommonUtil;
import com.ixtatec.josdk.EventReporter;
import com.ixtatec.josdk.GameSdk;
import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.LoginResponse;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.ShowMsgResponse;
import com.ixtatec.josdk.ToastUtil;
import com.ixtatec.josdk.UserSession;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LoginView extends BaseFrameLayout implements
        View.OnClickListener {
    private EditText phoneEdit;
    private EditText codeEdit;
    private TextView sendCodeView;
    private TextView enterGameView;
    private TextView quickGameView;
    private TextView resendCodeView;
    private TextView loggingInUserView;
    private TextView convertUserView;
    private ImageView logoView;
    private TextView retryLoginButton;
    private TextView userIdView;
    /**
     * Read from UserSession in onAttachedToWindow and sent as the ggtoken parameter by background
     * case 2, so it must be fetched before message 2 is posted.
     */
    private String token;
    /**
     * Set by background cases 0, 2 and 3 when their requests start. Case 1 does not set it, so a
     * phone login keeps PHONETYPE only because case 0 ran first.
     */
    private LoginType loginType = LoginType.QUICKTYPE;
    private RelativeLayout containerLayout;
    private View loggingInContainer;
    private View commonLoginContainer;
    private View retryLoginContainer;

    enum LoginType {
        GGTOKENTYPE, //gg_token&game_id登录
        PHONETYPE, //普通登录
        QUICKTYPE //一键登录
    }

    private LoginViewListener listener;

    /**
     * Runs for 60 seconds and ticks once a second. While it runs, the resend view with the seconds
     * left replaces the send-code button, so a new code cannot be requested.
     */
    private CountDownTimer countDownTimer = new CountDownTimer(1000 * 60, 1000) {

        @Override
        public void onTick(long millisUntilFinished) {
            resendCodeView.setVisibility(View.VISIBLE);
            sendCodeView.setVisibility(View.GONE);
            // Whole seconds left come from integer division: 42,500 ms remaining shows as 42 in
            // the str_restart_code format.
            resendCodeView.setText(getResources().getString(
                    ResourceUtil.getStringId(getContext(),
                            "str_restart_code"),
                    millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            // Brings back the send-code button. onWindowDetached also calls this directly to
            // restore the buttons.
            resendCodeView.setVisibility(View.GONE);
            sendCodeView.setVisibility(View.VISIBLE);
        }
    };

    public LoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initLayout();

    }

    public LoginView(Context context) {
        super(context);
        initLayout();
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    /**
     * The order matters. The layout is inflated into this view before findViews looks up its
     * children, and resetState and bindClickListeners use the fields that findViews fills.
     */
    private void initLayout() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(ResourceUtil.getLayoutId(getContext(),
                "gg_plugin_login_plugin_layout"), this);
        findViews();
        resetState();
        bindClickListeners();
    }

    private void resetState() {
        // Replaces the logo image set in findViews with a decoded bitmap of the same drawable. It
        // also puts the send button back in its idle state.
        logoView.setImageBitmap(CommonUtil.decodeResource(this.getContext(),
                ResourceUtil.getDrawableId(this.getContext(),
                        "gg_plugin_icon_checked")));
        sendCodeView.setVisibility(View.VISIBLE);
        resendCodeView.setVisibility(View.GONE);
    }

    private void bindClickListeners() {
        enterGameView.setOnClickListener(this);
        sendCodeView.setOnClickListener(this);
        quickGameView.setOnClickListener(this);
        convertUserView.setOnClickListener(this);
        retryLoginButton.setOnClickListener(this);
    }

    /**
     * Each view and drawable is resolved by its string name through ResourceUtil at runtime, so
     * these names must match the inflated layout's ids.
     */
    private void findViews() {
        loggingInContainer = findViewById(ResourceUtil.getViewId(getContext(), "logining_container"));
        commonLoginContainer = findViewById(ResourceUtil.getViewId(getContext(), "common_login_container"));
        retryLoginContainer = findViewById(ResourceUtil.getViewId(getContext(), "retry_login_container"));

        containerLayout = (RelativeLayout) findViewById(ResourceUtil.getViewId(
                getContext(), "container"));
        phoneEdit = (EditText) findViewById(ResourceUtil.getViewId(
                getContext(), "phone_number"));
        phoneEdit.setBackgroundResource(ResourceUtil.getDrawableId(
                getContext(), "gg_plugin_edittext_back_ground_shape"));
        codeEdit = (EditText) findViewById(ResourceUtil.getViewId(getContext(),
                "verify_code"));
        codeEdit.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),
                "gg_plugin_edittext_back_ground_shape"));
        sendCodeView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "send_code"));
        sendCodeView.setBackgroundResource(ResourceUtil.getDrawableId(
                getContext(), "gg_plugin_send_code_shape"));
        enterGameView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "enter_game"));
        enterGameView.setBackgroundResource(ResourceUtil.getDrawableId(
                getContext(), "gg_plugin_enter_game_shape"));
        quickGameView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "quick_game"));
        resendCodeView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "resend_code"));
        resendCodeView.setBackgroundResource(ResourceUtil.getDrawableId(
                getContext(), "gg_plugin_resend_unenable_shape"));
        loggingInUserView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "longing_user"));
        convertUserView = (TextView) findViewById(ResourceUtil.getViewId(
                getContext(), "convert_user"));
        // Puts the convert icon on the left side of the text, sized to its intrinsic bounds.
        convertUserView.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                        ResourceUtil.getDrawableId(getContext(),
                                "gg_plugin_icon_convert_id")),
                null, null, null);
        logoView = (ImageView) findViewById(ResourceUtil.getViewId(getContext(), "plugin_logo"));
        logoView.setImageResource(ResourceUtil.getDrawableId(getContext(), "gg_plugin_icon_checked"));

        retryLoginButton = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "retry_login"));
        retryLoginButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(), "gg_plugin_enter_game_shape"));
        userIdView = (TextView) findViewById(ResourceUtil.getViewId(getContext(), "user_id"));
    }

    @Override
    public void onClick(View v) {
        // The ids are resolved by name on each click, so they cannot serve as switch constants,
        // and an if-else chain compares them instead.
        int id = v.getId();
        if (id == ResourceUtil.getViewId(getContext(), "send_code")) {
            String phone = phoneEdit.getText().toString();
            // An empty number does nothing. A non-empty number that fails isPhoneNumber is also
            // dropped, with no message to the user.
            if (TextUtils.isEmpty(phone)) {
                return;
            }
            if (CommonUtil.isPhoneNumber(phone)) {
                // The countdown starts before the request is made, so the button stays locked for
                // 60 seconds even if sending fails.
                countDownTimer.start();
                // Message 0 carries the phone string as obj; background case 0 sends it as the
                // telephone field.
                backgroundHandler.obtainMessage(0, phone).sendToTarget();
            }
        } else if (id == ResourceUtil.getViewId(getContext(), "enter_game")) {
            login();
        } else if (id == ResourceUtil.getViewId(getContext(), "quick_game")) {
            EventReporter.reportEvent("quick_login");

            // The logging-in screen is shown first so it is visible while quick login (message 3)
            // runs.
            showLogging();
            backgroundHandler.obtainMessage(3).sendToTarget();
        } else if (id == ResourceUtil.getViewId(getContext(), "convert_user")) {
            // Drops any phone-and-code login (message 1) still queued before returning to the
            // form. A request already being handled is not stopped.
            backgroundHandler.removeMessages(1);

            showCommonLogin();
        } else if (id == ResourceUtil.getViewId(getContext(), "retry_login")) {
            onRetryLoginClick();
        }
    }

    private void onRetryLoginClick() {
        showCommonLogin();
    }

    private void login() {
        EventReporter.reportEvent("gg_account_login");


        String phone = phoneEdit.getText().toString();
        String code = codeEdit.getText().toString();

        // Both labels show the typed phone even when no request follows because the code is empty.
        loggingInUserView.setText(phone);
        userIdView.setText(phone);
        // An empty code sends nothing and leaves the form on screen. The phone is not checked
        // against isPhoneNumber here, unlike on the send-code path.
        if (!TextUtils.isEmpty(code)) {
            // Message 1 carries its two strings in a Bundle under telephone and verCode, which
            // background case 1 reads back by those keys.
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("telephone", phone);
            data.putString("verCode", code);
            msg.setData(data);
            msg.what = 1;

            showLogging();
            backgroundHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops further ticks so the timer does not touch the buttons after the view leaves the
        // window.
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // An empty or null token goes to the manual form. Otherwise token login runs as message 2
        // behind the logging-in screen.
        token = UserSession.getInstance().fetchTokenFromProvider();
        if (TextUtils.isEmpty(token)) {
            showCommonLogin();
        } else {
            EventReporter.reportEvent("gg_token_login");

            showLogging();
            backgroundHandler.obtainMessage(2).sendToTarget();
        }

        // Reported on every attach, after either branch.
        EventReporter.reportEvent("init");
    }

    public void setListener(LoginViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each of the three show methods makes exactly one container visible and hides the other two.
     */
    private void showCommonLogin() {
        loggingInContainer.setVisibility(View.GONE);
        commonLoginContainer.setVisibility(View.VISIBLE);
        retryLoginContainer.setVisibility(View.GONE);
    }

    public void showLogging() {
        loggingInContainer.setVisibility(View.VISIBLE);
        commonLoginContainer.setVisibility(View.GONE);
        retryLoginContainer.setVisibility(View.GONE);
    }

    public void showRetryLogin() {
        loggingInContainer.setVisibility(View.GONE);
        commonLoginContainer.setVisibility(View.GONE);
        retryLoginContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Message codes: 0 requests an SMS code, 1 logs in with phone and code, 2 logs in with the
     * saved token, and 3 does a quick login. An rc of 0 means success. If a request or the parsing
     * throws, the exception is printed and a null response is sent to the UI handler, which shows
     * it as a failure.
     */
    @Override
    public void handleBackgroundMessage(Message msg) {
        switch (msg.what) {
            case 0: // send message
                try {
                    // Set before the request, so a failed send still leaves PHONETYPE.
                    loginType = LoginType.PHONETYPE;

                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    params.put("telephone", msg.obj);
                    // A null reply body leaves showMsgResponse null, and the UI shows that as a
                    // failed send.
                    String string = HttpApi.getInstance().post(
                            "/api/v1/user/get_sms_code", params.toString());
                    ShowMsgResponse showMsgResponse = null;
                    if (string != null) {
                        showMsgResponse = new ShowMsgResponse(new JSONObject(
                                string));
                    }
                    uiHandler.obtainMessage(0, showMsgResponse).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(0).sendToTarget();
                }
                break;
            case 1: // login with phone and verify code
                try {
                    JSONObject loginParams = new JSONObject();
                    // The type field picks the login mode: telephone here, ggtoken in case 2, and
                    // quick login uses its own endpoint.
                    loginParams.put("type", "telephone");
                    loginParams.put("gameId", UserSession.getInstance()
                            .getGameId());
                    loginParams.put("telephone", msg.getData()
                            .getString("telephone"));
                    loginParams.put("verCode", msg.getData().getString(
                            "verCode"));
                    String string = HttpApi.getInstance().post(
                            "/api/v1/user/login",
                            loginParams.toString());
                    LoginResponse loginResponse = null;
                    if (null != string) {
                        loginResponse = new LoginResponse(new JSONObject(string));
                    }

                    Map<String, String> eventData = new HashMap<String, String>();
                    // Success needs a parsed response with rc 0. If such a response has no data or
                    // profile, the exception skips the event report and the catch posts a null
                    // result, which shows as a failure.
                    if (loginResponse != null && loginResponse.getRc() == 0) {
                        UserSession.getInstance().saveToken(loginResponse.getData().getGameToken());
                        UserSession.getInstance().saveProfile(loginResponse.getData().getProfile().getJson());
                        UserSession.getInstance().setQuickGame(false);

                        eventData.put("result", "success");
                    } else {
                        eventData.put("result", "error");
                    }

                    EventReporter.reportEvent("gg_account_login_result", eventData);
                    // Success and failure both post what 1 with the response, and handleUiMessage
                    // checks rc again to choose the outcome.
                    uiHandler.obtainMessage(1, loginResponse).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(1).sendToTarget();
                }
                break;
            case 2: //gg_token&game_id登录
                try {
                    loginType = LoginType.GGTOKENTYPE;
                    JSONObject loginParams = new JSONObject();
                    loginParams.put("type", "ggtoken");
                    loginParams.put("gameId", UserSession.getInstance().getGameId());
                    // Uses the token field read in onAttachedToWindow.
                    loginParams.put("ggtoken", token);
                    String string = HttpApi.getInstance().post("/api/v1/user/login", loginParams.toString());
                    LoginResponse loginResponse = null;
                    if (null != string) {
                        loginResponse = new LoginResponse(new JSONObject(string));
                    }

                    Map<String, String> eventData = new HashMap<String, String>();
                    if (loginResponse != null && loginResponse.getRc() == 0) {
                        UserSession.getInstance().saveToken(loginResponse.getData().getGameToken());
                        UserSession.getInstance().saveProfile(loginResponse.getData().getProfile().getJson());
                        UserSession.getInstance().setQuickGame(false);

                        eventData.put("result", "success");
                    } else {
                        eventData.put("result", "error");
                    }

                    EventReporter.reportEvent("gg_token_login_result", eventData);
                    // Uses the same UI code (1) as phone login, so every login path ends in the
                    // same success and failure handling.
                    uiHandler.obtainMessage(1, loginResponse).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(1).sendToTarget();
                }
                break;
            case 3: // quick login
                try {
                    loginType = LoginType.QUICKTYPE;
                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    String string = HttpApi.getInstance().post(
                            "/api/v1/user/quick_login", params.toString());
                    LoginResponse loginResponse = null;
                    if (null != string) {
                        loginResponse = new LoginResponse(new JSONObject(string));
                    }

                    Map<String, String> eventData = new HashMap<String, String>();
                    if (loginResponse != null && loginResponse.getRc() == 0) {
                        // Quick login is the only path that sets the quick-game flag to true.
                        // Cases 1 and 2 clear it.
                        UserSession.getInstance().setQuickGame(true);
                        UserSession.getInstance().saveToken(loginResponse.getData().getGameToken());
                        UserSession.getInstance().saveProfile(loginResponse.getData().getProfile().getJson());
                        eventData.put("result", "success");
                    } else {
                        eventData.put("result", "error");
                    }

                    EventReporter.reportEvent("quick_login_result", eventData);
                    uiHandler.obtainMessage(1, loginResponse).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                    uiHandler.obtainMessage(1).sendToTarget();
                }
                break;
            // Any other code is ignored.
            default:
                break;
        }
    }

    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what) {
            case 0:
                // obj is the parsed ShowMsgResponse, or null when the reply was empty or the
                // request threw. Null and non-zero rc both count as failure.
                ShowMsgResponse loginRes = (ShowMsgResponse) msg.obj;
                if (null != loginRes && loginRes.getRc() == 0) {
                    ToastUtil.show(getContext(), "发送成功");
                } else {
                    ToastUtil.show(getContext(), "发送失败");
                }
                break;
            case 1:
                LoginResponse loginResponse = (LoginResponse) msg.obj;
                // On success both onLogin and GameSdk.notifyLoginSuccess run only when a listener
                // is set. With no listener, a successful login has no visible effect here.
                if (null != loginResponse && loginResponse.getRc() == 0) {
                    if (null != listener) {
                        listener.onLogin();
                        GameSdk.notifyLoginSuccess(loginResponse.getData().getGameToken());
                    }
                } else {
                    // A null or non-zero rc response gives onFail with code 1 when the static
                    // listener is set, then shows the retry screen. Its button goes back to the
                    // manual form.
                    if (null != GameSdk.loginListener) {
                        GameSdk.loginListener.onFail(1, "服务器异常");
                    }
                    showRetryLogin();
                }
                break;
        }
    }

    @Override
    public void onWindowDetached() {
        // onFinish is called directly, which brings back the send button but does not cancel the
        // timer. The input fields are cleared and the button text is set again.
        countDownTimer.onFinish();
        phoneEdit.setText("");
        codeEdit.setText("");
        sendCodeView.setText("获取验证码");
    }

    public interface LoginViewListener {
        public void onLogin();
    }
}
