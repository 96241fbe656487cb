package com.rennero.raymedi.common.util;

/**
 * What the application keeps of one logged in session (see ApplicationConfig).
 */
public class LoginSessionInfo {
}
