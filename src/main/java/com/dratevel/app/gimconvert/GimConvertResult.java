/*
 * Mutable result of GimConvertProvider's upload calls. Callers use taskId to find the exported
 * result/<taskId>.zip and projectId to call creatTjs or to locate the project output folder.
 */
package com.dratevel.app.gimconvert;

import java.io.File;

/**
 * taskId is the upload task, projectId the root_id the service gave it, file the .tjs archive
 * (set by convertTjs only).
 */
public class GimConvertResult {

    private String taskId;
    private String projectId;
    private File file;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
