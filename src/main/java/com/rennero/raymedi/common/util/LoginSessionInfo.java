package com.rennero.raymedi.common.util;

import java.util.Date;

/**
 * The open login of one session (a WEBREPORTER_LOGIN_INFO row, see ApplicationConfig).
 */
public class LoginSessionInfo {

    private final String loginId;
    private final Date loginTime;

    public LoginSessionInfo(String loginId, Date loginTime) {
        this.loginId = loginId;
        this.loginTime = loginTime;
    }
}
