/*
 * Maps the browser auth screen's result code onto login listener notifications: 0 and 1 report an
 * error, and 2 reads the token response and asks AccountManager to fetch the account for its
 * access token. Any other code does nothing.
 */
package com.galvera.Galvera.account;

import android.content.Intent;
import android.os.Bundle;

import com.galvera.Galvera.communication.ActivityResultListener;

import java.util.ArrayList;

import org.json.JSONObject;

final class LoginAuthCallback implements ActivityResultListener {

  @Override
  public void onActivityResult(int resultCode, Intent data, Bundle resultData) {
    switch (resultCode) {

      // canceled
      case 0: {
        AccountManager.notifyLoginListeners(new Exception("Auth canceled"));
        break;
      }
      // failed
      case 1: {
        AccountManager.notifyLoginListeners(new Exception("Auth failed, invalid clientId/secret/redirectUri?"));
        break;
      }
      // succeeded
      case 2: {

        // The response is a JSON string in the result bundle's "data" entry. A null bundle,
        // unparsable text, or a missing access_token or scope key all land in the catch below and
        // reach login listeners as an error.
        String response = resultData.getString("data");

        try {
          JSONObject responseJson = new JSONObject(response);
          String accessToken = responseJson.getString("access_token");
          String[] respScopeStrings = responseJson.getString("scope").split(",");
          ArrayList<String> scopes = new ArrayList<String>();

          for (String respScope : respScopeStrings) {
            scopes.add(respScope);
          }

          // No account is set here. AccountFetchCallback builds it once the profile from /me arrives.
          AccountManager.fetchAccount(accessToken);

        } catch (Exception e) {
          e.printStackTrace();
          AccountManager.notifyLoginListeners(e);
        }
        break;
      }
    }
  }
}
