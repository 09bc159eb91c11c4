/*
 * Single-field bean carrying a model id.
 */
package com.dratevel.app.gimconvert;

/**
 * A model folder used by scene.json; id is the folder name.
 */
public class GimModel {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
