/*
 * Converts a GIM file into a packaged scene by driving a remote conversion service over HTTP and
 * then building files on local disk. converModels uploads the file, polls the analysis task,
 * merges nodes when asked, starts a glTF or FBX export, polls it, and downloads the result archive
 * as CustomModel.zip into a working directory named after the project root id, beside the GIM
 * file. convertTjs continues from there: it unpacks the models, writes index.json, scene.json and
 * tree.json, and zips the directory into campus.tjs. The working directory and project id live in
 * per-thread fields set by converModels, so the later steps must run on the same thread, after it.
 */
package com.dratevel.app.gimconvert;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.io.resource.InputStreamResource;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dratevel.app.conf.UinoConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Resource;

import org.apache.commons.compress.utils.IOUtils;

public class DefaultGimConvertor implements GimConvertor {

    /**
     * Supplies the base URL that every remote call in this class appends its endpoint path to.
     */
    @Resource
    private UinoConfig config;

    // 线程存放项目路径
    private ThreadLocal<String> tjs = new ThreadLocal<>();
    // 线程存放项目id
    private ThreadLocal<String> projectId = new ThreadLocal<>();

    /**
     * Runs the glTF pipeline and then builds the package, and the order matters: modelsWarpper
     * needs the CustomModel.zip that converModels downloaded, creatScene reads the unpacked
     * CustomModel folder, and the final zip must come after every file is written. The result
     * keeps the upload task id, the project id and the campus.tjs file.
     */
    @Override
    public GimConvertResult convertTjs(File gimFile, String exportOption, String level, JSONArray models) {
        GimConvertResult result = converModels(gimFile, exportOption, level, models, "gltf");
        // 解压模型并添加索引
        modelsWarpper(result.getTaskId());
        // 生成scene文件
        creatScene(exportOption);
        // 配置文件
        creatIndex();
        // 生成树结构
        creatTree();
        // 压缩文件
        File zipFile = ZipUtil.zip(tjs.get());
        // rename overwrites an existing campus.tjs beside the zip.
        File tjsFile = FileUtil.rename(zipFile, "campus.tjs", true);
        result.setFile(tjsFile);
        System.out.println("campus.tjs生成完毕");
        return result;
    }

    /**
     * Runs the same remote conversion but builds no package, so the export stays as
     * CustomModel.zip in the working directory. modelType selects the export endpoint: "gltf" or
     * "fbx".
     */
    @Override
    public GimConvertResult converModelsByType(File gimFile, String exportOption, String level, JSONArray models,
            String modelType) {
        return converModels(gimFile, exportOption, level, models, modelType);
    }

    /**
     * Unpacks the downloaded archive into CustomModel, removing the task id from entry names, and
     * writes an index.json into each entry of that folder. It then deletes the archive so that
     * only the unpacked folder ends up in campus.tjs.
     */
    private void modelsWarpper(String taskId) {
        File file = new File(tjs.get(), "CustomModel.zip");
        String targetDir = tjs.get() + File.separator + "CustomModel";
        unZip(file, targetDir, taskId);
        addIndexJson(targetDir);
        FileUtil.del(file);
    }

    /**
     * Fetches the project tree from the service, using the per-thread project id, and writes it
     * pretty-printed as tree.json.
     */
    private void creatTree() {
        JSONObject json = getJSON(projectId.get());
        FileUtil.writeString(json.toStringPretty(), tjs.get() + File.separator + "tree.json",
                Charset.defaultCharset());
        System.out.println("tree.json生成完毕");
    }

    /**
     * Returns the first node in a model's index.gltf. The per-folder branch of creatScene reads
     * that node's extras as the whole model's properties.
     */
    private JSONObject getPropertiesByModelId(String modelId) {
        JSONArray nodes = getNodesByModelId(modelId);
        return (JSONObject) nodes.get(0);
    }

    /**
     * Reads CustomModel/<modelId>/index.gltf from the working directory and returns its glTF nodes
     * array. modelId is the folder name as unZip created it.
     */
    private JSONArray getNodesByModelId(String modelId) {
        String modelInfo = FileUtil.readString(
                tjs.get() + File.separator + "CustomModel" + File.separator + modelId + File.separator + "index.gltf",
                Charset.defaultCharset());
        JSONObject modelJson = JSONUtil.parseObj(modelInfo);
        return modelJson.getJSONArray("nodes");
    }

    /**
     * Drives the remote side. It uploads the file, polls analysis, stores the root id as project
     * id and working directory, merges when requested, exports, polls the export, and then
     * downloads result/<export task id>.zip into CustomModel.zip.
     */
    private GimConvertResult converModels(File gim, String exportOption, String level, JSONArray models,
            String modelType) {
        GimConvertResult result = new GimConvertResult();
        // gim 模型上传
        System.out.println("上传GIM模型...");
        JSONObject loadObj = loadGim(gim);
        System.out.println("上传完成");
        // The result keeps this upload task id. Reusing taskId for the export task below leaves it
        // unchanged, so convertTjs strips the upload id from archive entry names.
        String taskId = loadObj.getStr("task_id");
        result.setTaskId(taskId);
        // 查询任务状态
        JSONObject analyzeTaskObj = queryTask(taskId, 10, 10000);
        if (null == analyzeTaskObj) {
            throw new RuntimeException("GIM解析失败");
        }

        // The root id names both the project on the service and the working directory. It must be
        // set before any step that reads projectId or tjs.
        projectId.set(analyzeTaskObj.getStr("root_id"));
        result.setProjectId(analyzeTaskObj.getStr("root_id"));

        // The working directory sits beside the GIM file, e.g. /data/a.gim with root id P1 gives
        // /data/P1.
        String tjsDir = gim.getParent() + File.separator + projectId.get();
        tjs.set(tjsDir);
        FileUtil.mkdir(tjsDir);

        // 执行节点合并

        if (null != level || null != models) {
            // Merging runs only when a level or a model list is given. A failure reported by the
            // service throws inside fileMerge.
            System.out.println("执行合并任务...");
            boolean mergeResult = fileMerge(projectId.get(), level, models);
            System.out.println("合并完成");
            if (!mergeResult) {
                throw new RuntimeException("合并节点失败");
            }
        }

        System.out.println("准备执行导出任务...");
        // 导出任务
        JSONObject exportObj = null;
        // The export endpoint depends on modelType: "gltf" calls exportGltf and "fbx" calls
        // exportFBX.
        if ("gltf".equals(modelType)) {
            exportObj = exportGltf(projectId.get(), exportOption);
        } else if ("fbx".equals(modelType)) {
            exportObj = exportFBX(projectId.get(), exportOption);
        }
        // 查询导出进度
        taskId = exportObj.getStr("task_id");
        // The export gets a longer budget than analysis: 50 polls 60 s apart, so up to 49 sleeps,
        // or 49 minutes.
        JSONObject exportTaskObj = queryTask(taskId, 50, 60000);
        if (null == exportTaskObj) {
            throw new RuntimeException("GIM导出失败");
        }
        // 获取导出数据
        String filePath = "result/" + taskId + ".zip";
        System.out.println("正在导出文件...");
        InputStream inputStream = getGltf(filePath);
        System.out.println("导出成功");
        // Writes the download to CustomModel.zip in the working directory, the path modelsWarpper
        // reads.
        transferToFile(inputStream);
        System.out.println("模型转换完毕");

        return result;
    }

    /**
     * 保存文件
     *
     * @param inputStream
     */
    private void transferToFile(InputStream inputStream) {
        OutputStream os = null;
        // Creates or overwrites CustomModel.zip in the working directory. An IO error stops the
        // conversion.
        File file = new File(tjs.get(), "CustomModel.zip");
        try {

            // FileOutputStream would create or truncate the file anyway, so this step only matters
            // when the file is absent.
            if (!file.exists()) {
                file.createNewFile();
            }
            os = new FileOutputStream(file);
            IOUtils.copy(inputStream, os);

        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            if (null != os) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 为模型添加索引
     */
    private void addIndexJson(String targetDir) {
        File file = new File(targetDir);
        File[] files = file.listFiles();
        // The classpath template must contain a gltfFiles array; "index.gltf" is appended to
        // whatever it already lists.
        String read = IoUtil.read(new ClassPathResource("index.json").getStream(), Charset.defaultCharset());
        JSONObject indexJson = JSONUtil.parseObj(read);
        JSONArray gltfFiles = indexJson.getJSONArray("gltfFiles");
        gltfFiles.put("index.gltf");

        // The same document is written as index.json into each entry of the target folder, so each
        // model folder points at its own index.gltf.
        for (int i = 0; i < files.length; i++) {
            FileUtil.writeString(indexJson.toString(), files[i] + File.separator + "index.json",
                    Charset.defaultCharset());
        }

    }

    /**
     * Extracts each entry under targetDir after deleting every occurrence of taskId from its name.
     * For example, entry "T1/M1/index.gltf" with taskId T1 becomes "/M1/index.gltf" and lands at
     * targetDir/M1/index.gltf.
     */
    public void unZip(File sourceFile, String targetDir, String taskId) {

        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(sourceFile);
            // The canonical root ends with a separator, so the prefix check below rejects a
            // sibling such as CustomModel2 as well as ".." paths.
            String targetRoot = new File(targetDir).getCanonicalPath() + File.separator;

            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                String entryName = entry.getName().replace(taskId, "");
                if (entry.isDirectory()) {
                    // 如果是文件夹，创建对应目录
                    String dirPath = targetDir + File.separator + entryName;
                    FileUtil.mkdir(dirPath);
                } else {
                    // 如果是文件，创建文件并写入内容
                    File targetFile = new File(targetDir + File.separator + entryName);
                    // 跳过指向目标目录之外的条目
                    if (!targetFile.getCanonicalPath().startsWith(targetRoot)) {
                        continue;
                    }
                    // The parent is created here too, because a file entry can come before its
                    // directory entry or have none at all.
                    targetFile.getParentFile().mkdirs();
                    try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                        // Opens a fresh entry stream for each file. Closing the ZipFile in finally
                        // also closes these streams.
                        IOUtils.copy(zipFile.getInputStream(entry), outputStream);
                    }

                }
            }
        } catch (Exception e) {
            // An error stops the conversion. Entries already written stay on disk.
            throw new RuntimeException(e);
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Polls getTaskById until status 99 with progress 100 and returns that task. Status -1 or -2
     * throws with the service's progress_message. Otherwise it makes at most num requests with
     * interval ms of sleep between them: num 10 and interval 10000 give 10 requests, then null
     * after 90 s of sleeping.
     */
    private JSONObject queryTask(String taskId, Integer num, Integer interval) {
        int count = 0;
        while (true) {
            JSONObject taskObj = getTaskById(taskId);
            Integer taskStatus = taskObj.getInt("task_status");
            Integer progressValue = taskObj.getInt("progress_value");

            System.out.println("查询任务状态，当前任务状态为：" + taskStatus + "，进度为：" + progressValue);

            if (-1 == taskStatus || -2 == taskStatus) {
                throw new RuntimeException(taskObj.getStr("progress_message"));
            }

            // Both conditions are needed: status 99 with progress below 100 keeps polling.
            if (99 == taskStatus && 100 == progressValue) {
                return taskObj;
            }

            count++;
            // The counter is checked before sleeping, so no sleep follows the last request.
            if (count >= num) {
                return null;
            }
            ThreadUtil.sleep(interval);
        }
    }

    /**
     * Uploads the GIM file as multipart field "file" under its own name and returns the response's
     * result object, whose task_id is the analysis task.
     */
    public JSONObject loadGim(File gimFile) {
        String url = config.getGimConvertorUrl() + "/loadGim?biz=upload";

        InputStreamResource resource;
        try {
            resource = new InputStreamResource(new FileInputStream(gimFile), gimFile.getName());
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        HttpResponse reponse = HttpRequest.post(url).header("content-type", "multipart/form-data")
                .form("file", resource).execute();

        JSONObject body = JSONUtil.parseObj(reponse.body());

        // A missing success flag counts as failure and throws with the service message, as in
        // every JSON call below.
        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Returns one task's status object; queryTask calls it on every poll.
     */
    public JSONObject getTaskById(String taskId) {
        String url = config.getGimConvertorUrl() + "/getTaskById?taskId=" + taskId;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Starts a glTF export of the project. The option is put into the query string as given, and
     * the returned task_id is what converModels polls.
     */
    public JSONObject exportGltf(String projectId, String option) {
        String url = config.getGimConvertorUrl() + "/exportGLTF?projectId=" + projectId + "&option=" + option;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Starts an FBX export; it has the same contract as exportGltf.
     */
    public JSONObject exportFBX(String projectId, String option) {
        String url = config.getGimConvertorUrl() + "/exportFBX?projectId=" + projectId + "&option=" + option;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Fetches export progress by project id rather than by task id.
     */
    public JSONObject getExportTaskProgress(String projectId) {
        String url = config.getGimConvertorUrl() + "/getExportTaskProgress?projectId=" + projectId;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Returns the raw body stream with no success check, since the body is the archive rather than
     * JSON.
     */
    public InputStream getGltf(String filePath) {
        String url = config.getGimConvertorUrl() + "/getGLTF?file=" + filePath;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        return reponse.bodyStream();
    }

    /**
     * Posts project_id, level when given and models (an empty array when null) as JSON. A failure
     * throws, so a call that returns always returns true.
     */
    public boolean fileMerge(String projectId, String level, JSONArray models) {
        JSONObject param = new JSONObject();
        param.set("project_id", projectId);

        if (null != level) {
            param.set("level", level);
        }

        if (null == models) {
            models = new JSONArray();
        }

        param.set("models", models);

        String url = config.getGimConvertorUrl() + "/tProjectinfo/fileMerge";

        HttpResponse reponse = HttpRequest.post(url).header("content-type", "application/json")
                .body(JSONUtil.toJsonStr(param)).execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return success;
    }

    /**
     * Fetches the project tree JSON that creatTree writes to tree.json.
     */
    public JSONObject getJSON(String projectId) {
        String url = config.getGimConvertorUrl() + "/getJSON?projectId=" + projectId;
        HttpResponse reponse = HttpRequest.get(url).header("content-type", "application/json").execute();
        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);
        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Fills the classpath scene.json template. outdoors.placements gets one placement per node or
     * folder whose glTF extras have mod "true", and models lists each registered model folder with
     * its index. With exportOption "1", the first folder's nodes become placements; otherwise each
     * folder is one model described by its first node.
     */
    private void creatScene(String exportOption) {

        // Maps a folder name to its position in models, in order of first registration; e.g.
        // folders A then B get 0 and 1, and each placement's model field holds that number.
        ConcurrentMap<String, Integer> modelIndexMap = new ConcurrentHashMap<>();
        List<GimModel> gimModelList = new ArrayList<>();

        /* 模型计数 */
        int modelCount = 0;

        // 读取固定模版
        String sceneTemplateStr = IoUtil.read(new ClassPathResource("scene.json").getStream(),
                Charset.defaultCharset());
        // parse 智能解析格式
        JSON sceneJson = JSONUtil.parse(sceneTemplateStr);
        JSONArray placements = new JSONArray();

        File customModel = new File(tjs.get(), "CustomModel");
        File[] files = customModel.listFiles();

        // 处理模型
        if (null != files && files.length > 0) {
            if ("1".equals(exportOption)) {
                // In this mode the first listed folder is taken as the single model, and it is
                // registered before any node is checked.
                File gltf = files[0];

                // 获取模型ID（文件名称）
                String id = gltf.getName();

                // 处理引用模型
                if (!modelIndexMap.containsKey(id)) {
                    modelIndexMap.put(id, modelCount);
                    ++modelCount;
                    GimModel gimModel = new GimModel();
                    gimModel.setId(id);
                    gimModelList.add(gimModel);
                } else {
                    System.out.println("复用");
                }

                JSONArray nodes = getNodesByModelId(id);
                for (int i = 0; i < nodes.size(); i++) {
                    JSONObject node = (JSONObject) nodes.get(i);
                    String name = node.getStr("name");
                    JSONObject extras = node.getJSONObject("extras");

                    if (null == extras) {
                        continue;
                    }

                    // 判断mod，true代表属于模型
                    String mod = extras.getStr("mod");
                    // Nodes with no extras, or with mod other than "true", get no placement.
                    if (!"true".equals(mod)) {
                        continue;
                    }

                    // 构建 placement
                    JSONObject placement = new JSONObject();
                    // GUID
                    placement.set("id", extras.getStr("id"));
                    placement.set("userid", extras.getStr("id"));
                    // 名称
                    placement.set("name", extras.getStr("name"));
                    // 模型ID
                    placement.set("model", modelIndexMap.get(id));
                    // 旋转
                    String rotationStr = extras.getStr("rotation");
                    // rotation 为字符串，需要转换为数组
                    try {
                        // Splits on single spaces, e.g. "0 0 0.7071 0.7071" becomes [0, 0, 0.7071,
                        // 0.7071]. A null string or a non-number falls back to the identity
                        // rotation [0, 0, 0, 1].
                        JSONArray rotation = new JSONArray();
                        String[] values = rotationStr.split(" ");
                        for (String value : values) {
                            rotation.add(Double.parseDouble(value));
                        }
                        placement.set("rotation", rotation);
                    } catch (Exception e) {
                        placement.set("rotation", new JSONArray(new double[]{0.0, 0.0, 0.0, 1.0}));
                    }
                    // 位置
                    String positionStr = extras.getStr("position");
                    // Parsed the same way; missing or bad input falls back to the origin.
                    try {
                        JSONArray position = new JSONArray();
                        String[] values = positionStr.split(" ");
                        for (String value : values) {
                            position.add(Double.parseDouble(value));
                        }
                        placement.set("position", position);
                    } catch (Exception e) {
                        placement.set("position", new JSONArray(new double[]{0.0, 0.0, 0.0}));
                    }
                    // 缩放
                    String scaleStr = extras.getStr("scale");
                    // Parsed the same way; missing or bad input falls back to unit scale.
                    try {
                        JSONArray scale = new JSONArray();
                        String[] values = scaleStr.split(" ");
                        for (String value : values) {
                            scale.add(Double.parseDouble(value));
                        }
                        placement.set("scale", scale);
                    } catch (Exception e) {
                        placement.set("scale", new JSONArray(new double[]{1.0, 1.0, 1.0}));
                    }

                    // Without a userData in extras, the placement gets an empty properties object.
                    JSONObject userData = new JSONObject();
                    // 属性
                    if (null != extras && null != extras.getJSONObject("userData")) {
                        // A userData in extras becomes the properties, its CLSID normalized by
                        // editClsid.
                        userData = extras.getJSONObject("userData");
                        userData.set("CLSID", editClsid(userData.getStr("CLSID")));
                    }

                    placement.set("properties", userData);

                    // Only this mode records the glTF node name; the per-folder branch leaves node
                    // unset.
                    placement.set("node", name);

                    placements.add(placement);
                }

            } else {
                // Each directory in CustomModel is a model; plain files are skipped.
                for (File file : files) {
                    // 是文件夹
                    if (file.isDirectory()) {
                        // 获取模型ID（文件名称）
                        String id = file.getName();
                        // A folder whose first node fails the extras or mod check is skipped
                        // before registration, so it gets neither a placement nor a models entry.
                        JSONObject node = getPropertiesByModelId(id);
                        JSONObject extras = node.getJSONObject("extras");
                        if (null == extras) {
                            continue;
                        }
                        // 判断mod，true代表属于模型
                        String mod = extras.getStr("mod");
                        if (!"true".equals(mod)) {
                            continue;
                        }
                        // 处理引用模型
                        if (!modelIndexMap.containsKey(id)) {
                            modelIndexMap.put(id, modelCount);
                            ++modelCount;
                            GimModel gimModel = new GimModel();
                            gimModel.setId(id);
                            gimModelList.add(gimModel);
                        } else {
                            System.out.println("复用");
                        }
                        // 构建 placement
                        JSONObject placement = new JSONObject();
                        // GUID
                        placement.set("id", extras.getStr("id"));
                        placement.set("userid", extras.getStr("id"));
                        // 名称
                        placement.set("name", extras.getStr("name"));
                        // 模型ID
                        placement.set("model", modelIndexMap.get(id));
                        // 旋转
                        String rotationStr = extras.getStr("rotation");
                        // rotation 为字符串，需要转换为数组
                        try {
                            JSONArray rotation = new JSONArray();
                            String[] values = rotationStr.split(" ");
                            for (String value : values) {
                                rotation.add(Double.parseDouble(value));
                            }
                            placement.set("rotation", rotation);
                        } catch (Exception e) {
                            placement.set("rotation", new JSONArray(new double[]{0.0, 0.0, 0.0, 1.0}));
                        }
                        // 位置
                        String positionStr = extras.getStr("position");
                        try {
                            JSONArray position = new JSONArray();
                            String[] values = positionStr.split(" ");
                            for (String value : values) {
                                position.add(Double.parseDouble(value));
                            }
                            placement.set("position", position);
                        } catch (Exception e) {
                            placement.set("position", new JSONArray(new double[]{0.0, 0.0, 0.0}));
                        }
                        // 缩放
                        String scaleStr = extras.getStr("scale");
                        try {
                            JSONArray scale = new JSONArray();
                            String[] values = scaleStr.split(" ");
                            for (String value : values) {
                                scale.add(Double.parseDouble(value));
                            }
                            placement.set("scale", scale);
                        } catch (Exception e) {
                            placement.set("scale", new JSONArray(new double[]{1.0, 1.0, 1.0}));
                        }

                        JSONObject userData = new JSONObject();
                        // 属性
                        if (null != extras && null != extras.getJSONObject("userData")) {
                            userData = extras.getJSONObject("userData");
                            // The same CLSID normalization as the single-model branch.
                            userData.set("CLSID", editClsid(userData.getStr("CLSID")));
                        }

                        placement.set("properties", userData);

                        placements.add(placement);

                    }
                }
            }

        }
        // 写入 placement 到 scene 固定模版
        JSONObject systemRoot = new JSONObject();
        // The placements are wrapped as {placements: [...]} and replace whatever the template
        // holds at outdoors.
        systemRoot.set("placements", placements);

        // 修改内容
        sceneJson.putByPath("outdoors", systemRoot);

        // 处理models
        JSONArray models = new JSONArray();
        // title is the model index as a string, and localurl is the folder path relative to the
        // package root, where unZip placed it.
        for (GimModel gimModel : gimModelList) {
            JSONObject modelItem = new JSONObject();
            modelItem.set("id", gimModel.getId());
            modelItem.set("title", modelIndexMap.get(gimModel.getId()) + "");
            modelItem.set("version", "0");
            modelItem.set("localurl", "CustomModel/" + gimModel.getId());
            modelItem.set("opacity", "1");
            modelItem.set("keeprootrotation", true);
            models.add(modelItem);
        }

        // Replaces the template's models value with the list built above.
        sceneJson.putByPath("models", models);

        // 写回文件
        FileUtil.writeString(sceneJson.toStringPretty(), tjs.get() + File.separator + "scene.json",
                Charset.defaultCharset());
        System.out.println("scene.json生成完毕");
    }

    /**
     * Keeps at most the first 30 characters, then maps 建筑, 楼层 and 房间 to their 结构 forms. Any other
     * value, including null, is returned after the truncation alone.
     */
    private String editClsid(String clsid) {
        if (null != clsid && clsid.length() > 30) {
            clsid = clsid.substring(0, 30);
        }

        // 名称替换
        if ("建筑".equals(clsid)) {
            clsid = "建筑结构";
        } else if ("楼层".equals(clsid)) {
            clsid = "楼层结构";
        } else if ("房间".equals(clsid)) {
            clsid = "房间结构";
        }
        return clsid;
    }

    /**
     * 生成索引文件
     */
    private void creatIndex() {

        // Both date fields use today's date in ISO yyyy-MM-dd form.
        LocalDate localDate = LocalDate.now();

        // index.json 硬编码
        JSONObject indexJson = new JSONObject();
        indexJson.set("date", localDate.toString());
        indexJson.set("author", "exampleModelGroup");
        indexJson.set("description", "");
        indexJson.set("sceneAuthor", "example");
        indexJson.set("sceneCreatedDate", localDate.toString());
        indexJson.set("license", "示例公司版权所有");
        JSONObject camInfoJson = new JSONObject();
        camInfoJson.set("eye", "-593.147 113.3 -493.969");
        camInfoJson.set("target", "-11.7651 26.325 -0.01091");
        indexJson.set("camInfo", camInfoJson);
        indexJson.set("sceneID", "");
        indexJson.set("version", "5.0.7");
        // Written as the string "1", whatever number of models scene.json lists.
        indexJson.set("modelsCount", "1");

        FileUtil.writeString(indexJson.toStringPretty(), tjs.get() + File.separator + "index.json",
                Charset.defaultCharset());
        System.out.println("index.json生成完毕");

    }

}
