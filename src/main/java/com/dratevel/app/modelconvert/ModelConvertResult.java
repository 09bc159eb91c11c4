/*
 * Holds the outcome of one conversion run: the exit code, or the last stderr line, as text, and
 * the path of the log file.
 */
package com.dratevel.app.modelconvert;

public class ModelConvertResult {

    private String convertCode;//转换状态码 0 成功
    private String convertLog;//转换日志

    public String getConvertCode() {
        return convertCode;
    }

    public void setConvertCode(String convertCode) {
        this.convertCode = convertCode;
    }

    public String getConvertLog() {
        return convertLog;
    }

    public void setConvertLog(String convertLog) {
        this.convertLog = convertLog;
    }
}
