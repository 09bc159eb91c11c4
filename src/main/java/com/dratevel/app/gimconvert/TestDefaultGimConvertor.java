/*
 * Turns an uploaded zip archive into a packaged ".tjs" archive for a project. creatTjs unpacks the
 * archive into a CustomModel folder inside a working folder named after the file, and drops an
 * index.json into each unpacked entry. It then writes scene.json, index.json and tree.json into
 * the working folder, zips and renames it, and deletes the folder. The working folder path sits in
 * a per-thread variable that creatTjs sets first and every helper reads, so the helpers work only
 * after that call on the same thread. Scene placements come from node "extras" in each model's
 * index.gltf, and tree.json comes from a remote HTTP service.
 */
package com.dratevel.app.gimconvert;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.resource.ClassPathResource;
import cn.hutool.core.util.ZipUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSON;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dratevel.app.conf.UinoConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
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

public class TestDefaultGimConvertor implements TestGimConvertor {

    /**
     * Supplies the base URL of the converter service that getJSON calls; the container injects it.
     */
    @Resource
    private UinoConfig config;

    /**
     * Working folder path for the current creatTjs call, read by creatScene, creatIndex, creatTree
     * and getNodesByModelId. Keeping it per thread lets concurrent calls on one instance use
     * separate folders.
     */
    private ThreadLocal<String> tjs=new ThreadLocal<>();

    @Override
    public   File creatTjs(String projectId,String filePath,String exportOption) {
        File file=new File(filePath);
        if(!file.exists()){throw new RuntimeException("文件不存在");}

        //文件名与任务id
        String fileName=file.getName();


        //删除后缀，剩下的是taskId
        String suffix=null;
        // A suffix is cut only when a dot appears after the first character, so ".hidden" keeps
        // its whole name. lastIndexOf means "a.b.zip" gives suffix ".zip" and mainName "a.b". Only
        // the suffix length is used for the cut, so lowercasing it does not change mainName.
        if((fileName=fileName.trim()).indexOf('.')>0){
            //得到后缀名
            suffix = fileName.substring(fileName.lastIndexOf('.'))
                    .trim().toLowerCase();
        }
        String mainName=suffix==null?fileName:fileName.substring(0,fileName.length()-suffix.length());

        //目标目录
        String parentPath= file.getParent();


        // Example: "/data/up/task1.zip" gives working folder "/data/up/task1", and models are
        // unpacked under "/data/up/task1/CustomModel".
        String tjsDir=parentPath +"/"+mainName;
        // Must be set before any helper below runs, since they all build their paths from it.
        this.tjs.set(tjsDir);
        String unzipFilePath=tjsDir+"/CustomModel";
        File unzipFile=new File(unzipFilePath);
        unzipFile.mkdirs();
        //解压并拷贝文件（包含新增index文件）

        unzip(file,unzipFile,mainName);
        // creatScene reads the unpacked index.gltf files, so it must follow unzip. All three
        // writers must finish before the folder is zipped below.
        creatScene(exportOption);
        creatIndex();
        creatTree(projectId);
        // Zips the working folder to a sibling file "<folder>-tjs", which is then renamed in the
        // same directory to "campus-<mainName>.tjs", overwriting any existing file of that name.
        File zipFile=ZipUtil.zip(tjsDir, tjsDir + "-tjs");

        //rename
        File tjsFile=FileUtil.rename(zipFile, "campus-"+mainName+".tjs", true);

        //删除原文件夹

        FileUtil.del(this.tjs.get());
        System.out.println("campus.tjs生成完毕");
        return tjsFile;
    }

    /**
     * Writes the "result" object from the remote service for this project as pretty-printed
     * tree.json in the working folder.
     */
    private void creatTree(String projectId) {

        JSONObject json=getJSON(projectId);
        FileUtil.writeString(json.toStringPretty(), tjs.get() + File.separator + "tree.json", Charset.defaultCharset());
        System.out.println("tree.json生成完毕");
    }

    /**
     * Returns only the first node of the model's glTF; in the all-models mode of creatScene this
     * node alone decides whether the model gets a placement.
     */
    private JSONObject getPropertiesByModelId(String modelId) {
        JSONArray nodes = getNodesByModelId(modelId);

        //获取nodes数组第一项
        return (JSONObject) nodes.get(0);
    }

    /**
     * Reads CustomModel/<modelId>/index.gltf as JSON and returns its "nodes" array. The model id
     * is the name of the model's folder.
     */
    private JSONArray getNodesByModelId(String modelId) {
        String modelInfo = FileUtil.readString(tjs.get() + File.separator + "CustomModel" + File.separator + modelId + File.separator + "index.gltf", Charset.defaultCharset());
        JSONObject modelJson = JSONUtil.parseObj(modelInfo);
        return modelJson.getJSONArray("nodes");
    }

    /**
     *
     * @param file 文件
     * @param unzipFile 解压目标位置
     * @param taskId 任务id
     */
    private void unzip(File file, File unzipFile, String taskId) {
            // 解压文件，并从条目名中删除任务id
            unZip(file, unzipFile.getPath(),taskId);

            //修改index
            addIndexJson(unzipFile.getPath());

    }



    /**
     * Reads the classpath template index.json, appends "index.gltf" to its gltfFiles array, and
     * writes the same result as index.json into every entry listed in targetDir, treating each
     * entry as a directory.
     */
    private void addIndexJson(String targetDir) {
        File file = new File(targetDir);
        File[] files = file.listFiles();

        String read = IoUtil.read(new ClassPathResource("index.json").getStream(), Charset.defaultCharset());
        JSONObject indexJson = JSONUtil.parseObj(read);
        JSONArray gltfFiles = indexJson.getJSONArray("gltfFiles");
        gltfFiles.put("index.gltf");

        for (int i = 0; i < files.length; i++) {
            FileUtil.writeString(indexJson.toString(), files[i] + File.separator + "index.json", Charset.defaultCharset());

        }
    }

    /**
     * Streams each entry into targetDir after taking taskId out of its name, checks each path with
     * resolveEntry, and wraps any failure in a RuntimeException. The zip file is closed in the
     * finally block whether or not unpacking succeeds.
     */
    public void unZip(File sourceFile, String targetDir,String taskId) {
        ZipFile zipFile = null;
        try {
            // 读取ZIP文件
            zipFile = new ZipFile(sourceFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // replace removes every occurrence, not just a leading folder. With taskId "t1",
                // the entry "t1/model/t1a.bin" becomes "/model/a.bin".
                String entryName = entry.getName().replace(taskId,"");
                if (entry.isDirectory()) {
                    // 创建目录
                    FileUtil.mkdir(resolveEntry(targetDir, entryName));
                } else {
                    // 处理文件
                    File targetFile = resolveEntry(targetDir, entryName);
                    File parentFile = targetFile.getParentFile();
                    // 检查父目录是否存在
                    if (!parentFile.exists()) {
                        // Parent folders are created here because a file entry may come before, or
                        // without, an entry for its directory.
                        parentFile.mkdirs();
                    }
                    // 写入文件内容
                    try (FileOutputStream outputStream = new FileOutputStream(targetFile)) {
                        IOUtils.copy(zipFile.getInputStream(entry), outputStream);
                    }
                }
            }
        } catch (Exception e) {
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
     * Rejects an entry whose canonical path falls outside targetDir. Under "/out", the entry
     * "../x" resolves to "/x", which fails the prefix check and throws. An entry that resolves to
     * targetDir itself is accepted.
     */
    private static File resolveEntry(String targetDir, String entryName) throws IOException {
        String basePath = new File(targetDir).getCanonicalPath();
        File target = new File(targetDir + File.separator + entryName);
        String path = target.getCanonicalPath();
        // The trailing separator keeps a sibling such as "/out2/x" from matching the base "/out".
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!path.equals(basePath) && !path.startsWith(prefix)) {
            throw new IOException("条目路径超出目标目录: " + entryName);
        }
        return target;
    }

    /**
     * The service must reply with a JSON body holding "success", "message" and "result". When
     * success is false or missing, the message becomes the exception text. projectId is added to
     * the URL without encoding.
     */
    public JSONObject getJSON(String projectId){
        String url = config.getGimConvertorUrl() + "/getJSON"+"?projectId="+projectId;

        HttpResponse reponse = HttpRequest.get(url)
                .header("content-type", "application/json")
                .execute();

        JSONObject body = JSONUtil.parseObj(reponse.body());

        boolean success = body.getBool("success", false);

        if (!success) {
            throw new RuntimeException(body.getStr("message"));
        }

        return body.getJSONObject("result");
    }

    /**
     * Builds scene.json from the classpath template: placements go under "outdoors" and a "models"
     * list. modelIndexMap gives each model id a sequential index in first-seen order. Each
     * placement's "model" field holds that index, and models are listed in the same order, so the
     * index equals the model's position in the "models" array. With exportOption "1", only the
     * first entry from listFiles is read and every node whose extras.mod is "true" becomes a
     * placement. In any other mode, each model folder contributes at most one placement, taken
     * from its first node.
     */
    private void creatScene(String exportOption) {
        ConcurrentMap<String, Integer> modelIndexMap = new ConcurrentHashMap<>();
        List<GimModel> gimModelList = new ArrayList<>();
        int modelCount = 0;

        String sceneTemplateStr = IoUtil.read(new ClassPathResource("scene.json").getStream(), Charset.defaultCharset());

        JSON sceneJson = JSONUtil.parse(sceneTemplateStr);

        JSONArray placements = new JSONArray();

        File customModel=new File(tjs.get(),"CustomModel");
        File[] files = customModel.listFiles();

        if(files!=null && files.length>0) {
            // Example: for a single model folder "m1" whose glTF has three nodes marked mod
            // "true", this branch yields three placements, all with model index 0.
            if ("1".equals(exportOption)) {
                //处理第一层模型
                File gltf=files[0];
                String id = gltf.getName();
                if (!modelIndexMap.containsKey(id)) {
                    modelIndexMap.put(id, modelCount);
                    modelCount++;
                    GimModel gimModel = new GimModel();
                    gimModel.setId(id);
                    gimModelList.add(gimModel);
                } else {
                    System.out.println("复用");
                }
                JSONArray nodes = getNodesByModelId(id);

                for (int i = 0; i < nodes.size(); i++) {
                    JSONObject node = (JSONObject) nodes.get(i);
                    JSONObject extras = node.getJSONObject("extras");
                    if (null != extras) {
                        String mod = extras.getStr("mod");
                        if ("true".equals(mod)) {
                            JSONObject placement = new JSONObject();
                            placement.set("id", extras.getStr("id"));
                            placement.set("userid", extras.getStr("id"));
                            placement.set("name", extras.getStr("name"));
                            placement.set("model", modelIndexMap.get(id));

                            // Space-separated numbers, so "0 0 0.7071 0.7071" becomes [0.0, 0.0,
                            // 0.7071, 0.7071]. A token that is not a number, including the empty
                            // token left by a double space, throws NumberFormatException. Without
                            // a value, the four-value default [0, 0, 0, 1] is used.
                            String rotationStr = extras.getStr("rotation");
                            if (null != rotationStr) {
                                JSONArray rotation = new JSONArray();
                                String[] values = rotationStr.split(" ");
                                for (String value : values) {
                                    rotation.add(Double.parseDouble(value));
                                }
                                placement.set("rotation", rotation);
                            } else {
                                placement.set("rotation", new JSONArray(new double[]{0.0, 0.0, 0.0, 1.0}));
                            }

                            // Parsed like rotation, with a default of [0, 0, 0].
                            String positionStr = extras.getStr("position");
                            if (null != positionStr) {
                                JSONArray position = new JSONArray();
                                String[] values = positionStr.split(" ");
                                for (String value : values) {
                                    position.add(Double.parseDouble(value));
                                }
                                placement.set("position", position);
                            } else {
                                placement.set("position", new JSONArray(new double[]{0.0, 0.0, 0.0}));
                            }

                            // Parsed like rotation, with a default of [1, 1, 1].
                            String scaleStr = extras.getStr("scale");
                            if (null != scaleStr) {
                                JSONArray scale = new JSONArray();
                                String[] values = scaleStr.split(" ");
                                for (String value : values) {
                                    scale.add(Double.parseDouble(value));
                                }
                                placement.set("scale", scale);
                            } else {
                                placement.set("scale", new JSONArray(new double[]{1.0, 1.0, 1.0}));
                            }

                            // When present, the node's own userData object is used as properties,
                            // with its CLSID rewritten by editClsid first.
                            JSONObject userData = new JSONObject();
                            if (null != extras && null != extras.getJSONObject("userData")) {
                                userData = extras.getJSONObject("userData");
                                userData.set("CLSID", editClsid(userData.getStr("CLSID")));
                            }
                            placement.set("properties", userData);

                            // Only this single-model branch records the source node name on the
                            // placement.
                            placement.set("node", extras.getStr("name"));

                            placements.add(placement);

                        }
                    }
                }

            } else {
                //处理所有模型
                for (File file : files) {
                    // Entries that are not directories are skipped, so only model folders are
                    // read.
                    if (file.isDirectory()) {
                        //是模型
                        String id = file.getName();
                        // Throws when a model folder has no index.gltf, or when its nodes array is
                        // empty.
                        JSONObject node = getPropertiesByModelId(id);
                        JSONObject extras = node.getJSONObject("extras");

                        if (null != extras) {
                            String mod = extras.getStr("mod");
                            if ("true".equals(mod)) {
                                // Only models that get a placement receive an index, so indexes
                                // stay dense. Folders A (mod "true"), B (no mod) and C (mod
                                // "true") get A=0 and C=1.
                                if (!modelIndexMap.containsKey(id)) {
                                    modelIndexMap.put(id, modelCount);
                                    modelCount++;
                                    GimModel gimModel = new GimModel();
                                    gimModel.setId(id);
                                    gimModelList.add(gimModel);
                                } else {
                                    System.out.println("复用");
                                }

                                JSONObject placement = new JSONObject();
                                placement.set("id", extras.getStr("id"));
                                placement.set("userid", extras.getStr("id"));
                                placement.set("name", extras.getStr("name"));
                                placement.set("model", modelIndexMap.get(id));

                                String rotationStr = extras.getStr("rotation");
                                if (null != rotationStr) {
                                    JSONArray rotation = new JSONArray();
                                    String[] values = rotationStr.split(" ");
                                    for (String value : values) {
                                        rotation.add(Double.parseDouble(value));
                                    }
                                    placement.set("rotation", rotation);
                                } else {
                                    placement.set("rotation", new JSONArray(new double[]{0.0, 0.0, 0.0, 1.0}));
                                }

                                String positionStr = extras.getStr("position");
                                if (null != positionStr) {
                                    JSONArray position = new JSONArray();
                                    String[] values = positionStr.split(" ");
                                    for (String value : values) {
                                        position.add(Double.parseDouble(value));
                                    }
                                    placement.set("position", position);
                                } else {
                                    placement.set("position", new JSONArray(new double[]{0.0, 0.0, 0.0}));
                                }

                                String scaleStr = extras.getStr("scale");
                                if (null != scaleStr) {
                                    JSONArray scale = new JSONArray();
                                    String[] values = scaleStr.split(" ");
                                    for (String value : values) {
                                        scale.add(Double.parseDouble(value));
                                    }
                                    placement.set("scale", scale);
                                } else {
                                    placement.set("scale", new JSONArray(new double[]{1.0, 1.0, 1.0}));
                                }


                                JSONObject userData = new JSONObject();
                                if (null != extras && null != extras.getJSONObject("userData")) {
                                    userData = extras.getJSONObject("userData");

                                    userData.set("CLSID", editClsid(userData.getStr("CLSID")));
                                }

                                placement.set("properties", userData);
                                placements.add(placement);
                            }
                        }
                    }
                }
            }
        }


        // Replaces whatever the template holds under "outdoors" with the collected placements.
        JSONObject systemRoot = new JSONObject();
        systemRoot.set("placements",placements);
        sceneJson.putByPath("outdoors",systemRoot);

        JSONArray models = new JSONArray();

        for (GimModel gimModel : gimModelList) {

            JSONObject modelItem = new JSONObject();
            modelItem.set("id", gimModel.getId());
            // The title is the model's index as text, for example "0" for the first model.
            modelItem.set("title", String.valueOf(modelIndexMap.get(gimModel.getId())));
            modelItem.set("version", "0");
            modelItem.set("localurl", "CustomModel/" + gimModel.getId());
            modelItem.set("opacity", "1");
            modelItem.set("keeprootrotation", true);
            models.add(modelItem);

        }

        sceneJson.putByPath("models",models);

        FileUtil.writeString(sceneJson.toStringPretty(), tjs.get() + File.separator + "scene.json", Charset.defaultCharset());
        System.out.println("scene.json生成完毕");
    }

    /**
     * Cuts the value to its first 30 characters before matching, then maps the three short labels
     * to their "结构" forms, for example "建筑" to "建筑结构". Any other value, including null, is
     * returned unchanged apart from the cut.
     */
    private String editClsid(String clsid) {
        if(null!=clsid&&clsid.length()>30){
            clsid=clsid.substring(0,30);
        }
        if ("建筑".equals(clsid)) {
            clsid="建筑结构";
        }
        else if ("楼层".equals(clsid)) {
            clsid="楼层结构";
        }
        else if ("房间".equals(clsid)) {
            clsid="房间结构";
        }
        return clsid;
    }

    /**
     * Writes fixed scene metadata to index.json at the working folder root. Both dates are today's
     * system date in the ISO year-month-day form of LocalDate.toString, and the model count is
     * always the string "1".
     */
    private void creatIndex() {

        LocalDate localDate = LocalDate.now(); //获取系统日期
        JSONObject indexJson = new JSONObject();
        indexJson.set("date", localDate.toString());
        indexJson.set("author","sampleModelGroup");
        indexJson.set("description","");
        indexJson.set("sceneAuthor","sample");
        indexJson.set("sceneCreatedDate",localDate.toString());
        indexJson.set("license","示例公司版权所有");

        JSONObject camInfoJson = new JSONObject();
        camInfoJson.set("eye","-593.147 113.3 -493.969");
        camInfoJson.set("target","-11.7651 26.325 -0.01091");
        indexJson.set("camInfo", camInfoJson);

        indexJson.set("sceneID","");
        indexJson.set("version","5.0.7");
        indexJson.set("modelsCount","1");
        FileUtil.writeString(indexJson.toStringPretty(), tjs.get() + File.separator + "index.json", Charset.defaultCharset());
        System.out.println("index.json生成完毕");
    }

}
