// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): the
// callback of a message queue consumer. It receives the message body (a String) and returns an ONS
// Action, which the stand-in only logs: each message is delivered once.
package kr.soltadex.starter.util.ons;

public interface MessageConsumerService {
    Object receiveMessage(Object message);
}
