// Stand-in for the Facebook SDK (sign-in service; README).
package com.facebook.login;

public class LoginResult {
}
