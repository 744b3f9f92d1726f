/*
 * Runs a login or a camera-permission check on a background thread and reports both to one
 * callback given at construction: onStart on the UI thread before the work, then onResult with the
 * boolean outcome.
 */
package com.pelvilor.manythingrecorder.support;

import android.os.AsyncTask;

import com.pelvilor.manythingviewer.Classes.AccountManager;

public class LoginTasks{
    public static final String tag = LoginTasks.class.getSimpleName();
    private final LoginCallback listener;

    public LoginTasks(LoginCallback listener){
        this.listener = listener;
    }

    public interface LoginCallback{
        public void onStart();
        public void onResult(boolean result);
    }

    // Runs the login in the background and reports the result to the listener
    public synchronized void logIn(){
        // Each call builds a new task, since an AsyncTask runs only once; synchronized covers only
        // starting it, not the background work.
        new LoginTask().execute();
    }

    // Checks in the background whether this user can add a camera
    public final synchronized void verify(){
        new VerifyTask().execute();
    }

    private class LoginTask extends AsyncTask<Void, Boolean, Boolean>{

        public final String tag = LoginTasks.tag + "." + LoginTask.class.getSimpleName();

        @Override
        protected void onPreExecute(){
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // UserSession.login catches every exception and returns false, so failures reach
            // onResult as false.
            return UserSession.instance.login();
        }

        @Override
        protected void onPostExecute(Boolean result){
            // Runs on the UI thread.
            listener.onResult(result);
        }
    }

    private class VerifyTask extends AsyncTask<Void, Boolean, Boolean>{

        public final String tag = LoginTasks.tag + "." + VerifyTask.class.getSimpleName();

        @Override
        protected void onPreExecute(){
            listener.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // userId is set only by a successful login; before that it is null.
            return AccountManager.instance.canAddCamera(UserSession.instance.userId);
        }

        @Override
        protected void onPostExecute(Boolean result){
            listener.onResult(result);
        }
    }
}
