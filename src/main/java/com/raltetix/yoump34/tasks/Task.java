/*
 * Base for background jobs that show some views, such as a loading indicator, and hide others
 * while they run. onPreExecute and onPostExecute run on the UI thread around the subclass's
 * doInBackground, and the second swaps the two groups back.
 */
package com.raltetix.yoump34.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

/**
 * A background work that shows its views (a loading indicator) and hides others while it runs.
 */
public abstract class Task extends AsyncTask<Void, Void, Void> {

    protected Context context = null;
    protected View[] showMeBeforeProcess = null;
    protected View[] hideMeBeforeProcess = null;

    public Task(Context context, View[] showMeBeforeProcess, View[] hideMeBeforeProcess) {
        super();
        this.context = context;
        this.showMeBeforeProcess = showMeBeforeProcess;
        this.hideMeBeforeProcess = hideMeBeforeProcess;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        setVisibility(showMeBeforeProcess, View.VISIBLE);
        setVisibility(hideMeBeforeProcess, View.GONE);
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        setVisibility(showMeBeforeProcess, View.GONE);
        setVisibility(hideMeBeforeProcess, View.VISIBLE);
    }

    /**
     * Both arrays must be non-null; pass an empty array when there is nothing to change.
     */
    private static void setVisibility(View[] views, int visibility) {
        for (View view : views) {
            view.setVisibility(visibility);
        }
    }
}
