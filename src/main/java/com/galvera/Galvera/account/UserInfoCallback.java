/*
 * Handles the user info response by building an account from the JSON body and the access token
 * given at construction, with an empty scope list, and installing it through AccountManager; a
 * request failure goes to login listeners as an error.
 */
package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.ApiCallback;
import com.galvera.Galvera.data.UserData;

import java.util.ArrayList;

import org.json.JSONObject;

final class UserInfoCallback implements ApiCallback {

  final String accessToken;

  UserInfoCallback(String token) { accessToken = token; }

  @Override
  public void onProgress(long current) {}

  @Override
  public void onFailure(Exception e) {
    AccountManager.notifyLoginListeners(e);
  }

  @Override
  public void onSuccess(Object value) {

    JSONObject json = (JSONObject) value;
    UserData user = new UserData(json);
    AccountManager.currentAccount = new Account(user, accessToken, new ArrayList<String>());
    AccountManager.setAccount(AccountManager.currentAccount);
  }
}
