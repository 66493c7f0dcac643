/*
 * Stand-in for the host app's module base class: the host app is not part of this plug-in.
 * It runs the module's lifecycle and keeps its session across a recreated screen.
 */
package com.appbuilder.sdk.android;

import android.app.Activity;
import android.os.Bundle;

public abstract class AppBuilderModule extends Activity {
    private Object session = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = getLastNonConfigurationInstance();
        create();
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onDestroy() {
        destroy();
        super.onDestroy();
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return session;
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Object session) {
        this.session = session;
    }

    public void create() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
