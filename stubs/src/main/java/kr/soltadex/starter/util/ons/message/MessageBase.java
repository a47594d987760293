// Stand-in for the maker's unpublished starter library (kr.soltadex.starter), part of the in-process
// stand-in for the Aliyun ONS queue (no broker; messages live in memory and are lost at restart): an
// outgoing message.
package kr.soltadex.starter.util.ons.message;

import kr.soltadex.starter.util.ons.constants.MessageType;
import lombok.Data;

@Data
public class MessageBase {
    private String key;
    /** The message body. */
    private String message;
    private MessageType messageType;
    /** When to deliver it, in epoch milliseconds; at once if past or 0. */
    private long startDeliverTime;
}
