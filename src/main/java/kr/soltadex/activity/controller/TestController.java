/*
 * Declares an empty controller-package class with no annotations or members.
 */
package kr.soltadex.activity.controller;

public class TestController {
}
