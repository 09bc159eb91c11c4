/*
 * Result of parsing a token. TokenParser records whether the signature verified and whether the
 * lifetime has not run out, then sets canAccess from both of those plus a subject check.
 * payLoadInfo holds the decoded claims and is filled even when the signature did not verify, so
 * only canAccess reflects every check.
 */
package com.dratevel.app.dix;

public class TkValidInfo {


    /*
    时间是否合法
     */
    private boolean timeEffective;

    /*
    签名是否合法
     */
    private boolean signEffective;

    /*
    是否允许访问
     */
    private boolean canAccess;

    /*
    载荷信息
     */
    private PayLoadInfo payLoadInfo;

    public boolean isTimeEffective() {
        return timeEffective;
    }

    public void setTimeEffective(boolean timeEffective) {
        this.timeEffective = timeEffective;
    }

    public boolean isSignEffective() {
        return signEffective;
    }

    public void setSignEffective(boolean signEffective) {
        this.signEffective = signEffective;
    }

    public boolean isCanAccess() {
        return canAccess;
    }

    public void setCanAccess(boolean canAccess) {
        this.canAccess = canAccess;
    }

    public PayLoadInfo getPayLoadInfo() {
        return payLoadInfo;
    }

    public void setPayLoadInfo(PayLoadInfo payLoadInfo) {
        this.payLoadInfo = payLoadInfo;
    }




    @Override
    public String toString() {
        return "TkValidInfo{" +
                "timeEffective=" + timeEffective +
                ", signEffective=" + signEffective +
                ", canAccess=" + canAccess +
                ", payLoadInfo=" + payLoadInfo +
                '}';
    }
}
