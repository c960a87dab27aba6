// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider, for running the app without AWS:
// only holds the identity pool and region it was made with (no Cognito here).
package com.amazonaws.auth;

import android.content.Context;
import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    final String identityPoolId;
    final Regions region;

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
        this.identityPoolId = identityPoolId;
        this.region = region;
    }
}
