package com.galvera.Galvera.communication.http;

import android.os.AsyncTask;

import com.galvera.Galvera.account.AccountManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Starts one request on the handler's thread: adds the signed-in account's token, wraps the body
 * so that upload progress is reported, and runs it in an HttpAsyncTask.
 */
final class RequestRunnable implements Runnable {
    private final ResponseHandler handler;
    private final HttpUriRequest request;

    RequestRunnable(ResponseHandler handler, HttpUriRequest request) {
        this.handler = handler;
        this.request = request;
    }

    public final void run() {
        HttpAsyncTask task = new HttpAsyncTask(this.handler);
        if (AccountManager.isLoggedIn()) {
            this.request.setHeader("Authorization", "Bearer " + AccountManager.getCurrent().accessToken);
        }
        if (this.request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) this.request).getEntity();
            if (entity != null) {
                ((HttpEntityEnclosingRequest) this.request).setEntity(new ProgressEntity(entity, this.handler));
            }
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new HttpUriRequest[] {this.request});
    }
}
