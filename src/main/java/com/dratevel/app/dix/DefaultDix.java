/*
 * Builds the Dix console address: a fresh TokenGenerator signs a 12-hour console token, and the
 * token is appended as userDomainTk to the configured URL.
 */
package com.dratevel.app.dix;

import com.dratevel.app.conf.UinoConfig;

import javax.annotation.Resource;

public class DefaultDix implements Dix {

    @Resource
    private UinoConfig config;

    @Override
    public String getConsoleUrl(String projectId, Integer maxPort, Integer minPort) {
        TokenGenerator tokenGenerator = new TokenGenerator();
        String tk = tokenGenerator.getConsoleDefaultTk(projectId, maxPort, minPort);
        return config.getDixUrl() + "?userDomainTk=" + tk;
    }
}
