/*
 * Carries model statistics parsed from the convertor's output; each count stays null when its
 * label never appears.
 */
package com.dratevel.app.modelconvert;

public class ModelInfo {

    private Integer faces;
    private Integer vertices;
    private Integer textures;
    /**
     * Bounding-box text: comma-joined numbers from the Linux path, or a JSON array of per-axis
     * sizes divided by 100 from the Windows path.
     */
    private String solidMsg;
    private Integer animations;

    public Integer getFaces() {
        return faces;
    }

    public void setFaces(Integer faces) {
        this.faces = faces;
    }

    public Integer getVertices() {
        return vertices;
    }

    public void setVertices(Integer vertices) {
        this.vertices = vertices;
    }

    public Integer getTextures() {
        return textures;
    }

    public void setTextures(Integer textures) {
        this.textures = textures;
    }

    public String getSolidMsg() {
        return solidMsg;
    }

    public void setSolidMsg(String solidMsg) {
        this.solidMsg = solidMsg;
    }

    public Integer getAnimations() {
        return animations;
    }

    public void setAnimations(Integer animations) {
        this.animations = animations;
    }
}
