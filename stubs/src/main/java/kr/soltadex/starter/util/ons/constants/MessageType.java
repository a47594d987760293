// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): the
// kind of message; the service uses timed ones (delivered at a set time).
package kr.soltadex.starter.util.ons.constants;

public enum MessageType {
    TIMER
}
