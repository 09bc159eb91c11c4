/*
 * Gathers three counts for a project from the configured service, one HTTP call each, and returns
 * them in a ProjectData. Every call adds a path to config's thingx URL and sends the same token
 * three times: as a bearer Authorization header, and again in the Tk and Token headers. The calls
 * run one after another and none depends on another. A count stays 0 when its response does not
 * carry success true.
 */
package com.dratevel.app.thingx;

import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dratevel.app.conf.UinoConfig;

import java.util.Iterator;

import javax.annotation.Resource;

public class DefaultThingxConvertor implements ThingxConvertor {

    @Resource
    private UinoConfig config;

    @Override
    public ProjectData countProjectData(String token) {
        String url;
        HttpResponse reponse;
        JSONObject body;
        boolean success;

        int sceneCount = 0;
        url = config.getThingxUrl() + "/dcv/license/auth/queryTwinNumOfLicense";
        reponse = HttpRequest.get(url).header("content-type", "application/json").header("Authorization", "Bearer " + token).header("Tk", token).header("Token", token).execute();
        body = JSONUtil.parseObj(reponse.body());
        success = body.getBool("success", false);
        if (success){
            sceneCount = body.getJSONObject("data").getInt("CURRENTSCENECOUNTINDOMAIN");
        }

        int modelCount = 0;
        JSONObject param = new JSONObject();
        // One row of page 1 is enough, since only the totalRows total is read from the reply.
        param.set("pageNum", 1);
        param.set("pageSize", 1);
        url = config.getThingxUrl() + "/twin/model/queryModelPage";
        reponse = HttpRequest.post(url).header("content-type", "application/json").header("Authorization", "Bearer " + token).header("Tk", token).header("Token", token).body(param.toString()).execute();
        body = JSONUtil.parseObj(reponse.body());
        success = body.getBool("success", false);
        if (success){
            modelCount = body.getJSONObject("data").getInt("totalRows");
        }

        int resourceCount = 0;
        url = config.getThingxUrl() + "/sys/configure/resourceCount";
        // Unlike the model query, this POST sends no body.
        reponse = HttpRequest.post(url).header("content-type", "application/json").header("Authorization", "Bearer " + token).header("Tk", token).header("Token", token).execute();
        body = JSONUtil.parseObj(reponse.body());
        success = body.getBool("success", false);
        if (success){
            // sum the counts of every resource type in the response data
            JSONObject data = body.getJSONObject("data");
            // Each value in data must be an Integer; for data {"a":3,"b":4} the loop adds 3 then
            // 4, giving 7.
            Iterator<Object> iterator = data.values().stream().iterator();
            while (iterator.hasNext()){
                Integer next = (Integer)iterator.next();
                resourceCount += next;
            }
        }

        ProjectData projectData = new ProjectData();
        projectData.setSceneCount(sceneCount);
        projectData.setModelCount(modelCount);
        projectData.setResourceCount(resourceCount);

        return projectData;
    }
}
