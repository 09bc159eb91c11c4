/*
 * Contract for producing a console access URL from a project id and a port range.
 */
package com.dratevel.app.dix;

public interface Dix {

    /**
     * 获取控制台访问地址
     */
    String getConsoleUrl(String projectId, Integer maxPort, Integer minPort);
}
