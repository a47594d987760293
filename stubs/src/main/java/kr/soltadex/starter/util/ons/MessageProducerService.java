// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): marks
// a message queue producer bean.
package kr.soltadex.starter.util.ons;

public interface MessageProducerService {
}
