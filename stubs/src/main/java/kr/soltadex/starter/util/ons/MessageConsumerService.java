// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): the
// callback of a message queue consumer. It receives the message body (a String) and returns an ONS
// Action: CommitMessage ends the message, anything else (ReconsumeLater) has it delivered again later.
package kr.soltadex.starter.util.ons;

public interface MessageConsumerService {
    Object receiveMessage(Object message);
}
