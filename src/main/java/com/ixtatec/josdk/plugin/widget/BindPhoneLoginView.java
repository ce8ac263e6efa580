/*
 * Phone-binding form: the user enters a phone number, requests an SMS code, and submits both to
 * bind the current game account. Clicks on the UI thread hand work to the background thread as
 * message 0 (send SMS code) or 1 (bind). Those branches call HttpApi and post the response back
 * with the same what value to handleUiMessage. The view swaps among four containers (input form,
 * logging in, retry, already bound) with exactly one visible. It reports a finished bind or a
 * cancel through BindLoginViewListener, and on a successful bind it saves the new token and
 * profile into UserSession first.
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
import com.ixtatec.josdk.HttpApi;
import com.ixtatec.josdk.LoginResponse;
import com.ixtatec.josdk.ResourceUtil;
import com.ixtatec.josdk.ShowMsgResponse;
import com.ixtatec.josdk.ToastUtil;
import com.ixtatec.josdk.UserSession;

import org.json.JSONObject;

public class BindPhoneLoginView extends BaseFrameLayout implements View.OnClickListener {

    private EditText phoneInput;
    private EditText codeInput;
    private TextView sendCodeButton;
    private TextView resendCodeText;
    private TextView enterGameButton;
    private TextView quickGameButton;

    private TextView loggingInUserText;
    private TextView convertUserButton;
    private ImageView logoView;

    private View loggingContainer;
    private View commonLoginContainer;
    private View retryLoginContainer;
    private View bindRepeatContainer;
    private RelativeLayout container;


    private View retryLoginButton;
    private TextView userIdText;
    private TextView bindPhoneText;
    private TextView currentGameIdText;

    private TextView changeBindPhoneButton;
    private View cancelBindButton;


    private String token;


    /**
     * Runs for 60 s with 1 s ticks; while it runs the resend label replaces the send button, so a
     * second code cannot be requested until it ends.
     */
    private CountDownTimer codeTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            resendCodeText.setVisibility(VISIBLE);
            sendCodeButton.setVisibility(GONE);
            // Whole seconds left are passed into the str_restart_code format, e.g. 42500 ms left
            // gives 42.
            resendCodeText.setText(getResources().getString(ResourceUtil.getStringId(getContext(),"str_restart_code"), millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            resendCodeText.setVisibility(GONE);
            sendCodeButton.setVisibility(VISIBLE);
        }

    };

    /**
     * Like each constructor here, this runs after BaseFrameLayout has started the background
     * thread, so the handlers exist before setupView.
     */
    public BindPhoneLoginView(Context context) {
        super(context);
        setupView();
    }

    public BindPhoneLoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView();
    }

    public BindPhoneLoginView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupView();
    }

    /**
     * Order matters: findViews must run first because initState and bindListeners use the fields
     * it fills.
     */
    private void setupView() {
        LayoutInflater.from(getContext()).inflate(ResourceUtil.getLayoutId(getContext(),"gg_plugin_bind_phone_login_plugin_layout"), this);
        findViews();
        initState();
        bindListeners();
    }

    private void initState() {
        logoView.setImageBitmap(CommonUtil.decodeResource(getContext(), ResourceUtil.getDrawableId(getContext(),"gg_plugin_icon_checked")));
        sendCodeButton.setVisibility(VISIBLE);
        resendCodeText.setVisibility(GONE);

        token = UserSession.getInstance().fetchTokenFromProvider();
    }

    private void bindListeners() {
        enterGameButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        quickGameButton.setOnClickListener(this);
        convertUserButton.setOnClickListener(this);
        retryLoginButton.setOnClickListener(this);
        changeBindPhoneButton.setOnClickListener(this);
        cancelBindButton.setOnClickListener(this);
    }

    private void findViews() {
        // Ids, layouts and drawables are all looked up by name through ResourceUtil at runtime
        // rather than through R constants.
        loggingContainer = findViewById(ResourceUtil.getViewId(getContext(),"logining_container"));
        commonLoginContainer = findViewById(ResourceUtil.getViewId(getContext(),"common_login_container"));

        container = findViewById(ResourceUtil.getViewId(getContext(),"container"));
        phoneInput = findViewById(ResourceUtil.getViewId(getContext(),"phone_number"));
        phoneInput.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_edittext_back_ground_shape"));
        codeInput = findViewById(ResourceUtil.getViewId(getContext(),"verify_code"));
        codeInput.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_edittext_back_ground_shape"));
        sendCodeButton = findViewById(ResourceUtil.getViewId(getContext(),"send_code"));
        sendCodeButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_send_code_shape"));
        enterGameButton = findViewById(ResourceUtil.getViewId(getContext(),"enter_game"));
        enterGameButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_enter_game_shape"));
        quickGameButton = findViewById(ResourceUtil.getViewId(getContext(),"quick_game"));

        resendCodeText = findViewById(ResourceUtil.getViewId(getContext(),"resend_code"));
        resendCodeText.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_resend_unenable_shape"));
        loggingInUserText = findViewById(ResourceUtil.getViewId(getContext(),"longing_user"));
        convertUserButton = findViewById(ResourceUtil.getViewId(getContext(),"convert_user"));
        // Puts the icon to the left of the text at its intrinsic size.
        convertUserButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(ResourceUtil.getDrawableId(getContext(),"gg_plugin_icon_convert_id")), null, null, null);
        logoView = findViewById(ResourceUtil.getViewId(getContext(),"plugin_logo"));
        logoView.setImageResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_icon_checked"));

        retryLoginContainer = findViewById(ResourceUtil.getViewId(getContext(),"retry_login_container"));
        // Names are used exactly as spelled in the layout, e.g. bind_repead_container and
        // longing_user; renaming either side breaks the lookup.
        bindRepeatContainer = findViewById(ResourceUtil.getViewId(getContext(),"bind_repead_container"));
        userIdText = findViewById(ResourceUtil.getViewId(getContext(),"user_id"));
        bindPhoneText = findViewById(ResourceUtil.getViewId(getContext(),"bind_phone_number"));
        currentGameIdText = findViewById(ResourceUtil.getViewId(getContext(),"current_game_id"));
        retryLoginButton = findViewById(ResourceUtil.getViewId(getContext(),"retry_login"));
        retryLoginButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_enter_game_shape"));
        changeBindPhoneButton = findViewById(ResourceUtil.getViewId(getContext(),"change_bind_phone"));

        changeBindPhoneButton.setBackgroundResource(ResourceUtil.getDrawableId(getContext(),"gg_plugin_enter_game_shape"));
        cancelBindButton = findViewById(ResourceUtil.getViewId(getContext(),"cancel_bind"));

    }

    @Override
    public void onClick(View v) {
        // The ids come from runtime name lookups, not constants, so an if-else chain is used
        // instead of a switch.
        int viewId = v.getId();
        if (viewId == ResourceUtil.getViewId(getContext(),"send_code")) {
            String phone = phoneInput.getText().toString();
            // An empty field is ignored, and a non-empty number that fails
            // CommonUtil.isPhoneNumber is also dropped without feedback.
            if (TextUtils.isEmpty(phone)) {
                return;
            }

            if (CommonUtil.isPhoneNumber(phone)) {
                // The timer starts before the request is queued, so the send button is hidden even
                // if the SMS request later fails.
                codeTimer.start();
                // Message 0 carries the phone string as obj.
                backgroundHandler.obtainMessage(0, phone).sendToTarget();
            }
        } else if (viewId == ResourceUtil.getViewId(getContext(),"enter_game")) {
            login();
        } else if (viewId == ResourceUtil.getViewId(getContext(),"quick_game")) {
            if(null != listener){
                listener.onBindCancel();
            }
        } else if (viewId == ResourceUtil.getViewId(getContext(),"convert_user")) {
            // Drops a bind request (message 1) still waiting in the queue; one already running
            // still posts its result, which can switch the visible container afterwards.
            backgroundHandler.removeMessages(1);
            showCommonLogin();
        }else if(viewId == ResourceUtil.getViewId(getContext(),"retry_login")){
            // Retry and change-phone both return to the input form, keeping whatever was typed.
            showCommonLogin();
        }else if(viewId == ResourceUtil.getViewId(getContext(),"change_bind_phone")){
            showCommonLogin();
        }else if(viewId == ResourceUtil.getViewId(getContext(),"cancel_bind")){
            if(null != listener){
                listener.onBindCancel();
            }
        }
    }

    /**
     * Fills the labels of the logging, retry and already-bound views with the typed phone. It
     * queues a bind only if a code was typed; with no code nothing is sent and the form stays
     * visible.
     */
    private void login() {
        String phone = phoneInput.getText().toString();
        String code = codeInput.getText().toString();

        loggingInUserText.setText(phone);
        userIdText.setText(phone);
        bindPhoneText.setText(getResources().getString(ResourceUtil.getStringId(getContext(),"str_bind_phone_number"),phone));

        if (!TextUtils.isEmpty(code)) {
            Message msg = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putString("telephone", phone);
            bundle.putString("verCode", code);

            msg.setData(bundle);
            // what 1 routes to the bind branch of handleBackgroundMessage, with the phone and code
            // carried in the message's Bundle.
            msg.what = 1;
            backgroundHandler.sendMessage(msg);

            // Shown right after queuing, so the logging-in view stays up until UI message 1
            // arrives.
            showLogging();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // super runs onWindowDetached first, which resets the form; cancel then stops further
        // ticks.
        super.onDetachedFromWindow();
        if (null != codeTimer) {
            codeTimer.cancel();
        }
    }

    /**
     * May be null; every call site checks it before use.
     */
    private BindLoginViewListener listener;

    public void setOnBindLoginViewListener(BindLoginViewListener listener) {
        this.listener = listener;
    }

    /**
     * Each of the four show methods makes exactly one container visible and hides the other three.
     */
    private void showCommonLogin(){
        loggingContainer.setVisibility(GONE);
        commonLoginContainer.setVisibility(VISIBLE);
        retryLoginContainer.setVisibility(GONE);
        bindRepeatContainer.setVisibility(GONE);
    }

    public void showLogging(){
        loggingContainer.setVisibility(VISIBLE);
        commonLoginContainer.setVisibility(GONE);
        retryLoginContainer.setVisibility(GONE);
        bindRepeatContainer.setVisibility(GONE);
    }

    public void showRetryLogin(){
        loggingContainer.setVisibility(GONE);
        commonLoginContainer.setVisibility(GONE);
        retryLoginContainer.setVisibility(VISIBLE);
        bindRepeatContainer.setVisibility(GONE);
    }

    public void showBindRepeat(){
        loggingContainer.setVisibility(GONE);
        commonLoginContainer.setVisibility(GONE);
        retryLoginContainer.setVisibility(GONE);
        bindRepeatContainer.setVisibility(VISIBLE);
    }

    @Override
    public void handleBackgroundMessage(Message message) {
        // Runs on the handler thread. A null result is forwarded as a null response, and so is an
        // exception in a bind attempt, which then shows the retry view.
        switch (message.what){
            case 0:
                try {
                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    // message.obj holds the phone string queued by the send_code click; an
                    // exception in this branch posts nothing to the UI, so the user sees no
                    // message while the timer keeps running.
                    params.put("telephone",message.obj);

                    String result = HttpApi.getInstance().post("/api/v1/user/get_sms_code",params.toString());
                    ShowMsgResponse response = null;
                    if(result != null){
                        response = new ShowMsgResponse(new JSONObject(result));
                    }

                    uiHandler.obtainMessage(0,response).sendToTarget();
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            case 1:
                try {

                    JSONObject params = new JSONObject();
                    params.put("gameId", UserSession.getInstance().getGameId());
                    // Reads the two strings login() put into the message Bundle.
                    params.put("telephone",message.getData().getString("telephone"));
                    params.put("verCode",message.getData().getString("verCode"));
                    params.put("gameToken",UserSession.getInstance().getToken());

                    String result = HttpApi.getInstance().post("/api/v1/user/bind",params.toString());
                    LoginResponse response = null;
                    if(null != result){
                         response = new LoginResponse(new JSONObject(result));
                    }

                    // The session is updated here, on the background thread, before the UI message
                    // is posted, so onBindSuccess sees the new token and profile; quick-game mode
                    // is also cleared.
                    if(response != null && response.getRc() == 0){
                        UserSession.getInstance().saveToken(response.getData().getGameToken());
                        UserSession.getInstance().saveProfile(response.getData().getProfile().getJson());
                        UserSession.getInstance().setQuickGame(false);
                    }
                    uiHandler.obtainMessage(1,response).sendToTarget();
                }catch (Exception e){
                    e.printStackTrace();
                    uiHandler.obtainMessage(1).sendToTarget();
                }
                break;
        }
    }

    @Override
    public void handleUiMessage(Message msg) {
        switch (msg.what){
            case 0:
                ShowMsgResponse showMsgResponse = (ShowMsgResponse) msg.obj;
                // Only a success toast is shown; a failed or missing reply leaves the screen
                // unchanged.
                if(null != showMsgResponse && showMsgResponse.getRc() == 0){
                    ToastUtil.show(getContext(),"发送成功");
                }

                break;
            case 1:
                LoginResponse response = (LoginResponse) msg.obj;
                // rc 0 calls onBindSuccess, rc 90002 shows the already-bound view, and any other
                // rc or a null reply shows the retry view; e.g. rc 500 leads to showRetryLogin.
                if(null != response){
                    if(null != response && response.getRc() == 0 ){
                        if(null != listener){
                            listener.onBindSuccess();
                        }
                    }else if(response.getRc() == 90002){
                        // Phone is already bound to another game account
                        currentGameIdText.setText(getResources().getString(ResourceUtil.getStringId(getContext(),"str_current_game_id"),response.getData().getProfile().getShowId()));
                        // The id shown comes from the profile inside the error reply.
                        showBindRepeat();
                    }else{
                        showRetryLogin();
                    }
                }else{
                    showRetryLogin();
                }
                break;
        }
    }

    @Override
    public void onWindowDetached() {
        // Calling onFinish directly only restores the send button; the timer itself is stopped by
        // the cancel in onDetachedFromWindow.
        codeTimer.onFinish();
        resendCodeText.setVisibility(GONE);
        sendCodeButton.setVisibility(VISIBLE);
        // Clearing both inputs means a reattached view starts with an empty form.
        phoneInput.setText("");
        codeInput.setText("");
    }

    /**
     * Implemented by the host: onBindSuccess follows a saved session, onBindCancel comes from the
     * quick-game and cancel buttons.
     */
    public interface BindLoginViewListener {
        void onBindSuccess();
        void onBindCancel();
    }

}
