package com.rennero.raymedi.common.util;

/**
 * The open login of one session (a WEBREPORTER_LOGIN_INFO row, see ApplicationConfig).
 */
public class LoginSessionInfo {
}
