package com.garmenix.likegram.app.managers;

import android.os.AsyncTask;

import com.garmenix.likegram.app.core.Account;
import com.garmenix.likegram.app.network.api.message.ResultListMessage;
import com.garmenix.likegram.app.network.error.NetworkException;
import com.garmenix.likegram.app.network.response.ActionPayload;
import com.garmenix.likegram.app.network.response.ActionRequest;

import java.io.IOException;

public class RequestTaskRunner {
    /**
     * A null account means nothing runs. Tasks use the shared thread pool, so several can run at
     * once instead of queuing serially.
     */
    public static void execute(Account account, ActionRequest actionRequest) {
        if (account != null) {
            new RequestTask(account).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, actionRequest);
        }
    }

    private static class RequestTask extends AsyncTask<ActionRequest, Object, Boolean> {

        private final Account account;

        public RequestTask(Account account) {
            this.account = account;
        }

        @Override
        protected Boolean doInBackground(ActionRequest... actionRequest) {
            boolean result = true;
            try {
                ActionRequest request = actionRequest[0];
                // Only a SUCCESS status with a result leads to a follow, using the first result,
                // which is cast to ActionPayload. Anything else does nothing and still counts as
                // success.
                ResultListMessage resultListMessage = account.fetchFeedPage(request.getPayload().getId(), true, 2, false);
                switch (resultListMessage.getStatus()) {
                    case SUCCESS: {
                        if (resultListMessage.getResults().isEmpty())
                            break;
                        ActionPayload actionPayload = resultListMessage.getResults().get(0);
                        account.follow(actionPayload.getId(), actionPayload.getTitle());
                        account.fetchFeedPage(request.getPayload().getId(), true, 2, false);
                        break;
                    }
                    default:
                        break;
                }
            } catch (IOException | NetworkException e) {
                // False only on IOException or NetworkException.
                result = false;
            }
            return result;
        }
    }
}
