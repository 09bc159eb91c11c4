/*
 * Plain bean for the decoded claims of a dix token, with one getter and setter per claim.
 * TokenParser fills it and TkValidInfo.getPayLoadInfo returns it.
 */
package com.dratevel.app.dix;

/**
 * Claims of a token, filled by TokenParser by field name. Numbers come from the JSON parser as Long.
 */
public class PayLoadInfo {

    private String iss;//签发者
    private String sub;//主题 dix-console / dix-dip
    /**
     * For console tokens this holds the project id ("project-7" in DixTest). For server tokens it
     * holds the name given to TokenGenerator ("srv").
     */
    private String jti;//令牌标识
    private Long iat;//签发时间 秒
    /**
     * Null means the claim was absent from the token.
     */
    private Long exp;//有效时长 毫秒，-1 为永久
    /**
     * Console tokens carry the port range here. getConsoleUrl("project-7", 9000, 8000) yields
     * maxPort 9000 and minPort 8000.
     */
    private Long maxPort;
    private Long minPort;

    public String getIss() {
        return iss;
    }

    public void setIss(String iss) {
        this.iss = iss;
    }

    public String getSub() {
        return sub;
    }

    public void setSub(String sub) {
        this.sub = sub;
    }

    public String getJti() {
        return jti;
    }

    public void setJti(String jti) {
        this.jti = jti;
    }

    public Long getIat() {
        return iat;
    }

    public void setIat(Long iat) {
        this.iat = iat;
    }

    public Long getExp() {
        return exp;
    }

    public void setExp(Long exp) {
        this.exp = exp;
    }

    public Long getMaxPort() {
        return maxPort;
    }

    public void setMaxPort(Long maxPort) {
        this.maxPort = maxPort;
    }

    public Long getMinPort() {
        return minPort;
    }

    public void setMinPort(Long minPort) {
        this.minPort = minPort;
    }

    @Override
    public String toString() {
        return "PayLoadInfo{" +
                "iss=" + iss +
                ", sub=" + sub +
                ", jti=" + jti +
                ", iat=" + iat +
                ", exp=" + exp +
                ", maxPort=" + maxPort +
                ", minPort=" + minPort +
                '}';
    }
}
