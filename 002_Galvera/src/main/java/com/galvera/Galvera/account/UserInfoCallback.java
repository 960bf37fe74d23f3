package com.galvera.Galvera.account;

import com.galvera.Galvera.communication.http.RequestCallback;
import com.galvera.Galvera.model.UserProfile;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Finishes browser login: the /me response becomes the profile, and setAccount() both notifies
 * listeners and saves the account.
 */
final class UserInfoCallback implements RequestCallback {

  final String accessToken;

  UserInfoCallback(String token) { accessToken = token; }

  @Override
  public void onProgress(long current) {}

  @Override
  public void onError(Exception e) {
    DeveloperTools.notifyLoginListeners(e);
  }

  @Override
  public void onSuccess(Object value) {

    JSONObject json = (JSONObject) value;
    UserProfile user = new UserProfile(json);
    DeveloperTools.account = new Account(user, accessToken, new ArrayList<String>());
    DeveloperTools.setAccount(DeveloperTools.account);
  }
}
