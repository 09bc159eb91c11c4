/*
 * Command-line front end that boots the Spring context, then hands the leftover words to run,
 * which picks a job by the first word and calls one provider singleton (DixProvider,
 * TokenGenerator/TokenParser, ThingxConvertProvider, ModelConvertProvider or GimConvertProvider).
 * Each job turns its provider's result into plain text for stdout. The providers can be used only
 * after SpringApplication.run, because that is where their configuration is set. File arguments go
 * through absolute first.
 */
package com.dratevel.app;

import cn.hutool.json.JSONUtil;

import com.dratevel.app.dix.DixProvider;
import com.dratevel.app.dix.TokenGenerator;
import com.dratevel.app.dix.TokenParser;
import com.dratevel.app.gimconvert.GimConvertProvider;
import com.dratevel.app.gimconvert.GimConvertResult;
import com.dratevel.app.modelconvert.ModelConvertProvider;
import com.dratevel.app.modelconvert.ModelConvertResult;
import com.dratevel.app.modelconvert.ModelInfo;
import com.dratevel.app.thingx.ProjectData;
import com.dratevel.app.thingx.ThingxConvertProvider;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.springframework.boot.ApplicationArguments;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Starts the Spring context (conf.UinoConfig sets up the providers), runs the one job named by the
 * first argument that is no --name=value setting, prints its result, and exits with 1 and the message
 * when the job throws.
 */
@SpringBootApplication
public class Application {

    public static void main(String[] args) {
        // getNonOptionArgs drops every --name=value word, so "--uino.x=1 console p 9000 8000"
        // reaches run as [console, p, 9000, 8000].
        ApplicationArguments arguments = SpringApplication.run(Application.class, args).getBean(ApplicationArguments.class);
        try {
            System.out.println(run(arguments.getNonOptionArgs().toArray(new String[0])));
        } catch (Exception e) {
            // Only the message is printed, with no stack trace. A missing argument shows up as the
            // index error text, for example "Index 1 out of bounds for length 1".
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    static String run(String[] a) throws Exception {
        // With no words at all, the empty string falls through to default and the caller gets the
        // command list.
        switch (a.length == 0 ? "" : a[0]) {
            case "console":
                // The words are project id, then max port, then min port. DixTest shows
                // getConsoleUrl("project-7", 9000, 8000) gives maxPort 9000 and minPort 8000. A
                // non-number throws NumberFormatException.
                return DixProvider.getProvider().getConsoleUrl(a[1], Integer.valueOf(a[2]), Integer.valueOf(a[3]));
            case "server-token":
                // A third word makes a timed token in minutes ("server-token srv 10" lasts 10
                // minutes). Without it the token never expires.
                return a.length > 2
                        ? new TokenGenerator().getServerAccessTimeTk(a[1], Long.parseLong(a[2]), TimeUnit.MINUTES)
                        : new TokenGenerator().getServerAccessForeverTk(a[1]);
            case "check":
                // The same token is checked both ways. DixTest shows that a server token passes
                // the server check but is refused by the console check.
                return "console: " + new TokenParser().parserConsoleTk(a[1])
                        + "\nserver: " + new TokenParser().parserServerAccessTk(a[1]);
            case "thingx":
                ProjectData data = ThingxConvertProvider.getProvider().countProjectData(a[1]);
                return "scenes: " + data.getSceneCount() + "\nmodels: " + data.getModelCount()
                        + "\nresources: " + data.getResourceCount();
            case "model-info":
                ModelInfo info = ModelConvertProvider.getProvider().getModelInfo(absolute(a[1]));
                return JSONUtil.toJsonStr(info);
            case "model-convert":
                // a[3] is the output format (gltf in the tests). a[4] is passed on as given.
                ModelConvertResult converted = ModelConvertProvider.getProvider().convertModel(absolute(a[1]), absolute(a[2]), a[3], a[4]);
                return "convertCode: " + converted.getConvertCode() + "\nconvertLog: " + converted.getConvertLog();
            case "gim-tjs":
                // a[2] is the option ("0" or "1" in the tests). The optional a[3] and a[4] become
                // null when absent, and a[4] must be a JSON array text.
                GimConvertResult tjs = GimConvertProvider.getProvider().convertTjs(new File(absolute(a[1])), a[2],
                        a.length > 3 ? a[3] : null, a.length > 4 ? JSONUtil.parseArray(a[4]) : null);
                return "tjs: " + tjs.getFile() + "\ntaskId: " + tjs.getTaskId() + "\nprojectId: " + tjs.getProjectId();
            case "gim-models":
                // a[3] is the model type, gltf or fbx in the tests. The two middle arguments are
                // always null here.
                GimConvertResult models = GimConvertProvider.getProvider().converModelsByType(new File(absolute(a[1])), a[2], null, null, a[3]);
                return "taskId: " + models.getTaskId() + "\nprojectId: " + models.getProjectId();
            case "tjs":
                // a[1] is the projectId of an earlier upload, a[2] the exported zip and a[3] the
                // option. The file name comes back as campus-<taskId>.tjs.
                return "tjs: " + GimConvertProvider.getTestProvider().creatTjs(a[1], absolute(a[2]), a[3]);
            default:
                throw new IllegalArgumentException("commands: console, server-token, check, thingx, model-info, "
                        + "model-convert, gim-tjs, gim-models, tjs (see README.md)");
        }
    }

    /** The convertor tool runs in its own folder and hutool reads relative paths from the classpath. */
    private static String absolute(String path) {
        return new File(path).getAbsolutePath();
    }
}
