/*
 * Contract for turning an uploaded archive into a project's packaged .tjs file.
 */
package com.dratevel.app.gimconvert;

import java.io.File;

public interface TestGimConvertor {
    File creatTjs(String projectId,String filePath,String exportOption);
}
