/*
 * Base view that gives each subclass its own background thread plus a handler for the thread that
 * built the view. Every constructor starts a HandlerThread. Messages sent to backgroundHandler
 * reach handleBackgroundMessage on that thread, and messages sent to uiHandler reach
 * handleUiMessage. Detaching from the window calls the onWindowDetached hook.
 */
package com.ixtatec.josdk.plugin.widget;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class BaseFrameLayout extends FrameLayout{

    protected HandlerThread handlerThread;
    protected BackgroundHandler backgroundHandler;

    public BaseFrameLayout(Context context) {
        super(context);
        // Runs before any subclass field initialisers, so subclass fields are still unset while
        // the thread starts.
        initHandlers();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandlers();
    }

    public BaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHandlers();
    }

    // Delivers results back on the main thread
    protected Handler uiHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            handleUiMessage(msg);
        }
    };

    // Background work runs on a dedicated thread named after the subclass
    private void initHandlers() {
        handlerThread = new HandlerThread(this.getClass().getName());
        handlerThread.start();
        // getLooper waits until the started thread has its looper, so backgroundHandler is ready
        // when the constructor returns.
        backgroundHandler = new BackgroundHandler(handlerThread.getLooper());
    }

    public abstract void handleBackgroundMessage(Message msg);

    public abstract void handleUiMessage(Message msg);

    public  abstract void onWindowDetached();

    public class BackgroundHandler extends Handler{

        public BackgroundHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            handleBackgroundMessage(msg);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Subclasses that override onDetachedFromWindow must call super for this hook to fire.
        super.onDetachedFromWindow();
        onWindowDetached();
    }
}
