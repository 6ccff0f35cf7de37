package com.quavaren.wallaby;

/**
 * Implemented by the host activity: while an interceptor is registered, the back button goes to
 * it instead of the activity.
 */
public interface BackButtonInterceptorInterface {
    /**
     * Receives the back press the host passes on instead of handling it itself.
     */
    interface OnBackButtonInterceptedInterface {
        void onBackButtonIntercepted();
    }

    void addBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);

    void removeBackButtonInterceptor(OnBackButtonInterceptedInterface interceptor);
}
