package kr.soltadex.activity.utils;

import static org.junit.Assert.assertEquals;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.activity.GroupActivityTestBase;

import org.junit.Test;

/**
 * A group buy's end, sent through the message queue when it is added or edited, closes its open groups.
 */
public class GroupActivityConsumerTest extends GroupActivityTestBase {

    /** Waits until member M3, the last one the consumer closes, is no longer "in_group". */
    private String awaitLastMemberClosed(long untilMs) throws InterruptedException {
        String seen = status("def_group_activity_member", "group_activity_member_id", "M3");
        while ("in_group".equals(seen) && System.currentTimeMillis() < untilMs) {
            Thread.sleep(100);
            seen = status("def_group_activity_member", "group_activity_member_id", "M3");
        }
        return seen;
    }

    /** The message of the first end time is dropped after the edit moves it; the edited one closes the groups. */
    @Test
    public void theEditedEndTimeClosesTheOpenGroups() throws InterruptedException {
        long start = System.currentTimeMillis();
        String id = add(groupBuy(at(3), at(5)));
        openGroups(id);
        JSONObject edit = groupBuy(at(3), at(9)).fluentPut("group_activity_id", id);
        assertEquals("SUCCESS", post("/activityGroup/editOneActivity", edit).getString("status"));

        Thread.sleep(Math.max(0, start + 6500 - System.currentTimeMillis()));
        assertEquals("in_group", status("def_group_activity_body", "group_activity_body_id", "B1"));
        assertEquals("fail_group", awaitLastMemberClosed(start + 20000));
        assertEquals("success_group", status("def_group_activity_body", "group_activity_body_id", "B1"));
        assertEquals("fail_group", status("def_group_activity_body", "group_activity_body_id", "B2"));
    }
}
