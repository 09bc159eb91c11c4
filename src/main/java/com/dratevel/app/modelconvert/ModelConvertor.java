/*
 * Contract for reading model statistics from a path and for exporting a model to a chosen format
 * under a face limit.
 */
package com.dratevel.app.modelconvert;

import java.io.IOException;
import java.net.URISyntaxException;

public interface ModelConvertor {

    ModelInfo getModelInfo(String sourcePath);

    ModelConvertResult convertModel(String sourcePath, String targetPath, String convertType, String faceNumLimit) throws InterruptedException, IOException, URISyntaxException;
}
