package com.dratevel.app.gimconvert;

import cn.hutool.json.JSONArray;

import java.io.File;

/**
 * In DefaultGimConvertor, convertTjs returns a result whose file is campus.tjs, and
 * converModelsByType accepts modelType "gltf" or "fbx".
 */
public interface GimConvertor {
    /**
     * GIM 文件转换为 tjs
     * 
     * @param gimFile
     * @param exportOption
     * @param level
     * @param models
     * @return
     */
    GimConvertResult convertTjs(File gimFile, String exportOption, String level, JSONArray models);

    /**
     * GIM模型转换为指定类型的模型
     * 
     * @param gimFile
     * @param exportOption
     * @param level
     * @param models
     * @param modelType
     * @return
     */
    GimConvertResult converModelsByType(File gimFile, String exportOption, String level, JSONArray models,
            String modelType);

}
