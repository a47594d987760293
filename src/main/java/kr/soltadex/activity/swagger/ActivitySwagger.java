/*
 * Declares an empty public class with no fields or methods.
 */
package kr.soltadex.activity.swagger;

public class ActivitySwagger {}
