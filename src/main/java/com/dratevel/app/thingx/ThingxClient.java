/*
 * Declares an empty class with no fields or methods.
 */
package com.dratevel.app.thingx;

public class ThingxClient {
}
