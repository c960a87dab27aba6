// Stand-in for the AWS SDK's AsyncHandler (outcome of an async request).
package com.amazonaws.handlers;

public interface AsyncHandler<REQUEST, RESULT> {
    void onError(Exception exception);
    void onSuccess(REQUEST request, RESULT result);
}
