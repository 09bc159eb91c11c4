/*
 * Defines one operation that returns ProjectData counts for a given token.
 */
package com.dratevel.app.thingx;

public interface ThingxConvertor {

    ProjectData countProjectData(String token);
}
