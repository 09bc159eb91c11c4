/*
 * Runs an external convertor program, taken from a configured folder per operating system, either
 * to read statistics from a 3D model or to export the model to another format. getModelInfo sends
 * Linux to uInfo and Windows to info. Each of these launches the tool, gathers its output through
 * ConvertMsg and turns the labelled lines it knows into a ModelInfo. convertModel launches the
 * uexport command and reports the exit code, a log path and any stderr text. Every launch passes
 * an empty environment array, so the tool inherits no environment variables, and runs inside the
 * platform folder.
 */
package com.dratevel.app.modelconvert;

import cn.hutool.core.io.FileUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.OsInfo;

import com.dratevel.app.conf.UinoConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javax.annotation.Resource;

public class DefaultModelConvertor implements ModelConvertor {

    /**
     * Filled by resource injection; getWorkDir and convertModel both dereference it, so it must be
     * set before either one runs.
     */
    @Resource
    private UinoConfig config;

    /**
     * Builds the folder that holds the platform binary: the configured convertor path plus a linux
     * or windows subfolder, so /opt/conv becomes /opt/conv/linux on Linux. On any other operating
     * system the result is an empty string.
     */
    private String getWorkDir() {
        File file = new File(config.getModeConvertorUrl());
        // Passing the path through File normalizes it and drops any trailing separator, so
        // appending File.separator below does not double it.
        String path = file.getPath();

        OsInfo osInfo = new OsInfo();
        String workDir = "";
        if(osInfo.isLinux()){
            workDir = path + File.separator + "linux";
        } else if (osInfo.isWindows()) {
            workDir = path + File.separator + "windows";
        }
        return workDir;
    }

    /*
    * 查看模型信息
    */
    @Override
    public ModelInfo getModelInfo(String sourcePath)  {
        // Stays null on an operating system that is neither Linux nor Windows, because neither
        // branch runs.
        ModelInfo modelInfo = null;
        OsInfo osInfo = new OsInfo();
        // The two platform builds take different subcommands and print differently labelled
        // output, so each one has its own parser.
        if(osInfo.isLinux()){
            modelInfo = uInfo(sourcePath);
        } else if (osInfo.isWindows()) {
            modelInfo = info(sourcePath);
        }
        return modelInfo;
    }

    /**
     * Linux path: runs uinfo on a folder and points its output at a modelInfo folder under the
     * system temp directory, then parses lowercase labels such as "faces: 1200" from stdout. It
     * throws RuntimeException on a nonzero exit, on ERROR: text, or when an I/O, interrupt or
     * reader failure occurs.
     */
    private ModelInfo uInfo(String sourcePath) {
        ModelInfo modelInfo = new ModelInfo();
        //判断是否为文件夹
        File file = new File(sourcePath);
        // One fixed temp folder serves as the tool's output folder; it is created on first use and
        // reused by later calls.
        Path outModelInfo = Paths.get(FileUtil.getTmpDirPath(), "modelInfo");
        try {
            if (!Files.exists(outModelInfo)) {
                Files.createDirectory(outModelInfo);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The tool takes an input folder, so a file path is replaced by its parent, e.g.
        // /data/m/a.fbx becomes /data/m; a path that does not exist is not a directory either, so
        // it is also replaced.
        if(!Files.isDirectory(file.toPath())){
            sourcePath = file.getParent();
        }
        try {
            String workDir = getWorkDir();
            String command = workDir + File.separator + "convertor";
            // Builds the command convertor uinfo --outputFolder <tmp>/modelInfo --inputFolder
            // <folder> --store false, passed as an array so a path with spaces stays one argument.
            Process exec = Runtime.getRuntime().exec(new String[]{command,
                            COMMAND_OPTIONS.UINFO.getOption(),
                            COMMAND_OPTIONS.OUT_FOLDER.getOption(),
                            outModelInfo.toString(),
                            COMMAND_OPTIONS.INPUT_FOLDER.getOption(),
                            sourcePath,
                            COMMAND_OPTIONS.STORE.getOption(),
                            "false"
                    },
                    new String[]{},
                    new File(workDir));
            // Both streams are drained on separate threads before the wait, so a full pipe cannot
            // block the tool; only stdout is parsed.
            ConvertMsg msg = ConvertMsg.readExe(exec, Charset.defaultCharset());
            exec.waitFor();
            // get() blocks until the stdout reader reaches end of stream, so the whole output is
            // parsed.
            BufferedReader br = new BufferedReader(new StringReader(msg.soutFut.get()));
            StringBuilder sb = new StringBuilder();
            // waitFor ran first, so exitValue cannot throw IllegalThreadStateException, and a
            // failed run yields no partial counts.
            if(exec.exitValue() != 0 ){
                throw new RuntimeException("获取模型信息失败!");
            }
            String output = null;
            // The value is the text between the first and second colon, e.g. "vertices: 842" gives
            // 842; a non-numeric value throws NumberFormatException. All text read so far is
            // checked for ERROR:, so the marker stops parsing at the line where it first appears.
            while(null != (output = br.readLine())) {
                sb.append(output).append("\n");
                if(sb.toString().contains("ERROR:")) {
                    System.out.println(sb.toString());
                    throw new RuntimeException("上传文件非模型文件！");
                }
                if(output.contains("faces:")){
                    String[] split = output.split(":");
                    modelInfo.setFaces(Integer.valueOf(split[1].trim()));
                }
                if(output.contains("vertices:")){
                    String[] split = output.split(":");
                    modelInfo.setVertices(Integer.valueOf(split[1].trim()));
                }
                if(output.contains("textures(embed):")){
                    String[] split = output.split(":");
                    modelInfo.setTextures(Integer.valueOf(split[1].trim()));
                }
                // Animation and bounding-box labels must start the line, while the labels above
                // may appear anywhere in it.
                if(output.startsWith("animations:")){
                    String[] split = output.split(":");
                    modelInfo.setAnimations(Integer.valueOf(split[1].trim()));
                }
                if(output.startsWith("boundingbox:")){
                    String[] split = output.split(":");
                    // Keeps the bounding-box numbers as text with each space turned into a comma,
                    // e.g. "1.5 2 3" becomes "1.5,2,3".
                    modelInfo.setSolidMsg(split[1].trim().replaceAll(" ",","));
                }
            }
            return modelInfo;
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Windows path: runs the info subcommand on the given path as is, file or folder, and parses
     * capitalised labels such as "Faces: 1200". The process is not waited on and its exit code is
     * not read.
     */
    private ModelInfo info(String sourcePath) {
        ModelInfo modelInfo = new ModelInfo();
        try {
            String workDir = getWorkDir();
            BufferedReader br = null;
            String command = workDir + File.separator + "convertor";
            Process exec = Runtime.getRuntime().exec(new String[]{command,
                            COMMAND_OPTIONS.INFO.getOption(),
                            sourcePath
                    },
                    new String[]{},
                    new File(workDir));
            ConvertMsg msg = ConvertMsg.readExe(exec, Charset.defaultCharset());

            // get() returns once the tool closes stdout; this is the only wait in this path.
            br = new BufferedReader(new StringReader(msg.soutFut.get()));
            StringBuilder sb = new StringBuilder();
            String output = null;
            ArrayList<Double> minList = new ArrayList<>();
            ArrayList<Double> maxList = new ArrayList<>();
            while(null != (output = br.readLine())) {
                sb.append(output).append("\n");
                if(sb.toString().contains("ERROR:")) {
                    System.out.println(sb.toString());
                    throw new RuntimeException("上传文件非模型文件！");
                }
                if(output.contains("Faces:")){
                    String[] split = output.split(":");
                    modelInfo.setFaces(Integer.valueOf(split[1].trim()));
                }
                if(output.contains("Vertices:")){
                    String[] split = output.split(":");
                    modelInfo.setVertices(Integer.valueOf(split[1].trim()));
                }
                if(output.contains("Textures (embed.):")){
                    String[] split = output.split(":");
                    modelInfo.setTextures(Integer.valueOf(split[1].trim()));
                }
                if(output.startsWith("Animations:")){
                    String[] split = output.split(":");
                    modelInfo.setAnimations(Integer.valueOf(split[1].trim()));
                }
                // Takes the numbers inside the first pair of parentheses, separated by spaces,
                // e.g. "Minimum point (0 -10 5)" adds 0, -10 and 5; a repeated line keeps
                // appending.
                if(output.contains("Minimum point")){
                    String min = output.substring(output.indexOf("(") + 1, output.indexOf(")"));
                    String[] mins = min.split(" ");
                    for (String s : mins) {
                        minList.add(Double.valueOf(s));
                    }
                }
                if(output.contains("Maximum point")){
                    String max = output.substring(output.indexOf("(") + 1, output.indexOf(")"));
                    String[] maxs = max.split(" ");
                    for (String s : maxs) {
                        maxList.add(Double.valueOf(s));
                    }
                }
            }
            // Each axis size is (max - min) / 100, e.g. max 250 and min 50 give 2.0, and the sizes
            // are stored as a JSON array. minList needs at least as many entries as maxList; with
            // no point lines the array is empty.
            List<Double> solidMsg = new ArrayList<>();
            for(int i=0;i<maxList.size();i++){
                solidMsg.add((maxList.get(i)-minList.get(i))/100);
            }
            modelInfo.setSolidMsg(JSONUtil.toJsonStr(solidMsg));
            return modelInfo;
        } catch (IOException | InterruptedException | ExecutionException e) {
            throw new RuntimeException(e);
        }
    }

    /*
        模型转换
    */
    @Override
    public ModelConvertResult convertModel(String sourcePath, String targetPath, String convertType, String faceNumLimit) throws InterruptedException, IOException, URISyntaxException {
        // Runs uexport with the caller's input and output folders, output format and face limit,
        // plus the configured convertor config file, and decodes the output as GBK. The result
        // holds the exit code as text and the path of convertor.log inside targetPath; that file
        // is only named, never read.
        String workDir = getWorkDir();
        String command = workDir + File.separator + "convertor";
        ModelConvertResult modelConvertResult = new ModelConvertResult();
        File file = new File(config.getModeConvertorConfig());
        String path = file.getPath();
        // faceNumLimit and convertType go to the tool unchecked, and a null argument makes exec
        // throw NullPointerException.
        Process exec = Runtime.getRuntime().exec(new String[]{command,
                        COMMAND_OPTIONS.U_EXPORT.getOption(),
                        COMMAND_OPTIONS.TRACE_ID.getOption(),
                        "123456",
                        COMMAND_OPTIONS.OUT_FOLDER.getOption(),
                        targetPath,
                        COMMAND_OPTIONS.FACE_NUM_LIMT.getOption(),
                        faceNumLimit,
                        COMMAND_OPTIONS.OUTPUT_FORMAT.getOption(),
                        convertType,
                        COMMAND_OPTIONS.INPUT_FOLDER.getOption(),
                        sourcePath,
                        COMMAND_OPTIONS.CONFIG.getOption(),
                        path
                },
                new String[]{},
                new File(workDir));
        // Both streams are drained on separate threads while the tool runs, so a full pipe cannot
        // block it.
        ConvertMsg msg = ConvertMsg.readExe(exec, Charset.forName("GBK"));
        exec.waitFor();
        // Set after waitFor, so this is the final exit code, e.g. "0".
        modelConvertResult.setConvertCode(exec.exitValue() + "");
        modelConvertResult.setConvertLog(targetPath + File.separator + "convertor.log");
        // join() waits for the stdout reader; a reader failure appears here as an unchecked
        // CompletionException.
        BufferedReader br = new BufferedReader(new StringReader(msg.soutFut.join()));
        String line;
        StringBuilder sb = new StringBuilder();
        // Each stdout line is echoed to the console; the collected text only decides whether
        // stderr is examined.
        while ((line  = br.readLine()) != null) {
            System.out.println(line);
            sb.append(line).append("\n");
        }
        // Stderr is used only when stdout was empty. convertCode is then overwritten by the last
        // stderr line, and any stderr text is thrown.
        if(sb.toString().equals("") || sb.toString() == null){
            BufferedReader errorBr = new BufferedReader(new StringReader(msg.serrFut.join()));
            StringBuilder errorSb = new StringBuilder();
            String errorLine;
            while ((errorLine  = errorBr.readLine()) != null) {
                modelConvertResult.setConvertCode(errorLine);
                errorSb.append(errorLine).append("\n");
            }
            if(!errorSb.toString().equals("") && errorSb.toString() != null){
                // Thrown whatever the exit code was, so a call that writes only to stderr never
                // returns a result.
                throw new RuntimeException(errorSb.toString());
            }
        }

        // Returned whenever stdout had text, or when both streams were empty, whatever the exit
        // code, so callers must check convertCode.
        return modelConvertResult;
    }

    /**
     * Pairs the two reader futures of one launched process; callers read the package-visible
     * fields directly.
     */
    static class ConvertMsg {
        CompletableFuture<String> serrFut ;
        CompletableFuture<String> soutFut;

        /**
         * Starts both readers at once on the default async executor, so one launch ties up two of
         * its threads until both streams close.
         */
        static ConvertMsg readExe(Process exec, Charset charset) {
            ConvertMsg msg = new ConvertMsg();
            msg.serrFut = readOutStream(exec.getErrorStream(), charset);
            msg.soutFut = readOutStream(exec.getInputStream(), charset);
            return msg;
        }

        /**
         * Decodes with the given charset: the platform default for the info calls, GBK for
         * convertModel. Lines are rejoined with the platform separator. A read failure surfaces
         * as ExecutionException from get().
         */
        private static CompletableFuture<String> readOutStream(InputStream is, Charset charset) {
            return CompletableFuture.supplyAsync(() -> {
                try (InputStreamReader isr = new InputStreamReader(is, charset)) {
                    try (BufferedReader br = new BufferedReader(isr)) {
                        String inputLine;
                        StringBuilder res = new StringBuilder();
                        while ((inputLine = br.readLine()) != null) {
                            res.append(inputLine)
                                    .append(System.lineSeparator());
                        }
                        return res.toString();
                    }
                } catch (Throwable e) {
                    // Catching Throwable wraps even an Error, so every failure completes the
                    // future exceptionally.
                    throw new RuntimeException("problem with executing program", e);
                }
            });
        }
    }

    /**
     * Literal command tokens: the first three are subcommands placed right after the binary, and
     * each of the rest is a flag followed by its value.
     */
    enum COMMAND_OPTIONS {
        INFO("info"),
        UINFO("uinfo"),
        U_EXPORT("uexport"),
        TRACE_ID("--traceID"),
        OUT_FOLDER("--outputFolder"),
        FACE_NUM_LIMT("--faceNumLimit"),
        OUTPUT_FORMAT("--outputFormat"),
        INPUT_FOLDER("--inputFolder"),
        STORE("--store"),
        CONFIG("--config");

        private final String option;
        public String getOption() {
            return option;
        }

        COMMAND_OPTIONS(String option) {
            this.option = option;
        }
    }
}
