// Stand-in for the maker's unpublished starter library (kr.soltadex.starter): response status.
package kr.soltadex.starter.model;

public enum Status {
    SUCCESS, FAILED
}
