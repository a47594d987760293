/*
 * Declares an empty class with no fields or methods.
 */
package kr.soltadex.activity.service;

public class TestService {


}
