// Stand-in for the maker's unpublished business library (kr.soltadex.business): switch of one group-buy template message.
package kr.soltadex.business.entity.activity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_group_activity_message")
public class GroupActivityMessage {

    // "拼团失败通知", "拼团成功通知" or "拼团开始提醒".
    private String title;

    // "yes" or "no".
    private String enable;

    private String remind_time;
}
