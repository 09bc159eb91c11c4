/*
 * Holds the scene, model and resource counts gathered for a project; each is a plain int that
 * stays 0 until set.
 */
package com.dratevel.app.thingx;

public class ProjectData {

    private int sceneCount;
    private int modelCount;
    private int resourceCount;

    public int getSceneCount() {
        return sceneCount;
    }

    public void setSceneCount(int sceneCount) {
        this.sceneCount = sceneCount;
    }

    public int getModelCount() {
        return modelCount;
    }

    public void setModelCount(int modelCount) {
        this.modelCount = modelCount;
    }

    public int getResourceCount() {
        return resourceCount;
    }

    public void setResourceCount(int resourceCount) {
        this.resourceCount = resourceCount;
    }
}
